/*
 * Robolectric tests for four drawer items of the phone home screen: Our collections, Remove ads,
 * Settings and Rate app. Each test starts a stub recipes service over empty data, launches the app
 * through AppRun, and switches screens with the open helper. The open helper fires a menu action
 * and waits until the fragment in the frame container has the expected class and is resumed.
 * Intents that the app sends are read from Robolectric's started-activity queue. Two tests move
 * the default time zone with atNoon, so setUp saves the zone and tearDown restores it after
 * stopping the service.
 */
package com.evralia.recipes;

import static com.evralia.recipes.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evralia.recipes.activity.MainActivity;
import com.evralia.recipes.activity.PhoneNavigationActivity;
import com.evralia.recipes.fragment.CategoryFragment;
import com.evralia.recipes.fragment.OurCollectionsFragment;
import com.evralia.recipes.fragment.RemoveAdsFragment;
import com.evralia.recipes.fragment.SettingsFragment;
import com.evralia.recipes.other.DBHelper;
import com.evralia.recipes.other.LanguageItem;
import com.evralia.recipes.stub.RecipesService;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Phone drawer: Our collections, Remove ads, Settings, Rate app. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSettingsTest {
    /**
     * Store page prefix: the tests append a package name to it and compare the result with the
     * data string of the Intent the app started.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";

    /**
     * Created fresh for every test in setUp and stopped in tearDown, so no test sees another's
     * service.
     */
    private RecipesService service;
    /**
     * Default zone as it was before the test; atNoon replaces the JVM-wide default, which would
     * otherwise leak into later tests.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        service = AppRun.service(AppRun.emptyData());
        zone = TimeZone.getDefault();
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
        TimeZone.setDefault(zone);
        // Runs after every test, including tests that never queued an ad fill.
        AppRun.dropAdFills();
    }

    // ---------------------------------------------------------------- 12 Our collections

    @Test
    public void ourCollectionsOffersToInstallOrOpenSiblingApps() throws Exception {
        // Installed before launch, because the helper installs the package for the start-up's
        // package scan to find.
        installSibling("com.evralia.salads", "1.0");
        PhoneNavigationActivity nav = (PhoneNavigationActivity) AppRun.launch();

        RecyclerView list = open(nav, R.id.nav_our_collections, OurCollectionsFragment.class)
                .getView().findViewById(R.id.irvOurCollectionsFragment);
        // Rows alternate section title and package: cakes is not installed and appears under
        // Install, while the installed salads appears under Open. Positions 1 and 3 are therefore
        // the two app rows tapped below.
        assertEquals(Arrays.asList("Install", "com.evralia.cakes", "Open", "com.evralia.salads"), collectionRows(list));

        // Tapping the not-installed app sends ACTION_VIEW to its store page rather than a launch.
        AppRun.tap(list, 1);
        Intent store = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE + "com.evralia.cakes", store.getDataString());

        // the app launches the sibling, then ends its process with Android's System.runFinalizersOnExit and
        // System.exit: this JVM has no runFinalizersOnExit, so the end shows as that error
        assertThrows(NoSuchMethodError.class, () -> AppRun.tap(list, 3));
        // The launch Intent was queued before the process-ending call threw, so it can still be
        // read after the error.
        Intent launch = shadowOf(nav).getNextStartedActivity();
        assertEquals(new ComponentName("com.evralia.salads", "com.evralia.salads.Main"), launch.getComponent());
    }

    @Test
    public void ourCollectionsOffersUpdateOfAnOlderSiblingAndHidesThisApp() throws Exception {
        // Cakes at 0.9 is expected under Update, while salads at 1.0 stays under Open.
        installSibling("com.evralia.cakes", "0.9");
        installSibling("com.evralia.salads", "1.0");
        PhoneNavigationActivity nav = (PhoneNavigationActivity) AppRun.launch();
        // A row for this app itself is inserted into myappinstall; the expected list below has no
        // entry for com.evralia.recipes.
        new DBHelper(nav).getWritableDatabase().execSQL(
                "INSERT INTO myappinstall (package_name, package_code, version_name, install) VALUES ('com.evralia.recipes', 'recipes', '6.8', 1)");

        RecyclerView list = open(nav, R.id.nav_our_collections, OurCollectionsFragment.class)
                .getView().findViewById(R.id.irvOurCollectionsFragment);
        // Open comes before Update here, so the cakes row moves to position 3.
        assertEquals(Arrays.asList("Open", "com.evralia.salads", "Update", "com.evralia.cakes"), collectionRows(list));

        // Position 3 is now the older cakes, and an update also leads to its store page.
        AppRun.tap(list, 3);
        assertEquals(STORE + "com.evralia.cakes", shadowOf(nav).getNextStartedActivity().getDataString());
    }

    // ---------------------------------------------------------------- 13 Remove ads

    @Test
    public void watchedRewardedAdHidesBannersForTheDay() throws Exception {
        PhoneNavigationActivity nav = (PhoneNavigationActivity) AppRun.launch();
        // Set after launch and before any ad is watched, so every time the screen stores or
        // compares is taken at local noon.
        atNoon();
        // Default shared preferences of the app, named package name plus "_preferences"; the
        // counter and day keys are read from it.
        SharedPreferences prefs = nav.getSharedPreferences(nav.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // A banner fill is queued before Settings opens, so the banner's visibility depends only
        // on whether a video was watched.
        AdView.fillNext();
        assertEquals(View.VISIBLE, settingsBanner(nav));

        // no ad filled: a tap changes nothing; offline it says so
        RemoveAdsFragment screen = open(nav, R.id.nav_remove_ads, RemoveAdsFragment.class);
        Button watch = screen.getView().findViewById(R.id.ibViewAdsRemoveAds);
        // The counter in the button label starts at 0 on a day with no video watched.
        assertEquals("Watch a video ( 0 ) ", watch.getText().toString());
        watch.performClick();
        // Online with no rewarded ad loaded, a tap shows no toast.
        assertNull(ShadowToast.getLatestToast());
        ConnectivityManager cm = (ConnectivityManager) nav.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline; the same tap then shows the
        // error_001 toast and changes neither the label nor the stored count.
        shadowOf(cm).setActiveNetworkInfo(null);
        watch.performClick();
        assertEquals(nav.getString(R.string.error_001), ShadowToast.getTextOfLatestToast());
        assertEquals("Watch a video ( 0 ) ", watch.getText().toString());
        assertEquals(0, prefs.getInt("isCountViewPubDay", 0));
        // Network restored so the later ad load and click behave as online.
        shadowOf(cm).setActiveNetworkInfo(online);

        // an ad filled for the screen's next load: the tap shows it and it pays
        RewardedAd.fillNext();
        // Moving to Categories and back makes Remove ads create its fragment again, so the new
        // fragment loads the rewarded ad that was just filled.
        open(nav, R.id.nav_category, CategoryFragment.class);
        screen = open(nav, R.id.nav_remove_ads, RemoveAdsFragment.class);
        Button watch2 = screen.getView().findViewById(R.id.ibViewAdsRemoveAds);
        watch2.performClick();
        // A watched video raises the label and the stored day count to 1 and records today's
        // yyyyMMdd date.
        assertEquals("Watch a video ( 1 ) ", watch2.getText().toString());
        assertEquals(1, prefs.getInt("isCountViewPubDay", 0));
        assertEquals(today(), prefs.getString("isViewPubDay", ""));

        AdView.fillNext();
        // With a video counted for today, the Settings banner is hidden even though a banner fill
        // was queued.
        assertEquals(View.GONE, settingsBanner(nav));

        screen = open(nav, R.id.nav_remove_ads, RemoveAdsFragment.class);
        watch = screen.getView().findViewById(R.id.ibViewAdsRemoveAds);
        // Right after a video the button stays disabled, and the description appends the
        // five-minute wait text.
        assertFalse(watch.isEnabled());
        assertEquals(nav.getString(R.string.view_ads_desc) + nav.getString(R.string.view_ads_desc_activ_5_minuts),
                ((TextView) screen.getView().findViewById(R.id.itvViewAdsDescRemoveAds)).getText().toString());
    }

    @Test
    public void removeAdsButtonWaitsOutItsMinutesThenCountsOn() throws Exception {
        PhoneNavigationActivity nav = (PhoneNavigationActivity) AppRun.launch();
        // Fixing local time at 12:00 makes the stored times below exactly two minutes after and
        // three minutes before now.
        atNoon();
        SharedPreferences prefs = nav.getSharedPreferences(nav.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // a video watched today; its wait ends in two minutes
        prefs.edit().putString("isViewPubDay", today()).putInt("isCountViewPubDay", 1).putString("isViewPubTime", "1202").commit();
        // Opened after the prefs are written, so the screen reads the seeded count, day and time.
        RemoveAdsFragment screen = open(nav, R.id.nav_remove_ads, RemoveAdsFragment.class);
        Button watch = screen.getView().findViewById(R.id.ibViewAdsRemoveAds);
        // With local time 12:00 and a stored time of "1202", the button is disabled and the
        // description shows the two-minute variant.
        assertFalse(watch.isEnabled());
        assertEquals(nav.getString(R.string.view_ads_desc) + nav.getString(R.string.view_ads_desc_activ_2_minuts),
                ((TextView) screen.getView().findViewById(R.id.itvViewAdsDescRemoveAds)).getText().toString());

        // its wait is over: the button is free and a second video counts 2
        prefs.edit().putString("isViewPubTime", "1157").commit();
        // "1157" is before 12:00, so the wait has ended; a fresh ad is filled and the screen is
        // reopened so it reads the new time and loads the ad.
        RewardedAd.fillNext();
        open(nav, R.id.nav_category, CategoryFragment.class);
        screen = open(nav, R.id.nav_remove_ads, RemoveAdsFragment.class);
        watch = screen.getView().findViewById(R.id.ibViewAdsRemoveAds);
        assertTrue(watch.isEnabled());
        assertEquals("Watch a video ( 1 ) ", watch.getText().toString());
        watch.performClick();
        // The count continues from the seeded 1 to 2 and does not restart for the day.
        assertEquals("Watch a video ( 2 ) ", watch.getText().toString());
        assertEquals(2, prefs.getInt("isCountViewPubDay", 0));
    }

    // ---------------------------------------------------------------- 14 Settings

    @Test
    public void settingsGroupByCuisineAndNewLanguageRestartsInIt() throws Exception {
        PhoneNavigationActivity nav = (PhoneNavigationActivity) AppRun.launch();
        // one more Russian recipe, and a Russian repeat that is not counted: 4 English, 5 Russian
        new DBHelper(nav).getWritableDatabase().execSQL("INSERT INTO myrecipes (rec_id, language, category, category_lower, rec_name, rec_name_lower, pub_id, programm, date_add_rec, update_date, date) VALUES "
                + "(5, 'ru', 'Супы', 'супы', 'Уха', 'уха', 1, 'com.evralia.recipes', '20230420', '20230420', '20230420'), "
                + "(6, 'ru', 'Повторяющий рецепт', 'повторяющий рецепт', 'Щи', 'щи', 1, 'com.evralia.recipes', '20230420', '20230420', '20230420')");

        SettingsFragment settings = open(nav, R.id.nav_settings, SettingsFragment.class);
        // English stays at 4 after the inserts, because both new rows are in Russian.
        assertEquals("Recipes in the database: 4", text(settings, R.id.idTextOptStateDescript));
        assertEquals("Favourite recipe", text(settings, R.id.itvTextIconFavoritOpt));
        assertEquals("Viewed recipe", text(settings, R.id.itvTextIconViewedRecipesOpt));
        // Grouping by caption is checked on a first start.
        assertTrue(((RadioButton) settings.getView().findViewById(R.id.irbOptGroupingCaption)).isChecked());

        // Switching to cuisine grouping immediately changes the category cards to per-cuisine
        // counts.
        settings.getView().findViewById(R.id.irbOptGroupingKitchen).performClick();
        assertEquals(Arrays.asList("All recipes 4", "Ukrainian 1", "Russian 2", "Greek 1"), categoryCards(nav));

        settings = open(nav, R.id.nav_settings, SettingsFragment.class);
        Spinner language = settings.getView().findViewById(R.id.isLanguage);
        long t = SystemClock.uptimeMillis();
        // A touch-down on the spinner is dispatched before the selection, so the selection follows
        // a touch as it would on a device.
        language.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        language.setSelection(1, false); // Русский (Robolectric's setSelection(int) also calls the listener itself)
        // A language change restarts the app: the home screen starts another activity and finishes
        // itself.
        AppRun.waitFor(() -> shadowOf(nav).peekNextStartedActivity() != null);
        assertTrue(nav.isFinishing());

        // MainActivity hides its language chooser on this start, because a language has already
        // been chosen.
        MainActivity main = AppRun.follow(nav, MainActivity.class);
        assertEquals(View.GONE, main.findViewById(R.id.illMainLanguage).getVisibility());
        AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        PhoneNavigationActivity ru = AppRun.follow(main, PhoneNavigationActivity.class);
        // After the restart the cards are in Russian, and the cuisine grouping chosen earlier is
        // still applied.
        assertEquals(Arrays.asList("Все рецепты 5", "Украинская кухня 1", "Русская кухня 2", "Греческая кухня 1"), categoryCards(ru));

        settings = open(ru, R.id.nav_settings, SettingsFragment.class);
        assertEquals("Русский", ((LanguageItem) ((Spinner) settings.getView().findViewById(R.id.isLanguage)).getSelectedItem()).getName());
        assertEquals("Рецептов в базе: 5", text(settings, R.id.idTextOptStateDescript));
        assertEquals("Избранный рецепт", text(settings, R.id.itvTextIconFavoritOpt));
        assertTrue(((RadioButton) settings.getView().findViewById(R.id.irbOptGroupingKitchen)).isChecked());
        // the language once chosen, the screen opens again without restarting
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(ru).peekNextStartedActivity());
        assertFalse(ru.isFinishing());
    }

    // ---------------------------------------------------------------- 15 Rate app

    @Test
    public void rateAppOpensThisAppsStorePage() throws Exception {
        // The menu action is fired directly, without opening the drawer.
        PhoneNavigationActivity nav = (PhoneNavigationActivity) AppRun.launch();
        ((NavigationView) nav.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_rate_app, 0);
        Intent rate = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The store page for this app's own package is requested.
        assertEquals(STORE + "com.evralia.recipes", rate.getDataString());
    }

    // ---------------------------------------------------------------- helpers

    /** A sibling app on the device, with a launcher activity, before the start-up looks for it. */
    private static void installSibling(String pkg, String version) {
        // Robolectric's shadow of the shared package manager; what is installed here stays for the
        // rest of this test's run.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // A pkg.Main activity with a MAIN/LAUNCHER filter lets launcher-intent lookups resolve the
        // package; the first test expects exactly that component.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Local time 12:00:00 now (same date), so that the minutes' wait neither crosses midnight nor ticks on in the test. */
    private static void atNoon() {
        long day = 24 * 60 * 60 * 1000L;
        // Milliseconds since 00:00 UTC of the current UTC date.
        long sinceMidnightUtc = java.time.Instant.now().toEpochMilli() % day;
        // For example, at 09:00 UTC the offset is 43,200,000 - 32,400,000 = +3 h, giving local
        // 12:00. Because the offset is never more than 12 h either way, the local date equals the
        // UTC date and the value fits an int. Local time starts at 12:00 at this call and then
        // advances.
        TimeZone.setDefault(new SimpleTimeZone((int) (day / 2 - sinceMidnightUtc), "noon"));
    }

    private static String today() {
        // Formatted in the default zone at the time of the call, so after atNoon it gives the same
        // date the app stores under isViewPubDay.
        return new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
    }

    private static <T extends Fragment> T open(PhoneNavigationActivity nav, int item, Class<T> cls) {
        ((NavigationView) nav.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Waits until the frame holds a fragment of the requested class that has also reached
        // resumed, so its view and listeners exist.
        AppRun.waitFor(() -> cls.isInstance(nav.getSupportFragmentManager().findFragmentById(R.id.frame))
                && nav.getSupportFragmentManager().findFragmentById(R.id.frame).isResumed());
        return cls.cast(nav.getSupportFragmentManager().findFragmentById(R.id.frame));
    }

    private static int settingsBanner(PhoneNavigationActivity nav) {
        // Settings is opened again on every call, and the banner view is taken from the fragment
        // that open returns.
        View banner = open(nav, R.id.nav_settings, SettingsFragment.class).getView().findViewById(R.id.illPubBannerOption);
        // Pending main-looper work, such as posted banner updates, runs before the visibility is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return banner.getVisibility();
    }

    /** Each row as its adapter shows it: a section's title, or an app's package. */
    private static List<String> collectionRows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (View row : rows(list)) {
            TextView section = row.findViewById(R.id.itvNameSection);
            // A row with a section title view is a header and reports its title; any other row
            // reports its package name.
            rows.add(section != null ? section.getText().toString()
                    : ((TextView) row.findViewById(R.id.itvPackageName)).getText().toString());
        }
        return rows;
    }

    /** The categories screen's cards: name and count. */
    private static List<String> categoryCards(PhoneNavigationActivity nav) {
        RecyclerView list = open(nav, R.id.nav_category, CategoryFragment.class).getView().findViewById(R.id.irvCategoryFragment);
        // Waits until more than one card is bound, so a list that is not yet filled is not read.
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        List<String> cards = new ArrayList<>();
        for (View card : rows(list)) {
            // Each card is reported as its name and count joined by a space, for example "All
            // recipes 4".
            cards.add(((TextView) card.findViewById(R.id.itvNameCategory)).getText() + " "
                    + ((TextView) card.findViewById(R.id.itvCount)).getText());
        }
        return cards;
    }

    /** Every row of the list, bound by its adapter (rows below the screen's edge included). */
    @SuppressWarnings("unchecked")
    private static List<View> rows(RecyclerView list) {
        // Unchecked cast so the view holders can be created and bound directly through the generic
        // adapter methods.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets its own new holder bound outside the RecyclerView's layout, so
            // rows beyond the visible area are also read; the list's own views stay as they are.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }
}
