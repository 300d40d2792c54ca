/*
 * Robolectric tests that drive the phone navigation activity against a local recipes service,
 * whose answers come from files in a per-test data directory. They cover the start-up count of new
 * recipes, the Check and Download buttons on the updating screen, the category and recipe screens
 * after a download, the download of all photos, and how errors are reported. Each test gets fresh
 * data and a fresh service in setUp, and tearDown stops that service. The private helpers find the
 * fragment shown in the frame, press buttons and wait for the progress bar to hide, read the
 * drawer counters, and bind list rows through the list's own adapter.
 */
package com.evralia.recipes;

import static com.evralia.recipes.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evralia.recipes.activity.PhoneCompositionActivity;
import com.evralia.recipes.activity.PhoneNavigationActivity;
import com.evralia.recipes.activity.PhoneRecipesActivity;
import com.evralia.recipes.fragment.CategoryFragment;
import com.evralia.recipes.fragment.UpdatingDatabaseFragment;
import com.evralia.recipes.stub.RecipesService;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Phone: the start-up check for new recipes and the drawer's "Updating database" screen. */
@RunWith(RobolectricTestRunner.class)
public class PhoneUpdateTest {
    /**
     * The Robolectric application context, used here for strings, shared preferences, the package
     * manager and the connectivity service.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Directory the service reads its answers from; the tests edit files under it, such as
     * recipes/ and groups.tsv, to change what the service returns.
     */
    private File data;
    private RecipesService service;

    @Before
    public void setUp() throws Exception {
        // The data directory must exist before the service is built over it.
        data = AppRun.emptyData();
        service = AppRun.service(data);
        // static in the fragment, so it outlives one test: the second Download press of a run re-fetches everything
        Field presses = UpdatingDatabaseFragment.class.getDeclaredField("iCountCheckUpdating");
        // getDeclaredField with setAccessible reaches the field whatever its access; setInt with a
        // null target works because the field is static.
        presses.setAccessible(true);
        // Resetting it to 0 makes the first Download press in each test count as the first,
        // whatever earlier tests did.
        presses.setInt(null, 0);
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that already stopped the service themselves.
        service.stop();
    }

