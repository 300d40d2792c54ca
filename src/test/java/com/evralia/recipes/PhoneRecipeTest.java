/*
 * Checks the phone recipe screen and the search screen against a recipes service on an empty data
 * folder per test. It covers recipe content, favourite states, the shopping basket, share and link
 * intents, the lock on the steps of new recipes, and search criteria. Most recipe screens are
 * opened directly with an intent carrying rec_id and rec_name. Each helper waits until the
 * screen's progress view is gone before reading views. State is checked both through the views and
 * through the app's database read with DBHelper: the favorite column of myrecipes, and the rows of
 * myshopbasket and mysearch.
 */
package com.evralia.recipes;

import static com.evralia.recipes.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evralia.recipes.activity.PhoneCompositionActivity;
import com.evralia.recipes.activity.PhoneNavigationActivity;
import com.evralia.recipes.activity.PhoneRecipesActivity;
import com.evralia.recipes.fragment.CategoryFragment;
import com.evralia.recipes.fragment.FavoritesFragment;
import com.evralia.recipes.fragment.SearchFragment;
import com.evralia.recipes.fragment.ShoppingListFragment;
import com.evralia.recipes.other.DBHelper;
import com.evralia.recipes.stub.RecipesService;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The recipe screen and the search of the phone layout. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRecipeTest {
    private static final String PHONE = "w411dp-h891dp";
    private RecipesService service;

    @Before
    public void setUp() throws Exception {
        service = AppRun.service(AppRun.emptyData());
    }

    @After
    public void tearDown() {
        service.stop();
    }

    // ---- recipe ----

    @Test
    public void recipeFromCategoriesShowsInfoIngredientsIntroAndSteps() throws Exception {
        PhoneNavigationActivity nav = (PhoneNavigationActivity) AppRun.launch();
        // Card 1 is Soups because card 0 is All recipes. The wait for more than one child is
        // needed because the name is read from a laid-out view.
        RecyclerView categories = fragmentView(nav, CategoryFragment.class).findViewById(R.id.irvCategoryFragment);
        AppRun.waitFor(() -> categories.getAdapter() != null && categories.getChildCount() > 1);
        assertEquals("Soups", text(categories.getChildAt(1), R.id.itvNameCategory));
        AppRun.tap(categories, 1);

        PhoneRecipesActivity recipes = AppRun.follow(nav, PhoneRecipesActivity.class);
        RecyclerView list = recipes.findViewById(R.id.irvRecipesCategory);
        // Soups holds exactly two recipes, with Borscht at position 0.
        AppRun.waitFor(() -> list.getChildCount() == 2);
        assertEquals("Borscht", text(list.getChildAt(0), R.id.itvNameRecipes));
        AppRun.tap(list, 0);

        PhoneCompositionActivity recipe = AppRun.follow(recipes, PhoneCompositionActivity.class);
        // Content arrives after setup, and waitLoaded holds until the progress view is gone.
        waitLoaded(recipe);
        assertEquals("Borscht", text(recipe, R.id.itvRecipesNameComposition));
        // texts keeps only the TextView children of a block, in layout order. In the info block,
        // category and cuisine each come as a label view followed by a value view.
        assertEquals(Arrays.asList("Category: ", "* Soups", "Cuisine: ", "* Ukrainian", "Difficulty: MEDIUM",
                "Cooking time: 120 min", "Servings: 5", "Calories: 85"), texts(recipe.findViewById(R.id.illComplexityComposition)));
        // ingredients joins each laid-out row's name, description, amount and unit and squeezes
        // the spaces, so a heading such as "for the broth:" with no amount still compares as one
        // clean string.
        assertEquals(Arrays.asList("for the broth:", "beef 500 g", "water 2.5 l", "beet medium 2 pcs", "cabbage 300 g",
                "potatoes 3 pcs", "salt 1/2 tsp"), ingredients(recipe));
        assertEquals(Arrays.asList("A rich beet soup, the pride of Ukrainian cooking."),
                texts(recipe.findViewById(R.id.illIntroComposition)));
        // A step's second sentence, "Cook for 15 minutes more.", is a TextView of its own with no
        // number.
        assertEquals(Arrays.asList("1. Boil the beef in the water for 1 hour, skimming the foam.",
                "2. Add the diced potatoes and the shredded cabbage.", "Cook for 15 minutes more.",
                "3. Add the grated beet and the salt, bring to the boil and let it rest."),
                texts(recipe.findViewById(R.id.illPreparationComposition)));
        // Borscht is not locked, so its steps block is visible.
        assertEquals(View.VISIBLE, recipe.findViewById(R.id.illPreparationComposition).getVisibility());
    }

    @Test
    public void favouriteDialogSetsEachStateSeenInDialogAndFavourites() throws Exception {
        PhoneCompositionActivity recipe = open("3", "Greek salad");
        // The dialog shows three of the four choices. While a recipe is unmarked, Add to
        // favourites comes first; once it is marked, Remove the mark comes first. The current
        // state is always left out.
        String add = "Add to favourites", none = "Remove the mark", later = "Cook later", cooked = "Already cooked";

        // Each call returns the choices shown before the pick, and favourite then reads the stored
        // code: 1, 2 and 3 for the three marks.
        assertEquals(Arrays.asList(add, later, cooked), chooseFavourite(recipe, add));
        assertEquals(1, favourite(3));
        assertEquals(Arrays.asList(none, later, cooked), chooseFavourite(recipe, later));
        assertEquals(2, favourite(3));
        assertEquals(Arrays.asList(none, add, cooked), chooseFavourite(recipe, cooked));
        assertEquals(3, favourite(3));

        // This navigation screen is built directly, not through the start-up, and reads the same
        // database. The Already cooked title is child 0 and Greek salad is child 1.
        PhoneNavigationActivity nav = Robolectric.buildActivity(PhoneNavigationActivity.class).setup().get();
        View favourites = drawer(nav, R.id.nav_favorit, FavoritesFragment.class);
        RecyclerView list = favourites.findViewById(R.id.irvFavoritesFragment);
        AppRun.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals("Already cooked", text(list.getChildAt(0), R.id.itvNameSection));
        assertEquals("Greek salad", text(list.getChildAt(1), R.id.itvNameRecipes));

        // Removing the mark stores 0. A recipe screen opened afresh then offers Add again, so the
        // state comes from the database rather than from the first screen.
        assertEquals(Arrays.asList(none, add, later), chooseFavourite(recipe, none));
        assertEquals(0, favourite(3));
        PhoneCompositionActivity again = open("3", "Greek salad");
        assertEquals(Arrays.asList(add, later, cooked), chooseFavourite(again, later));
        assertEquals(2, favourite(3));
    }

    @Test
    public void ingredientsGoIntoAndOutOfShoppingList() throws Exception {
        PhoneCompositionActivity recipe = open("1", "Borscht");
        // Row 0 of the ingredient list is the heading, and rows 1 to 6 are Borscht's six
        // ingredients in recipe order. performItemClick gets the laid-out child at each position.
        ListView lv = recipe.findViewById(R.id.ilvSimpleComposition);

        // a heading is no ingredient; one tap puts one in, the next takes it out
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        // Salt is row 6. Its basket row reads rec_id|comp_id|name|count|type, and the amount shown
        // as 1/2 is stored as 0.5.
        lv.performItemClick(lv.getChildAt(6), 6, 6);
        assertEquals(Arrays.asList("1|6|salt|0.5|tsp"), basket());
        // icon reads the adapter's "recycle" entry: black for the heading, the delete icon for an
        // ingredient in the basket, and the add icon otherwise.
        assertEquals(R.drawable.black, icon(lv, 0));
        assertEquals(R.drawable.shop_basket_del, icon(lv, 6));
        lv.performItemClick(lv.getChildAt(6), 6, 6);
        assertEquals(Arrays.asList(), basket());
        assertEquals(R.drawable.shop_basket_add, icon(lv, 6));

        // Beef goes in alone first, so add-all must add the other five without a second beef row:
        // the basket ends with six rows, one per comp_id.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        recipe.findViewById(R.id.iibAddAllShopBasketComposition).performClick();
        assertEquals(Arrays.asList("1|1|beef|500|g", "1|2|water|2.5|l", "1|3|beet|2|pcs", "1|4|cabbage|300|g",
                "1|5|potatoes|3|pcs", "1|6|salt|0.5|tsp"), basket());
        for (int i = 1; i <= 6; i++) assertEquals(R.drawable.shop_basket_del, icon(lv, i));

        // the shopping list shows them; the recipe opened again still marks them
        PhoneNavigationActivity nav = Robolectric.buildActivity(PhoneNavigationActivity.class).setup().get();
        ListView needBuy = drawer(nav, R.id.nav_shopping_list, ShoppingListFragment.class).findViewById(R.id.ilvNeedBuy);
        List<String> rows = new ArrayList<>();
        // The shopping list is compared in name order, beef to water, with salt's amount shown as
        // the stored 0.5.
        for (int i = 0; i < needBuy.getChildCount(); i++) {
            rows.add(text(needBuy.getChildAt(i), R.id.tvTextNameItem) + " " + text(needBuy.getChildAt(i), R.id.tvTextCountItem)
                    + " " + text(needBuy.getChildAt(i), R.id.tvTextTypeItem));
        }
        assertEquals(Arrays.asList("beef 500 g", "beet 2 pcs", "cabbage 300 g", "potatoes 3 pcs", "salt 0.5 tsp",
                "water 2.5 l"), rows);
        // Reopening shows that the marks come from the basket: row 2, water, still carries the
        // delete icon.
        PhoneCompositionActivity again = open("1", "Borscht");
        assertEquals(R.drawable.shop_basket_del, icon(again.findViewById(R.id.ilvSimpleComposition), 2));

        // Remove-all empties the basket, and the reopened screen switches its icons back at once.
        again.findViewById(R.id.iibDellAllShopBasketComposition).performClick();
        assertEquals(Arrays.asList(), basket());
        assertEquals(R.drawable.shop_basket_add, icon(again.findViewById(R.id.ilvSimpleComposition), 2));
    }

    @Test
    public void sendAndLinksStartTheirIntents() throws Exception {
        PhoneCompositionActivity recipe = open("1", "Borscht");

        // The share intent is plain text with the recipe name as subject. The body is checked only
        // for these pieces, including the ingredient written as "- Water| 2.5 l".
        recipe.findViewById(R.id.iivImageSendRecipesComposition).performClick();
        Intent send = shadowOf(recipe).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Borscht", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        for (String part : Arrays.asList("* Soups", "* Ukrainian", "Servings: 5", "Ingredients", "- Water| 2.5 l",
                "A rich beet soup", "3. Add the grated beet", "https://recipes.example/publisher1",
                "https://play.google.com/store/apps/details?id=com.evralia.recipes")) {
            assertTrue(part + " in " + body, body.contains(part));
        }

        // The publisher image opens the publisher's site, and the same address is set as a URLSpan
        // on the site link text.
        recipe.findViewById(R.id.iivPublisherComposition).performClick();
        Intent publisher = shadowOf(recipe).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, publisher.getAction());
        assertEquals("https://recipes.example/publisher1", publisher.getDataString());
        TextView link = recipe.findViewById(R.id.itvLinkWebsiteComposition);
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        assertEquals("https://recipes.example/publisher1", spans[0].getURL());

        // The sibling-app button may open either of two store pages, so only the pattern is
        // checked.
        recipe.findViewById(R.id.iivPublisherMyApp1Composition).performClick();
        Intent sibling = shadowOf(recipe).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sibling.getAction());
        assertTrue(sibling.getDataString(), sibling.getDataString().matches(
                "https://play\\.google\\.com/store/apps/details\\?id=com\\.evralia\\.(cakes|salads)"));
    }

    @Test
    public void stepsOfNewRecipeStayLockedUntilRewardedAdPays() throws Exception {
        // Dates are changed through a DBHelper on the application before any recipe screen opens,
        // using yyyyMMdd strings from daysAgo.
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("UPDATE myrecipes SET date_add_rec = ? WHERE rec_id = 2", new Object[] {daysAgo(90)});
        db.execSQL("UPDATE myrecipes SET date_add_rec = ? WHERE rec_id = 3", new Object[] {daysAgo(91)});
        db.execSQL("UPDATE myrecipes SET insert_date = ? WHERE rec_id = 4", new Object[] {daysAgo(5)});
        db.close();

        // The window counts back from today: 90 days ago is still new and 91 is not, while a
        // recent insert_date makes an older recipe new as well.
        assertFalse(locked(open("3", "Greek salad"))); // 91 days old: not new
        assertTrue(locked(open("4", "Shchi"))); // changed 5 days ago: new

        PhoneCompositionActivity recipe = open("2", "Syrniki"); // added 90 days ago: new, no ad filled
        assertTrue(locked(recipe));
        // While the steps are locked, the share block is hidden too.
        assertEquals(View.GONE, recipe.findViewById(R.id.illImageSendRecipesComposition).getVisibility());
        // With no ad ready, the button only shows a toast and the steps stay locked.
        recipe.findViewById(R.id.ibViewAdsComposition).performClick();
        assertEquals("No internet connection: the video cannot be loaded", ShadowToast.getTextOfLatestToast());
        assertTrue(locked(recipe));

        // fillNext is called before a new Syrniki screen opens, and on that screen a single click
        // of the ad button unlocks the steps.
        RewardedAd.fillNext();
        PhoneCompositionActivity paid = open("2", "Syrniki");
        paid.findViewById(R.id.ibViewAdsComposition).performClick();
        assertFalse(locked(paid));
        assertEquals(Arrays.asList("1. Mix the cottage cheese with the eggs and the sugar.",
                "2. Add the flour and shape small patties.", "3. Fry on both sides until golden, serve with sour cream."),
                texts(paid.findViewById(R.id.illPreparationComposition)));
        assertFalse(locked(open("2", "Syrniki"))); // paid once, open for good
    }

    // ---- search ----

    @Test
    @Config(qualifiers = PHONE) // a phone of today's size: the criteria list sits below the form
    public void searchCriteriaFindRecipesShownInList() throws Exception {
        PhoneNavigationActivity nav = (PhoneNavigationActivity) AppRun.launch();
        View search = drawer(nav, R.id.nav_search, SearchFragment.class);
        TextView found = search.findViewById(R.id.ibSearchRecipes);
        // The found-count button stays invisible until the first criterion is added.
        assertEquals(View.INVISIBLE, found.getVisibility());

        // criterion picks the kind's radio button, types the value, presses OK and idles the main
        // looper so the count can update.
        criterion(search, R.id.irbByCategorySearch, "Soups");
        assertEquals("Recipes found: 2", found.getText().toString());
        // Both soups contain cabbage, so the count stays at 2 until Russian narrows it to 1:
        // criteria of different kinds must all match.
        criterion(search, R.id.irbByCompositionSearch, "cabbage");
        criterion(search, R.id.irbByCuisineSearch, "Russian");
        assertEquals("Recipes found: 1", found.getText().toString());
        // Values are stored and shown lower-cased, each row pairing the kind's label with its
        // value.
        assertEquals(Arrays.asList("Category|soups", "Ingredient|cabbage", "Cuisine|russian"), criteria(search));

        RecyclerView list = search.findViewById(R.id.irvSearchFragment);
        // A single tap on row 2 removes that criterion both from the list and from mysearch, and
        // the count goes back to 2.
        AppRun.tap(list, 2); // drop the cuisine
        assertEquals(Arrays.asList("Category|soups", "Ingredient|cabbage"), criteria(search));
        assertEquals(Arrays.asList("Category|soups", "Ingredient|cabbage"), mysearch());
        assertEquals("Recipes found: 2", found.getText().toString());

        // The button opens PhoneRecipesActivity for the stored criteria, and the two matching
        // soups appear in name order.
        found.performClick();
        PhoneRecipesActivity recipes = AppRun.follow(nav, PhoneRecipesActivity.class);
        RecyclerView result = recipes.findViewById(R.id.irvRecipesCategory);
        AppRun.waitFor(() -> result.getChildCount() == 2);
        assertEquals("Borscht", text(result.getChildAt(0), R.id.itvNameRecipes));
        assertEquals("Shchi", text(result.getChildAt(1), R.id.itvNameRecipes));
    }

    @Test
    @Config(qualifiers = PHONE)
    public void searchCriteriaCombineByKindAndEmptyInputsAddNothing() throws Exception {
        PhoneNavigationActivity nav = Robolectric.buildActivity(PhoneNavigationActivity.class).setup().get();
        View search = drawer(nav, R.id.nav_search, SearchFragment.class);
        TextView found = search.findViewById(R.id.ibSearchRecipes);

        // OK with an empty field adds nothing and shows a toast. The search button with no
        // criterion shows another toast and starts no activity.
        search.findViewById(R.id.iibSearchButtonOkBySearch).performClick(); // nothing typed
        assertEquals("Enter a name, category, cuisine or ingredient", ShadowToast.getTextOfLatestToast());
        found.performClick(); // no criterion
        assertEquals("Add at least one search criterion", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(nav).getNextStartedActivity());

        criterion(search, R.id.irbByAllCriteriaSearch, "Russian"); // cuisine of Syrniki and Shchi
        assertEquals("Recipes found: 2", found.getText().toString());
        criterion(search, R.id.irbByNameSearch, "shchi"); // AND between kinds
        assertEquals("Recipes found: 1", found.getText().toString());
        criterion(search, R.id.irbByNameSearch, "Syrniki"); // OR within a kind
        assertEquals("Recipes found: 2", found.getText().toString());
        criterion(search, R.id.irbByNameSearch, "SHCHI"); // kept once
        // "SHCHI" lower-cases to the stored "shchi", so mysearch keeps three rows in the order
        // they were added, and the count stays at 2.
        assertEquals(Arrays.asList("All criteria|russian", "Name|shchi", "Name|syrniki"), mysearch());
        assertEquals("Recipes found: 2", found.getText().toString());
    }

    /** Each added criterion reloads the list; a quick double tap on a criterion drops that one alone. */
    @Test
    @Config(qualifiers = PHONE)
    public void searchCriterionDoubleTappedDropsOnlyItself() throws Exception {
        PhoneNavigationActivity nav = Robolectric.buildActivity(PhoneNavigationActivity.class).setup().get();
        View search = drawer(nav, R.id.nav_search, SearchFragment.class);
        criterion(search, R.id.irbByNameSearch, "shchi");
        criterion(search, R.id.irbByNameSearch, "syrniki");
        criterion(search, R.id.irbByNameSearch, "borscht");

        RecyclerView list = search.findViewById(R.id.irvSearchFragment);
        // The first tap removes shchi, and syrniki moves up to row 0. The second tap lands 100 ms
        // later and must not remove it, so only shchi is gone.
        AppRun.tap(list, 0);
        AppRun.tapAgainAtOnce(list, 0);
        assertEquals(Arrays.asList("Name|syrniki", "Name|borscht"), mysearch());
    }

    // ---- helpers ----

    private static PhoneCompositionActivity open(String recId, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneCompositionActivity.class);
        intent.putExtra("rec_id", recId); // as PhoneRecipesActivity sends it
        intent.putExtra("rec_name", name);
        // setup takes the activity through create, start and resume, and waitLoaded then waits for
        // the recipe to load.
        PhoneCompositionActivity a = Robolectric.buildActivity(PhoneCompositionActivity.class, intent).setup().get();
        waitLoaded(a);
        return a;
    }

    private static void waitLoaded(PhoneCompositionActivity a) {
        // The progress view turning GONE is the sign that the recipe has loaded.
        AppRun.waitFor(() -> a.findViewById(R.id.ipbLoadedImageComposition).getVisibility() == View.GONE);
    }

    private static boolean locked(PhoneCompositionActivity a) {
        // The lock banner and the steps block must be opposite: the steps are hidden exactly when
        // the banner shows, or the assertion fails.
        boolean locked = a.findViewById(R.id.illLockPreparComposition).getVisibility() == View.VISIBLE;
        assertEquals(locked, a.findViewById(R.id.illPreparationComposition).getVisibility() == View.GONE);
        return locked;
    }

    /** Taps the favourite button, returns the dialog's choices and picks {@code choice}. */
    private static List<String> chooseFavourite(PhoneCompositionActivity a, String choice) {
        // The most recent Robolectric dialog is taken to be the favourite dialog, and the choices
        // are read from each adapter item's "text" entry.
        a.findViewById(R.id.iibFavoriteComposition).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView lv = dialog.findViewById(R.id.ilvSimpleDialogFavorit);
        List<String> choices = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) choices.add(((Map<?, ?>) lv.getAdapter().getItem(i)).get("text").toString());
        int pos = choices.indexOf(choice);
        // The click goes by position with no view, and the dialog must close on the pick.
        lv.performItemClick(null, pos, pos);
        assertFalse(dialog.isShowing());
        return choices;
    }

    private static int favourite(int recId) {
        // Only the English row is read, because each recipe has a row per language.
        return intQuery("SELECT favorite FROM myrecipes WHERE rec_id = " + recId + " AND language = 'en'");
    }

    /**
     * Reads the first column of the first row, so the query must return at least one row or getInt
     * throws.
     */
    private static int intQuery(String sql) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int v = c.getInt(0);
        c.close();
        db.close();
        return v;
    }

    /**
     * Each row's columns are joined with "|" for comparison, and a NULL column shows up as "null".
     */
    private static List<String> rows(String sql) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(c.getString(i));
            rows.add(row.toString());
        }
        c.close();
        db.close();
        return rows;
    }

    private static List<String> basket() {
        // Ordering by comp_id makes the list follow the recipe's ingredient order instead of the
        // order of insertion.
        return rows("SELECT rec_id, comp_id, comp_name, comp_count, comp_type FROM myshopbasket ORDER BY comp_id");
    }

    private static List<String> mysearch() {
        // rowid order is the order in which the criteria were added.
        return rows("SELECT colum_name, search_value FROM mysearch ORDER BY rowid");
    }

    private static int icon(ListView lv, int position) {
        // The "recycle" entry holds the drawable resource id of a row's basket icon.
        return (Integer) ((Map<?, ?>) lv.getAdapter().getItem(position)).get("recycle");
    }

    private static List<String> ingredients(PhoneCompositionActivity a) {
        ListView lv = a.findViewById(R.id.ilvSimpleComposition);
        List<String> rows = new ArrayList<>();
        // Only laid-out rows are read, and the test expects all seven Borscht rows to be laid out.
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            rows.add((text(row, R.id.tvTextNameItem) + " " + text(row, R.id.tvTextAddDescItem) + " " + text(row, R.id.tvTextCountItem)
                    + " " + text(row, R.id.tvTextTypeItem)).trim().replaceAll(" +", " "));
        }
        return rows;
    }

    private static void criterion(View search, int kind, String value) {
        search.findViewById(kind).performClick();
        ((TextView) search.findViewById(R.id.iactvSearchBySearch)).setText(value);
        search.findViewById(R.id.iibSearchButtonOkBySearch).performClick();
        // An always-true wait idles the main looper once, so the list and the count are updated
        // before the caller reads them.
        AppRun.waitFor(() -> true);
    }

    private static List<String> criteria(View search) {
        RecyclerView list = search.findViewById(R.id.irvSearchFragment);
        AppRun.waitFor(() -> true);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.itvSearchBy) + "|" + text(list.getChildAt(i), R.id.itvValue));
        }
        return rows;
    }

    /** Picks a drawer item as the user does and returns the view of the fragment it shows. */
    private static View drawer(PhoneNavigationActivity nav, int item, Class<? extends Fragment> cls) {
        ((NavigationView) nav.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // fragmentView then waits until a fragment of class cls with a view is in R.id.frame.
        return fragmentView(nav, cls);
    }

    private static View fragmentView(PhoneNavigationActivity nav, Class<? extends Fragment> cls) {
        // Waiting on the class keeps the previous fragment, still in the frame while the switch is
        // pending, from being read.
        AppRun.waitFor(() -> {
            Fragment f = nav.getSupportFragmentManager().findFragmentById(R.id.frame);
            return cls.isInstance(f) && f.getView() != null;
        });
        return nav.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
    }

    private static List<String> texts(ViewGroup group) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) list.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return list;
    }

    /**
     * Subtracts the days from today and formats the result as yyyyMMdd, the stored date form; 0
     * days gives today.
     */
    private static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
    }
}
