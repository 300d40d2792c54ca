/*
 * Robolectric tests for the phone layout's drawer, shopping list and calorie calculator, driving
 * real activities through ActivityControllers handed over by hand. start runs the stub service and
 * AppRun's start-up, then follows the Intent MainActivity sent to the navigation activity. open
 * and follow start the next activity from the last Intent the current one sent, and back brings
 * the lower activity back once the top one finishes itself. Drawer taps go through the
 * NavigationView's own item views, with its slide animation stepped frame by frame. Database state
 * is seeded and checked with DBHelper, and the service field is stopped in tearDown.
 */
package com.evralia.recipes;

import static com.evralia.recipes.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.evralia.recipes.activity.MainActivity;
import com.evralia.recipes.activity.PhoneAddEditProductActivity;
import com.evralia.recipes.activity.PhoneCaloriiActivity;
import com.evralia.recipes.activity.PhoneNavigationActivity;
import com.evralia.recipes.activity.PhoneProductsActivity;
import com.evralia.recipes.fragment.CategoryFragment;
import com.evralia.recipes.fragment.FavoritesFragment;
import com.evralia.recipes.fragment.NewRecipesFragment;
import com.evralia.recipes.fragment.SearchFragment;
import com.evralia.recipes.fragment.ShoppingListFragment;
import com.evralia.recipes.fragment.UpdatingDatabaseFragment;
import com.evralia.recipes.other.DBHelper;
import com.evralia.recipes.stub.RecipesService;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Phone layout: the drawer, the shopping list, the calorie calculator. */
@RunWith(RobolectricTestRunner.class)
public class PhoneToolsTest {
    /**
     * Set only in start; it stays null for a test that fails before starting, hence the null check
     * in tearDown.
     */
    private RecipesService service;

    @After
    public void tearDown() {
        if (service != null) service.stop();
    }

    private static void idle() {
        // Runs every task queued on the main looper that is due now; clicks and lifecycle steps
        // post work that later assertions rely on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Service data with {@code count} English recipes. */
    private static File recipes(int count) throws Exception {
        // Returns AppRun's empty data directory with a recipes subfolder holding one properties
        // file per recipe.
        File data = AppRun.emptyData();
        File dir = new File(data, "recipes");
        dir.mkdirs();
        // Files are named 1.properties up to count. For example, count 2 writes RecId=1 and
        // RecId=2, both in language en, named R1 and R2, with the same UpdateDate. A count of zero
        // leaves the folder empty.
        for (int i = 1; i <= count; i++)
            Files.write(new File(dir, i + ".properties").toPath(),
                    ("RecId=" + i + "\nLanguage=en\nRecipesName=R" + i + "\nUpdateDate=20230115\n").getBytes(StandardCharsets.UTF_8));
        return data;
    }

    /** As AppRun.launch(), keeping the controller: the phone's home goes to the back and returns when it opens a screen. */
    private ActivityController<PhoneNavigationActivity> start(File data) throws Exception {
        // The service is stored in the field so tearDown can stop it even if the test fails later.
        service = AppRun.service(data);
        MainActivity main = AppRun.startUp();
        // The navigation activity is built from the Intent MainActivity started, so it receives
        // that Intent's extras.
        ActivityController<PhoneNavigationActivity> nav = follow(main, PhoneNavigationActivity.class);
        idle();
        return nav;
    }

    /** Starts the activity that {@code from} started last (the Intent its code sent), {@code from} going to the back. */
    private static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> expected) {
        // Order matters: the current activity pauses, the next one is fully set up and resumed,
        // and only then does the current one stop.
        from.pause();
        ActivityController<T> next = follow(from.get(), expected);
        from.stop();
        return next;
    }

    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        // Consumes the newest queued started-activity Intent and fails if none is queued or if it
        // names another class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the real Intent.
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** {@code top} has finished itself: the one under it comes back. */
    private static void back(ActivityController<?> top, ActivityController<?> under) {
        // Only an activity that called finish itself may be dismissed here, so a screen that
        // refused to close fails the test at this point.
        assertTrue(top.get().isFinishing());
        top.pause();
        // The lower activity is restarted and resumed before the top one stops and is destroyed,
        // the order Android uses when returning.
        under.restart().resume();
        top.stop().destroy();
        idle();
    }

