/*
 * Drives the tablet layout of the recipe app through Robolectric to check four screens opened from
 * the home activity: the shopping basket, the calorie table, the collections list, and the
 * settings with the rewarded video. Each test launches the home activity and opens a screen by
 * clicking one of its buttons. It then acts on views, dialogs and list adapters directly. It
 * asserts on shown text, toasts, started intents, the app's SQLite tables and its default shared
 * preferences. The open and backTo helpers drive the lifecycle by hand, so the home passes through
 * pause, stop, restart, start and resume in a valid order.
 */
package com.evralia.recipes;

import static com.evralia.recipes.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evralia.recipes.activity.TabletCaloriiActivity;
import com.evralia.recipes.activity.TabletMainActivity;
import com.evralia.recipes.activity.TabletOurCollectionsActivity;
import com.evralia.recipes.activity.TabletSettingsActivity;
import com.evralia.recipes.activity.TabletShopBasketActivity;
import com.evralia.recipes.other.DBHelper;
import com.evralia.recipes.stub.RecipesService;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tablet: shopping basket, calorie table, our collections, settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
public class TabletToolsTest {
    /**
     * Each test gets its own RecipesService, built in setUp from AppRun.emptyData() and stopped in
     * tearDown.
     */
    private RecipesService service;

    @Before
    public void setUp() throws Exception {
        service = AppRun.service(AppRun.emptyData());
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, failed ones included, so the service is stopped and
        // the ad fills are dropped each time.
        service.stop();
        AppRun.dropAdFills();
    }

    // ---------------------------------------------------------------- shopping basket

    @Test
    public void shopBasketAddMoveEditAndClear() throws Exception {
        TabletMainActivity home = home();
        TabletShopBasketActivity basket = open(home, R.id.iibShopBasketMainFull, TabletShopBasketActivity.class);
        ListView need = basket.findViewById(R.id.ilvNeedBuyTabShopBasket);
        ListView bought = basket.findViewById(R.id.ilvBoughtTabShopBasket);
        // The need list starts with a single placeholder row, which basketRows reads as this text.
        assertEquals(Arrays.asList("The list is empty"), basketRows(need));

        // add: an empty field is refused with its message, the dialog stays
        basket.findViewById(R.id.iibAddTabShopBasket).performClick();
        // getLatestDialog returns the dialog the add click just opened, whose title tells add from
        // edit.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New item", shadowOf(dialog).getTitle().toString());
        fill(dialog, "Milk", "", "l");
        assertTrue(dialog.isShowing());
        // Only the quantity label turns into the error; the name label is checked to keep its
        // caption, so the message points at the empty field alone.
        assertEquals("Enter a quantity!", text(dialog, R.id.itvAddQuantityTabAddEditProduct));
        assertEquals("Name", text(dialog, R.id.itvAddNameTabAddEditProduct));
        fill(dialog, "Milk", "2", "l");
        assertFalse(dialog.isShowing());
        addProduct(basket, "Bread", "1", "pcs");
        // Bread, added second, is listed first.
        assertEquals(Arrays.asList("Bread 1 pcs", "Milk 2 l"), basketRows(need));

        // tap to move: Milk to bought, back, and to bought again
        tapRow(need, 1);
        assertEquals(Arrays.asList("Bread 1 pcs"), basketRows(need));
        assertEquals(Arrays.asList("Milk 2 l"), basketRows(bought));
        tapRow(bought, 0);
        assertEquals(Arrays.asList("Bread 1 pcs", "Milk 2 l"), basketRows(need));
        assertEquals(Arrays.asList("The list is empty"), basketRows(bought));
        tapRow(need, 1);
        assertEquals(Arrays.asList("Milk 2 l"), basketRows(bought));

        // edit: the pencil mode, tap Bread, the dialog holds its values
        basket.findViewById(R.id.iibMinusTabShopBasket).performClick();
        // The minus button turns on edit mode, shown by the select hint, and in that mode a tap on
        // a need row opens the edit dialog instead of moving the row.
        assertEquals(View.VISIBLE, basket.findViewById(R.id.itvSelectProductTabShopBasket).getVisibility());
        tapRow(need, 0);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Edit item", shadowOf(dialog).getTitle().toString());
        assertEquals("Bread", ((EditText) dialog.findViewById(R.id.ietAddNameTabAddEditProduct)).getText().toString());
        assertEquals("1", ((EditText) dialog.findViewById(R.id.ietAddQuantityTabAddEditProduct)).getText().toString());
        fill(dialog, "Rye bread", "3", "pcs");
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Rye bread 3 pcs"), basketRows(need));
        assertEquals(Arrays.asList("Milk 2 l"), basketRows(bought));
        // Read straight from myshopbasket: Milk with pay 1 is bought, and Rye bread with pay 0 is
        // still needed. The edit renamed the existing row rather than adding one, as only two rows
        // remain.
        assertEquals(Arrays.asList("Milk|2.0|1", "Rye bread|3.0|0"), basketDb());

        // clear purchased, then clear all
        basket.findViewById(R.id.ibClearAllPurchasedTabShopBasket).performClick();
        assertEquals(Arrays.asList("The list is empty"), basketRows(bought));
        assertEquals(Arrays.asList("Rye bread 3 pcs"), basketRows(need));
        assertEquals(Arrays.asList("Rye bread|3.0|0"), basketDb());
        basket.findViewById(R.id.iibFullTrashTabShopBasket).performClick();
        assertEquals(Arrays.asList("The list is empty"), basketRows(need));
        assertEquals(Arrays.asList(), basketDb());
    }

