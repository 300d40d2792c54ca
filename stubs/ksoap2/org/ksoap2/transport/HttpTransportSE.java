// Stand-in for ksoap2's HttpTransportSE: posts the envelope as SOAP 1.1 over HttpURLConnection and parses the answer (JDK DOM).
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a SOAP 1.1 request by hand from the envelope's SoapObject, posts it over
 * HttpURLConnection, and turns the first element of the answer body into nested SoapObjects.
 * Unlike ksoap2, whose call leaves a SOAP Fault in bodyIn for getResponse to throw, this call also
 * throws the fault at once. Text-only answer elements come back as plain Strings, where ksoap2
 * gives SoapPrimitive objects. Request values are written only through toString, with no xsi:type
 * attributes.
 */
public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /** Sends envelope.bodyOut; sets envelope.bodyIn to the body's answer element; a Fault or an HTTP error throws. */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        SoapObject request = (SoapObject) envelope.bodyOut;
        boolean dotNet = envelope instanceof SoapSerializationEnvelope && ((SoapSerializationEnvelope) envelope).dotNet;
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"")
                .append(SoapEnvelope.ENV).append("\"><soap:Body>");
        String tag = dotNet ? request.getName() : "n0:" + request.getName();
        x.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(esc(request.getNamespace())).append("\">");
        writeProperties(x, request);
        x.append("</").append(tag).append("></soap:Body></soap:Envelope>");
        byte[] out = x.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            c.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            c.setFixedLengthStreamingMode(out.length);
            OutputStream os = c.getOutputStream();
            os.write(out);
            os.close();
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) throw new IOException("HTTP " + code + " from " + url);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            in.close();
            Element body;
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                body = child(f.newDocumentBuilder().parse(new ByteArrayInputStream(buf.toByteArray())).getDocumentElement(), "Body");
            } catch (Exception e) {
                throw new IOException((code >= 400 ? "HTTP " + code : "unreadable SOAP answer") + " from " + url, e);
            }
            Element answer = body == null ? null : child(body, null);
            if (answer != null && "Fault".equals(local(answer))) {
                SoapFault fault = new SoapFault(text(child(answer, "faultcode")), text(child(answer, "faultstring")));
                envelope.bodyIn = fault;
                throw fault;
            }
            if (code >= 400 || answer == null) throw new IOException("HTTP " + code + ", no SOAP answer from " + url);
            envelope.bodyIn = toSoapObject(answer);
        } finally {
            c.disconnect();
        }
    }

    private static void writeProperties(StringBuilder x, SoapObject o) {
        for (int i = 0; i < o.getPropertyCount(); i++) {
            String name = o.getPropertyName(i);
            Object v = o.getProperty(i);
            x.append('<').append(name).append('>');
            if (v instanceof SoapObject) writeProperties(x, (SoapObject) v);
            else if (v != null) x.append(esc(v.toString()));
            x.append("</").append(name).append('>');
        }
    }

    /** Element with child elements -> nested SoapObject; text-only -> String; empty -> empty SoapObject. */
    private static SoapObject toSoapObject(Element e) {
        SoapObject o = new SoapObject(e.getNamespaceURI(), local(e));
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element c = (Element) n;
            boolean text = child(c, null) == null && !c.getTextContent().isEmpty();
            o.addProperty(local(c), text ? c.getTextContent() : toSoapObject(c));
        }
        return o;
    }

    private static Element child(Element e, String localName) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (localName == null || localName.equals(local(n)))) return (Element) n;
        return null;
    }

    private static String local(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static String text(Element e) {
        return e == null ? "" : e.getTextContent();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\r", "&#13;");
    }
}