    /** The toolbar's drawer button. */
    private static void openDrawer(PhoneNavigationActivity nav) {
        Toolbar toolbar = nav.findViewById(R.id.toolbar);
        // Every ImageButton that is a direct child of the toolbar is clicked; the drawer toggle is
        // expected among them.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        DrawerLayout drawer = nav.findViewById(R.id.drawer_layout);
        // The drawer only reaches the open state after its slide frames are run.
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Opens the drawer and taps the menu item's own view in the NavigationView's list; the drawer closes. */
    private static void tapDrawer(PhoneNavigationActivity nav, int itemId) {
        DrawerLayout drawer = nav.findViewById(R.id.drawer_layout);
        // The drawer is opened only when it is closed, because clicking the toggle on an open
        // drawer would close it.
        if (!drawer.isDrawerOpen(GravityCompat.START)) openDrawer(nav);
        View item = findItemView(nav.findViewById(R.id.nav_view), itemId);
        assertNotNull("drawer item view", item);
        // The item view is clicked like a user tap, so the NavigationView's own selection listener
        // runs, unlike performIdentifierAction.
        item.performClick();
        idle();
        // The closing slide is stepped, so the drawer can be checked as fully hidden and the next
        // tapDrawer starts from a closed drawer.
        slide(drawer);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
    }

    private static View findItemView(View v, int itemId) {
        // Depth-first search: the first NavigationMenuItemView carrying the menu id is returned,
        // and null if the tree has none.
        if (v instanceof NavigationMenuItemView && ((NavigationMenuItemView) v).getItemData().getItemId() == itemId)
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findItemView(((ViewGroup) v).getChildAt(i), itemId);
                if (found != null) return found;
            }
        return null;
    }

    /** The drawer's slide: its frames, which Robolectric does not draw by itself. */
    private static void slide(DrawerLayout drawer) {
        // 200 frames of 16 ms each advance 3.2 s of looper time, and computeScroll moves the
        // drawer one step per frame.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private static String counter(PhoneNavigationActivity nav, int itemId) {
        NavigationView view = nav.findViewById(R.id.nav_view);
        // The counter is the text of the menu item's action view; an empty string means no count
        // is shown.
        return ((TextView) view.getMenu().findItem(itemId).getActionView()).getText().toString();
    }