    /** The shipped service data: the app's 4 English recipes plus 101..103 (7 in all) and their pictures. */
    private void serviceHasSampleData() throws Exception {
        // This is a relative path, so it resolves against the working directory of the test run.
        Path from = new File("stubs/service-data").toPath();
        // Files.walk lists a directory before its contents, so each folder is created before files
        // are copied into it; the start folder maps to data itself.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Relativizing against the source root and resolving the result against data
                // copies the tree under data with the same layout.
                Path to = data.toPath().resolve(from.relativize(f).toString());
                // Files.copy throws if the target already exists, so this helper can run only once
                // per test over a data directory without these files.
                if (Files.isDirectory(f)) Files.createDirectories(to);
                else Files.copy(f, to);
            }
        }
    }

    @Test
    public void startUpCheckShowsHowManyRecipesAreNewOrNothing() throws Exception {
        // The service holds 7 recipes and the app 4, so 3 are new; the drawer counter and the
        // category message both show 3.
        serviceHasSampleData();
        PhoneNavigationActivity nav = (PhoneNavigationActivity) AppRun.launch();
        TextView message = categories(nav).getView().findViewById(R.id.itvMessageCheckUpdatingCategoryFragment);
        assertEquals("3", counter(nav, R.id.nav_updating_database));
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app.getString(R.string.count_new_recipe) + " 3", message.getText().toString());

        // a fresh install against a service with nothing the app lacks
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        // Every file here must be named <integer>.properties, or parseInt throws; deleting ids
        // above 100 leaves only 1..4, which the app already has.
        for (File f : new File(data, "recipes").listFiles())
            if (Integer.parseInt(f.getName().replace(".properties", "")) > 100) assertTrue(f.delete());
        nav = (PhoneNavigationActivity) AppRun.launch();
        message = categories(nav).getView().findViewById(R.id.itvMessageCheckUpdatingCategoryFragment);
        // With nothing new, the counter is empty and the message is hidden; each of the two
        // launches asks for the count once, which gives 2 calls.
        assertEquals("", counter(nav, R.id.nav_updating_database));
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(2, service.calls("GetCountRecipes"));
    }

    @Test
    public void checkThenDownloadBringsTheNewRecipesThenAllPhotos() throws Exception {
        // At launch the service is empty, so the screen reports no updates and the 4 local
        // recipes.
        PhoneNavigationActivity nav = (PhoneNavigationActivity) AppRun.launch(); // the service has nothing yet
        UpdatingDatabaseFragment update = openUpdating(nav);
        assertEquals(app.getString(R.string.no_updates), text(update, R.id.itvCheckUpdating));
        assertEquals(app.getString(R.string.count_recipe_list) + " 4", text(update, R.id.itvStateDescriptUpdating));

        serviceHasSampleData();
        // With blocks of two, the 3 new recipes take ceil(3/2) = 2 fetches, which the call count
        // below checks.
        service.blockSize = 2;
        press(update, R.id.ibCheckForUpdating);
        assertEquals(app.getString(R.string.count_new_recipe) + " 3", text(update, R.id.itvCheckUpdating));
        assertEquals(View.VISIBLE, update.getView().findViewById(R.id.ibDownloadUpdating).getVisibility());

        press(update, R.id.ibDownloadUpdating);
        assertEquals(app.getString(R.string.update_downloaded_successfully), text(update, R.id.itvCheckUpdating));
        assertEquals(app.getString(R.string.count_recipe_list) + " 7", text(update, R.id.itvStateDescriptUpdating));
        assertEquals(2, service.calls("GetTheMaxRecipes")); // 101, 102 then 103

        // the drawer and the categories show the new recipes
        openDrawer(nav);
        // After the download the category counter shows 4 + 3 = 7, and the updating counter is
        // empty.
        assertEquals("7", counter(nav, R.id.nav_category));
        assertEquals("", counter(nav, R.id.nav_updating_database));
        navigate(nav, R.id.nav_category);
        CategoryFragment categories = categories(nav);
        RecyclerView cards = categories.getView().findViewById(R.id.irvCategoryFragment);
        // The first card covers all recipes, 7 = 3 + 2 + 2.
        assertEquals(Arrays.asList(app.getString(R.string.all_rec) + " 7", "Soups 3", "Salads 2", "Desserts 2"), cardTexts(cards));
        // Index 1 is the Soups card, because the all-recipes card is at index 0.
        AppRun.tap(cards, 1);
        PhoneRecipesActivity list = AppRun.follow(nav, PhoneRecipesActivity.class);
        RecyclerView recipes = list.findViewById(R.id.irvRecipesCategory);
        // The list may have no adapter or rows yet when the activity opens, so the test waits for
        // both before it reads rows.
        AppRun.waitFor(() -> recipes.getAdapter() != null && recipes.getAdapter().getItemCount() > 0);
        List<String> names = rowTexts(recipes, R.id.itvNameRecipes);
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Borscht", "Shchi", "Tomato Basil Soup")));
        // The row is found by name, so the test does not depend on the order of the list.
        AppRun.tap(recipes, names.indexOf("Tomato Basil Soup"));
        PhoneCompositionActivity recipe = AppRun.follow(list, PhoneCompositionActivity.class);
        AppRun.waitFor(() -> "Tomato Basil Soup".equals(
                ((TextView) recipe.findViewById(R.id.itvRecipesNameComposition)).getText().toString()));

        // all photos: every recipe's pictures under externalCacheDir/folder/image/<date>/<rec_id>/
        update = openUpdating(nav);
        // The all-photos download has its own progress view, separate from the one press watches,
        // so the test waits on that view instead.
        update.getView().findViewById(R.id.ibAllImageDownloadUpdating).performClick();
        View progress = update.getView().findViewById(R.id.illAllImageDownloadUpdating);
        AppRun.waitFor(() -> progress.getVisibility() == View.GONE);
        File images = new File(nav.getExternalCacheDir(), "folder/image");
        // Each pair gives the date folder and recipe id for one of the seven recipes: the four
        // local ones and the three just downloaded.
        for (String[] r : new String[][] {{"20230115", "1"}, {"20230210", "2"}, {"20230305", "3"}, {"20230420", "4"},
                {"20240310", "101"}, {"20240312", "102"}, {"20240315", "103"}}) {
            File dir = new File(images, r[0] + "/" + r[1]);
            List<String> stored = Arrays.asList(dir.list());
            assertTrue(dir + " " + stored, stored.containsAll(Arrays.asList("main.jpg", "ingredient.jpg", "prepar_1.jpg", "prepar_2.jpg")));
        }
        // One image request per recipe, so 7 calls.
        assertEquals(7, service.calls("GetImageMultiple"));
    }

    @Test
    public void serviceAndNetworkErrorsAreShownWithDetailsAndMailToSupport() throws Exception {
        PhoneNavigationActivity nav = (PhoneNavigationActivity) AppRun.launch();
        UpdatingDatabaseFragment update = openUpdating(nav);

        // the service answers a group it cannot read: the error, its details and a mail to support
        serviceHasSampleData();
        // The fifth column holds the word "first" where a number is expected, so the service's
        // Integer.parseInt fails with the NumberFormatException message the details show.
        Files.write(new File(data, "groups.tsv").toPath(), "Category\tSoups\ten\tfirst\t1\t20230115\n".getBytes(StandardCharsets.UTF_8));
        press(update, R.id.ibCheckForUpdating);
        press(update, R.id.ibDownloadUpdating);
        assertEquals(app.getString(R.string.error_101), text(update, R.id.itvCheckUpdating));
        update.getView().findViewById(R.id.itvViewErrorUpdating).performClick();
        TextView details = ShadowDialog.getLatestDialog().findViewById(R.id.itvMessageDialog);
        assertEquals("002. For input string: \"first\"", details.getText().toString());
        // Dismissed so the dialog does not stay over the screen for the steps that follow.
        ShadowDialog.getLatestDialog().dismiss();

        // The package manager has to resolve a SENDTO mailto intent to some activity, so a mail
        // activity with a matching filter is registered first.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        mail.addDataScheme("mailto");
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, mail);
        update.getView().findViewById(R.id.itvSendMailUpdating).performClick();
        // The app starts a chooser; the actual mail intent is carried in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(nav).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(app.getString(R.string.error_101), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("002. For input string: \"first\"", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Arrays.asList("support@recipes-app.example"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));

        // the service does not answer
        service.stop();
        press(update, R.id.ibCheckForUpdating);
        assertEquals(app.getString(R.string.error_008), text(update, R.id.itvCheckUpdating));

        // no network at all
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, error_014 is shown rather than error_008, even though the
        // service is still stopped.
        shadowOf(cm).setActiveNetworkInfo(null);
        press(update, R.id.ibCheckForUpdating);
        assertEquals(app.getString(R.string.error_014), text(update, R.id.itvCheckUpdating));
    }

    @Test
    public void afterAFailedCheckTheCheckButtonCanBeTappedAgain() throws Exception {
        PhoneNavigationActivity nav = (PhoneNavigationActivity) AppRun.launch();
        UpdatingDatabaseFragment update = openUpdating(nav);
        View check = update.getView().findViewById(R.id.ibCheckForUpdating);
        service.stop();
        press(update, R.id.ibCheckForUpdating);
        assertEquals(app.getString(R.string.error_008), text(update, R.id.itvCheckUpdating));
        // After the failure, the Check button is still visible and enabled.
        assertEquals(View.VISIBLE, check.getVisibility());
        assertTrue("the Check button takes a tap again", check.isEnabled());
    }

    private static CategoryFragment categories(PhoneNavigationActivity nav) {
        return shown(nav, CategoryFragment.class);
    }

    /**
     * Waits until the fragment in the frame is of the wanted class and has a view, then casts the
     * fragment looked up again from the frame.
     */
    private static <T extends Fragment> T shown(PhoneNavigationActivity nav, Class<T> cls) {
        AppRun.waitFor(() -> {
            Fragment f = nav.getSupportFragmentManager().findFragmentById(R.id.frame);
            return cls.isInstance(f) && f.getView() != null;
        });
        return cls.cast(nav.getSupportFragmentManager().findFragmentById(R.id.frame));
    }

    private static void navigate(PhoneNavigationActivity nav, int item) {
        NavigationView view = nav.findViewById(R.id.nav_view);
        // performIdentifierAction invokes the navigation menu's handling as if the item were
        // selected; 0 passes no flags.
        view.getMenu().performIdentifierAction(item, 0);
        AppRun.waitFor(() -> true);
    }

    private static void openDrawer(PhoneNavigationActivity nav) {
        ((DrawerLayout) nav.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        AppRun.waitFor(() -> true);
    }

    private static UpdatingDatabaseFragment openUpdating(PhoneNavigationActivity nav) {
        navigate(nav, R.id.nav_updating_database);
        return shown(nav, UpdatingDatabaseFragment.class);
    }

    /** Presses Check or Download and waits for the task's end (its progress bar hides). */
    private static void press(UpdatingDatabaseFragment update, int button) {
        // The progress view is looked up before the click; it must be visible straight after the
        // click, or the wait below could pass before the task has started.
        View progress = update.getView().findViewById(R.id.ipbCheckUpdating);
        update.getView().findViewById(button).performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        AppRun.waitFor(() -> progress.getVisibility() == View.GONE);
    }

    private static String counter(PhoneNavigationActivity nav, int item) {
        NavigationView view = nav.findViewById(R.id.nav_view);
        // Each counter is the menu item's action view, read as a TextView.
        return ((TextView) MenuItemCompat.getActionView(view.getMenu().findItem(item))).getText().toString();
    }

    private static List<String> cardTexts(RecyclerView cards) {
        // Two passes over the same adapter, one for each view id, paired up by index; both lists
        // have one entry per item.
        List<String> names = rowTexts(cards, R.id.itvNameCategory), counts = rowTexts(cards, R.id.itvCount);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < names.size(); i++) texts.add(names.get(i) + " " + counts.get(i));
        return texts;
    }

    /** The text each row of the list shows in view id ("" where the row has no such view), bound by the list's own adapter. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<String> rowTexts(RecyclerView list, int id) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for each position, so rows that are not on screen
            // are read as well, each with its own view type.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            TextView tv = row.itemView.findViewById(id);
            texts.add(tv == null ? "" : tv.getText().toString());
        }
        return texts;
    }
}
