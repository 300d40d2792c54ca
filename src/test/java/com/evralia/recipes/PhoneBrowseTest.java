/*
 * Drives the phone's browsing screens from start to finish against a recipes service that each
 * test starts on an empty data folder. It covers categories, cuisine grouping, paging of all
 * recipes, favourites and new recipes. Each test launches the app through AppRun, which runs
 * MainActivity's start-up and follows the activity it opens. It then waits for a fragment in
 * R.id.frame whose list holds items, and reads rows by binding every adapter position into a fresh
 * view holder. Data changes go straight into the app's database through write before the screen
 * that should show them is opened, and taps go through AppRun.tap as touch events, with started
 * activities read from the activity's shadow.
 */
package com.evralia.recipes;

import static com.evralia.recipes.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evralia.recipes.activity.PhoneCompositionActivity;
import com.evralia.recipes.activity.PhoneNavigationActivity;
import com.evralia.recipes.activity.PhoneRecipesActivity;
import com.evralia.recipes.other.DBHelper;
import com.evralia.recipes.stub.RecipesService;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PhoneBrowseTest {
    /**
     * Each test gets a service on its own empty temp folder. One test replaces it, so tearDown
     * stops whichever service is current.
     */
    private RecipesService service;

    @Before
    public void setUp() throws Exception {
        service = AppRun.service(AppRun.emptyData());
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** A card per category group and "All recipes", with counts; a tap lists that card's recipes. */
    @Test
    public void categoriesShowGroupsWithCountsAndOpenTheirRecipes() throws Exception {
        PhoneNavigationActivity nav = phone();
        RecyclerView cards = list(nav, R.id.irvCategoryFragment);
        // The counts add up: 2 soups + 1 salad + 1 dessert = 4 for All recipes, and a count of 1
        // takes the singular "recipe".
        assertEquals(Arrays.asList("All recipes 4 recipes", "Soups 2 recipes", "Salads 1 recipe", "Desserts 1 recipe"), rows(cards));

        // Position 1 is Soups, because position 0 is the All recipes card.
        AppRun.tap(cards, 1);
        PhoneRecipesActivity soups = AppRun.follow(nav, PhoneRecipesActivity.class);
        // The category reaches PhoneRecipesActivity as the name_category extra and is also shown
        // as the screen's title.
        assertEquals("Soups", soups.getIntent().getStringExtra("name_category"));
        assertEquals("Soups", ((TextView) soups.findViewById(R.id.itvAppNameCategory)).getText().toString());
        // Passing null as the old adapter makes recipes wait for any adapter at all.
        assertEquals(Arrays.asList("Borscht", "Shchi"), rows(recipes(soups, null)));
    }

    /** The grouping setting "by cuisine": the cards are the cuisines, and a cuisine's card lists recipes by kitchen. */
    @Test
    public void cuisineGroupingShowsCuisinesAndTheirRecipes() throws Exception {
        PhoneNavigationActivity nav = phone();
        // Waits for the category cards first, so the settings fragment replaces a category screen
        // that has finished loading.
        list(nav, R.id.irvCategoryFragment);
        openDrawerItem(nav, R.id.nav_settings);
        // The settings fragment appears only after the drawer's transaction runs, so the radio
        // button is polled for rather than read at once.
        AppRun.waitFor(() -> nav.findViewById(R.id.irbOptGroupingKitchen) != null);
        // No separate save is clicked: the click alone has to change the grouping that the
        // category screen reads next.
        nav.findViewById(R.id.irbOptGroupingKitchen).performClick();
        openDrawerItem(nav, R.id.nav_category);
        RecyclerView cards = list(nav, R.id.irvCategoryFragment);
        // Under cuisine grouping the counts still add up to 4, as 1 + 2 + 1.
        assertEquals(Arrays.asList("All recipes 4 recipes", "Ukrainian 1 recipe", "Russian 2 recipes", "Greek 1 recipe"), rows(cards));

        // Position 2 is Russian, since All recipes is 0 and Ukrainian is 1.
        AppRun.tap(cards, 2);
        PhoneRecipesActivity russian = AppRun.follow(nav, PhoneRecipesActivity.class);
        assertEquals(Arrays.asList("Shchi", "Syrniki"), rows(recipes(russian, null)));
    }

    /** All recipes by name, 100 a page with next / previous page rows; a tap on a recipe opens it. */
    @Test
    public void recipeListPagesByHundredAndOpensRecipe() throws Exception {
        PhoneNavigationActivity nav = phone();
        // Adds 150 Soups recipes with ids 1001 to 1150. Names are zero-padded to three digits so
        // that name order matches number order: "Test dish 010" sorts after "Test dish 009", while
        // "Test dish 10" would sort before "Test dish 2".
        write(nav, db -> {
            for (int i = 1; i <= 150; i++) {
                String name = String.format("Test dish %03d", i);
                db.execSQL("INSERT INTO myrecipes (rec_id, language, category, category_lower, rec_name, rec_name_lower, "
                        + "composition, composition_lower, pub_id, programm, date_add_rec, update_date) VALUES (?, 'en', "
                        + "'Soups', 'soups', ?, ?, '', '', 1, 'com.evralia.recipes', '20230101', '20230101')",
                        new Object[] {1000 + i, name, name.toLowerCase()});
            }
        });
        RecyclerView cards = list(nav, R.id.irvCategoryFragment);
        AppRun.tap(cards, 0);
        PhoneRecipesActivity all = AppRun.follow(nav, PhoneRecipesActivity.class);
        RecyclerView rv = recipes(all, null);

        // Page 1 is the first 100 names. The 4 service recipes sort before "Test dish", so the
        // page holds them plus dishes 001 to 096, and a 101st row leads to the next page.
        List<String> page1 = new ArrayList<>(Arrays.asList("Borscht", "Greek salad", "Shchi", "Syrniki"));
        for (int i = 1; i <= 96; i++) page1.add(String.format("Test dish %03d", i));
        // The label counts rows, not ids: 4 + 150 = 154 recipes in all, so the second page covers
        // 101 to 154.
        page1.add("Next page: 101 - 154");
        assertEquals(page1, rows(rv));

        // Position 100 is the next-page row. Passing the current adapter makes recipes wait until
        // the page 2 adapter replaces it.
        AppRun.tap(rv, 100);
        rv = recipes(all, rv.getAdapter());
        // Page 2 starts with a previous-page row at position 0, followed by the remaining 54
        // dishes, 097 to 150, and has no next-page row.
        List<String> page2 = new ArrayList<>(Arrays.asList("Previous page: 1 - 100"));
        for (int i = 97; i <= 150; i++) page2.add(String.format("Test dish %03d", i));
        assertEquals(page2, rows(rv));

        // The previous-page row must bring back exactly the page 1 rows.
        AppRun.tap(rv, 0);
        rv = recipes(all, rv.getAdapter());
        assertEquals(page1, rows(rv));

        // Position 1 on page 1 is Greek salad, whose rec_id 3 is sent as a string extra.
        AppRun.tap(rv, 1);
        PhoneCompositionActivity recipe = AppRun.follow(all, PhoneCompositionActivity.class);
        assertEquals("3", recipe.getIntent().getStringExtra("rec_id"));
        TextView name = recipe.findViewById(R.id.itvRecipesNameComposition);
        // The name is filled in after the activity's setup, so it is polled rather than read once.
        AppRun.waitFor(() -> name.getText().toString().equals("Greek salad"));
    }

    /** The favourites screen lists favourite / cook later / already cooked recipes under their sections. */
    @Test
    public void favouritesShowEachStateInItsSection() throws Exception {
        PhoneNavigationActivity nav = phone();
        list(nav, R.id.irvCategoryFragment);
        // The codes written here are 1 for favourite, 2 for cook later and 3 for already cooked.
        // Rows are keyed by rec_id and language, so leaving out the language filter changes every
        // language's row.
        write(nav, db -> {
            db.execSQL("UPDATE myrecipes SET favorite = 1 WHERE rec_id IN (1, 3)"); // Borscht, Greek salad (and Борщ in ru)
            db.execSQL("UPDATE myrecipes SET favorite = 2 WHERE rec_id = 4 AND language = 'en'"); // Shchi
            db.execSQL("UPDATE myrecipes SET favorite = 3 WHERE rec_id = 2 AND language = 'en'"); // Syrniki
        });

        openDrawerItem(nav, R.id.nav_favorit);
        assertEquals("Favourites", nav.getSupportActionBar().getTitle().toString());
        RecyclerView rv = list(nav, R.id.irvFavoritesFragment);
        // Each section title takes a row of its own, so recipe positions count the titles: Shchi
        // sits at position 4.
        assertEquals(Arrays.asList("== Favourites", "Borscht", "Greek salad", "== Cook later", "Shchi",
                "== Already cooked", "Syrniki"), rows(rv));

        // The recipe opened from a fragment is started by the navigation activity, so the intent
        // is read from nav's shadow.
        AppRun.tap(rv, 4);
        Intent open = shadowOf(nav).getNextStartedActivity();
        assertEquals(PhoneCompositionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("4", open.getStringExtra("rec_id"));
    }

    /** Favourites: a tap on a section's title leaves the recipes tappable; a picture missing on the server at first comes down when the user comes back. */
    @Test
    public void favouritesSectionTapKeepsRecipesTappableAndComingBackFetchesMissingPicture() throws Exception {
        // This test needs the data folder itself to add a picture later, so it swaps the setUp
        // service for one on a folder it keeps. tearDown then stops the new service.
        service.stop();
        File data = AppRun.emptyData();
        service = AppRun.service(data);
        // The controller is kept so the screen can later be paused, stopped, restarted and resumed
        // like a user leaving and coming back.
        ActivityController<PhoneNavigationActivity> navRun = Robolectric.buildActivity(PhoneNavigationActivity.class,
                shadowOf(AppRun.startUp()).getNextStartedActivity()).setup(); // as AppRun.launch(), keeping the controller
        PhoneNavigationActivity nav = navRun.get();
        list(nav, R.id.irvCategoryFragment);
        View categories = nav.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
        // Waits until the category screen's progress view is gone, so its loading has finished
        // before the favourite is written.
        AppRun.waitFor(() -> categories.findViewById(R.id.ipbLoadedImageCategoryFragment).getVisibility() == View.GONE);
        write(nav, db -> db.execSQL("UPDATE myrecipes SET favorite = 1 WHERE rec_id = 3 AND language = 'en'")); // Greek salad

        openDrawerItem(nav, R.id.nav_favorit);
        RecyclerView rv = list(nav, R.id.irvFavoritesFragment);
        View favourites = nav.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
        AppRun.waitFor(() -> favourites.findViewById(R.id.ipbLoadedImageFavoritesFragment).getVisibility() == View.GONE);
        File picture = new File(nav.getExternalCacheDir(), "folder/image/20230305/3/main.jpg");
        assertFalse(picture.exists()); // the server has none yet

        AppRun.tap(rv, 0); // "Favourites": a section's title opens nothing
        assertNull(shadowOf(nav).getNextStartedActivity());
        AppRun.tap(rv, 1);
        Intent open = shadowOf(nav).getNextStartedActivity();
        assertNotNull("a tap on the recipe after the title's opens it", open);
        assertEquals("3", open.getStringExtra("rec_id"));
        // The screen is paused and stopped before the picture is put on the service, so the
        // picture only exists while the user is away.
        navRun.pause().stop();

        File pictures = new File(data, "images/3");
        pictures.mkdirs();
        // Puts a sample picture into the service's images folder for rec_id 3.
        Files.copy(new File("stubs/service-data/images/3/main.jpg").toPath(), new File(pictures, "main.jpg").toPath());
        navRun.restart().resume(); // back from the recipe
        // Passes only when the picture lands in the app's cache path after the screen comes back.
        AppRun.waitFor(picture::isFile);
    }

    /** Recipes added (or inserted) in the last 90 days, newest first, each with the day it was added. */
    @Test
    public void newRecipesAreThoseOfTheLast90DaysNewestFirst() throws Exception {
        PhoneNavigationActivity nav = phone();
        list(nav, R.id.irvCategoryFragment);
        // Dates are stored as yyyyMMdd strings. Day -90 still falls inside the window and -91
        // falls outside. For Shchi only insert_date is recent, so a recipe counts as new by either
        // column.
        write(nav, db -> {
            db.execSQL("UPDATE myrecipes SET date_add_rec = ? WHERE rec_id = 2", new Object[] {day(-5)}); // Syrniki
            db.execSQL("UPDATE myrecipes SET date_add_rec = ? WHERE rec_id = 3", new Object[] {day(-90)}); // Greek salad: the last day
            db.execSQL("UPDATE myrecipes SET date_add_rec = ? WHERE rec_id = 1", new Object[] {day(-91)}); // Borscht: too old
            db.execSQL("UPDATE myrecipes SET insert_date = ? WHERE rec_id = 4", new Object[] {day(-3)}); // Shchi: old, inserted lately
        });

        openDrawerItem(nav, R.id.nav_new_recipes);
        assertEquals("New recipes", nav.getSupportActionBar().getTitle().toString());
        RecyclerView rv = list(nav, R.id.irvNewRecipesFragment);
        // Shchi comes last even though the day shown for it, 3 days ago, is the latest of the
        // three.
        assertEquals(Arrays.asList("Syrniki (added: " + shown(-5) + ")", "Greek salad (added: " + shown(-90) + ")",
                "Shchi (added: " + shown(-3) + ")"), rows(rv));

        // Position 1 is Greek salad, rec_id 3.
        AppRun.tap(rv, 1);
        Intent open = shadowOf(nav).getNextStartedActivity();
        assertEquals(PhoneCompositionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("3", open.getStringExtra("rec_id"));
    }

    /**
     * Gives a day relative to today as yyyyMMdd, the form written into date_add_rec and
     * insert_date. An offset of 0 is today.
     */
    private static String day(int offset) {
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }

    /**
     * The same day as dd.MM.yyyy, the form the list shows after "added: ".
     */
    private static String shown(int offset) {
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    // ---- helpers ----

    private static PhoneNavigationActivity phone() throws Exception {
        // The cast holds only if the start-up opens PhoneNavigationActivity in this configuration;
        // otherwise it throws ClassCastException.
        return (PhoneNavigationActivity) AppRun.launch();
    }

    /** The RecyclerView of the fragment now in R.id.frame, once its adapter holds items. */
    private static RecyclerView list(PhoneNavigationActivity nav, int id) {
        // A one-element array lets the lambda hand back the view it found.
        RecyclerView[] found = new RecyclerView[1];
        AppRun.waitFor(() -> {
            Fragment f = nav.getSupportFragmentManager().findFragmentById(R.id.frame);
            if (f == null || f.getView() == null) return false;
            RecyclerView rv = f.getView().findViewById(id);
            found[0] = rv;
            // An empty adapter counts as not loaded yet, so a screen that really shows nothing
            // would time out here.
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0;
        });
        return found[0];
    }

    /** PhoneRecipesActivity's list once a new adapter (not {@code old}) is set. */
    private static RecyclerView recipes(PhoneRecipesActivity activity, RecyclerView.Adapter<?> old) {
        // When a page changes, old is the adapter in use before it. Waiting for a different one
        // keeps the rows from being read off the page being left.
        RecyclerView rv = activity.findViewById(R.id.irvRecipesCategory);
        AppRun.waitFor(() -> rv.getAdapter() != null && rv.getAdapter() != old);
        return rv;
    }

    /** What each row of the list shows: a section's title as "== title", a card's name (and count for categories). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> rows(RecyclerView rv) {
        // Every position gets a holder created and bound, so rows off screen are read too and
        // nothing depends on what the RecyclerView has laid out.
        RecyclerView.Adapter adapter = rv.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View v = holder.itemView;
            // A section title row is the TextView itself, known by its id. A category card has
            // itvNameCategory. Anything else is read as a recipe row, with its added text when
            // that is not empty.
            if (v.getId() == R.id.itvNameSection) {
                out.add("== " + ((TextView) v).getText());
            } else if (v.findViewById(R.id.itvNameCategory) != null) {
                // For example, "Soups", "2" and "recipes" are joined into "Soups 2 recipes".
                out.add(text(v, R.id.itvNameCategory) + " " + text(v, R.id.itvCount) + " " + text(v, R.id.itvDescRecipes));
            } else {
                String added = text(v, R.id.itvDescAdded);
                out.add(text(v, R.id.itvNameRecipes) + (added.isEmpty() ? "" : " (" + added + ")"));
            }
        }
        return out;
    }

    private static void openDrawerItem(PhoneNavigationActivity nav, int itemId) {
        ((NavigationView) nav.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // performIdentifierAction runs the drawer's item handler, and idling the main looper then
        // lets the fragment change it posts take place.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes to the app's DB through its own DBHelper. */
    private static void write(Activity activity, Consumer<SQLiteDatabase> changes) {
        // A new DBHelper on the activity opens the app's database; it is closed as soon as the
        // changes are applied.
        DBHelper helper = new DBHelper(activity);
        changes.accept(helper.getWritableDatabase());
        helper.close();
    }
}