    private static Fragment shown(PhoneNavigationActivity nav) {
        return nav.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static String title(PhoneNavigationActivity nav) {
        // Fails with a NullPointerException if the activity has no support action bar or no title.
        return nav.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void drawerCountersTitlesBackAndSearch() throws Exception {
        // the service has 6 English recipes, the asset DB 4: the start-up's check leaves 2 new ones to download
        PhoneNavigationActivity nav = start(recipes(6)).get();
        assertEquals("4", counter(nav, R.id.nav_category));
        assertEquals("", counter(nav, R.id.nav_favorit));
        assertEquals("", counter(nav, R.id.nav_new_recipes));
        assertEquals("", counter(nav, R.id.nav_shopping_list));
        assertEquals("2", counter(nav, R.id.nav_updating_database));

        // two favourites, one recipe added 10 days ago, three basket rows of two products
        SQLiteDatabase db = new DBHelper(nav).getWritableDatabase();
        // Two English favourites give the favourites counter 2; the Russian row set to 2 is a
        // different language and is not counted.
        db.execSQL("UPDATE myrecipes SET favorite = 1 WHERE language = 'en' AND rec_id IN (1, 3)");
        db.execSQL("UPDATE myrecipes SET favorite = 2 WHERE language = 'ru' AND rec_id = 2"); // another language: not counted
        Calendar tenDaysAgo = Calendar.getInstance();
        tenDaysAgo.add(Calendar.DATE, -10);
        // Date stored as yyyyMMdd ten days back; the new-recipes counter is expected to show 1 for
        // it.
        db.execSQL("UPDATE myrecipes SET date_add_rec = '" + new SimpleDateFormat("yyyyMMdd").format(tenDaysAgo.getTime())
                + "' WHERE language = 'en' AND rec_id = 4");
        // Beef appears in two rows and Carrot in one; the basket counter is expected to show 2 for
        // these rows.
        db.execSQL("INSERT INTO myshopbasket (rec_id, comp_id, comp_name, comp_count, comp_type, pay) VALUES "
                + "(1, 1, 'Beef', 500, 'g', 0), (4, 2, 'Beef', 200, 'g', 1), (4, 3, 'Carrot', 1, 'pcs', 0)");
        // Closed before the drawer reads the counters.
        db.close();

        // the user opens the drawer: the counters are read again
        openDrawer(nav);
        assertEquals("4", counter(nav, R.id.nav_category));
        assertEquals("2", counter(nav, R.id.nav_favorit));
        assertEquals("1", counter(nav, R.id.nav_new_recipes));
        assertEquals("2", counter(nav, R.id.nav_shopping_list));
        assertEquals("2", counter(nav, R.id.nav_updating_database));

        // each item: its fragment and its title
        Object[][] items = {
                {R.id.nav_favorit, FavoritesFragment.class, nav.getString(R.string.favorite)},
                {R.id.nav_new_recipes, NewRecipesFragment.class, nav.getString(R.string.new_rec)},
                {R.id.nav_search, SearchFragment.class, nav.getString(R.string.search)},
                {R.id.nav_shopping_list, ShoppingListFragment.class, nav.getString(R.string.shop_basket)},
                {R.id.nav_updating_database, UpdatingDatabaseFragment.class, "Updating database"},
                {R.id.nav_category, CategoryFragment.class, nav.getString(R.string.recipes)},
        };
        // Each item is tapped through its real view, and both the fragment in the frame and the
        // action bar title must follow.
        for (Object[] item : items) {
            tapDrawer(nav, (Integer) item[0]);
            assertEquals(item[1], shown(nav).getClass());
            assertEquals(item[2], title(nav));
        }

        // the toolbar's search item opens the search
        assertTrue(shadowOf(nav).clickMenuItem(R.id.action_search));
        idle();
        assertEquals(SearchFragment.class, shown(nav).getClass());
        assertEquals(nav.getString(R.string.search), title(nav));

        // Back: to the categories first, then the question; "no" stays, "yes" closes
        nav.onBackPressed();
        idle();
        assertEquals(CategoryFragment.class, shown(nav).getClass());
        assertEquals(nav.getString(R.string.recipes), title(nav));
        // Back on the categories asks whether to close the app; the negative button keeps it open
        // and the positive one finishes it.
        nav.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(nav.getString(R.string.close_app), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(nav.isFinishing());
        nav.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(nav.isFinishing());
    }

    /** The rows a list shows, as the texts of the given views of each row, joined by spaces. */
    private static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A new view is built for every position with a null convertView, so the whole adapter
            // is read regardless of what is on screen.
            View row = adapter.getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int id : ids) {
                if (text.length() > 0) text.append(' ');
                text.append(((TextView) row.findViewById(id)).getText());
            }
            // Texts are joined with single spaces and trimmed. For example, name "Beef", count
            // "500" and type "g" give "Beef 500 g". A placeholder row with empty count and type
            // gives just its message.
            rows.add(text.toString().trim());
        }
        return rows;
    }

