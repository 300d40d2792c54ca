/*
 * Robolectric tests that drive the tablet update screen's Check, Download and All photos buttons,
 * and the app's picture loading on phone and tablet, against a RecipesService built from a folder
 * on disk. Each test builds that folder with serverData, which writes four recipes and three
 * groups, and may add more with recipe and group before handing it to AppRun.service. It then
 * launches the app and clicks through its screens. A test waits until the update screen's private
 * myTask field is null, or until files appear under the external cache's folder/image tree. A
 * picture counts as served when the shown bitmap's width equals that of the JPEG file.
 */
package com.evralia.recipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.evralia.recipes.activity.PhoneNavigationActivity;
import com.evralia.recipes.activity.TabletCategoryActivity;
import com.evralia.recipes.activity.TabletCompositionActivity;
import com.evralia.recipes.activity.TabletMainActivity;
import com.evralia.recipes.activity.TabletUpdateDatabaseActivity;
import com.evralia.recipes.fragment.CategoryFragment;
import com.evralia.recipes.other.DBHelper;
import com.evralia.recipes.stub.RecipesService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** Tablet update screen (Check, Download, All photos, its errors) and the pictures fetched from the service. */
@RunWith(RobolectricTestRunner.class)
public class TabletUpdateAndPicturesTest {
    /** Any JPEG the service hands out; its width tells a served picture from the placeholder drawables (none is 64 wide). */
    private static final File JPEG = new File("stubs/service-data/images/1/main.jpg");

    /**
     * The running service for the current test, assigned by each test or by checked;
     * tabletCheckTellsTheServiceStateOrWhyItCannot replaces it after stopping it, and tearDown
     * stops whichever one is left.
     */
    private RecipesService service;