    @Test
    public void shopBasketRowOfOneProductAddedTwiceMovesAndEditsWhole() throws Exception {
        TabletMainActivity home = home();
        TabletShopBasketActivity basket = open(home, R.id.iibShopBasketMainFull, TabletShopBasketActivity.class);
        ListView need = basket.findViewById(R.id.ilvNeedBuyTabShopBasket);
        ListView bought = basket.findViewById(R.id.ilvBoughtTabShopBasket);
        addProduct(basket, "Milk", "2", "l");
        addProduct(basket, "Milk", "1", "l");
        // Two additions with the same name and unit show as one row whose quantity is the sum, 2 +
        // 1 = 3.
        assertEquals(Arrays.asList("Milk 3 l"), basketRows(need));

        // bought: both of its rows, as the lists read again from the database show
        tapRow(need, 0);
        addProduct(basket, "Bread", "1", "pcs");
        assertEquals(Arrays.asList("Bread 1 pcs"), basketRows(need));
        // Milk 3 l in bought means the single tap moved the summed row as a whole, not one of its
        // two parts.
        assertEquals(Arrays.asList("Milk 3 l"), basketRows(bought));

        // back to buy, then edited: the new quantity replaces the sum
        tapRow(bought, 0);
        basket.findViewById(R.id.iibMinusTabShopBasket).performClick();
        // In edit mode position 1 is Milk, listed below Bread.
        tapRow(need, 1);
        fill(ShadowDialog.getLatestDialog(), "Milk", "4", "l");
        // Saving 4 shows Milk 4 l, not 3 + 4 = 7.
        assertEquals(Arrays.asList("Bread 1 pcs", "Milk 4 l"), basketRows(need));
        assertEquals(Arrays.asList("The list is empty"), basketRows(bought));

        // a quantity with a decimal comma is refused like an empty one; the dialog stays
        addProduct(basket, "Flour", "1,5", "kg");
        // addProduct opened a new dialog, so the latest one is the refused Flour dialog, and the
        // need list is unchanged.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Enter a quantity!", text(dialog, R.id.itvAddQuantityTabAddEditProduct));
        assertEquals(Arrays.asList("Bread 1 pcs", "Milk 4 l"), basketRows(need));
    }

    // ---------------------------------------------------------------- calorie table