    private static void tap(ListView list, int position) {
        // The item click goes through the ListView's listener with a freshly built row view and
        // the adapter's id for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    private static final int[] BASKET_ROW = {R.id.tvTextNameItem, R.id.tvTextCountItem, R.id.tvTextTypeItem};

    private static List<String> basket(SQLiteDatabase db) {
        List<String> rows = new ArrayList<>();
        // Every basket row ordered by comp_name, so a checked list does not depend on insert
        // order.
        Cursor c = db.rawQuery("SELECT rec_id, comp_id, comp_name, comp_count, comp_type, pay FROM myshopbasket ORDER BY comp_name", null);
        while (c.moveToNext())
            rows.add(c.getInt(0) + " " + c.getInt(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4) + " " + c.getInt(5));
        c.close();
        return rows;
    }

    @Test
    public void shoppingListMovesAddsEditsAndClears() throws Exception {
        ActivityController<PhoneNavigationActivity> navRun = start(AppRun.emptyData());
        PhoneNavigationActivity nav = navRun.get();
        DBHelper helper = new DBHelper(nav);
        SQLiteDatabase db = helper.getWritableDatabase();
        // two ingredients of the borscht to buy, a carrot of the shchi already bought
        db.execSQL("INSERT INTO myshopbasket (rec_id, comp_id, comp_name, comp_count, comp_type, pay) VALUES "
                + "(1, 2, 'Beef', 500, 'g', 0), (1, 6, 'Potatoes', 3, 'pcs', 0), (4, 2, 'Carrot', 1, 'pcs', 1)");
        db.close();

        tapDrawer(nav, R.id.nav_shopping_list);
        ShoppingListFragment list = (ShoppingListFragment) shown(nav);
        ListView needBuy = list.getView().findViewById(R.id.ilvNeedBuy);
        ListView bought = list.getView().findViewById(R.id.ilvBought);
        assertEquals(Arrays.asList("Beef 500 g", "Potatoes 3 pcs"), rows(needBuy, BASKET_ROW));
        assertEquals(Arrays.asList("Carrot 1 pcs"), rows(bought, BASKET_ROW));

        // a tap moves an item to the other list
        tap(needBuy, 0);
        tap(bought, 0);
        assertEquals(Arrays.asList("Potatoes 3 pcs", "Carrot 1 pcs"), rows(needBuy, BASKET_ROW));
        assertEquals(Arrays.asList("Beef 500 g"), rows(bought, BASKET_ROW));
        db = helper.getWritableDatabase();
        // The moves are saved at once: Beef now has pay 1 and Carrot pay 0.
        assertEquals(Arrays.asList("1 2 Beef 500 g 1", "4 2 Carrot 1 pcs 0", "1 6 Potatoes 3 pcs 0"), basket(db));
        db.close();

        // add: an empty field is refused with its message, then the new item is listed
        list.getView().findViewById(R.id.iibAddShopBasket).performClick();
        ActivityController<PhoneAddEditProductActivity> addRun = open(navRun, PhoneAddEditProductActivity.class);
        PhoneAddEditProductActivity add = addRun.get();
        ((EditText) add.findViewById(R.id.ietAddNameAddEditProduct)).setText("Milk");
        // With only a name entered, saving keeps the editor open, and the quantity and measure
        // labels change to their empty-field messages.
        add.findViewById(R.id.iibSaveAddEditProduct).performClick();
        assertFalse(add.isFinishing());
        assertEquals(add.getString(R.string.name_shop_basket), text(add, R.id.itvAddNameAddEditProduct));
        assertEquals(add.getString(R.string.quantity_empty), text(add, R.id.itvAddQuantityAddEditProduct));
        assertEquals(add.getString(R.string.measure_empty), text(add, R.id.itvAddMeasureAddEditProduct));
        ((EditText) add.findViewById(R.id.ietAddQuantityAddEditProduct)).setText("2");
        ((EditText) add.findViewById(R.id.ietAddMeasureAddEditProduct)).setText("L");
        // With all three fields filled, the editor finishes itself, so back can return to the
        // list.
        add.findViewById(R.id.iibSaveAddEditProduct).performClick();
        back(addRun, navRun);
        // Quantity "2" is expected as 2.0 and measure "L" as lowercase.
        assertEquals(Arrays.asList("Potatoes 3 pcs", "Carrot 1 pcs", "Milk 2.0 l"), rows(needBuy, BASKET_ROW));
        // the app goes to the background and comes back: the list stays as it was
        navRun.pause().stop();
        // The list is expected to survive a stop and restart without losing or adding rows.
        navRun.restart().resume();
        idle();
        assertEquals(Arrays.asList("Potatoes 3 pcs", "Carrot 1 pcs", "Milk 2.0 l"), rows(needBuy, BASKET_ROW));

        // edit: the edit mode, a tap on the item opens it filled in
        list.getView().findViewById(R.id.iibMinusShopBasket).performClick();
        // In edit mode a tap on a to-buy row opens the editor for that row instead of moving it.
        tap(needBuy, 0);
        ActivityController<PhoneAddEditProductActivity> editRun = open(navRun, PhoneAddEditProductActivity.class);
        PhoneAddEditProductActivity edit = editRun.get();
        assertEquals("Potatoes", text(edit, R.id.ietAddNameAddEditProduct));
        assertEquals("3.0", text(edit, R.id.ietAddQuantityAddEditProduct));
        assertEquals("pcs", text(edit, R.id.ietAddMeasureAddEditProduct));
        ((EditText) edit.findViewById(R.id.ietAddQuantityAddEditProduct)).setText("5");
        edit.findViewById(R.id.iibSaveAddEditProduct).performClick();
        back(editRun, navRun);
        assertEquals(Arrays.asList("Potatoes 5.0 pcs", "Carrot 1 pcs", "Milk 2.0 l"), rows(needBuy, BASKET_ROW));
        db = helper.getWritableDatabase();
        // The edited Potatoes row keeps its rec_id and comp_id and now holds 5. The user-added
        // Milk row is stored with rec_id 900001 and comp_id 0.
        assertEquals(Arrays.asList("1 2 Beef 500 g 1", "4 2 Carrot 1 pcs 0", "900001 0 Milk 2 l 0", "1 6 Potatoes 5 pcs 0"),
                basket(db));
        db.close();

        // clear the purchased ones, then all
        String empty = nav.getString(R.string.the_list_is_empty);
        // Clearing the purchased items empties the bought list and deletes the one bought row,
        // leaving 3 rows in the table.
        list.getView().findViewById(R.id.ibClearAllPurchasedShopBasket).performClick();
        assertEquals(Arrays.asList(empty), rows(bought, BASKET_ROW));
        assertEquals(3, rows(needBuy, BASKET_ROW).size());
        db = helper.getWritableDatabase();
        assertEquals(3, basket(db).size());
        db.close();
        // The full trash deletes every basket row, and both lists then show only the empty-list
        // message.
        list.getView().findViewById(R.id.iibFullTrashShopBasket).performClick();
        assertEquals(Arrays.asList(empty), rows(needBuy, BASKET_ROW));
        assertEquals(Arrays.asList(empty), rows(bought, BASKET_ROW));
        db = helper.getWritableDatabase();
        assertEquals(0, basket(db).size());
        db.close();
        // the app goes to the background and comes back: the edited item does not return
        navRun.pause().stop();
        // After another restart the list stays empty and the table has no rows.
        navRun.restart().resume();
        idle();
        assertEquals(Arrays.asList(empty), rows(needBuy, BASKET_ROW));
        db = helper.getWritableDatabase();
        assertEquals(0, basket(db).size());
        db.close();
    }

    /** The shopping list opened anew from the drawer (its rows read from the basket again). */
    private static ShoppingListFragment reopenShoppingList(PhoneNavigationActivity nav) {
        // Going to Categories first makes the drawer create a new shopping-list fragment, which
        // reads the basket again.
        tapDrawer(nav, R.id.nav_category);
        tapDrawer(nav, R.id.nav_shopping_list);
        return (ShoppingListFragment) shown(nav);
    }

    @Test
    public void aProductInTheBasketTwiceIsBoughtAndEditedAsItsOneRow() throws Exception {
        ActivityController<PhoneNavigationActivity> navRun = start(AppRun.emptyData());
        PhoneNavigationActivity nav = navRun.get();
        SQLiteDatabase db = new DBHelper(nav).getWritableDatabase();
        // beef for the borscht and for the shchi: the list shows one row of 700 g
        db.execSQL("INSERT INTO myshopbasket (rec_id, comp_id, comp_name, comp_count, comp_type, pay) VALUES "
                + "(1, 2, 'Beef', 500, 'g', 0), (4, 6, 'Beef', 200, 'g', 0)");
        db.close();
        tapDrawer(nav, R.id.nav_shopping_list);
        ShoppingListFragment list = (ShoppingListFragment) shown(nav);
        assertEquals(Arrays.asList("Beef 700 g"), rows((ListView) list.getView().findViewById(R.id.ilvNeedBuy), BASKET_ROW));

        // bought: the list opened again has all of it bought and nothing left to buy
        tap((ListView) list.getView().findViewById(R.id.ilvNeedBuy), 0);
        list = reopenShoppingList(nav);
        String empty = nav.getString(R.string.the_list_is_empty);
        assertEquals(Arrays.asList(empty), rows((ListView) list.getView().findViewById(R.id.ilvNeedBuy), BASKET_ROW));
        assertEquals(Arrays.asList("Beef 700 g"), rows((ListView) list.getView().findViewById(R.id.ilvBought), BASKET_ROW));

        // back to buy, then edited to 800 g: the list opened again has 800 g to buy
        tap((ListView) list.getView().findViewById(R.id.ilvBought), 0);
        list.getView().findViewById(R.id.iibMinusShopBasket).performClick();
        tap((ListView) list.getView().findViewById(R.id.ilvNeedBuy), 0);
        ActivityController<PhoneAddEditProductActivity> editRun = open(navRun, PhoneAddEditProductActivity.class);
        ((EditText) editRun.get().findViewById(R.id.ietAddQuantityAddEditProduct)).setText("800");
        editRun.get().findViewById(R.id.iibSaveAddEditProduct).performClick();
        back(editRun, navRun);
        list = reopenShoppingList(nav);
        // After the edit the reopened list shows a single row of 800 g to buy, and nothing is left
        // bought.
        assertEquals(Arrays.asList("Beef 800 g"), rows((ListView) list.getView().findViewById(R.id.ilvNeedBuy), BASKET_ROW));
        assertEquals(Arrays.asList(empty), rows((ListView) list.getView().findViewById(R.id.ilvBought), BASKET_ROW));
    }

    private static final int[] CALC_ROW = {R.id.itvNameProduct, R.id.itvNumberProduct, R.id.itvWaterTableCalorii,
            R.id.itvProteinsTableCalorii, R.id.itvFatsTableCalorii, R.id.itvCarbohydratesTableCalorii, R.id.itvKCalTableCalorii};

    /** The products catalogue: each group's title and the names of its products. */
    private static List<String> catalogue(PhoneProductsActivity products) {
        ExpandableListView groups = products.findViewById(R.id.ielvProducts);
        ExpandableListAdapter adapter = groups.getExpandableListAdapter();
        List<String> shown = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Group views are built as expanded, and each line starts with the group's title text
            // followed by a colon.
            StringBuilder line = new StringBuilder(((TextView) adapter.getGroupView(g, true, null, groups)
                    .findViewById(R.id.textGroup)).getText() + ":");
            // Each child's name is appended in adapter order, so the expected lines also check the
            // sort order.
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                line.append(' ').append(((TextView) adapter.getChildView(g, c, false, null, groups)
                        .findViewById(R.id.itvNameProduct)).getText());
            shown.add(line.toString());
        }
        return shown;
    }

