// Test-side stand-in for the recipes .asmx web service: SOAP 1.1 on the JDK's HttpServer, every answer computed from a data folder.
/*
 * Data folder (read afresh on every call, so a test may change it while the service runs):
 *   recipes/*.properties  one recipe a file (UTF-8, java.util.Properties syntax, so \r\n escapes work): the 20 fields by
 *       name (RecId, Category, Language, RecipesName, Complexity, Servings, PrepTime, CookTime, Time, Calories, Proteins,
 *       Fats, Carbohydrates, Composition, Publisher, Programm, Kitchen, CreationDate, LinkRecipe, UpdateDate; dates
 *       yyyyMMdd; an absent number is 0, absent text ""), and its steps as Step.<NumberPrepar>.<CountInPrepar>=paragraph.
 *   groups.tsv  one group a line, tab-separated: Type Value Language GroupOrder RecId CreationDate ('#' starts a comment);
 *       CountRecipes = recipes of that Language whose Category (Type Category) or Kitchen (Type Cuisine), a ";" list, holds Value.
 *   images/<RecId>/main.jpg, ingredient.jpg, chef.jpg, prepar_<n>.jpg
 * Run: java stubs/service/com/evralia/recipes/stub/RecipesService.java <dataDir> <port> [password]
 */
package com.evralia.recipes.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RecipesService {
    static final List<String> FIELDS = Arrays.asList("RecId", "Category", "Language", "RecipesName", "Complexity", "Servings",
            "PrepTime", "CookTime", "Time", "Calories", "Proteins", "Fats", "Carbohydrates", "Composition", "Publisher",
            "Programm", "Kitchen", "CreationDate", "LinkRecipe", "UpdateDate");
    static final List<String> NUMBERS = Arrays.asList("RecId", "Servings", "PrepTime", "CookTime", "Time", "Calories",
            "Proteins", "Fats", "Carbohydrates", "Publisher", "CreationDate", "UpdateDate");
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** Recipes per GetTheMaxRecipes answer. */
    public volatile int blockSize = 50;
    private final File dir;
    private final String password;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Integer> calls = new ConcurrentHashMap<String, Integer>();

    private RecipesService(File dir, String password, int port) throws IOException {
        this.dir = dir;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Serves dataDir on 127.0.0.1 at a free port. */
    public static RecipesService start(File dataDir, String password) throws IOException {
        return new RecipesService(dataDir, password, 0);
    }

    public static RecipesService start(File dataDir, String password, int port) throws IOException {
        return new RecipesService(dataDir, password, port);
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** How many requests named this SOAP method (wrong password or not). */
    public int calls(String method) {
        Integer n = calls.get(method);
        return n == null ? 0 : n;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element req = child(child(f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement(), "Body"), null);
            String method = req.getLocalName(), ns = req.getNamespaceURI() == null ? "http://tempuri.org/" : req.getNamespaceURI();
            calls.merge(method, 1, Integer::sum);
            Map<String, String> p = new TreeMap<String, String>();
            for (Node n = req.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) p.put(n.getLocalName(), n.getTextContent());
            if (!password.equals(p.get("Password"))) throw new IllegalArgumentException("Wrong password");
            String result = answer(method, p);
            body = "<" + method + "Response xmlns=\"" + esc(ns) + "\"><" + method + "Result>" + result + "</" + method + "Result></" + method + "Response>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>" + (e instanceof IllegalArgumentException ? "soap:Client" : "soap:Server")
                    + "</faultcode><faultstring>" + esc(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>" + body
                + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private String answer(String method, Map<String, String> p) throws IOException {
        String lang = p.get("Language");
        StringBuilder x = new StringBuilder();
        if (method.equals("GetCountRecipes")) {
            List<Properties> rs = recipes(lang);
            int maxId = 0;
            String maxDate = "20120101"; // the clients' own floor date when there is nothing newer
            for (Properties r : rs) {
                maxId = Math.max(maxId, Integer.parseInt(get(r, "RecId")));
                if (get(r, "UpdateDate").compareTo(maxDate) > 0) maxDate = get(r, "UpdateDate");
            }
            return el(el(el(x, "CountRecipes", "" + rs.size()), "MaxRecId", "" + maxId), "MaxUpdateDate", maxDate).toString();
        } else if (method.equals("GetCategoryGroups")) {
            File groups = new File(dir, "groups.tsv");
            List<Properties> rs = recipes(lang);
            x.append("<DataGroups><diffgram><NewDataSet>");
            for (String line : groups.exists() ? Files.readAllLines(groups.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
                String[] g = line.split("\t");
                if (line.startsWith("#") || g.length < 6 || !g[2].trim().equals(lang)) continue;
                int count = 0;
                for (Properties r : rs)
                    for (String v : get(r, g[0].trim().equalsIgnoreCase("Cuisine") ? "Kitchen" : "Category").split(";"))
                        if (v.trim().equalsIgnoreCase(g[1].trim())) count++;
                x.append("<Groups>");
                el(el(el(el(x, "Type", g[0].trim()), "Value", g[1].trim()), "Language", g[2].trim()), "GroupOrder", g[3].trim());
                el(el(el(x, "RecId", g[4].trim()), "CountRecipes", "" + count), "CreationDate", g[5].trim()).append("</Groups>");
            }
            return x.append("</NewDataSet></diffgram></DataGroups>").toString();
        } else if (method.equals("GetTheMaxRecipes")) {
            int after = Integer.parseInt(p.get("MaxRecId").trim());
            String since = p.get("MaxUpdateDate").trim();
            List<Properties> rs = new ArrayList<Properties>();
            for (Properties r : recipes(lang))
                if (Integer.parseInt(get(r, "RecId")) > after && get(r, "UpdateDate").compareTo(since) > 0) rs.add(r);
            rs.sort(Comparator.comparingInt(r -> Integer.parseInt(get(r, "RecId"))));
            x.append("<DataRecipes><diffgram><NewDataSet>");
            for (Properties r : rs.subList(0, Math.min(blockSize, rs.size()))) {
                x.append("<Recipes>");
                for (String field : FIELDS) el(x, field, get(r, field));
                List<int[]> steps = new ArrayList<int[]>();
                for (String k : r.stringPropertyNames()) {
                    String[] s = k.split("\\.");
                    if (s.length == 3 && s[0].equals("Step")) steps.add(new int[] {Integer.parseInt(s[1]), Integer.parseInt(s[2])});
                }
                steps.sort(Comparator.<int[]>comparingInt(s -> s[0]).thenComparingInt(s -> s[1]));
                for (int[] s : steps) {
                    x.append("<Prepar>");
                    el(el(el(x, "RecId", get(r, "RecId")), "Language", get(r, "Language")), "NumberPrepar", "" + s[0]);
                    el(el(x, "Preparation", r.getProperty("Step." + s[0] + "." + s[1])), "CountInPrepar", "" + s[1]).append("</Prepar>");
                }
                x.append("</Recipes>");
            }
            return x.append("</NewDataSet></diffgram></DataRecipes>").toString();
        } else if (method.equals("GetImage")) {
            String type = p.get("Type").trim();
            if (!Arrays.asList("main", "ingredient", "chef", "prepar").contains(type)) throw new IllegalArgumentException("Unknown picture type " + type);
            File f = new File(pictures(p), type.equals("prepar") ? "prepar_" + Integer.parseInt(p.get("iNumber").trim()) + ".jpg" : type + ".jpg");
            if (!f.isFile()) throw new IllegalArgumentException("No picture " + f.getName() + " for recipe " + p.get("RecId"));
            return el(x, "Image", Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()))).toString();
        } else if (method.equals("GetImageMultiple")) {
            Map<String, File> files = new TreeMap<String, File>();
            Pattern name = Pattern.compile("(chef|main|ingredient)\\.jpg|prepar_(\\d+)\\.jpg");
            File[] all = pictures(p).listFiles();
            for (File f : all == null ? new File[0] : all) {
                Matcher m = name.matcher(f.getName());
                if (m.matches()) files.put(m.group(1) != null ? "0 " + m.group(1) : String.format("%06d", Integer.parseInt(m.group(2))), f);
            }
            x.append("<Image>");
            for (Map.Entry<String, File> e : files.entrySet()) {
                boolean step = !e.getKey().startsWith("0 ");
                x.append("<Picture>");
                el(el(x, "Number", step ? "" + Integer.parseInt(e.getKey()) : "0"), "Name", step ? "prepar" : e.getKey().substring(2));
                el(x, "Image", Base64.getEncoder().encodeToString(Files.readAllBytes(e.getValue().toPath()))).append("</Picture>");
            }
            return x.append("</Image>").toString();
        }
        throw new IllegalArgumentException("Unknown method " + method);
    }

    private File pictures(Map<String, String> p) {
        return new File(dir, "images/" + Integer.parseInt(p.get("RecId").trim()));
    }

    private List<Properties> recipes(String lang) throws IOException {
        List<Properties> rs = new ArrayList<Properties>();
        File[] files = new File(dir, "recipes").listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (!f.getName().endsWith(".properties")) continue;
            Properties r = new Properties();
            Reader in = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8);
            try {
                r.load(in);
            } finally {
                in.close();
            }
            if (get(r, "Language").equals(lang)) rs.add(r);
        }
        return rs;
    }

    private static String get(Properties r, String field) {
        String v = r.getProperty(field, "");
        if (!field.equals("Composition")) v = v.trim(); // its items start with \r\n
        return v.isEmpty() && NUMBERS.contains(field) ? "0" : v;
    }

    private static StringBuilder el(StringBuilder x, String name, String text) {
        return x.append('<').append(name).append('>').append(esc(text)).append("</").append(name).append('>');
    }

    private static Element child(Element e, String localName) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) return (Element) n;
        throw new IllegalArgumentException("No SOAP " + (localName == null ? "method" : localName) + " element");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
    }

    /** args: dataDir port [password]; without a password, R.string.password is read from src/main/res/values/strings.xml. */
    public static void main(String[] args) throws IOException {
        String password = args.length > 2 ? args[2] : null;
        File strings = new File("src/main/res/values/strings.xml");
        if (password == null && strings.isFile()) {
            Matcher m = Pattern.compile("<string name=\"password\"[^>]*>([^<]*)</string>")
                    .matcher(new String(Files.readAllBytes(strings.toPath()), StandardCharsets.UTF_8));
            if (m.find()) password = m.group(1);
        }
        if (args.length < 2 || password == null) {
            System.err.println("usage: RecipesService <dataDir> <port> [password]  (password defaults to R.string.password from ./src/main/res/values/strings.xml)");
            System.exit(2);
        }
        RecipesService s = start(new File(args[0]), password, Integer.parseInt(args[1]));
        System.out.println("RecipesService serving " + args[0] + " on 127.0.0.1:" + s.port());
    }
}