    @Test
    public void calorieTableCatalogueCalculatorAndSearch() throws Exception {
        TabletMainActivity home = home();
        TabletCaloriiActivity table = open(home, R.id.iibTableMainFull, TabletCaloriiActivity.class);
        assertEquals("Calorie table", text(table, R.id.itvNameAppTabCalorii));
        ExpandableListView catalogue = table.findViewById(R.id.ielvTabCalorii);
        ListView calc = table.findViewById(R.id.ilvProductTabCalorii);
        // Group headers carry their child count, padded inside brackets. Groups and children are
        // listed alphabetically, which makes Vegetables group 2 in English.
        assertEquals(Arrays.asList("(   3 ) Dairy", "(   3 ) Fruits", "(   4 ) Vegetables"), groups(catalogue));
        assertEquals(Arrays.asList("Cabbage", "Carrot", "Potatoes", "Tomatoes"), children(catalogue, 2));
        assertEquals(Arrays.asList("The list is empty"), calcNames(calc));

        // The group and child indexes follow the alphabetical order asserted above.
        tapChild(catalogue, 2, 1); // Carrot
        assertEquals("Product added to the calculator", ShadowToast.getTextOfLatestToast());
        tapChild(catalogue, 0, 0); // Cottage cheese
        tapChild(catalogue, 2, 1); // Carrot again: listed once
        // The second Carrot tap adds no row, and the calculator ends with a Total row after its
        // products.
        assertEquals(Arrays.asList("Carrot", "Cottage cheese", "Total"), calcNames(calc));

        // grams in the dialog: 150 g of carrot
        tapRow(calc, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Carrot", text(dialog, R.id.itvProductsDialog));
        // Carrot's calorie value for 100 g.
        assertEquals("35", text(dialog, R.id.itvKCalDialogCount));
        dialog.findViewById(R.id.ibUpNumber2).performClick();
        for (int i = 0; i < 5; i++) dialog.findViewById(R.id.ibUpNumber3).performClick();
        // One press on the second digit's up button and five on the third give 150 g, so the
        // second digit counts hundreds and the third tens.
        assertEquals("150", text(dialog, R.id.itvNumberDialogNumber));
        // 35 kcal per 100 g at 150 g is 52.5, shown in the dialog as 53, while the calculator row
        // below keeps 52.5.
        assertEquals("53", text(dialog, R.id.itvKCalDialogNumber));
        // The row below shows 1.95 for the same 150 g, which is 1.3 g per 100 g; the dialog shows
        // one decimal.
        assertEquals("1.9", text(dialog, R.id.itvProteinsDialogNumber));
        dialog.findViewById(R.id.ibOkProductsDialog).performClick();
        assertFalse(dialog.isShowing());
        // 200 g of cottage cheese
        tapRow(calc, 1);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ibUpNumber2).performClick();
        dialog.findViewById(R.id.ibUpNumber2).performClick();
        dialog.findViewById(R.id.ibOkProductsDialog).performClick();
        // Cottage cheese at 200 g gives 318 kcal and 33.4 g protein, that is 159 and 16.7 per 100
        // g. Total sums grams 150 + 200 = 350, kcal 52.5 + 318 = 370.5 and proteins 1.95 + 33.4 =
        // 35.35.
        assertEquals(Arrays.asList(
                "Carrot 150 g kcal 52.5 proteins 1.95",
                "Cottage cheese 200 g kcal 318 proteins 33.4",
                "Total 350 g kcal 370.5 proteins 35.35"), calcRows(calc));

        // the calculator is kept: the screen opened again lists it with its total
        backTo(table, home);
        TabletCaloriiActivity again = open(home, R.id.iibTableMainFull, TabletCaloriiActivity.class);
        calc = again.findViewById(R.id.ilvProductTabCalorii);
        // The finished activity's list is rebuilt through its adapter and compared row by row with
        // the new activity's list.
        assertEquals(calcRows(table.findViewById(R.id.ilvProductTabCalorii)), calcRows(calc));

        // search by name
        ((EditText) again.findViewById(R.id.ietSearchTabCalorii)).setText("an");
        again.findViewById(R.id.iibSearchTabCalorii).performClick();
        catalogue = again.findViewById(R.id.ielvTabCalorii);
        // Banana and Orange both contain "an" and are both fruits, so the other groups are dropped
        // and Fruits becomes group 0 with count 2.
        assertEquals(Arrays.asList("(   2 ) Fruits"), groups(catalogue));
        assertEquals(Arrays.asList("Banana", "Orange"), children(catalogue, 0));

        // empty the calculator
        again.findViewById(R.id.iibFullTrashTabCalorii).performClick();
        assertEquals(Arrays.asList("The list is empty"), calcNames(calc));
        // count returns the cursor's row count; after the trash no row of mytablecalories has pay
        // = 1.
        assertEquals(0, count("SELECT * FROM mytablecalories WHERE pay = 1"));
    }

