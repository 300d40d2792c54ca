/*
 * Robolectric tests of the tablet screens, with landscape tablet qualifiers applied to every test
 * by the class annotation. Each test starts a fresh RecipesService, seeds or changes rows through
 * its own DBHelper connection with sql(), and reads results back with rows() from myrecipes,
 * myshopbasket and mysearch. Screens are driven by clicking views found by their layout position,
 * not by id: tiles are the clickable children of row layouts, child 1 holds the name, child 2 the
 * count, and recipe squares have exactly four children. AppRun.follow is used to get each activity
 * that a click starts. The tests cover home counts, grid paging, the recipe screen, the
 * rewarded-video lock and search criteria.
 */
package com.evralia.recipes;

import static com.evralia.recipes.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evralia.recipes.activity.TabletCaloriiActivity;
import com.evralia.recipes.activity.TabletCategoryActivity;
import com.evralia.recipes.activity.TabletCompositionActivity;
import com.evralia.recipes.activity.TabletMainActivity;
import com.evralia.recipes.activity.TabletOurCollectionsActivity;
import com.evralia.recipes.activity.TabletSearchActivity;
import com.evralia.recipes.activity.TabletSettingsActivity;
import com.evralia.recipes.activity.TabletShopBasketActivity;
import com.evralia.recipes.activity.TabletUpdateDatabaseActivity;
import com.evralia.recipes.other.DBHelper;
import com.evralia.recipes.stub.RecipesService;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tablet layout: home tiles, recipe grid, recipe, search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
public class TabletBrowseTest {
    /**
     * Created per test in setUp and stopped in tearDown, so no test sees another's service.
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

    // ---------- home ----------

    @Test
    public void homeShowsTilesWithCountsAndButtonsOpenTheirScreens() throws Exception {
        TabletMainActivity home = (TabletMainActivity) AppRun.launch();

        // The expected order is the three state tiles, then new, then all, then one tile per
        // category; the seed data gives four recipes in all.
        assertEquals(Arrays.asList("Favourites|Recipes 0", "Cook later|Recipes 0", "Already cooked|Recipes 0",
                "New recipes|Recipes 0", "All recipes|Recipes 4", "Soups|Recipes 2", "Salads|Recipes 1",
                "Desserts|Recipes 1"), tileTexts(home.findViewById(R.id.illCategoryRecipesMainFull)));

        // the user marks recipes elsewhere and comes back: the state tiles count them
        sql("UPDATE myrecipes SET favorite = 1 WHERE rec_id = 1 AND language = 'en'",
                "UPDATE myrecipes SET favorite = 2 WHERE rec_id IN (2, 3) AND language = 'en'",
                "UPDATE myrecipes SET favorite = 3 WHERE rec_id = 4");
        // The tiles are read again after the screen comes back, so the counts reflect the rows
        // just changed: favorite 1 is Favourites, 2 is Cook later, 3 is Already cooked. For
        // example, recipes 2 and 3 set to 2 give "Cook later|Recipes 2".
        AppRun.comeBack(home);
        List<String> tiles = tileTexts(home.findViewById(R.id.illCategoryRecipesMainFull));
        assertEquals(Arrays.asList("Favourites|Recipes 1", "Cook later|Recipes 2", "Already cooked|Recipes 1"),
                tiles.subList(0, 3));

        // buttons and opens are parallel arrays: the button at index i must start the activity at
        // index i.
        int[] buttons = {R.id.iibSearchMainFull, R.id.iibOurColectioMainFull, R.id.iibShopBasketMainFull,
                R.id.iibTableMainFull, R.id.iibOptionMainFull, R.id.iibUpdateMainFull};
        Class<?>[] opens = {TabletSearchActivity.class, TabletOurCollectionsActivity.class,
                TabletShopBasketActivity.class, TabletCaloriiActivity.class, TabletSettingsActivity.class,
                TabletUpdateDatabaseActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass checks only the
            // start caused by its own click.
            assertEquals(opens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        tile(home.findViewById(R.id.illCategoryRecipesMainFull), "Salads").performClick();
        Intent grid = shadowOf(home).getNextStartedActivity();
        assertEquals(TabletCategoryActivity.class.getName(), grid.getComponent().getClassName());
        // The category grid learns which category to show from the name_category extra.
        assertEquals("Salads", grid.getStringExtra("name_category"));
    }

    /** New = added in the last 90 days; other languages and repeated recipes are not counted; groups follow the setting. */
    @Test
    public void homeCountsFollowDatesLanguageAndGroupingSetting() throws Exception {
        // The seeded dates test the window edges. Recipe 60, added 90 days ago, is new; recipe 61,
        // added 91 days ago, is not. Recipe 62 is dated today but sits in the repeated-recipe
        // category, and recipe 63 is in ru. Hence "New recipes 1" and "All recipes 6" (4 seeded
        // plus 60 and 61), and Favourites stays 0 although 62 and 63 carry favorite 1.
        TabletMainActivity home = (TabletMainActivity) AppRun.launch();
        sql(recipe(60, "en", "Soups", "Fresh soup", daysAgo(90), "Russian", "- Water| 1 l;"),
                recipe(61, "en", "Soups", "Old soup", daysAgo(91), "Russian", "- Water| 1 l;"),
                recipe(62, "en", "Повторяющий рецепт", "Twin soup", daysAgo(0), "Russian", "- Water| 1 l;"),
                recipe(63, "ru", "Супы", "Новый суп", daysAgo(0), "Русская кухня", "- Вода| 1 л;"),
                "UPDATE myrecipes SET favorite = 1 WHERE rec_id IN (62, 63)");

        // Settings: group by cuisine, then back home
        home.findViewById(R.id.iibOptionMainFull).performClick();
        // Switching grouping to cuisine in Settings replaces the category tiles with cuisine tiles
        // on the home screen once it comes back.
        TabletSettingsActivity settings = AppRun.follow(home, TabletSettingsActivity.class);
        settings.findViewById(R.id.irbOptGroupingKitchenTabSetings).performClick();
        AppRun.comeBack(home);

        ViewGroup tiles = home.findViewById(R.id.illCategoryRecipesMainFull);
        assertEquals(Arrays.asList("Favourites|Recipes 0", "Cook later|Recipes 0", "Already cooked|Recipes 0",
                "New recipes|Recipes 1", "All recipes|Recipes 6", "Ukrainian|Recipes 1", "Russian|Recipes 2",
                "Greek|Recipes 1"), tileTexts(tiles));

        tile(tiles, "New recipes").performClick();
        TabletCategoryActivity fresh = AppRun.follow(home, TabletCategoryActivity.class);
        assertEquals(Arrays.asList("Fresh soup"), squareNames(fresh));
        // The square's fourth child holds the date line; the stored yyyyMMdd date of 90 days ago
        // must come out in dd.MM.yyyy form.
        assertEquals("Added: " + new SimpleDateFormat("dd.MM.yyyy").format(daysAgoCal(90).getTime()),
                ((TextView) ((ViewGroup) square(fresh, "Fresh soup").getChildAt(3)).getChildAt(0)).getText().toString());

        tile(tiles, "Russian").performClick();
        TabletCategoryActivity russian = AppRun.follow(home, TabletCategoryActivity.class);
        assertEquals("Russian", text(russian, R.id.itvNameAppTabCategory));
        assertEquals(Arrays.asList("Fresh soup", "Old soup", "Shchi", "Syrniki"), squareNames(russian));
    }