    @After
    public void tearDown() {
        // A test can throw before it assigns a service, for example while writing its data, so
        // null is skipped.
        if (service != null) service.stop();
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletUpdateDownloadsNewRecipesAndAllPhotos() throws Exception {
        // The server gets the four base recipes plus 101, which joins the existing Soups group,
        // and 102, whose new Starters group row is added next: six recipes against the app's four.
        File data = serverData();
        recipe(data, 101, "Tomato Basil Soup", "Soups", "20240310", "Soften the onion.", "Simmer the tomatoes.", "Blend with basil.");
        recipe(data, 102, "Caprese Salad", "Starters", "20240312", "Slice.", "Dress with oil.");
        group(data, "Starters", 102, "20240312");
        service = AppRun.service(data);
        setStatic(TabletUpdateDatabaseActivity.class, "iCountCheckTabUpdate", 0); // its press counter is static: a new process

        TabletMainActivity home = (TabletMainActivity) AppRun.launch();
        home.findViewById(R.id.iibUpdateMainFull).performClick();
        TabletUpdateDatabaseActivity update = AppRun.follow(home, TabletUpdateDatabaseActivity.class);
        // The app starts with four recipes, the same ids that serverData writes, so only 101 and
        // 102 are new.
        assertEquals("Recipes in the database: 4", text(update, R.id.itvStateDescriptTabUpdate));

        update.findViewById(R.id.ibCheckForTabUpdate).performClick();
        waitTask(update);
        // Two is the server's six recipes minus the four the app already holds, namely 101 and
        // 102.
        assertEquals("New recipes on the server: 2", text(update, R.id.itvCheckTabUpdate));
        assertEquals(View.VISIBLE, update.findViewById(R.id.ibDownloadTabUpdate).getVisibility());

        update.findViewById(R.id.ibDownloadTabUpdate).performClick();
        waitTask(update);
        assertEquals("The update was downloaded", text(update, R.id.itvCheckTabUpdate));
        assertEquals("Recipes in the database: 6", text(update, R.id.itvStateDescriptTabUpdate));
        // Recipe 101 was written with three steps, so its download must leave three English
        // preparation rows.
        assertEquals(3, count(update, "SELECT count(*) FROM mypreparation WHERE rec_id = 101 AND language = 'en'"));

        update.findViewById(R.id.ibAllImageDownloadTabUpdate).performClick();
        waitTask(update);
        // Paths run date/id/file, and recipe gives each recipe a single date; for example recipe
        // 4, dated 20230420 with three steps, ends in prepar_3.jpg.
        File images = new File(update.getExternalCacheDir(), "folder/image");
        for (String pic : new String[] {"20230115/1/main.jpg", "20230210/2/ingredient.jpg", "20230420/4/prepar_3.jpg",
                "20240310/101/prepar_3.jpg", "20240312/102/main.jpg", "20240312/102/prepar_2.jpg"})
            assertTrue(pic, new File(images, pic).isFile());

        // back on the home that opened the update: the new group with its chef picture from the service, the new counts, each tile once
        update.findViewById(R.id.iibBackTabUpdate).performClick();
        AppRun.comeBack(home);
        // Index 2 of a tile is its count: four recipes before the download plus two downloaded.
        assertEquals("Recipes 6", sibling(home, "All recipes", 2));
        // texts searches the whole window, so exactly one match shows the home did not add a
        // second Soups tile when it came back.
        assertEquals(1, texts(home.getWindow().getDecorView(), "Soups").size());
        assertEquals(1, texts(home.getWindow().getDecorView(), "Starters").size());
        // Starters holds only 102, and Soups holds 1, 4 and 101.
        assertEquals("Recipes 1", sibling(home, "Starters", 2));
        assertEquals("Recipes 3", sibling(home, "Soups", 2));
        // The lambda is re-read on each poll, because the drawable can change from a placeholder
        // to the served bitmap after the home resumes.
        assertShowsServedPicture(() -> ((ImageView) home.findViewById(200000102)).getDrawable());
        // chef.jpg was not in the All photos list checked above; it must come from the home's new
        // Starters tile.
        assertTrue(new File(images, "20240312/102/chef.jpg").isFile());

        tile(home, "All recipes").performClick();
        TabletCategoryActivity grid = AppRun.follow(home, TabletCategoryActivity.class);
        // The grid must list the downloaded recipes by name, not only count them.
        assertNotNull(find(grid.getWindow().getDecorView(), "Tomato Basil Soup"));
        assertNotNull(find(grid.getWindow().getDecorView(), "Caprese Salad"));
        assertShowsServedPicture(() -> ((ImageView) grid.findViewById(300000101)).getDrawable());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletCheckTellsTheServiceStateOrWhyItCannot() throws Exception {
        // serverData alone has exactly the recipes the app ships with, so the first Check finds
        // nothing new.
        File data = serverData();
        service = AppRun.service(data);
        TabletMainActivity home = (TabletMainActivity) AppRun.launch();
        home.findViewById(R.id.iibUpdateMainFull).performClick();
        TabletUpdateDatabaseActivity update = AppRun.follow(home, TabletUpdateDatabaseActivity.class);
        View check = update.findViewById(R.id.ibCheckForTabUpdate);

        check.performClick(); // the service has what the app has
        waitTask(update);
        assertEquals("No updates", text(update, R.id.itvCheckTabUpdate));

        // The active network info is kept so that it can be restored later; setting it to null
        // makes the app see no connection.
        ConnectivityManager cm = (ConnectivityManager) update.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        check.performClick();
        waitTask(update);
        assertEquals("No internet connection: connect and try again", text(update, R.id.itvCheckTabUpdate));

        shadowOf(cm).setActiveNetworkInfo(online);
        service.stop(); // nothing answers on the service's address now
        check.performClick();
        waitTask(update);
        assertEquals("Cannot connect to the server", text(update, R.id.itvCheckTabUpdate));

        // Properties.load keeps the last value of a repeated key, so recipe 3's UpdateDate becomes
        // 20240101 while the recipe count stays the same, which is why the message differs from
        // the new recipes one.
        Files.write(new File(data, "recipes/3.properties").toPath(), "UpdateDate=20240101\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND); // the same recipes, one of them changed later
        // A new service on the changed data replaces the stopped one, so tearDown stops this one.
        service = AppRun.service(data);
        check.performClick();
        waitTask(update);
        assertEquals("Updates are available", text(update, R.id.itvCheckTabUpdate));
        assertEquals(View.VISIBLE, update.findViewById(R.id.ibDownloadTabUpdate).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletDownloadWhoseFirstRequestFailsSaysSo() throws Exception {
        // Recipe 50 is written normally and then given an extra step key that is not a number.
        File data = serverData();
        recipe(data, 50, "Pea Soup", "Soups", "20240305", "Soak.");
        Files.write(new File(data, "recipes/50.properties").toPath(), "Step.x.1=Stir.\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND); // a step the service cannot number: its answer for the recipes after 0 is a fault
        recipe(data, 150, "Caprese Salad", "Starters", "20240312", "Slice.");
        // checked leaves the update screen after a Check that found recipes 50 and 150 new, so the
        // Download button is available.
        TabletUpdateDatabaseActivity update = checked(data);

        update.findViewById(R.id.ibDownloadTabUpdate).performClick(); // the next request (after 100) would succeed
        waitTask(update);
        // A failed first request is reported with the same text as an unreachable service.
        assertEquals("Cannot connect to the server", text(update, R.id.itvCheckTabUpdate));
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletDownloadGoesOnWhileTheUserIsAway() throws Exception {
        File data = serverData();
        // Ten new recipes, 101 to 110, each with one step.
        for (int id = 101; id <= 110; id++) recipe(data, id, "Soup " + id, "Soups", "20240310", "Boil.");
        TabletUpdateDatabaseActivity update = checked(data);
        service.blockSize = 1; // a request for each recipe: the download takes a while

        update.findViewById(R.id.ibDownloadTabUpdate).performClick();
        // This busy-waits until the service has received at least one GetTheMaxRecipes call, so
        // the pause and stop below land during the download; the 20 second deadline ends the spin
        // if that call never comes.
        long deadline = System.currentTimeMillis() + 20_000;
        while (service.calls("GetTheMaxRecipes") == 0 && System.currentTimeMillis() < deadline) Thread.yield();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(update); // the user leaves while the recipes are written
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(update);
        waitTask(update);
        // Fourteen is the four base recipes plus the ten new ones, so every one was written after
        // onPause and onStop.
        assertEquals(14, count(update, "SELECT count(*) FROM myrecipes WHERE language = 'en'"));
    }

    @Test
    public void phoneCategoryCoversComeFromTheService() throws Exception {
        // With no qualifiers this runs on the default configuration, and the launched activity is
        // cast to the phone's navigation screen.
        service = AppRun.service(serverData());
        PhoneNavigationActivity nav = (PhoneNavigationActivity) AppRun.launch();
        // The category list is the fragment placed in R.id.frame.
        CategoryFragment categories = (CategoryFragment) nav.getSupportFragmentManager().findFragmentById(R.id.frame);
        File soups = new File(nav.getExternalCacheDir(), "folder/image/20230115/1/main.jpg"); // Soups' picture: recipe 1
        // Soups' cover is recipe 1's main picture, so the test waits for that file before it
        // inspects the list.
        AppRun.waitFor(() -> soups.isFile());
        RecyclerView list = categories.getView().findViewById(R.id.irvCategoryFragment);
        assertShowsServedPicture(() -> {
            // RecyclerView children are rows that have been bound, so the loop looks for the Soups
            // row by its caption; null means it is not bound yet, and the poll in
            // assertShowsServedPicture retries.
            for (int i = 0; i < list.getChildCount(); i++)
                if ("Soups".contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.itvNameCategory)).getText()))
                    return ((ImageView) list.getChildAt(i).findViewById(R.id.iivBackGround)).getDrawable();
            return null;
        });
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletRecipePicturesComeFromTheService() throws Exception {
        service = AppRun.service(serverData());
        TabletMainActivity home = (TabletMainActivity) AppRun.launch();
        tile(home, "All recipes").performClick();
        TabletCategoryActivity grid = AppRun.follow(home, TabletCategoryActivity.class);
        ((View) find(grid.getWindow().getDecorView(), "Borscht").getParent()).performClick();
        TabletCompositionActivity recipe = AppRun.follow(grid, TabletCompositionActivity.class);

        File folder = new File(recipe.getExternalCacheDir(), "folder/image/20230115/1");
        // Borscht has three steps, so the test waits for prepar_3.jpg and then checks the other
        // four pictures in the same folder.
        AppRun.waitFor(() -> new File(folder, "prepar_3.jpg").isFile());
        for (String pic : new String[] {"main.jpg", "ingredient.jpg", "prepar_1.jpg", "prepar_2.jpg"})
            assertTrue(pic, new File(folder, pic).isFile());
        assertShowsServedPicture(() -> ((ImageView) recipe.findViewById(R.id.iivImageIndexTabComposition)).getDrawable());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletGridWithoutMemoryCardSaysSo() throws Exception {
        service = AppRun.service(serverData());
        TabletMainActivity home = (TabletMainActivity) AppRun.launch();
        // The card is removed after the home has launched and before the grid opens, so it is the
        // grid that must notice.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tile(home, "All recipes").performClick();
        TabletCategoryActivity grid = AppRun.follow(home, TabletCategoryActivity.class);
        AppRun.waitFor(() -> grid.findViewById(R.id.itvErrorMessageTabCategory).getVisibility() == View.VISIBLE);
        assertEquals("No memory card: the photos cannot be stored", text(grid, R.id.itvErrorMessageTabCategory));
        // Zero GetImage calls show that the grid asked for no pictures once it found no card.
        assertEquals(0, service.calls("GetImage"));
    }

    /** Paging while the grid's pictures are still loading: the new page's pictures load too. */
    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletGridPagedWhilePicturesLoadLoadsTheNewPage() throws Exception {
        File data = serverData();
        // Recipe 220 exists only in the local database, so its picture folder on the service is
        // made here, holding just chef.jpg.
        new File(data, "images/220").mkdirs();
        Files.copy(JPEG.toPath(), new File(data, "images/220/chef.jpg").toPath());
        service = AppRun.service(data);
        TabletMainActivity home = (TabletMainActivity) AppRun.launch();
        DBHelper helper = new DBHelper(home);
        SQLiteDatabase db = helper.getWritableDatabase();
        for (int i = 1; i <= 120; i++) // pages of 100: Borscht and Cake 001-099, then Cake 100-120 (rec_id 200-220) and three more
            db.execSQL("INSERT INTO myrecipes (rec_id, language, category, category_lower, rec_name, rec_name_lower, time, composition, "
                    + "composition_lower, pub_id, kitchen, kitchen_lower, date_add_rec, date) VALUES (?, 'en', 'Desserts', 'desserts', ?, ?, "
                    + "30, '- Flour| 200 g;', '- flour| 200 g;', 1, 'French', 'french', '20230101', '20230101')",
                    new Object[] {100 + i, String.format("Cake %03d", i), String.format("cake %03d", i)});
        // The helper is closed before the grid opens and reads the inserted rows.
        helper.close();

        tile(home, "All recipes").performClick();
        TabletCategoryActivity grid = AppRun.follow(home, TabletCategoryActivity.class);
        // The progress bar must still be visible before paging, so the page change happens while
        // page 1's pictures load.
        assertEquals(View.VISIBLE, grid.findViewById(R.id.illProgresVTabCategory).getVisibility()); // page 1's pictures are loading
        // The caption covers 101 to 124, the four base recipes plus the 120 inserted cakes.
        tile(grid, "Next page: 101 - 124").performClick();
        assertShowsServedPicture(() -> ((ImageView) grid.findViewById(300000220)).getDrawable());
    }

    // ---- the service's data: the four recipes the app ships with, their groups and pictures

    private static File serverData() throws Exception {
        // The three group rows are written in the order Soups, Salads, Desserts, so group numbers
        // them 1, 2 and 3.
        File data = AppRun.emptyData();
        recipe(data, 1, "Borscht", "Soups", "20230115", "Boil.", "Add.", "Rest.");
        recipe(data, 2, "Syrniki", "Desserts", "20230210", "Mix.", "Shape.", "Fry.");
        recipe(data, 3, "Greek salad", "Salads", "20230305", "Cut.", "Mix.", "Serve.");
        recipe(data, 4, "Shchi", "Soups", "20230420", "Boil.", "Add.", "Serve.");
        group(data, "Soups", 1, "20230115");
        group(data, "Salads", 3, "20230305");
        group(data, "Desserts", 2, "20230210");
        return data;
    }

    /** One recipe (en) with its pictures: main, ingredient, chef and one per step. */
    private static void recipe(File data, int id, String name, String category, String date, String... steps) throws Exception {
        // All values are strings; step keys are Step.n.1 with n counted from 1, so three steps
        // give Step.1.1 to Step.3.1.
        Properties r = new Properties();
        r.setProperty("RecId", "" + id);
        r.setProperty("Language", "en");
        r.setProperty("RecipesName", name);
        r.setProperty("Category", category);
        r.setProperty("Kitchen", "Home");
        r.setProperty("Time", "30");
        r.setProperty("Composition", "- Salt| 1 tsp;");
        r.setProperty("Publisher", "1");
        r.setProperty("Programm", "com.evralia.recipes");
        r.setProperty("CreationDate", date);
        r.setProperty("UpdateDate", date);
        for (int i = 0; i < steps.length; i++) r.setProperty("Step." + (i + 1) + ".1", steps[i]);
        File dir = new File(data, "recipes");
        dir.mkdirs();
        // A UTF-8 Writer is passed, so store writes the text as characters into the file named
        // after the id.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, id + ".properties")), StandardCharsets.UTF_8)) {
            r.store(w, null);
        }
        File pictures = new File(data, "images/" + id);
        pictures.mkdirs();
        // Every recipe gets main, ingredient and chef pictures, all copies of JPEG;
        // REPLACE_EXISTING lets a repeated id overwrite instead of failing.
        for (String pic : new String[] {"main", "ingredient", "chef"}) Files.copy(JPEG.toPath(), new File(pictures, pic + ".jpg").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // Step pictures are numbered like the steps, from prepar_1 up to the step count.
        for (int i = 1; i <= steps.length; i++) Files.copy(JPEG.toPath(), new File(pictures, "prepar_" + i + ".jpg").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    private static void group(File data, String value, int recId, String date) throws Exception {
        File groups = new File(data, "groups.tsv");
        // Each row's order is one more than the number of lines already in the file; for example,
        // the third call sees two lines and writes 3.
        int order = groups.exists() ? Files.readAllLines(groups.toPath()).size() + 1 : 1;
        // Rows are tab-separated: Category, the group name, en, the order, the recipe id and the
        // date; CREATE makes the file on the first call.
        Files.write(groups.toPath(), ("Category\t" + value + "\ten\t" + order + "\t" + recId + "\t" + date + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // ---- the screens

    /** The service on data, the launcher's start, then the home's update screen after its Check. */
    private TabletUpdateDatabaseActivity checked(File data) throws Exception {
        // The same steps as the opening of the first test, leaving service set so that tearDown
        // can stop it.
        service = AppRun.service(data);
        setStatic(TabletUpdateDatabaseActivity.class, "iCountCheckTabUpdate", 0); // its press counter is static: a new process
        TabletMainActivity home = (TabletMainActivity) AppRun.launch();
        home.findViewById(R.id.iibUpdateMainFull).performClick();
        TabletUpdateDatabaseActivity update = AppRun.follow(home, TabletUpdateDatabaseActivity.class);
        update.findViewById(R.id.ibCheckForTabUpdate).performClick();
        waitTask(update);
        return update;
    }

    private static void waitTask(TabletUpdateDatabaseActivity update) {
        // The update screen's task field is read by reflection until it is null, and that is taken
        // as the end of the last button's work.
        AppRun.waitFor(() -> getField(update, "myTask") == null);
    }

    private static void assertShowsServedPicture(java.util.function.Supplier<Drawable> drawable) {
        // The width is taken from the file itself, so any picture served from JPEG matches it,
        // while a null drawable, a non-bitmap one or another width keeps the poll going.
        int width = BitmapFactory.decodeFile(JPEG.getAbsolutePath()).getWidth();
        AppRun.waitFor(() -> {
            Drawable shown = drawable.get(); // a bitmap may still be on its way
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null
                    && ((BitmapDrawable) shown).getBitmap().getWidth() == width;
        });
    }

    private static String text(Activity a, int id) {
        // Captions are trimmed, so layout padding in the text does not break equality checks.
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    /** The home's tile (its clickable column) whose caption is {@code caption}. */
    private static View tile(Activity a, String caption) {
        // The first TextView with the caption is found and its parent is returned; if no caption
        // matches, find returns null and this throws.
        return (View) find(a.getWindow().getDecorView(), caption).getParent();
    }

    /** The text of the tile's child at {@code index} (0 picture, 1 caption, 2 count). */
    private static String sibling(Activity a, String caption, int index) {
        // This casts the child at index to TextView, so index 0, the picture, cannot be read
        // through here.
        return ((TextView) ((ViewGroup) tile(a, caption)).getChildAt(index)).getText().toString().trim();
    }

    private static TextView find(View v, String s) {
        // This returns the first match in the order texts walks, or null when none reads s.
        List<TextView> all = texts(v, s);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Every text under {@code v} that reads {@code s}, in the views' order. */
    private static List<TextView> texts(View v, String s) {
        List<TextView> all = new ArrayList<>();
        // A view is checked before its children, so matches come in depth-first pre-order.
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(s)) all.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.addAll(texts(((ViewGroup) v).getChildAt(i), s));
        return all;
    }

    private static int count(Context context, String sql) {
        DBHelper helper = new DBHelper(context);
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql, null)) {
            // The queries passed in are count(*) aggregates, which always return a single row.
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            // The helper is closed in finally, so a failing query does not leave the database
            // open.
            helper.close();
        }
    }

    private static Object getField(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's runtime class, not its superclasses, so
            // the field must be declared there.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static void setStatic(Class<?> c, String name, int value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // The receiver is null because the field is static; setInt needs an int field.
        f.setInt(null, value);
    }
}