    @Test
    public void calorieTableInRussianGroupsAndSearchesByRussianCategory() throws Exception {
        TabletMainActivity home = home();
        TabletSettingsActivity settings = open(home, R.id.iibOptionMainFull, TabletSettingsActivity.class);
        // Russian is chosen in settings before the table is opened, so the table builds its
        // catalogue in that language.
        settings.findViewById(R.id.iibMainLanguageRussianTabSetings).performClick();
        backTo(settings, home);

        TabletCaloriiActivity table = open(home, R.id.iibTableMainFull, TabletCaloriiActivity.class);
        assertEquals("Таблица калорийности", text(table, R.id.itvNameAppTabCalorii));
        ExpandableListView catalogue = table.findViewById(R.id.ielvTabCalorii);
        // Alphabetical order by the Russian names puts Dairy, Vegetables, Fruits, so vegetables
        // become group 1 and their children are reordered.
        assertEquals(Arrays.asList("(   3 ) Молочные продукты", "(   4 ) Овощи", "(   3 ) Фрукты"), groups(catalogue));
        assertEquals(Arrays.asList("Капуста", "Картофель", "Морковь", "Помидоры"), children(catalogue, 1));

        ((EditText) table.findViewById(R.id.ietSearchTabCalorii)).setText("мо");
        table.findViewById(R.id.iibSearchTabCalorii).performClick();
        catalogue = table.findViewById(R.id.ielvTabCalorii);
        // Молоко and Морковь remain, one product in each of two groups, and the fruit group is
        // dropped.
        assertEquals(Arrays.asList("(   1 ) Молочные продукты", "(   1 ) Овощи"), groups(catalogue));
        assertEquals(Arrays.asList("Молоко"), children(catalogue, 0));
        assertEquals(Arrays.asList("Морковь"), children(catalogue, 1));

        // After the search, group 1 child 0 is Морковь; the calculator then lists it with the
        // Russian total row.
        tapChild(catalogue, 1, 0);
        assertEquals("Продукт добавлен в калькулятор", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Морковь", "Итого"), calcNames(table.findViewById(R.id.ilvProductTabCalorii)));
    }

    @Test
    public void calorieCalculatorKeepsTheGramsOfAProductTappedAgainAndBearsAClearedDigit() throws Exception {
        TabletMainActivity home = home();
        TabletCaloriiActivity table = open(home, R.id.iibTableMainFull, TabletCaloriiActivity.class);
        ExpandableListView catalogue = table.findViewById(R.id.ielvTabCalorii);
        ListView calc = table.findViewById(R.id.ilvProductTabCalorii);
        tapChild(catalogue, 2, 1); // Carrot
        tapRow(calc, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // One press on the second digit's up button sets 100 g before OK.
        dialog.findViewById(R.id.ibUpNumber2).performClick();
        dialog.findViewById(R.id.ibOkProductsDialog).performClick();

        // Carrot tapped again in the catalogue: its 100 g stay
        tapChild(catalogue, 2, 1);
        tapRow(calc, 0);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("100", text(dialog, R.id.itvNumberDialogNumber));

        // a digit cleared, then its up button: nothing happens, the dialog stays
        ((EditText) dialog.findViewById(R.id.ietNumber1)).setText("");
        // The first digit's field was emptied with setText, not a click, so it is blank when its
        // up button is pressed.
        dialog.findViewById(R.id.ibUpNumber1).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("100", text(dialog, R.id.itvNumberDialogNumber));
    }

    // ---------------------------------------------------------------- our collections

    @Test
    public void ourCollectionsOpensStorePageOrLaunchesInstalledApp() throws Exception {
        // The salads package is installed in the shadow package manager with an activity answering
        // MAIN and LAUNCHER, so a launcher query finds salads.MainActivity. Cakes is not
        // installed.
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo salads = new PackageInfo();
        salads.packageName = "com.evralia.salads";
        salads.versionName = "1.0";
        salads.applicationInfo = new ApplicationInfo();
        salads.applicationInfo.packageName = salads.packageName;
        shadowOf(app.getPackageManager()).installPackage(salads);
        ComponentName saladsMain = new ComponentName(salads.packageName, "com.evralia.salads.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(saladsMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(saladsMain, launcher);

        TabletMainActivity home = home();
        TabletOurCollectionsActivity collections = open(home, R.id.iibOurColectioMainFull, TabletOurCollectionsActivity.class);
        assertEquals("Our collections", text(collections, R.id.itvNameAppTabOurCollection));
        LinearLayout rows = collections.findViewById(R.id.illOurCollectionTabOurCollection);
        // One row of tiles holds both collections.
        assertEquals(1, rows.getChildCount());
        ViewGroup row = (ViewGroup) rows.getChildAt(0);
        assertEquals(2, row.getChildCount()); // cakes, salads (this app is not listed)

        // drawables resolves each tile's first two images back to resource names. The cakes tile
        // carries the install mark and the salads tile the open mark, matching which package is
        // installed.
        assertEquals(Arrays.asList("collection_cakes_en", "our_install_en"), drawables((ViewGroup) row.getChildAt(0)));
        assertEquals(Arrays.asList("collection_salads_en", "our_open_en"), drawables((ViewGroup) row.getChildAt(1)));
        assertEquals("Install", ((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(2)).getText().toString()); // the marks' words
        assertEquals("Open", ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(2)).getText().toString());

        // cakes is not installed: its store page
        ((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick();
        // A click on the cakes picture starts an ACTION_VIEW intent on the Play Store details page
        // for the cakes package.
        Intent store = shadowOf(collections).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.evralia.cakes", store.getDataString());

        // salads is installed: its launcher activity
        try {
            ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        } catch (NoSuchMethodError exitOnAndroidOnly) {
            // System.runFinalizersOnExit exists on Android only; there the app then exits (System.exit)
        }
        // If the click threw NoSuchMethodError, the launcher intent must already have been
        // started, as this assertion requires.
        Intent launch = shadowOf(collections).getNextStartedActivity();
        assertEquals(saladsMain, launch.getComponent());
    }

    // ---------------------------------------------------------------- settings

    @Test
    public void settingsGroupingLanguageAndLegend() throws Exception {
        TabletMainActivity home = home();
        // With the default grouping, five fixed tiles are followed by three dish-type tiles.
        assertEquals(Arrays.asList("Favourites", "Cook later", "Already cooked", "New recipes", "All recipes",
                "Soups", "Salads", "Desserts"), tiles(home));

        TabletSettingsActivity settings = open(home, R.id.iibOptionMainFull, TabletSettingsActivity.class);
        assertEquals("Welcome!", text(settings, R.id.itvWellMetTabSetings));
        // Four recipes are counted in the database built for the test.
        assertEquals("Recipes in the database: 4", text(settings, R.id.itvOptStateDescriptTabSetings));
        assertEquals(Arrays.asList("Favourite recipe", "To cook later", "Cooked already", "New recipe", "Viewed recipe"),
                Arrays.asList(text(settings, R.id.itvTextIconFavoritTabSetings), text(settings, R.id.itvTextIconCookLaterTabSetings),
                        text(settings, R.id.itvTextIconAlreadyCookedTabSetings), text(settings, R.id.itvTextIconNewRecTabSetings),
                        text(settings, R.id.itvTextIconViewedRecipesTabSetings)));
        // The caption grouping is checked by default.
        assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.irbOptGroupingCaptionTabSetings)).isChecked());

        // grouping by cuisine: the home tiles change
        settings.findViewById(R.id.irbOptGroupingKitchenTabSetings).performClick();
        // The last three tiles become cuisine names once backTo has restarted and resumed the
        // home.
        backTo(settings, home);
        assertEquals(Arrays.asList("Favourites", "Cook later", "Already cooked", "New recipes", "All recipes",
                "Ukrainian", "Russian", "Greek"), tiles(home));

        // language: the settings speak it at once, the home restarts in it
        settings = open(home, R.id.iibOptionMainFull, TabletSettingsActivity.class);
        // The reopened settings still show the cuisine choice checked, so the choice was stored.
        assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.irbOptGroupingKitchenTabSetings)).isChecked());
        // The settings texts switch at once, while the home tiles change only after backTo brings
        // the home back.
        settings.findViewById(R.id.iibMainLanguageRussianTabSetings).performClick();
        assertEquals("Добро пожаловать!", text(settings, R.id.itvWellMetTabSetings));
        assertEquals("Избранный рецепт", text(settings, R.id.itvTextIconFavoritTabSetings));
        assertEquals("Рецептов в базе: 4", text(settings, R.id.itvOptStateDescriptTabSetings));
        backTo(settings, home);
        assertEquals(Arrays.asList("Избранное", "Приготовить позже", "Уже готовил", "Новые рецепты", "Все рецепты",
                "Украинская кухня", "Русская кухня", "Греческая кухня"), tiles(home));
    }

    @Test
    public void rewardedVideoPaysOnlyWhenFilledAndHidesBannersForTheDay() throws Exception {
        // Run first so that the reward date asserted below is still today's date.
        waitIfDayEndsWithinTheCooldown();
        TabletMainActivity home = home();

        // no ad filled: the button pays nothing; offline it says so
        TabletSettingsActivity settings = open(home, R.id.iibOptionMainFull, TabletSettingsActivity.class);
        Button watch = settings.findViewById(R.id.ibViewAdsTabSetings);
        // The button text carries today's video count, 0 here.
        assertEquals("Watch a video ( 0 ) ", watch.getText().toString());
        watch.performClick();
        assertEquals(0, prefs().getInt("isCountViewPubDay", 0));
        // The active network is saved, set to null so the device counts as offline, and restored
        // after the toast so later steps are online.
        ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        watch.performClick();
        assertEquals("No internet connection: the video cannot be loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs().getInt("isCountViewPubDay", 0));
        shadowOf(cm).setActiveNetworkInfo(online);
        backTo(settings, home);

        // a banner fills while no video was watched
        AdView.fillNext();
        AppRun.comeBack(home);
        // The home is checked after AppRun.comeBack, while no reward is recorded, so the banner
        // container is visible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.illAdsPubMainFull).getVisibility());

        // the video filled before the screen loads it: watching it pays
        RewardedAd.fillNext();
        settings = open(home, R.id.iibOptionMainFull, TabletSettingsActivity.class);
        settings.findViewById(R.id.ibViewAdsTabSetings).performClick();
        // One watch is counted, and isViewPubDay holds today's date as yyyyMMdd, the format
        // rebuilt here for the comparison.
        assertEquals(1, prefs().getInt("isCountViewPubDay", 0));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime()),
                prefs().getString("isViewPubDay", ""));
        backTo(settings, home);

        // no banner for the rest of the day, though one would fill
        AdView.fillNext();
        AdView.fillNext();
        AppRun.comeBack(home);
        // Both banner containers, the main one and the leaderboard, stay GONE although two banners
        // were offered to fill.
        assertEquals(View.GONE, home.findViewById(R.id.illAdsPubMainFull).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.illAdsPubLeaderBoardMainFull).getVisibility());

        // the settings count the video and hold the button for the next minutes
        settings = open(home, R.id.iibOptionMainFull, TabletSettingsActivity.class);
        watch = settings.findViewById(R.id.ibViewAdsTabSetings);
        // The count reads 1, the button is disabled, and the description starts with the cooldown
        // text, followed by the time left.
        assertEquals("Watch a video ( 1 ) ", watch.getText().toString());
        assertFalse(watch.isEnabled());
        assertTrue(text(settings, R.id.itvViewAdsDescTabSetings).startsWith(
                "Watch a short video and ads are hidden until the end of the day.\nNext video in "));
    }

    @Test
    public void rewardedVideoIsShownOnce() throws Exception {
        waitIfDayEndsWithinTheCooldown();
        TabletMainActivity home = home();

        // the video pays once; back from it, the button waits and the shown video is not shown again
        RewardedAd.fillNext();
        TabletSettingsActivity settings = open(home, R.id.iibOptionMainFull, TabletSettingsActivity.class);
        Button watch = settings.findViewById(R.id.ibViewAdsTabSetings);
        // The first click shows the filled video and pays once.
        watch.performClick();
        assertEquals(1, prefs().getInt("isCountViewPubDay", 0));
        // comeBack resumes the settings after the video. A second click then leaves the count at 1
        // with the button disabled.
        AppRun.comeBack(settings);
        watch.performClick();
        assertEquals(1, prefs().getInt("isCountViewPubDay", 0));
        assertFalse(watch.isEnabled());
    }

    // ---------------------------------------------------------------- helpers

    private static TabletMainActivity home() throws Exception {
        // The cast fails unless AppRun.launch returns the tablet home activity.
        return (TabletMainActivity) AppRun.launch();
    }

    /** Taps a button of {@code from} and starts the activity its Intent names; {@code from} goes to the background. */
    private static <T extends Activity> T open(Activity from, int button, Class<T> cls) {
        from.findViewById(button).performClick();
        T next = AppRun.follow(from, cls);
        // Only a home activity is paused and stopped. This matches backTo, which restarts, starts
        // and resumes the home after the opened screen is destroyed.
        if (from instanceof TabletMainActivity) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(from);
        }
        return next;
    }

    /** Back on {@code screen}: it finishes and the home comes to the front again. */
    private static void backTo(Activity screen, Activity home) {
        // The screen must be finishing right after back, and only then are its pause, stop and
        // destroy driven by hand.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
        // The home goes through restart, start and resume, and the tests show that it reflects
        // changed settings and banners only after these calls.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        AppRun.waitFor(() -> true);
    }

    /**
     * Fills the three fields of the add or edit dialog and presses save. Whether the dialog closes
     * depends on the app's checks, so callers assert it.
     */
    private static void fill(Dialog dialog, String name, String quantity, String measure) {
        ((EditText) dialog.findViewById(R.id.ietAddNameTabAddEditProduct)).setText(name);
        ((EditText) dialog.findViewById(R.id.ietAddQuantityTabAddEditProduct)).setText(quantity);
        ((EditText) dialog.findViewById(R.id.ietAddMeasureTabAddEditProduct)).setText(measure);
        dialog.findViewById(R.id.ibSaveProductTabAddEditProduct).performClick();
    }

    private static void addProduct(Activity basket, String name, String quantity, String measure) {
        basket.findViewById(R.id.iibAddTabShopBasket).performClick();
        // The new dialog is taken as the latest one, so this must follow the add click directly.
        fill(ShadowDialog.getLatestDialog(), name, quantity, measure);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row from the adapter with no view to reuse, so the text comes from the
        // adapter's data, not from what the ListView has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static void tapRow(ListView list, int position) {
        // The row view, its position and the adapter's id are passed on, which is what the list's
        // item click listener receives.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    /** The rows a basket list shows: name, count, unit. */
    private static List<String> basketRows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = row(list, i);
            String s = ((TextView) v.findViewById(R.id.tvTextNameItem)).getText() + " "
                    + ((TextView) v.findViewById(R.id.tvTextCountItem)).getText() + " "
                    + ((TextView) v.findViewById(R.id.tvTextTypeItem)).getText();
            // When count and unit are empty, trim drops the two joining spaces, so the placeholder
            // compares equal to "The list is empty" alone.
            rows.add(s.trim());
        }
        return rows;
    }

    private static List<String> basketDb() {
        List<String> rows = new ArrayList<>();
        // Opens its own DBHelper on the application context to read the database the activities
        // write, and closes the cursor and the database before returning.
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // Sorting by comp_name keeps the result independent of insertion order. getDouble renders
        // a stored 2 as "2.0".
        Cursor c = db.rawQuery("SELECT comp_name, comp_count, pay FROM myshopbasket ORDER BY comp_name", null);
        while (c.moveToNext()) rows.add(c.getString(0) + "|" + c.getDouble(1) + "|" + c.getInt(2));
        c.close();
        db.close();
        return rows;
    }

    private static int count(String sql) {
        // The same open, query, close pattern as basketDb, returning only the number of rows.
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    private static List<String> groups(ExpandableListView catalogue) {
        ExpandableListAdapter a = catalogue.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            // Each header view is built not expanded and with no view to reuse, and its textGroup
            // text is read.
            names.add(((TextView) a.getGroupView(g, false, null, catalogue).findViewById(R.id.textGroup)).getText().toString());
        }
        return names;
    }

    private static List<String> children(ExpandableListView catalogue, int group) {
        ExpandableListAdapter a = catalogue.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int c = 0; c < a.getChildrenCount(group); c++) {
            // Child views are built the same way and read by their product name.
            View v = a.getChildView(group, c, false, null, catalogue);
            names.add(((TextView) v.findViewById(R.id.itvNameProduct)).getText().toString());
        }
        return names;
    }

    private static void tapChild(ExpandableListView catalogue, int group, int child) {
        // A child has a flat list position only while its group is expanded, so the group is
        // expanded first.
        catalogue.expandGroup(group);
        int flat = catalogue.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        View v = catalogue.getExpandableListAdapter().getChildView(group, child, false, null, catalogue);
        // The child index is passed as the item id.
        catalogue.performItemClick(v, flat, child);
        // Every group is collapsed afterwards, so the next call starts from a collapsed catalogue.
        for (int g = 0; g < catalogue.getExpandableListAdapter().getGroupCount(); g++) catalogue.collapseGroup(g);
    }

    private static List<String> calcNames(ListView calc) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < calc.getAdapter().getCount(); i++) {
            // The name column alone, including the total row.
            names.add(((TextView) row(calc, i).findViewById(R.id.itvNameProduct)).getText().toString());
        }
        return names;
    }

    private static List<String> calcRows(ListView calc) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < calc.getAdapter().getCount(); i++) {
            View v = row(calc, i);
            // Joins name, grams, unit, kcal and proteins for each row; the Total row is formatted
            // the same way.
            rows.add(((TextView) v.findViewById(R.id.itvNameProduct)).getText() + " "
                    + ((TextView) v.findViewById(R.id.itvNumberProduct)).getText() + " "
                    + ((TextView) v.findViewById(R.id.itvWeightProduct)).getText() + " kcal "
                    + ((TextView) v.findViewById(R.id.itvKCalTableCalorii)).getText() + " proteins "
                    + ((TextView) v.findViewById(R.id.itvProteinsTableCalorii)).getText());
        }
        return rows;
    }

    /** The names under the home tiles, row by row (blank filler tiles left out). */
    private static List<String> tiles(TabletMainActivity home) {
        List<String> names = new ArrayList<>();
        LinearLayout rows = home.findViewById(R.id.illCategoryRecipesMainFull);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int t = 0; t < row.getChildCount(); t++) {
                // Each tile holds its name as its second child, read from every row of the
                // category column.
                String name = ((TextView) ((ViewGroup) row.getChildAt(t)).getChildAt(1)).getText().toString();
                if (!name.isEmpty()) names.add(name);
            }
        }
        return names;
    }

    /** The drawables a collection tile shows: the app's picture and its install / open / update mark (then its word). */
    private static List<String> drawables(ViewGroup tile) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Robolectric's shadow bitmap keeps the resource id it was decoded from, and
            // getResourceEntryName maps that id back to a name such as collection_cakes_en. Only
            // children 0 and 1 are read; child 2 is the word.
            android.graphics.Bitmap bmp = ((BitmapDrawable) ((ImageView) tile.getChildAt(i)).getDrawable()).getBitmap();
            names.add(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(shadowOf(bmp).getCreatedFromResId()));
        }
        return names;
    }

    private static android.content.SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        // packageName + "_preferences" is the file that Android's default shared preferences use,
        // and the reward count and date are read from it.
        return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** The reward is dated 5 minutes ahead: in the last minutes of a day it counts for the next day (the test takes ~1 min). */
    private static void waitIfDayEndsWithinTheCooldown() throws InterruptedException {
        while (LocalTime.now().isAfter(LocalTime.of(23, 50))) Thread.sleep(10_000);
    }
}
