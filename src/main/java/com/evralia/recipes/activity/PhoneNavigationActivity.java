/*
 * Hosts the recipe app's phone screen: a navigation drawer whose menu swaps fragments into one
 * content frame and shows count badges beside its items. The static navItemIndex and CURRENT_TAG
 * together pick the fragment; every navigation path sets both and then calls loadHomeFragment,
 * which checks the menu item, sets the title and posts a fragment replacement unless a fragment
 * with that tag is already attached. loadCount reads the saved language and update flags from
 * preferences, queries the SQLite database through DBHelper and writes the counts into the menu
 * items' action views; it runs at the end of onCreate, on every onResume and each time the drawer
 * opens. Back goes to the category screen first and only then asks to close the app.
 */
package com.evralia.recipes.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evralia.recipes.R;
import com.evralia.recipes.fragment.CategoryFragment;
import com.evralia.recipes.fragment.FavoritesFragment;
import com.evralia.recipes.fragment.NewRecipesFragment;
import com.evralia.recipes.fragment.OurCollectionsFragment;
import com.evralia.recipes.fragment.RemoveAdsFragment;
import com.evralia.recipes.fragment.SearchFragment;
import com.evralia.recipes.fragment.SettingsFragment;
import com.evralia.recipes.fragment.ShoppingListFragment;
import com.evralia.recipes.fragment.UpdatingDatabaseFragment;
import com.evralia.recipes.other.DBHelper;
import com.google.android.material.navigation.NavigationView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PhoneNavigationActivity extends AppCompatActivity {

    /**
     * Created near the end of onCreate, after the first loadHomeFragment; loadCount needs it, so
     * any earlier call to loadCount would find it null.
     */
    DBHelper dbHelper;
    /**
     * Resources built with the locale saved under "isLanguage"; user-visible strings that must
     * follow that choice (menu badges' query filter, dialog texts, store link) are read from here
     * rather than from getResources().
     */
    Resources localResources;

    private static String sLanguage="";
    /**
     * Used as a position both into the navigation menu (selectNavMenu) and into activityTitles
     * (setToolbarTitle), so each value assigned to it must be valid in both; being static it also
     * survives activity recreation in the same process.
     */
    public static int navItemIndex = 0;
    /**
     * Read from preferences in loadCount: 1 shows a badge of "1" on the updating item, 2 shows
     * iNewRecipes, and any other value clears the badge.
     */
    private static int iMessageCheckUpdating;
    private static int iNewRecipes;

    // tags used to attach the fragments
    public static String CURRENT_TAG = PhoneNavigationActivity.TAG_CATEGORY;

    // toolbar titles respected to selected nav menu item
    private String[] activityTitles;

    // flag to load home fragment when user presses back key
    private boolean shouldLoadHomeFragOnBackPress = true;
    /**
     * Created on the main thread in onCreate, so runnables posted to it run on the main looper
     * after the current click handling finishes.
     */
    private Handler mHandler;

    private DrawerLayout drawer;

    private View navHeader;

    private Toolbar toolbar;
    private NavigationView navigationView;

    // MENU
    // tags used to attach the fragments
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_FAVORITES = "favorites";
    private static final String TAG_NEW_RECIPES = "nav_new_recipes";
    private static final String TAG_OUR_COLLECTIONS = "our_collections";
    private static final String TAG_SEARCH = "search";
    private static final String TAG_SHOPPING_LIST = "shopping_list";
    private static final String TAG_UPDATING_DATABASE = "updating_database";
    private static final String TAG_SETTINGS = "settings";
    private static final String TAG_REMOVE_ADS = "remove_ads";
    private static final String TAG_RATE_APP = "rate_app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is locked to portrait and kept awake while this activity is visible.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try
        {
            // Same file name as the app's default shared preferences, so values saved there are
            // the ones read here.
            final SharedPreferences Setting = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
            sLanguage = Setting.getString("isLanguage",sLanguage);

            Resources r = getResources();
            // Locale.setDefault also changes the process-wide default, which later affects
            // DecimalFormat grouping in loadCount.
            Locale locale = new Locale(sLanguage);
            Locale.setDefault(locale);
            Configuration configuration = new Configuration();
            configuration.locale = locale;

            // Only this separate Resources object gets the chosen locale; the activity's own
            // getResources() keeps its configuration. If anything here throws, the empty catch
            // leaves localResources as it was.
            localResources=new Resources(r.getAssets(), r.getDisplayMetrics(), configuration);
        }
        catch (Exception e)
        {
        }

        setContentView(R.layout.phone_navigation_view);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mHandler = new Handler();

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // Null tint makes the menu icons draw in their own colors instead of the drawer's tint.
        navigationView.setItemIconTintList(null);
        // Navigation view header
        navHeader = navigationView.getHeaderView(0);

        // load toolbar titles from string resources
        activityTitles = getResources().getStringArray(R.array.nav_item_activity_titles);

        // initializing navigation menu
        setUpNavigationView();

        // Only on a fresh start; after recreation the fragment manager restores the attached
        // fragment with its tag, so loading it again here is skipped.
        if (savedInstanceState == null) {
            navItemIndex = 0;
            CURRENT_TAG = TAG_CATEGORY;
            loadHomeFragment();
        }

        // get a DbHelper object
        dbHelper = new DBHelper(this);

        // Load record counts for menu
        loadCount();
    }

    /**
     * Rebuilds localResources because the language may have changed in settings since onCreate,
     * then fills the badges; a zero count shows an empty string, which hides that badge.
     */
    private void loadCount() {
        final SharedPreferences Setting = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        sLanguage = Setting.getString("isLanguage",sLanguage);
        iMessageCheckUpdating =  Setting.getInt("iMessageCodeCheckUpdating",0);
        iNewRecipes =  Setting.getInt("iNewRecipes",0);
        try
        {
            Resources r = getResources();
            Locale locale = new Locale(sLanguage);
            Locale.setDefault(locale);
            Configuration configuration = new Configuration();
            configuration.locale = locale;

            localResources=new Resources(r.getAssets(), r.getDisplayMetrics(), configuration);
        }
        catch (Exception e)
        {
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Calendar cal = Calendar.getInstance();
        // Recipes added within the last 90 days count as new. The cutoff is formatted as eight
        // digits year-month-day, so a plain string comparison in SQL orders it the same way as the
        // dates themselves.
        cal.add(Calendar.DATE, -90);
        String strDateYMD = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
        // One aggregate query returns three counts for the current language: all recipes,
        // favorites (favorite > 0) and new ones (either date on or after the cutoff). Rows whose
        // category_lower contains the given phrase are left out of all three.
        Cursor newRow =  db.rawQuery(" SELECT count(*) count_rec, " +
                "\t\t count(case when favorite > 0 then rec_id end) count_favorite_rec, " +
                "\t\t count(case when date_add_rec >= '"+strDateYMD+"' or insert_date >= '"+strDateYMD+"' then rec_id end) new_rec " +
                " FROM myrecipes " +
                " WHERE language like '"+localResources.getString(R.string.language).trim()+"'   " +
                " AND category_lower not like '%повторяющий рецепт%' "
                ,null);
        try {
            // An aggregate without GROUP BY yields exactly one row, so this loop body runs once.
            if (newRow.moveToFirst()) {
                do {
                    TextView tv = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_category));
                    String s = newRow.getString(newRow.getColumnIndex("count_rec"));
                    try {
                        // Groups digits by thousands using the default locale set above, so 12345
                        // becomes "12,345" under an English locale; if formatting throws, the raw
                        // cursor string stays in s.
                        DecimalFormat formatter = new DecimalFormat("#,###,###");
                        s = formatter.format(newRow.getInt(newRow.getColumnIndex("count_rec")));
                    } catch (Exception e) {
                    } ;
                    tv.setText(s);

                    tv = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_favorit));
                    // show/hide
                    if (newRow.getInt(newRow.getColumnIndex("count_favorite_rec")) > 0)
                        tv.setText(newRow.getString(newRow.getColumnIndex("count_favorite_rec")));
                    else
                        tv.setText("");

                    tv = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_new_recipes));
                    // show/hide
                    if (newRow.getInt(newRow.getColumnIndex("new_rec")) > 0)
                        tv.setText(newRow.getString(newRow.getColumnIndex("new_rec")));
                    else
                        tv.setText("");
                } while (newRow.moveToNext());
            }
        }
          catch (Exception e)
        {}
        newRow.close();

        // Shopping cart
        newRow =  db.rawQuery("SELECT COUNT(*) CountProduct FROM (SELECT comp_name, comp_type FROM myshopbasket GROUP BY comp_name, comp_type) Gr " ,null);
        try {
            if (newRow.moveToFirst()) {
                do {
                    TextView tv = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_shopping_list));
                    // show/hide
                    if (newRow.getInt(newRow.getColumnIndex("CountProduct")) > 0)
                        tv.setText(newRow.getString(newRow.getColumnIndex("CountProduct")));
                    else
                        tv.setText("");

                } while (newRow.moveToNext());
            }
            newRow.close();
        }
           catch (Exception e)
        {}
        db.close();


        // This badge comes from preferences, not the database, so it is set even if the queries
        // above failed.
        TextView tv = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_updating_database));
        if (iMessageCheckUpdating  == 1) {
            tv.setText("1");
        }
        else
        {
            if (iMessageCheckUpdating  == 2)
                tv.setText(String.valueOf(iNewRecipes));
                else
                    tv.setText("");
        }
    }

    /**
     * Every navigation path calls this after setting navItemIndex and CURRENT_TAG; the menu check
     * and title are updated even when the fragment itself is not replaced.
     */
    private void loadHomeFragment() {
        // selecting appropriate nav menu item
        selectNavMenu();

        // set toolbar title
        setToolbarTitle();

        // if user select the current navigation menu again, don't do anything
        // just close the navigation drawer
        if (getSupportFragmentManager().findFragmentByTag(CURRENT_TAG) != null) {
            drawer.closeDrawers();

            // Returning here means re-selecting the current item, or a non-fragment item such as
            // rate app, only closes the drawer.
            return;
        }

        // Sometimes, when fragment has huge data, screen seems hanging
        // when switching between navigation menus
        // So using runnable, the fragment is loaded with cross fade effect
        Runnable mPendingRunnable = new Runnable() {
            @Override
            public void run() {
                // update the main content by replacing fragments
                Fragment fragment = getHomeFragment();

                // Runs later on the main looper, letting the drawer's close animation start before
                // the new fragment is built.
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                fragmentTransaction.replace(R.id.frame, fragment, CURRENT_TAG);
                // Unlike commit, this does not throw if the activity state has already been saved;
                // the replacement may then be lost on restore.
                fragmentTransaction.commitAllowingStateLoss();
            }
        };

        // add to the message queue
        mHandler.post(mPendingRunnable);

        // Closing drawer on item click
        drawer.closeDrawers();

        // refresh toolbar menu
        invalidateOptionsMenu();
    }

    /**
     * Maps navItemIndex to a new fragment instance each time. There is no case 8, so 8 and any
     * other unmapped value fall to the default category fragment.
     */
    private Fragment getHomeFragment() {
        switch (navItemIndex) {
            case 0:
                // category
                CategoryFragment categoryFragment = new CategoryFragment();
                return categoryFragment;
            case 1:
                // favorites
                FavoritesFragment favoritesFragment = new FavoritesFragment();
                return favoritesFragment;

            case 2:
                // new recipes
                NewRecipesFragment newRecipesFragment = new NewRecipesFragment();
                return newRecipesFragment;

            case 3:
                // search
                SearchFragment searchFragment = new SearchFragment();
                return searchFragment;

            case 4:
                // shopping list
                ShoppingListFragment shoppingListFragment = new ShoppingListFragment();
                return shoppingListFragment;

            case 5:
                // updating database
                UpdatingDatabaseFragment updatingDatabase = new UpdatingDatabaseFragment();
                return updatingDatabase;

            case 6:
                // our collections
                OurCollectionsFragment ourCollectionsFragment = new OurCollectionsFragment();
                return ourCollectionsFragment;

            case 7:
                // remove ads...
                RemoveAdsFragment removeAdsFragment = new RemoveAdsFragment();
                return removeAdsFragment;

            case 9:
                // settings
                SettingsFragment settingsFragment = new SettingsFragment();
                return settingsFragment;

            default:
                return new CategoryFragment();
        }
    }

    private void setToolbarTitle() {
        // Titles come from getResources(), not localResources, so they follow the activity's
        // configuration rather than the saved language.
        getSupportActionBar().setTitle(activityTitles[navItemIndex]);
    }

    private void selectNavMenu() {
        navigationView.getMenu().getItem(navItemIndex).setChecked(true);
    }

    /**
     * Wires the drawer menu clicks and the drawer toggle; both callbacks end up in
     * loadHomeFragment or loadCount.
     */
    private void setUpNavigationView() {
        //Setting Navigation View Item Selected Listener to handle the item click of the navigation menu
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            // This method will trigger on item Click of navigation menu
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                //Check to see which item was being clicked and perform appropriate action
                switch (menuItem.getItemId()) {
                    //Category
                    case R.id.nav_category:
                        navItemIndex = 0;
                        CURRENT_TAG = TAG_CATEGORY;
                        break;
                    //Favorites
                    case R.id.nav_favorit:
                        navItemIndex = 1;
                        CURRENT_TAG = TAG_FAVORITES;
                        break;
                    //New Recipes
                    case R.id.nav_new_recipes:
                        navItemIndex = 2;
                        CURRENT_TAG = TAG_NEW_RECIPES;
                        break;
                    //Remove ads
                    case R.id.nav_remove_ads:
                        navItemIndex = 7;
                        CURRENT_TAG = TAG_REMOVE_ADS;
                        break;
                    //Search
                    case R.id.nav_search:
                        navItemIndex = 3;
                        CURRENT_TAG = TAG_SEARCH;
                        break;
                    //Shopping list
                    case R.id.nav_shopping_list:
                        navItemIndex = 4;
                        CURRENT_TAG = TAG_SHOPPING_LIST;
                        break;
                    //Updating database
                    case R.id.nav_updating_database:
                        navItemIndex = 5;
                        CURRENT_TAG = TAG_UPDATING_DATABASE;
                        break;
                    //Our collections
                    case R.id.nav_our_collections:
                        navItemIndex = 6;
                        CURRENT_TAG = TAG_OUR_COLLECTIONS;
                        break;
                    //Settings
                    case R.id.nav_settings:
                        navItemIndex = 9;
                        CURRENT_TAG = TAG_SETTINGS;
                        break;
                    //Calorie calculator
                    case R.id.nav_calorii:
                        // navItemIndex and CURRENT_TAG are left unchanged here and for rate app,
                        // so the loadHomeFragment call below finds the current fragment by its tag
                        // and only closes the drawer.
                        startActivity(new Intent(PhoneNavigationActivity.this, PhoneCaloriiActivity.class));
                        break;
                    //Rate app
                    case R.id.nav_rate_app:
                        // The default store link is used unless the samsungapps string equals "0",
                        // in which case the Play Store link is built instead; both append the
                        // package_name string looked up by name at runtime.
                        String link="http://apps.samsung.com/earth/appquery/appDetail.as?appId="+localResources.getString(getResources().getIdentifier("package_name", "string",getPackageName()));
                        if (localResources.getString(R.string.samsungapps).compareTo("0") == 0)
                        link="https://play.google.com/store/apps/details?id="+localResources.getString(getResources().getIdentifier("package_name", "string",getPackageName()));
                        // Any failure to parse or open the link, such as no app handling the view
                        // intent, is ignored.
                        try {
                            Uri uri = Uri.parse(link);
                            startActivity(new Intent(Intent.ACTION_VIEW,uri));
                        }
                        catch (Exception ex)
                        {}
                        break;
                    default:
                        // CURRENT_TAG is not changed here, only the index.
                        navItemIndex = 0;
                }

                //Checking if the item is in checked state or not, if not make it in checked state
                if (menuItem.isChecked()) {
                    menuItem.setChecked(false);
                } else {
                    menuItem.setChecked(true);
                }
                // Whatever the toggle above did, this call leaves the clicked item checked.
                menuItem.setChecked(true);

                loadHomeFragment();

                return true;
            }
        });


        // The toggle ties the toolbar's navigation button to the drawer and refreshes the badge
        // counts every time the drawer opens.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                // Code here will be triggered once the drawer closes as we don't want anything to happen so we leave this blank
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Load record counts for menu
                loadCount();
                super.onDrawerOpened(drawerView);
            }
        };

        //Setting the actionbarToggle to drawer layout
        drawer.setDrawerListener(actionBarDrawerToggle);

        //calling sync state is necessary or else your hamburger icon wont show up
        actionBarDrawerToggle.syncState();
    }

    /**
     * Counts are refreshed before super.onResume, so returning from another activity, such as the
     * calorie screen, shows current badges.
     */
    @Override
    public void onResume() {

        // Load record counts for menu
        loadCount();

        super.onResume();
    }

    /***
     * Ao clicar em voltar o fragment é alterado para Categories
     */
    @Override
    public void onBackPressed() {
        // checking if user is on other navigation menu
        // rather than home
        if (shouldLoadHomeFragOnBackPress) {
            // From any screen other than the category one, back switches to categories instead of
            // leaving.
            if (navItemIndex != 0) {
                navItemIndex = 0;
                CURRENT_TAG = TAG_CATEGORY;
                loadHomeFragment();
                return;
            }

            // On the category screen back asks for confirmation; the texts come from
            // localResources so they follow the saved language.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setMessage(localResources.getString(R.string.close_app))
                    .setPositiveButton(localResources.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (drawer.isDrawerOpen(GravityCompat.START)) {
                                drawer.closeDrawers();
                            }

                            // Yes closes an open drawer first and then finishes the activity; No
                            // only dismisses the dialog.
                            finish();
                        }
                    })
                    .setNegativeButton(localResources.getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            dialog.show();
        }
    }


    /**
     * Called again after every invalidateOptionsMenu in loadHomeFragment.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar actions click
        switch (item.getItemId()) {
            // The toolbar search action opens the same search fragment as the drawer's search
            // item, using the same index and tag.
            case R.id.action_search:
                navItemIndex = 3;
                CURRENT_TAG = TAG_SEARCH;
                loadHomeFragment();
                return true;
            default:
        }

        // Other actions fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