    /** Opens a group and taps one of its products. */
    private static void pick(PhoneProductsActivity products, int group, int child) {
        ExpandableListView groups = products.findViewById(R.id.ielvProducts);
        // The group is expanded first; without that, the child has no flat position in the list.
        groups.expandGroup(group);
        // Turns the packed group/child position into the flat list position that performItemClick
        // expects.
        int flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        groups.performItemClick(groups.getExpandableListAdapter().getChildView(group, child, false, null, groups), flat,
                groups.getExpandableListAdapter().getChildId(group, child));
        idle();
    }

    /** Taps a calculator row and sets its grams in the dialog with the digits' up buttons. */
    private static Dialog grams(PhoneCaloriiActivity calc, int position, int... upsPerDigit) {
        // Tapping a calculator row opens its grams dialog, and the newest dialog is the one
        // returned.
        tap((ListView) calc.findViewById(R.id.ilvTableCaloriiCalc), position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        int[] up = {R.id.ibUpNumber1, R.id.ibUpNumber2, R.id.ibUpNumber3, R.id.ibUpNumber4};
        // Exactly four counts are expected, one per digit button; fewer throws an index error. For
        // example, 0, 2, 0, 0 clicks the second digit's up button twice and gives 200 g.
        for (int d = 0; d < 4; d++)
            for (int n = 0; n < upsPerDigit[d]; n++)
                dialog.findViewById(up[d]).performClick();
        return dialog;
    }

    @Test
    public void calorieCalculatorFromTheDrawer() throws Exception {
        ActivityController<PhoneNavigationActivity> navRun = start(AppRun.emptyData());
        tapDrawer(navRun.get(), R.id.nav_calorii);
        ActivityController<PhoneCaloriiActivity> calcRun = open(navRun, PhoneCaloriiActivity.class);
        PhoneCaloriiActivity calc = calcRun.get();
        ListView rows = calc.findViewById(R.id.ilvTableCaloriiCalc);
        String empty = calc.getString(R.string.the_list_is_empty);
        // An empty calculator shows a single row with the empty-list message.
        assertEquals(Arrays.asList(empty), rows(rows, R.id.itvNameProduct));

        // the catalogue by category: a carrot from the vegetables
        calc.findViewById(R.id.iibSearchProductTableCalorii).performClick();
        ActivityController<PhoneProductsActivity> productsRun = open(calcRun, PhoneProductsActivity.class);
        PhoneProductsActivity products = productsRun.get();
        // Each group title shows its product count, and the products are listed alphabetically.
        assertEquals(Arrays.asList("(   3 ) Dairy: Cottage cheese Milk Sour cream", "(   3 ) Fruits: Apple Banana Orange",
                "(   4 ) Vegetables: Cabbage Carrot Potatoes Tomatoes"), catalogue(products));
        // Group 2, child 1 is Carrot under Vegetables, and adding it shows the add toast.
        pick(products, 2, 1);
        assertEquals(calc.getString(R.string.add_products_to_calc), ShadowToast.getTextOfLatestToast());
        // by search: a banana
        products.findViewById(R.id.iibSearchProducts).performClick();
        EditText search = products.findViewById(R.id.ietSearchProducts);
        assertEquals(View.VISIBLE, search.getVisibility());
        // The upper-case query "BAN" leaves only Banana, so the filtered list has a single group.
        search.setText("BAN");
        assertEquals(Arrays.asList("(   1 ) Fruits: Banana"), catalogue(products));
        // Positions now refer to the filtered list: group 0, child 0 is Banana.
        pick(products, 0, 0);
        products.findViewById(R.id.iibBackProducts).performClick();
        back(productsRun, calcRun);

        // the calculator lists both at 0 g, then the grams set in the dialog
        assertEquals(Arrays.asList("Banana 0 0 0 0 0 0", "Carrot 0 0 0 0 0 0", "Total 0 0 0 0 0 0"),
                rows(rows, CALC_ROW));
        // Row 1 is Carrot. With two clicks on the second digit, grams are 200, so water becomes
        // 88.3 × 2 = 176.6 and kcal 35 × 2 = 70.
        Dialog dialog = grams(calc, 1, 0, 2, 0, 0);
        assertEquals("Carrot", text(dialog, R.id.itvProductsDialog));
        assertEquals("Carrot: values per 100 g.", text(dialog, R.id.itvDescriptionDialogFull));
        assertEquals("88.3", text(dialog, R.id.itvWaterDialogCount));
        assertEquals("35", text(dialog, R.id.itvKCalDialogCount));
        assertEquals("200", text(dialog, R.id.itvNumberDialogNumber));
        assertEquals("176.6", text(dialog, R.id.itvWaterDialogNumber));
        assertEquals("13.8", text(dialog, R.id.itvCarbohydratesDialogNumber));
        assertEquals("70", text(dialog, R.id.itvKCalDialogNumber));
        dialog.findViewById(R.id.ibOkProductsDialog).performClick();
        assertFalse(dialog.isShowing());
        // Row 0 is Banana, set to 100 g with one click on the second digit.
        grams(calc, 0, 0, 1, 0, 0).findViewById(R.id.ibOkProductsDialog).performClick();
        // Total sums the columns: 100 + 200 = 300 g, water 74 + 176.6 = 250.6, kcal 96 + 70 = 166.
        assertEquals(Arrays.asList("Banana 100 74 1.5 0.2 21.8 96", "Carrot 200 176.6 2.6 0.2 13.8 70",
                "Total 300 250.6 4.1 0.4 35.6 166"), rows(rows, CALC_ROW));

        // empty the calculator
        calc.findViewById(R.id.iibFullTrashTableCalorii).performClick();
        assertEquals(Arrays.asList(empty), rows(rows, R.id.itvNameProduct));
        SQLiteDatabase db = new DBHelper(calc).getWritableDatabase();
        // After the trash button, no rows with pay = 1 remain in mytablecalories.
        Cursor c = db.rawQuery("SELECT count(*) FROM mytablecalories WHERE pay = 1", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
        db.close();
    }

    @Test
    public void calorieCalculatorInRussianAndTheGramDigitsBounds() throws Exception {
        ActivityController<PhoneNavigationActivity> navRun = start(AppRun.emptyData());
        PhoneNavigationActivity nav = navRun.get();
        // Written before the calculator opens, so the calculator and catalogue read Russian from
        // the stored setting.
        nav.getSharedPreferences(nav.getPackageName() + "_preferences", Activity.MODE_PRIVATE).edit()
                .putString("isLanguage", "ru").commit(); // the language the settings keep
        tapDrawer(nav, R.id.nav_calorii);
        ActivityController<PhoneCaloriiActivity> calcRun = open(navRun, PhoneCaloriiActivity.class);
        PhoneCaloriiActivity calc = calcRun.get();
        calc.findViewById(R.id.iibSearchProductTableCalorii).performClick();
        ActivityController<PhoneProductsActivity> productsRun = open(calcRun, PhoneProductsActivity.class);
        PhoneProductsActivity products = productsRun.get();
        // The Russian names are sorted within each group, and the groups themselves come in a
        // different order than in English.
        assertEquals(Arrays.asList("(   3 ) Молочные продукты: Молоко Сметана Творог",
                "(   4 ) Овощи: Капуста Картофель Морковь Помидоры", "(   3 ) Фрукты: Апельсин Банан Яблоко"), catalogue(products));
        products.findViewById(R.id.iibSearchProducts).performClick();
        ((EditText) products.findViewById(R.id.ietSearchProducts)).setText("МОЛ");
        assertEquals(Arrays.asList("(   1 ) Молочные продукты: Молоко"), catalogue(products));
        pick(products, 0, 0);
        assertEquals("Продукт добавлен в калькулятор", ShadowToast.getTextOfLatestToast());
        // The system Back also finishes the catalogue, just like its own back button.
        products.onBackPressed();
        back(productsRun, calcRun);

        ListView rows = calc.findViewById(R.id.ilvTableCaloriiCalc);
        assertEquals(Arrays.asList("Молоко 0 0 0 0 0 0", "Итого 0 0 0 0 0 0"), rows(rows, CALC_ROW));
        // a digit goes no higher than 9 and no lower than 0
        Dialog dialog = grams(calc, 0, 0, 10, 0, 0);
        dialog.findViewById(R.id.ibDownNumber4).performClick();
        assertEquals("Молоко: значения на 100 г.", text(dialog, R.id.itvDescriptionDialogFull));
        assertEquals("900", text(dialog, R.id.itvNumberDialogNumber));
        // 900 g of milk gives 796.5 water, the same row and total as the list line below.
        assertEquals("796.5", text(dialog, R.id.itvWaterDialogNumber));
        dialog.findViewById(R.id.ibOkProductsDialog).performClick();
        assertEquals(Arrays.asList("Молоко 900 796.5 25.2 28.8 42.3 540", "Итого 900 796.5 25.2 28.8 42.3 540"),
                rows(rows, CALC_ROW));
    }

    @Test
    public void quantityThatIsNoNumberAndAnEmptyGramDigit() throws Exception {
        ActivityController<PhoneNavigationActivity> navRun = start(AppRun.emptyData());
        PhoneNavigationActivity nav = navRun.get();

        // the shopping list's add: a comma decimal is refused with the quantity's message
        tapDrawer(nav, R.id.nav_shopping_list);
        shown(nav).getView().findViewById(R.id.iibAddShopBasket).performClick();
        ActivityController<PhoneAddEditProductActivity> addRun = open(navRun, PhoneAddEditProductActivity.class);
        PhoneAddEditProductActivity add = addRun.get();
        ((EditText) add.findViewById(R.id.ietAddNameAddEditProduct)).setText("Milk");
        ((EditText) add.findViewById(R.id.ietAddQuantityAddEditProduct)).setText("1,5");
        ((EditText) add.findViewById(R.id.ietAddMeasureAddEditProduct)).setText("l");
        // A quantity with a comma decimal is refused with the same message as an empty quantity,
        // and the editor stays open.
        add.findViewById(R.id.iibSaveAddEditProduct).performClick();
        assertFalse(add.isFinishing());
        assertEquals(add.getString(R.string.quantity_empty), text(add, R.id.itvAddQuantityAddEditProduct));
        // The editor's back button finishes it without saving, so back can return to the list.
        add.findViewById(R.id.iibBackAddEditProduct).performClick();
        back(addRun, navRun);

        // the calculator's dialog: a gram digit the user cleared counts as 0
        tapDrawer(nav, R.id.nav_calorii);
        ActivityController<PhoneCaloriiActivity> calcRun = open(navRun, PhoneCaloriiActivity.class);
        PhoneCaloriiActivity calc = calcRun.get();
        calc.findViewById(R.id.iibSearchProductTableCalorii).performClick();
        ActivityController<PhoneProductsActivity> productsRun = open(calcRun, PhoneProductsActivity.class);
        // The catalogue's Vegetables group, child 1, Carrot, becomes the calculator's only row.
        pick(productsRun.get(), 2, 1);
        productsRun.get().onBackPressed();
        back(productsRun, calcRun);
        Dialog dialog = grams(calc, 0, 0, 0, 0, 0);
        ((EditText) dialog.findViewById(R.id.ietNumber2)).setText("");
        dialog.findViewById(R.id.ibUpNumber2).performClick();
        assertEquals("1", text(dialog, R.id.ietNumber2));
        assertEquals("100", text(dialog, R.id.itvNumberDialogNumber));
        dialog.findViewById(R.id.ibOkProductsDialog).performClick();
        // At 100 g the Carrot row shows its per-100 g values: water 88.3 and kcal 35.
        assertEquals("Carrot 100 88.3 1.3 0.1 6.9 35", rows((ListView) calc.findViewById(R.id.ilvTableCaloriiCalc), CALC_ROW).get(0));
    }
}