    // ---------- recipe grid ----------

    @Test
    public void gridShowsFiveARowInPagesOfHundredAndOpensRecipe() throws Exception {
        TabletMainActivity home = (TabletMainActivity) AppRun.launch();
        // Recipes 101 to 120 are named Cake 001 to Cake 120; the zero padding makes the text order
        // match the number order.
        String[] rows = new String[120];
        for (int i = 1; i <= 120; i++) {
            rows[i - 1] = recipe(100 + i, "en", "Desserts", String.format("Cake %03d", i), "20230101", "French",
                    "- Flour| 200 g;");
        }
        sql(rows);

        tile(home.findViewById(R.id.illCategoryRecipesMainFull), "All recipes").performClick();
        TabletCategoryActivity grid = AppRun.follow(home, TabletCategoryActivity.class);
        assertEquals("All recipes", text(grid, R.id.itvNameAppTabCategory));
        ViewGroup list = grid.findViewById(R.id.illCategoryRecipesTabCategory);
        List<String> page1 = squareNames(grid);
        // 124 recipes in all: page one holds 100, that is Borscht and then Cake 001 to Cake 099,
        // which is why index 99 is Cake 099.
        assertEquals(100, page1.size());
        assertEquals(Arrays.asList("Borscht", "Cake 001", "Cake 002"), page1.subList(0, 3));
        assertEquals("Cake 099", page1.get(99));
        // 100 squares at 5 a row make 20 rows, and the navigation row makes 21.
        assertEquals(21, list.getChildCount()); // 20 rows of 5 and the page-down row
        for (int r = 0; r < 20; r++) assertEquals(5, ((ViewGroup) list.getChildAt(r)).getChildCount());
        View down = tile(list, "Next page: 101 - 124");

        down.performClick();
        List<String> page2 = squareNames(grid);
        // Page two holds the remaining 24: Cake 100 to Cake 120 (21 squares) and then Greek salad,
        // Shchi and Syrniki at indexes 20 to 23.
        assertEquals(24, page2.size());
        assertEquals(Arrays.asList("Cake 120", "Greek salad", "Shchi", "Syrniki"), page2.subList(20, 24));
        assertNotNull(tile(list, "Previous page: 1 - 100"));
        // 24 squares need 5 rows of 5, so the last row carries one blank; with the page-up row
        // that gives 6, and no page-down row remains.
        assertEquals(1 + 5, list.getChildCount()); // page-up row and 5 rows, the last one filled up with blanks
        assertNull(tile(list, "Next page: 101 - 124"));

        square(grid, "Shchi").performClick();
        TabletCompositionActivity recipe = AppRun.follow(grid, TabletCompositionActivity.class);
        // The grid passes the recipe id as a string extra, so the expected value is "4", not 4.
        assertEquals("4", recipe.getIntent().getStringExtra("rec_id"));
        assertEquals("Shchi", text(recipe, R.id.itvNameRecipesTabComposition));

        // the grid's search dialog: a criterion kept in mysearch, then the found recipes in a new grid
        grid.findViewById(R.id.iibSearchTabCategory).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.irbByCompositionSearchTablet).performClick();
        ((AutoCompleteTextView) dialog.findViewById(R.id.iactvSearchBySearchTablet)).setText("Cabbage");
        dialog.findViewById(R.id.iibSearchButtonOkBySearchTablet).performClick();
        // The ingredient criterion is stored lowercased under the Ingredient column, in the
        // mysearch table that the grid's search dialog shares with the search screen.
        assertEquals(Arrays.asList("Ingredient|cabbage"), mysearch());
        Button found = dialog.findViewById(R.id.ibSearchRecipesTablet);
        // The button shows the number of matches: Borscht and Shchi both contain cabbage. The
        // dialog's list shows one row for the one criterion.
        assertEquals("Search: 2", found.getText().toString());
        assertEquals(1, ((ListView) dialog.findViewById(R.id.ilvSimpleSearchTablet)).getAdapter().getCount());
        found.performClick();
        TabletCategoryActivity result = AppRun.follow(grid, TabletCategoryActivity.class);
        assertEquals("Search results", text(result, R.id.itvNameAppTabCategory));
        assertEquals(Arrays.asList("Borscht", "Shchi"), squareNames(result));
    }

    // ---------- recipe ----------

    @Test
    public void recipeShowsItsPartsAndServesFavouriteBasketMailAndLinks() throws Exception {
        TabletCompositionActivity recipe = openRecipe("Soups", "Borscht");

        assertEquals("Borscht", text(recipe, R.id.itvNameRecipesTabComposition));
        // The detail panel is flattened into its texts in view order: labels and values come out
        // as separate entries.
        assertEquals(Arrays.asList("Category: ", "* Soups", "Cuisine: ", "* Ukrainian", "Difficulty: MEDIUM",
                "Cooking time: 120 min", "Servings: 5", "Calories: 85"),
                texts(recipe.findViewById(R.id.illComplexityTabComposition)));
        ListView ingredients = recipe.findViewById(R.id.ilvSimpleTabComposition);
        // Each row reads name|extra|amount|unit; the first row is a section heading, so its other
        // three fields are empty.
        assertEquals(Arrays.asList("for the broth:|||", "beef||500|g", "water||2.5|l", "beet|medium|2|pcs",
                "cabbage||300|g", "potatoes||3|pcs", "salt||1/2|tsp"), ingredientRows(ingredients));
        assertEquals(Arrays.asList("A rich beet soup, the pride of Ukrainian cooking."),
                texts(recipe.findViewById(R.id.illIntroTabComposition)));
        assertEquals(Arrays.asList("1. Boil the beef in the water for 1 hour, skimming the foam.",
                "2. Add the diced potatoes and the shredded cabbage.", "Cook for 15 minutes more.",
                "3. Add the grated beet and the salt, bring to the boil and let it rest."),
                texts(recipe.findViewById(R.id.illPreparationTabComposition)));
        assertEquals(View.VISIBLE, recipe.findViewById(R.id.illPreparationTabComposition).getVisibility());
        assertEquals(View.GONE, recipe.findViewById(R.id.illLockPreparTabComposition).getVisibility());

        // favourite dialog
        recipe.findViewById(R.id.iibFavoritTabComposition).performClick();
        // The first choice depends on the current mark. With no mark it offers adding to
        // favourites; once a mark is set, "Remove the mark" comes first and the current mark
        // leaves the list.
        assertEquals(Arrays.asList("Add to favourites", "Cook later", "Already cooked"), favouriteChoices());
        pickFavourite("Cook later");
        assertEquals(2, intOf("SELECT favorite FROM myrecipes WHERE rec_id = 1 AND language = 'en'"));
        recipe.findViewById(R.id.iibFavoritTabComposition).performClick();
        assertEquals(Arrays.asList("Remove the mark", "Add to favourites", "Already cooked"), favouriteChoices());
        pickFavourite("Remove the mark");
        assertEquals(0, intOf("SELECT favorite FROM myrecipes WHERE rec_id = 1 AND language = 'en'"));

        // one ingredient in and out of the basket, then all of them
        click(ingredients, 1);
        assertEquals(Arrays.asList("1|beef|500.0|g"), basket());
        click(ingredients, 1);
        assertEquals(Arrays.asList(), basket());
        recipe.findViewById(R.id.iibAddAllShopBasketTabComposition).performClick();
        // Adding all stores the six ingredients and skips the heading; the amount "1/2" for salt
        // is stored as 0.5.
        assertEquals(Arrays.asList("1|beef|500.0|g", "2|water|2.5|l", "3|beet|2.0|pcs", "4|cabbage|300.0|g",
                "5|potatoes|3.0|pcs", "6|salt|0.5|tsp"), basket());
        recipe.findViewById(R.id.iibDellAllShopBasketTabComposition).performClick();
        assertEquals(Arrays.asList(), basket());

        // e-mail: a chooser over the mail apps with the recipe as the text
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // Registers an activity that answers mailto SENDTO intents, so the app finds a mail target
        // and builds the chooser.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("mailto");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, sendTo);
        recipe.findViewById(R.id.iibEMailTabComposition).performClick();
        Intent chooser = shadowOf(recipe).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("Borscht", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body keeps the composition in its stored "- Name| amount unit" form and ends
        // with the publisher's site.
        for (String part : new String[] {"* Soups", "- Water| 2.5 l", "A rich beet soup",
                "3. Add the grated beet", "https://recipes.example/publisher1"}) {
            assertTrue(part, body.contains(part));
        }

        // sibling apps (not installed: the store page) and the publisher's site
        HashSet<String> stores = new HashSet<>();
        // Every clickable view in the publisher's app panel must open an ACTION_VIEW link; a set
        // is used because the order of the apps is not asserted.
        for (View app : clickables(recipe.findViewById(R.id.illPublisherMyAppTabComposition))) {
            app.performClick();
            Intent view = shadowOf(recipe).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            stores.add(view.getDataString());
        }
        assertEquals(new HashSet<>(Arrays.asList("https://play.google.com/store/apps/details?id=com.evralia.cakes",
                "https://play.google.com/store/apps/details?id=com.evralia.salads")), stores);
        // The publisher's site is shown as text, and the publisher picture opens that same
        // address.
        assertEquals("https://recipes.example/publisher1", text(recipe, R.id.itvLinkWebsiteTabComposition));
        recipe.findViewById(R.id.iivPublisherTabComposition).performClick();
        assertEquals("https://recipes.example/publisher1", shadowOf(recipe).getNextStartedActivity().getDataString());
    }

    /** A recipe added in the last 90 days keeps its steps locked until a rewarded video has paid. */
    @Test
    public void newRecipeStepsUnlockOnlyAfterAPaidRewardedVideo() throws Exception {
        TabletMainActivity home = (TabletMainActivity) AppRun.launch();
        // Dated 3 days ago, recipe 70 falls inside the 90-day window that locks steps, and it is
        // given one preparation step to reveal.
        sql(recipe(70, "en", "Soups", "Spring soup", daysAgo(3), "French", "- Sorrel| 100 g;"),
                "INSERT INTO mypreparation (rec_id, language, number_prepar, preparation, count_in_prepar) "
                        + "VALUES (70, 'en', 1, 'Chop the sorrel.', 1)");
        tile(home.findViewById(R.id.illCategoryRecipesMainFull), "New recipes").performClick();
        TabletCategoryActivity grid = AppRun.follow(home, TabletCategoryActivity.class);
        square(grid, "Spring soup").performClick();
        TabletCompositionActivity recipe = AppRun.follow(grid, TabletCompositionActivity.class);
        AppRun.waitFor(() -> true);

        assertLocked(recipe, true);
        // With no ad loaded, the click only shows a toast, and the steps stay locked.
        recipe.findViewById(R.id.ibViewAdsTabComposition).performClick(); // no ad has loaded
        assertEquals("No internet connection: the video cannot be loaded", ShadowToast.getTextOfLatestToast());
        assertLocked(recipe, true);

        RewardedAd.fillNext(); // the next ad loads (when the screen comes back) and pays when watched
        AppRun.comeBack(recipe);
        recipe.findViewById(R.id.ibViewAdsTabComposition).performClick();
        assertLocked(recipe, false);
        assertEquals(Arrays.asList("1. Chop the sorrel."), texts(recipe.findViewById(R.id.illPreparationTabComposition)));
        // view_pub set to 1 records that this recipe's steps were paid for.
        assertEquals(1, intOf("SELECT view_pub FROM myrecipes WHERE rec_id = 70"));
    }

    // ---------- search ----------

    @Test
    public void searchKeepsCriteriaDropsATappedOneAndOpensTheFoundRecipes() throws Exception {
        TabletMainActivity home = (TabletMainActivity) AppRun.launch();
        home.findViewById(R.id.iibSearchMainFull).performClick();
        TabletSearchActivity search = AppRun.follow(home, TabletSearchActivity.class);
        Button found = search.findViewById(R.id.ibSearchRecipesTabSearch);
        // The found button stays hidden until at least one criterion exists.
        assertEquals(View.INVISIBLE, found.getVisibility());

        addCriterion(search, R.id.irbByCategoryTabSearch, "Soups");
        // Counts as criteria pile up: Soups gives 2; adding the name shchi narrows this to 1,
        // because different kinds must all match; adding Borscht widens it to 2, because names
        // match if any one does.
        assertEquals("Recipes found: 2", found.getText().toString());
        addCriterion(search, R.id.irbByNameTabSearch, "shchi");
        assertEquals("Recipes found: 1", found.getText().toString());
        addCriterion(search, R.id.irbByNameTabSearch, "Borscht"); // names OR'd, kinds AND'd
        assertEquals("Recipes found: 2", found.getText().toString());
        RecyclerView criteria = search.findViewById(R.id.irvTabSearch);
        assertEquals(Arrays.asList("Category|soups", "Name|shchi", "Name|borscht"), criterionRows(criteria));

        // Tapping a criterion row removes it from both the list and mysearch, and the count is
        // recomputed.
        AppRun.tap(criteria, 2); // drop "borscht"
        assertEquals(Arrays.asList("Category|soups", "Name|shchi"), criterionRows(criteria));
        assertEquals(Arrays.asList("Category|soups", "Name|shchi"), mysearch());
        assertEquals("Recipes found: 1", found.getText().toString());

        found.performClick();
        TabletCategoryActivity grid = AppRun.follow(search, TabletCategoryActivity.class);
        assertEquals("Search results", text(grid, R.id.itvNameAppTabCategory));
        assertEquals(Arrays.asList("Shchi"), squareNames(grid));

        // "all criteria" looks in names, categories, cuisines and ingredients, and the grid finds the same
        AppRun.tap(criteria, 1);
        AppRun.tap(criteria, 0);
        // "all criteria" looks in names, categories, cuisines and ingredients, so greek matches
        // only Greek salad.
        addCriterion(search, R.id.irbByAllCriteriaTabSearch, "greek");
        assertEquals("Recipes found: 1", found.getText().toString());
        found.performClick();
        assertEquals(Arrays.asList("Greek salad"), squareNames(AppRun.follow(search, TabletCategoryActivity.class)));
    }

    /** Each added criterion reloads the list; a quick double tap on a criterion drops that one alone. */
    @Test
    public void searchCriterionDoubleTappedDropsOnlyItself() throws Exception {
        TabletMainActivity home = (TabletMainActivity) AppRun.launch();
        home.findViewById(R.id.iibSearchMainFull).performClick();
        TabletSearchActivity search = AppRun.follow(home, TabletSearchActivity.class);
        addCriterion(search, R.id.irbByNameTabSearch, "shchi");
        addCriterion(search, R.id.irbByNameTabSearch, "syrniki");
        addCriterion(search, R.id.irbByNameTabSearch, "borscht");

        RecyclerView criteria = search.findViewById(R.id.irvTabSearch);
        // The first tap drops shchi, which moves syrniki into position 0; the immediate second tap
        // must not remove it as well.
        AppRun.tap(criteria, 0);
        AppRun.tapAgainAtOnce(criteria, 0);
        assertEquals(Arrays.asList("Name|syrniki", "Name|borscht"), mysearch());
    }

    // ---------- helpers ----------

    private TabletCompositionActivity openRecipe(String tileName, String recipeName) throws Exception {
        TabletMainActivity home = (TabletMainActivity) AppRun.launch();
        tile(home.findViewById(R.id.illCategoryRecipesMainFull), tileName).performClick();
        TabletCategoryActivity grid = AppRun.follow(home, TabletCategoryActivity.class);
        square(grid, recipeName).performClick();
        TabletCompositionActivity recipe = AppRun.follow(grid, TabletCompositionActivity.class);
        AppRun.waitFor(() -> true);
        return recipe;
    }

    /**
     * Locked means steps hidden and the lock panel shown; the e-mail button and its parent, which
     * holds its label, are hidden too. The video button stays visible either way.
     */
    private static void assertLocked(TabletCompositionActivity recipe, boolean locked) {
        assertEquals(locked ? View.GONE : View.VISIBLE,
                recipe.findViewById(R.id.illPreparationTabComposition).getVisibility());
        assertEquals(locked ? View.VISIBLE : View.GONE,
                recipe.findViewById(R.id.illLockPreparTabComposition).getVisibility());
        assertEquals(locked ? View.GONE : View.VISIBLE, recipe.findViewById(R.id.iibEMailTabComposition).getVisibility());
        assertEquals(locked ? View.GONE : View.VISIBLE, // its word goes with it
                ((View) recipe.findViewById(R.id.iibEMailTabComposition).getParent()).getVisibility());
        assertEquals(View.VISIBLE, recipe.findViewById(R.id.ibViewAdsTabComposition).getVisibility());
    }

    /**
     * The radio button sets the kind of criterion, the text field the value, and the OK button
     * adds the pair.
     */
    private static void addCriterion(TabletSearchActivity search, int radio, String value) {
        search.findViewById(radio).performClick();
        ((AutoCompleteTextView) search.findViewById(R.id.iactvSearchByTabSearch)).setText(value);
        search.findViewById(R.id.iibSearchButtonOkByTabSearch).performClick();
        AppRun.waitFor(() -> true);
    }

    /**
     * Reads only rows the RecyclerView has laid out as children, which is enough for these short
     * lists.
     */
    private static List<String> criterionRows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.itvSearchBy)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.itvValue)).getText());
        }
        return rows;
    }

    /**
     * Builds each row through the adapter with no view to reuse, so choices can be read even
     * before the dialog's list is laid out.
     */
    private static List<String> favouriteChoices() {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.ilvSimpleDialogFavorit);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.tvTextItemFavorit)).getText().toString());
        }
        return out;
    }

    private static void pickFavourite(String choice) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // indexOf returns -1 for a missing choice, which makes the click below fail; choosing must
        // also close the dialog.
        int at = favouriteChoices().indexOf(choice);
        click(dialog.findViewById(R.id.ilvSimpleDialogFavorit), at);
        assertFalse(dialog.isShowing());
    }

    private static void click(ListView list, int position) {
        // The position is passed as the item id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static List<String> ingredientRows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.tvTextNameItem)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.tvTextAddDescItem)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.tvTextCountItem)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.tvTextTypeItem)).getText());
        }
        return out;
    }

    /** The clickable tiles of a grid (home tiles, recipe squares, page arrows): the rows' children. */
    private static List<ViewGroup> tiles(ViewGroup rows) {
        List<ViewGroup> out = new ArrayList<>();
        for (int r = 0; r < rows.getChildCount(); r++) {
            if (!(rows.getChildAt(r) instanceof ViewGroup)) continue;
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                if (row.getChildAt(c).hasOnClickListeners()) out.add((ViewGroup) row.getChildAt(c));
            }
        }
        return out;
    }

    private static ViewGroup tile(ViewGroup rows, String name) {
        for (ViewGroup t : tiles(rows)) {
            // Child 1 of a tile is its name; null is returned when nothing matches, which the
            // page-arrow asserts rely on.
            if (name.contentEquals(((TextView) t.getChildAt(1)).getText())) return t;
        }
        return null;
    }

    private static List<String> tileTexts(ViewGroup rows) {
        List<String> out = new ArrayList<>();
        for (ViewGroup t : tiles(rows)) {
            // Child 2 holds the count, trimmed of padding spaces, so a home tile reads like
            // "Soups|Recipes 2".
            out.add(((TextView) t.getChildAt(1)).getText() + "|" + ((TextView) t.getChildAt(2)).getText().toString().trim());
        }
        return out;
    }

    /** The recipe squares of the grid (tiles with a picture, a name, a category and a state line). */
    private static List<String> squareNames(TabletCategoryActivity grid) {
        List<String> out = new ArrayList<>();
        for (ViewGroup t : tiles(grid.findViewById(R.id.illCategoryRecipesTabCategory))) {
            // Exactly four children marks a recipe square, which excludes page arrows and blank
            // fillers.
            if (t.getChildCount() == 4) out.add(((TextView) t.getChildAt(1)).getText().toString());
        }
        return out;
    }

    private static ViewGroup square(TabletCategoryActivity grid, String name) {
        return tile(grid.findViewById(R.id.illCategoryRecipesTabCategory), name);
    }

    /**
     * Depth-first, and it includes the view itself when that view has a click listener.
     */
    private static List<View> clickables(View v) {
        List<View> out = new ArrayList<>();
        if (v.hasOnClickListeners()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(clickables(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /**
     * Depth-first; nested groups are flattened, and TextView subclasses such as buttons are
     * included.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView) out.add(((TextView) v).getText().toString());
            else if (v instanceof ViewGroup) out.addAll(texts((ViewGroup) v));
        }
        return out;
    }

    private static String daysAgo(int days) {
        // The yyyyMMdd form matches the seeded dates, such as "20230101".
        return new SimpleDateFormat("yyyyMMdd").format(daysAgoCal(days).getTime());
    }

    private static Calendar daysAgoCal(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return c;
    }

    private static String recipe(int id, String lang, String category, String name, String date, String kitchen,
            String composition) {
        // Lowercased copies fill the *_lower columns that search reads. Every recipe gets time 30
        // and pub_id 1, and its date goes into both date columns. Arguments must hold no single
        // quote, since each one is placed between quotes.
        return "INSERT INTO myrecipes (rec_id, language, category, category_lower, rec_name, rec_name_lower, time, "
                + "composition, composition_lower, pub_id, kitchen, kitchen_lower, date_add_rec, date) VALUES ("
                + id + ", '" + lang + "', '" + category + "', '" + category.toLowerCase() + "', '" + name + "', '"
                + name.toLowerCase() + "', 30, '" + composition + "', '" + composition.toLowerCase() + "', 1, '"
                + kitchen + "', '" + kitchen.toLowerCase() + "', '" + date + "', '" + date + "')";
    }

    private static void sql(String... statements) {
        // Each call opens its own helper and closes it after the statements run.
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        for (String s : statements) db.execSQL(s);
        helper.close();
    }

    private static List<String> rows(String query) {
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
        List<String> out = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().rawQuery(query, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Columns are joined with "|", so a row reads like "Ingredient|cabbage".
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
                out.add(row.toString());
            }
        }
        helper.close();
        return out;
    }

    private static int intOf(String query) {
        // Reads only the first row's single column; an empty result throws.
        return Integer.parseInt(rows(query).get(0));
    }

    private static List<String> basket() {
        // Covers only recipe 1 and prints amounts with one decimal, so 500 reads "500.0" and
        // salt's 0.5 reads "0.5".
        return rows("SELECT comp_id, comp_name, printf('%.1f', comp_count), comp_type FROM myshopbasket WHERE rec_id = 1 ORDER BY comp_id");
    }

    private static List<String> mysearch() {
        // rowid order is the order in which criteria were added.
        return rows("SELECT colum_name, search_value FROM mysearch ORDER BY rowid");
    }
}
