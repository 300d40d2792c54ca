/*
 * Builds the landscape tablet home screen of a recipe app. The screen is a scrolling grid of
 * tiles, five per row, that shows counts from a local SQLite database and opens a category list
 * when tapped. LoadFirstExecut reads the language preference and builds localized Resources, then
 * queries the fixed counters and the category or cuisine groups. For each group tile it asks
 * SearchImage for a picture, and SearchImage queues missing pictures into mImageLoaded.
 * StartmyTask then runs MyTask, which downloads queued pictures through a SOAP call in
 * DownloadImage, writes them to the external cache and swaps each into the tile whose view id
 * encodes the record id. onResume refreshes counts, the basket icon and ad visibility, and every
 * navigation cancels the running task first.
 */
package com.evralia.recipes.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evralia.recipes.R;
import com.evralia.recipes.other.DBHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Acts as its own click listener for the six toolbar buttons, while tiles get anonymous listeners
 * built in LoadFirstExecut. State shared with MyTask lives in plain instance fields, which the
 * inner task class reads directly.
 */
public class TabletMainActivity extends Activity implements View.OnClickListener{

    /**
     * Toolbar views are bound in onCreate after setContentView. They stay null if the database
     * helper failed and onCreate returned early, so later methods that touch them throw in that
     * case.
     */
    TextView tvNameAppMainFull;
    TextView tvDescripMainFull;
    ImageButton ibOptionMainFull;
    ImageButton ibSearchMainFull;
    ImageButton ibOurColectioMainFull;
    ImageButton ibShopBasketMainFull;
    ImageButton ibTableMainFull;
    ImageButton ibUpdateMainFull;

    /**
     * tvErrorMessageMainFull shows the outcome of MyTask. llProgresVMainFull holds the progress
     * bar and its text, is shown by MyTask.link and is hidden when the task ends or is cancelled.
     */
    TextView    tvErrorMessageMainFull;
    ScrollView  ScrollViewPrepar;
    LinearLayout llProgresVMainFull;
    ProgressBar       pbProgressBarMainFull;
    TextView          tvProgressBarTextMainFull;
    /**
     * Receives one horizontal row for every five tiles and is emptied at the start of every
     * LoadFirstExecut, so a rebuild never duplicates rows.
     */
    LinearLayout llCategoryRecipesMainFull;
    ImageView    ivCookWithLoveMainFull;
    /**
     * Screen density is captured once in onCreate and used by getDPI for every tile size.
     */
    DisplayMetrics metrics;

    /**
     * Banner containers stay hidden until their AdView reports a loaded ad. The AdView fields are
     * set only when ads are requested, so they can be null.
     */
    LinearLayout llAdsPubMainFull;
    LinearLayout llAdsPubLeaderBoardMainFull;
    AdView        adViewMF;
    AdView adViewMFL;

    /**
     * Holds the single downloader, or null. StartmyTask reuses it unless it is null or cancelled,
     * and onPostExecute and onCancelled reset it to null.
     */
    MyTask myTask;

    /**
     * These are static, so their values live as long as the process. isLanguage is reread from
     * preferences in onCreate and LoadFirstExecut, and MyTask passes it to DownloadImage.
     */
    public static String isLanguage = "";
    /**
     * Set to "Category" when isRecipesGrouping is true and to "Cuisine" otherwise, then used as a
     * LIKE pattern on mygroups.type.
     */
    public static String sGroupingType = "";
    public static boolean isRecipesGrouping = false;

    /**
     * Ad state mirrored from preferences by VisibleOrGonePub. isViewPubDay is a yyyyMMdd string
     * and isCountViewPubDay is a count tied to that day.
     */
    public static boolean isViewPub = true;
    /**
     * Becomes true only after the group query returns at least one row. onResume rebuilds the grid
     * while it is false.
     */
    public static boolean isListLoadRecipes = false;
    public static String  isViewPubDay = "";
    public static int     isCountViewPubDay = 0;

    /**
     * Resources built for the chosen language. All visible strings come from it rather than
     * getResources(), so the text follows the preference even when the system locale differs.
     */
    Resources localResources;

    /**
     * Namespace, endpoint and action of the SOAP image service; DownloadImage uses all four values
     * for each request.
     */
    private final String iNAMESPACE = "http://recipes-service.example/";
    private final String iURL = "http://recipes-service.example/deliciousrecipes.asmx?wsdl";
    private final String iSOAP_ACTION = "http://recipes-service.example/GetImage";
    private final String iMETHOD_NAME = "GetImage";

    DBHelper dbHelper;
    /**
     * Download queue of {rec id, date} pairs, filled by SearchImage while tiles are built and read
     * by MyTask. LoadedImageForCategory counts the filled slots, reset to 0 before each rebuild
     * and capped at the 1000 rows allocated.
     */
    private String[][] mImageLoaded;
    private int LoadedImageForCategory = 0;

    /**
     * Sets window features, reads the language and grouping preferences, opens the database
     * helper, binds views and builds the grid. Loading ends by starting the downloader from
     * LoadFirstExecut, and onResume follows in the normal lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The screen stays on while chef images load, and MyTask.onPostExecute clears this flag
        // again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep screen on

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The preferences file is named after the package plus "_preferences", and every method
        // here reads that same file.
        SharedPreferences sPref = this.getSharedPreferences(this.getPackageName()+"_preferences", MODE_PRIVATE);
        isLanguage = sPref.getString("isLanguage", "en");
        isRecipesGrouping = sPref.getBoolean("isRecipesGrouping", true);

        // If the helper cannot be created, the activity shows a dialog whose button finishes it.
        // It then returns before setContentView, so no view is bound and no grid is built.
        try {
            dbHelper = new DBHelper(this);
        }catch (Exception e1){
            try {
                createAndShowDialog(this.getString(R.string.sql_lite_exception), this.getString(R.string.recommendation));
                return;
            }catch (Exception e3){
                // This fallback runs if reading the localized resource strings itself fails, and
                // it uses fixed English text instead.
                createAndShowDialog("Restart the application", "Updating.");
                return;
            }
        }

        setContentView(R.layout.tablet_main);

        tvNameAppMainFull                 = (TextView)findViewById(R.id.itvNameAppMainFull);
        tvDescripMainFull                 = (TextView)findViewById(R.id.itvDescripMainFull);
        ibOptionMainFull                  = (ImageButton)findViewById(R.id.iibOptionMainFull);
        ibSearchMainFull                  = (ImageButton)findViewById(R.id.iibSearchMainFull);
        ibOurColectioMainFull             = (ImageButton)findViewById(R.id.iibOurColectioMainFull);
        ibShopBasketMainFull              = (ImageButton)findViewById(R.id.iibShopBasketMainFull);
        ibTableMainFull                   = (ImageButton)findViewById(R.id.iibTableMainFull);
        ibUpdateMainFull                  = (ImageButton)findViewById(R.id.iibUpdateMainFull);
        tvErrorMessageMainFull            = (TextView)findViewById(R.id.itvErrorMessageMainFull);
        ScrollViewPrepar                  = (ScrollView)findViewById(R.id.isvMainFull);
        llProgresVMainFull                = (LinearLayout)findViewById(R.id.illProgresVMainFull);
        pbProgressBarMainFull             = (ProgressBar)findViewById(R.id.ipbProgressBarMainFull);
        tvProgressBarTextMainFull         = (TextView)findViewById(R.id.itvProgressBarTextMainFull);
        llCategoryRecipesMainFull         = (LinearLayout) findViewById(R.id.illCategoryRecipesMainFull);
        ivCookWithLoveMainFull            = (ImageView) findViewById(R.id.iivCookWithLoveMainFull);

        llAdsPubMainFull                  = (LinearLayout) findViewById(R.id.illAdsPubMainFull);
        llAdsPubLeaderBoardMainFull       = (LinearLayout) findViewById(R.id.illAdsPubLeaderBoardMainFull);

        // Only these six buttons go through onClick; each tile carries its own listener.
        ibSearchMainFull.setOnClickListener(this);
        ibOurColectioMainFull.setOnClickListener(this);
        ibShopBasketMainFull.setOnClickListener(this);
        ibTableMainFull.setOnClickListener(this);
        ibOptionMainFull.setOnClickListener(this);
        ibUpdateMainFull.setOnClickListener(this);

        // The progress panel stays hidden until MyTask.link shows it.
        llProgresVMainFull.setVisibility(View.GONE);

        // Needs dbHelper and the bound button, so it must follow both the helper creation and
        // findViewById.
        setCountProductBasket(ibShopBasketMainFull);

        VisibleOrGonePub("");

        // Cleared before loading so that onResume, which runs right after onCreate, rebuilds the
        // grid again only if LoadFirstExecut found no group rows.
        isListLoadRecipes = false;
        LoadFirstExecut();
    }

    /**
     * Converts dp to pixels by scaling with densityDpi over the 160 dpi baseline, using integer
     * division that truncates. For example, 200 dp at 240 dpi gives 200 * 240 / 160 = 300 px, and
     * 15 dp at 120 dpi gives 1800 / 160 = 11 px.
     */
    public static int getDPI(int size, DisplayMetrics metrics) {
        return size * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Decides whether to request both banners and wires their listeners. Ads stay hidden when
     * isViewPub was saved as false, or when the stored day equals today and its stored count is at
     * least 1. Any exception leaves the containers as they already were.
     */
    private void VisibleOrGonePub(String sDescription){

        try {
            Calendar calendar = Calendar.getInstance();
            String sDateLite = "";
            SimpleDateFormat sysTimeFormatLite;

            // The fixed-width yyyyMMdd form turns the same-day test into a plain string
            // comparison.
            sysTimeFormatLite = new SimpleDateFormat("yyyyMMdd");
            sDateLite = sysTimeFormatLite.format(calendar.getTime());

            SharedPreferences sPrefPub = this.getSharedPreferences(this.getPackageName() + "_preferences", MODE_PRIVATE);
            isViewPub = sPrefPub.getBoolean("isViewPub", true);
            isViewPubDay = sPrefPub.getString("isViewPubDay", "");
            isCountViewPubDay = sPrefPub.getInt("isCountViewPubDay", 0);

            // ads already shown today
            if (isViewPubDay.length() > 0){
                // compareTo returns 0 only for identical strings, so this is an exact day match.
                // This method only reads the day and count values and never writes them.
                if (sDateLite.compareTo(isViewPubDay) == 0){
                    if (isCountViewPubDay >= 1){
                        isViewPub = false;
                    }
                }
            }

            // Both containers are hidden before the request and revealed only by onAdLoaded, so a
            // failed request leaves no empty banner space.
            if (isViewPub) {
                llAdsPubMainFull.setVisibility(View.GONE);
                adViewMF = (AdView) findViewById(R.id.iAdViewMainFull);
                AdRequest adRequest = new AdRequest.Builder().build();
                adViewMF.loadAd(adRequest);
                // Closing this ad hides and destroys both banners and saves isViewPub as false.
                // The next call, in this run or a later launch, then reads false at the preference
                // step and requests nothing.
                adViewMF.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        llAdsPubMainFull.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdClosed() {
                        llAdsPubMainFull.setVisibility(View.GONE);
                        llAdsPubLeaderBoardMainFull.setVisibility(View.GONE);
                        if (adViewMF != null) {
                            adViewMF.destroy();
                        }
                        if (adViewMFL != null) {
                            adViewMFL.destroy();
                        }

                        isViewPub = false;
                        SharedPreferences sPref = getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE);
                        SharedPreferences.Editor ed = sPref.edit();
                        ed.putBoolean("isViewPub", isViewPub);
                        // commit writes synchronously on the UI thread, so the flag is stored
                        // before the listener returns.
                        ed.commit();
                    }

                    public void onAdLeftApplication() {

                    }
                });

                llAdsPubLeaderBoardMainFull.setVisibility(View.GONE);
                adViewMFL = (AdView) findViewById(R.id.iAdViewLeaderBoardSecondMainFull);
                AdRequest adRequestLeaderBoard = new AdRequest.Builder().build();
                adViewMFL.loadAd(adRequestLeaderBoard);
                // The leaderboard listener behaves exactly like the first banner's, so closing
                // either ad ends ads for both.
                adViewMFL.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        llAdsPubLeaderBoardMainFull.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdClosed() {
                        llAdsPubMainFull.setVisibility(View.GONE);
                        llAdsPubLeaderBoardMainFull.setVisibility(View.GONE);
                        if (adViewMF != null) {
                            adViewMF.destroy();
                        }
                        if (adViewMFL != null) {
                            adViewMFL.destroy();
                        }

                        isViewPub = false;
                        SharedPreferences sPref = getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE);
                        SharedPreferences.Editor ed = sPref.edit();
                        ed.putBoolean("isViewPub", isViewPub);
                        ed.commit();
                    }

                    public void onAdLeftApplication() {

                    }
                });
            }else{
                // When ads are off, neither AdView is loaded in this branch. The fields keep
                // whatever an earlier call set, or null, and onDestroy checks for that.
                llAdsPubMainFull.setVisibility(View.GONE);
                llAdsPubLeaderBoardMainFull.setVisibility(View.GONE);
            }
        }catch (Exception e){

        }
    }

    /**
     * Error dialog whose only button ends the activity. It is used when the database helper cannot
     * be opened, so the user never sees a screen without views.
     */
    private void createAndShowDialog(String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Rebuilds the whole tile grid from the database and then starts the image downloader. iSort
     * counts tiles in the current row; at 5 the row is attached and the count resets, and a partly
     * filled last row is padded with blank cells. It needs dbHelper and all view fields, so it may
     * only run after onCreate has bound them.
     */
    private void LoadFirstExecut(){
        String sQuery = "";
        int iSort = 0;
        tvErrorMessageMainFull.setVisibility(View.GONE);

        // Scrolling to the top both before and after the rebuild keeps the list at its start while
        // old rows are removed and new ones are added.
        ScrollViewPrepar.pageScroll(ScrollView.FOCUS_UP);
        ScrollViewPrepar.fullScroll(ScrollView.FOCUS_UP);

        llCategoryRecipesMainFull.removeAllViews();
        llCategoryRecipesMainFull.setGravity(Gravity.CENTER);

        ScrollViewPrepar.pageScroll(ScrollView.FOCUS_UP);
        ScrollViewPrepar.fullScroll(ScrollView.FOCUS_UP);

        // Language and grouping are reread here rather than taken from onCreate, so a preference
        // changed since then applies whenever onResume triggers a rebuild.
        SharedPreferences sPref = this.getSharedPreferences(this.getPackageName()+"_preferences", MODE_PRIVATE);
        isLanguage = sPref.getString("isLanguage", "en");
        isRecipesGrouping = sPref.getBoolean("isRecipesGrouping", true);
        Configuration conf = null;
        Resources res = getResources();
        // Locale.setDefault changes the process-wide default locale, not only localResources. The
        // new Resources share the app's assets and display metrics but use this configuration.
        Locale locale = new Locale(isLanguage);
        Locale.setDefault(locale);
        conf = new Configuration();
        conf.locale = locale;
        localResources = new Resources(res.getAssets(), res.getDisplayMetrics(), conf);

        tvNameAppMainFull.setText(localResources.getString(R.string.app_name));
        tvDescripMainFull.setText(localResources.getString(R.string.all_recipes));
        ivCookWithLoveMainFull.setVisibility(View.VISIBLE);

        // ImageLoader is a process singleton. The same init-then-display pattern appears again in
        // setCountProductBasket and MyTask.onProgressUpdate.
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        imageLoader.displayImage("drawable://" + this.getResources().getIdentifier("cook_with_love_"+ localResources.getString(R.string.language), "drawable", getPackageName()), ivCookWithLoveMainFull);

        // This connection serves both queries below and is closed once the grid is built.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        LinearLayout llHorizontal;
        LinearLayout llVertical;
        ImageView imageView;
        TextView txtName;
        TextView txtCountRecipes;

        llHorizontal = new LinearLayout(this);

        // The cutoff for new recipes is the day 90 days back, formatted yyyyMMdd and compared as
        // text with date_add_rec. Fixed-width digits with the most significant first make text
        // order match date order, given date_add_rec uses the same form.
        Calendar calendar = Calendar.getInstance();
        Cursor cursor;
        calendar.add(Calendar.DATE, -90);
        // Returns one aggregate row: the total, counts for favorite values 1, 2 and 3, and a count
        // of recent rows. All are limited to the current language and skip rows whose
        // category_lower matches the pattern. count(case … end) counts only rows where the case
        // yields a non-null value.
        sQuery = " SELECT count(*) count_rec, " +
                "\t\t count(case when favorite = 1 then rec_name_lower end) favorite_rec, " +
                "\t\t count(case when favorite = 2 then rec_name_lower end) cook_later_rec, " +
                "\t\t count(case when favorite = 3 then rec_name_lower end) already_cooked_rec, " +
                "\t\t count(case when date_add_rec >= '" + new SimpleDateFormat("yyyyMMdd").format(calendar.getTime()) + "' then rec_name_lower end) new_rec " +
                " FROM myrecipes " +
                " WHERE language like '"+localResources.getString(R.string.language).trim()+"'   " +
                " AND category_lower not like '%повторяющий рецепт%' ";
        cursor = db.rawQuery(sQuery,null);

        // The aggregate query returns exactly one row, so this body runs once. It adds four fixed
        // tiles, then the all-recipes tile only when count_rec is above 0. Starting from iSort 0,
        // four tiles bring it to 4 and the fifth to 5, which closes the row. With count_rec 0, the
        // row keeps four tiles and stays open for the first group tile below.
        if (cursor.moveToFirst()) {
            do {
                int iCount;
                if (iSort == 0){
                    // add llHorizontal
                    llHorizontal = new LinearLayout(this);
                    llHorizontal.setOrientation(LinearLayout.HORIZONTAL);
                    llHorizontal.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.FILL);
                    llHorizontal.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,0.0f));
                }

                // add llVertical
                llVertical = new LinearLayout(this);
                llVertical.setOrientation(LinearLayout.VERTICAL);
                llVertical.setPadding(5, 0, 5, 10);
                // create handler for _LL
                llVertical.setOnClickListener(new View.OnClickListener() {
                    // Each tile's listener cancels the downloader before leaving, then opens the
                    // category screen with the localized tile name as name_category and an empty
                    // search_text. Any exception while starting the activity is swallowed.
                    @Override
                    public void onClick(View v) {
                        try {
                            cancelTask();
                            Intent intent = new Intent();
                            intent.setClass(TabletMainActivity.this, TabletCategoryActivity.class);
                            intent.putExtra("search_text", "");
                            intent.putExtra("name_category", localResources.getString(R.string.favorite));
                            startActivity(intent);

                            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        }catch (Exception e){
                        }
                    }
                });

                // add favorite imageView
                imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.recipes_favorite);
                imageView.setBackgroundColor(Color.parseColor("#effbfb"));
                // Every picture cell is a 200 dp square converted with getDPI, so tiles keep the
                // same physical size on any density.
                imageView.setLayoutParams(new LinearLayout.LayoutParams(getDPI(200,metrics), getDPI(200,metrics)));
                llVertical.addView(imageView);

                // add favorite txtImageName
                txtName = new TextView(this);
                txtName.setTextSize(12);
                txtName.setTextColor(Color.BLACK);
                txtName.setBackgroundColor(Color.parseColor("#ddeded"));
                txtName.setGravity(Gravity.CENTER);
                txtName.setText(localResources.getString(R.string.favorite));
                txtName.setLines(1);
                txtName.setTypeface(null, Typeface.ITALIC);
                // The name label is 20 dp high and the count label 15 dp. The padding cells later
                // use 35 dp, their sum, so blank cells line up with real ones.
                txtName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDPI(20,metrics)));
                llVertical.addView(txtName);

                // add favorite txtCountRecipes
                txtCountRecipes = new TextView(this);
                try{
                    // This fixed id lets onResume find the count label again and refresh it.
                    // onResume refreshes ids 100000001 to 100000003; the new-recipes label,
                    // 100000004, is set only when the grid is built.
                    txtCountRecipes.setId(Integer.valueOf("100000001"));
                }catch (Exception e){
                }
                txtCountRecipes.setTextSize(10);
                txtCountRecipes.setTextColor(Color.parseColor("#605a5d"));
                txtCountRecipes.setBackgroundColor(Color.parseColor("#ddeded"));
                txtCountRecipes.setGravity(Gravity.RIGHT);
                // getColumnIndex looks up the SQL alias, so renaming an alias in sQuery requires
                // the same change here and in onResume.
                txtCountRecipes.setText(localResources.getString(R.string.recipes) + " " + String.valueOf(cursor.getInt(cursor.getColumnIndex("favorite_rec")))+" ");
                txtCountRecipes.setLines(1);
                txtCountRecipes.setPadding(0, 0, 10, 0);
                txtCountRecipes.setTypeface(null, Typeface.ITALIC);
                txtCountRecipes.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDPI(15,metrics)));
                llVertical.addView(txtCountRecipes);

                //add llHorizontal[i](llVertical)
                llVertical.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));
                // Weight 1 on each cell shares the row width equally among the cells in that row.
                llHorizontal.addView(llVertical);

                iSort = iSort + 1;
                if (iSort == 0){
                    // add llHorizontal
                    llHorizontal = new LinearLayout(this);
                    llHorizontal.setOrientation(LinearLayout.HORIZONTAL);
                    llHorizontal.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.FILL);
                    llHorizontal.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,0.0f));
                }

                // add llVertical
                llVertical = new LinearLayout(this);
                llVertical.setOrientation(LinearLayout.VERTICAL);
                llVertical.setPadding(5, 0, 5, 10);
                // create handler for _LL
                llVertical.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            cancelTask();
                            Intent intent = new Intent();
                            intent.setClass(TabletMainActivity.this, TabletCategoryActivity.class);
                            intent.putExtra("search_text", "");
                            intent.putExtra("name_category", localResources.getString(R.string.cook_later));
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        }catch (Exception e){
                        }
                    }
                });

                // add cook later imageView
                imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.recipes_cook_later);
                imageView.setBackgroundColor(Color.parseColor("#effbfb"));
                imageView.setLayoutParams(new LinearLayout.LayoutParams(getDPI(200,metrics), getDPI(200,metrics)));
                llVertical.addView(imageView);

                // add cook later txtImageName
                txtName = new TextView(this);
                txtName.setTextSize(12);
                txtName.setTextColor(Color.BLACK);
                txtName.setBackgroundColor(Color.parseColor("#ddeded"));
                txtName.setGravity(Gravity.CENTER);
                txtName.setText(localResources.getString(R.string.cook_later));
                txtName.setLines(1);
                txtName.setTypeface(null, Typeface.ITALIC);
                txtName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDPI(20,metrics)));
                llVertical.addView(txtName);

                // add cook later txtCountRecipes
                txtCountRecipes = new TextView(this);
                try{
                    txtCountRecipes.setId(Integer.valueOf("100000002"));
                }catch (Exception e){
                }
                txtCountRecipes.setTextSize(10);
                txtCountRecipes.setTextColor(Color.parseColor("#605a5d"));
                txtCountRecipes.setBackgroundColor(Color.parseColor("#ddeded"));
                txtCountRecipes.setGravity(Gravity.RIGHT);
                txtCountRecipes.setText(localResources.getString(R.string.recipes) + " " + String.valueOf(cursor.getInt(cursor.getColumnIndex("cook_later_rec")))+" ");
                txtCountRecipes.setLines(1);
                txtCountRecipes.setPadding(0, 0, 10, 0);
                txtCountRecipes.setTypeface(null, Typeface.ITALIC);
                txtCountRecipes.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDPI(15,metrics)));
                llVertical.addView(txtCountRecipes);

                //add llHorizontal[i](llVertical)
                llVertical.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));
                llHorizontal.addView(llVertical);

                iSort = iSort + 1;
                if (iSort == 0){
                    // add llHorizontal
                    llHorizontal = new LinearLayout(this);
                    llHorizontal.setOrientation(LinearLayout.HORIZONTAL);
                    llHorizontal.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.FILL);
                    llHorizontal.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,0.0f));
                }

                // add llVertical
                llVertical = new LinearLayout(this);
                llVertical.setOrientation(LinearLayout.VERTICAL);
                llVertical.setPadding(5, 0, 5, 10);
                // create handler for _LL
                llVertical.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            cancelTask();
                            Intent intent = new Intent();
                            intent.setClass(TabletMainActivity.this, TabletCategoryActivity.class);
                            intent.putExtra("search_text", "");
                            intent.putExtra("name_category", localResources.getString(R.string.already_cooked));
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        }catch (Exception e){
                        }
                    }
                });

                // add already cooked imageView
                imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.recipes_already_cooked);
                imageView.setBackgroundColor(Color.parseColor("#effbfb"));
                imageView.setLayoutParams(new LinearLayout.LayoutParams(getDPI(200,metrics), getDPI(200,metrics)));
                llVertical.addView(imageView);

                // add already cooked txtImageName
                txtName = new TextView(this);
                txtName.setTextSize(12);
                txtName.setTextColor(Color.BLACK);
                txtName.setBackgroundColor(Color.parseColor("#ddeded"));
                txtName.setGravity(Gravity.CENTER);
                txtName.setText(localResources.getString(R.string.already_cooked));
                txtName.setLines(1);
                txtName.setTypeface(null, Typeface.ITALIC);
                txtName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDPI(20,metrics)));
                llVertical.addView(txtName);

                // add already cooked txtCountRecipes
                txtCountRecipes = new TextView(this);
                try{
                    txtCountRecipes.setId(Integer.valueOf("100000003"));
                }catch (Exception e){
                }
                txtCountRecipes.setTextSize(10);
                txtCountRecipes.setTextColor(Color.parseColor("#605a5d"));
                txtCountRecipes.setBackgroundColor(Color.parseColor("#ddeded"));
                txtCountRecipes.setGravity(Gravity.RIGHT);
                txtCountRecipes.setText(localResources.getString(R.string.recipes) + " " + String.valueOf(cursor.getInt(cursor.getColumnIndex("already_cooked_rec")))+" ");
                txtCountRecipes.setLines(1);
                txtCountRecipes.setPadding(0, 0, 10, 0);
                txtCountRecipes.setTypeface(null, Typeface.ITALIC);
                txtCountRecipes.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDPI(15,metrics)));
                llVertical.addView(txtCountRecipes);

                //add llHorizontal[i](llVertical)
                llVertical.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));
                llHorizontal.addView(llVertical);

                iSort = iSort + 1;
                if (iSort == 0){
                    // add llHorizontal
                    llHorizontal = new LinearLayout(this);
                    llHorizontal.setOrientation(LinearLayout.HORIZONTAL);
                    llHorizontal.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.FILL);
                    llHorizontal.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,0.0f));
                }

                // add llVertical
                llVertical = new LinearLayout(this);
                llVertical.setOrientation(LinearLayout.VERTICAL);
                llVertical.setPadding(5, 0, 5, 10);
                // create handler for _LL
                llVertical.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            cancelTask();
                            Intent intent = new Intent();
                            intent.setClass(TabletMainActivity.this, TabletCategoryActivity.class);
                            intent.putExtra("search_text", "");
                            intent.putExtra("name_category", localResources.getString(R.string.new_rec));
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        }catch (Exception e){
                        }
                    }
                });

                // add new recipes imageView
                imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.new_rec);
                imageView.setBackgroundColor(Color.parseColor("#effbfb"));
                imageView.setLayoutParams(new LinearLayout.LayoutParams(getDPI(200,metrics), getDPI(200,metrics)));
                llVertical.addView(imageView);

                // add new recipes txtImageName
                txtName = new TextView(this);
                txtName.setTextSize(12);
                txtName.setTextColor(Color.BLACK);
                txtName.setBackgroundColor(Color.parseColor("#ddeded"));
                txtName.setGravity(Gravity.CENTER);
                txtName.setText(localResources.getString(R.string.new_rec));
                txtName.setLines(1);
                txtName.setTypeface(null, Typeface.ITALIC);
                txtName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDPI(20,metrics)));
                llVertical.addView(txtName);

                // add new recipes txtCountRecipes
                txtCountRecipes = new TextView(this);
                try{
                    txtCountRecipes.setId(Integer.valueOf("100000004"));
                }catch (Exception e){
                }
                txtCountRecipes.setTextSize(10);
                txtCountRecipes.setTextColor(Color.parseColor("#605a5d"));
                txtCountRecipes.setBackgroundColor(Color.parseColor("#ddeded"));
                txtCountRecipes.setGravity(Gravity.RIGHT);
                txtCountRecipes.setText(localResources.getString(R.string.recipes) + " " + String.valueOf(cursor.getInt(cursor.getColumnIndex("new_rec")))+" ");
                txtCountRecipes.setLines(1);
                txtCountRecipes.setPadding(0, 0, 10, 0);
                txtCountRecipes.setTypeface(null, Typeface.ITALIC);
                txtCountRecipes.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDPI(15,metrics)));
                llVertical.addView(txtCountRecipes);

                //add llHorizontal[i](llVertical)
                llVertical.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));
                llHorizontal.addView(llVertical);

                iSort = iSort + 1;


                // count_rec is the total for the language after the pattern filter. When it is 0,
                // no all-recipes tile is added and iSort stays at 4.
                iCount = cursor.getInt(cursor.getColumnIndex("count_rec"));
                if (iCount > 0){
                    // add llVertical
                    llVertical = new LinearLayout(this);
                    llVertical.setOrientation(LinearLayout.VERTICAL);
                    llVertical.setPadding(5, 0, 5, 10);
                    // create handler for _LL
                    llVertical.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                cancelTask();
                                Intent intent = new Intent();
                                intent.setClass(TabletMainActivity.this, TabletCategoryActivity.class);
                                intent.putExtra("search_text", "");
                                intent.putExtra("name_category", localResources.getString(R.string.all_rec));
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                            }catch (Exception e){
                            }
                        }
                    });

                    // add all recipes imageView
                    imageView = new ImageView(this);
                    imageView.setImageResource(R.drawable.all_rec);
                    imageView.setBackgroundColor(Color.parseColor("#effbfb"));
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(getDPI(200,metrics), getDPI(200,metrics), (float) 1.0));
                    llVertical.addView(imageView);

                    // add all recipes txtImageName
                    txtName = new TextView(this);
                    txtName.setTextSize(12);
                    txtName.setTextColor(Color.BLACK);
                    txtName.setBackgroundColor(Color.parseColor("#ddeded"));
                    txtName.setGravity(Gravity.CENTER);
                    txtName.setText(localResources.getString(R.string.all_rec));
                    txtName.setLines(1);
                    txtName.setTypeface(null, Typeface.ITALIC);
                    txtName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDPI(20,metrics)));
                    llVertical.addView(txtName);

                    // add all recipes txtCountRecipes
                    txtCountRecipes = new TextView(this);
                    txtCountRecipes.setTextSize(10);
                    txtCountRecipes.setTextColor(Color.parseColor("#605a5d"));
                    txtCountRecipes.setBackgroundColor(Color.parseColor("#ddeded"));
                    txtCountRecipes.setGravity(Gravity.RIGHT);
                    txtCountRecipes.setText(localResources.getString(R.string.recipes) + " " + String.valueOf(cursor.getInt(cursor.getColumnIndex("count_rec")))+" ");
                    txtCountRecipes.setLines(1);
                    txtCountRecipes.setPadding(0, 0, 10, 0);
                    txtCountRecipes.setTypeface(null, Typeface.ITALIC);
                    txtCountRecipes.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDPI(15,metrics)));
                    llVertical.addView(txtCountRecipes);

                    //add llHorizontal[i](llVertical)
                    llVertical.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));
                    llHorizontal.addView(llVertical);

                    iSort = iSort + 1;
                }

                // A row reaches the container only once it holds five cells, and its params switch
                // to WRAP_CONTENT at that point.
                if (iSort == 5){
                    llHorizontal.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    llCategoryRecipesMainFull.addView(llHorizontal);
                    iSort = 0;
                }
            }while (cursor.moveToNext());
        }
        cursor.close();

        // +++++   add category
        try{
            // The grouping preference decides whether tiles show categories or cuisines. The
            // chosen word may match anywhere inside mygroups.type because of the surrounding %
            // signs.
            if (isRecipesGrouping){
                sGroupingType = "Category";
            }else{
                sGroupingType = "Cuisine";
            }
            // Groups are listed per language, in group_order then by name. count_rec_search
            // repeats count_recipes under the name the tile code reads, and date_add_rec becomes
            // part of each image's cache path.
            sQuery = " SELECT         value category,                             language,                               rec_id,         \t\t\t\t date_add_rec,                        count_recipes,       count_recipes count_rec_search " +
                    " FROM mygroups WHERE type like '%"+ sGroupingType + "%' AND language like '"+localResources.getString(R.string.language).trim() + "' " +
                    " GROUP BY rec_id, count_recipes, date_add_rec, language, value, group_order " +
                    " ORDER BY language, group_order, category ";
        }catch (Exception e){
            sQuery = "";
        }

        // The download queue is reset on each rebuild, so MyTask fetches only images for tiles
        // currently on screen.
        LoadedImageForCategory = 0;
        mImageLoaded = new String[1000][2];
        cursor = db.rawQuery(sQuery,null);
        // iSort carries over from the fixed tiles, so the first group tiles complete the open row
        // whenever the all-recipes tile was skipped.
        if (cursor.moveToFirst()){
            do{
                int iCount;
                // strRecIdName is effectively final and captured by the listener below, so each
                // tile opens its own group.
                String strRecIdName = cursor.getString(cursor.getColumnIndex("category"));
                String strDate = cursor.getString(cursor.getColumnIndex("date_add_rec"));

                if (iSort == 0){
                    // add llHorizontal
                    llHorizontal = new LinearLayout(this);
                    llHorizontal.setOrientation(LinearLayout.HORIZONTAL);
                    llHorizontal.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.FILL);
                    llHorizontal.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,0.0f));
                }

                iCount = cursor.getInt(cursor.getColumnIndex("count_rec_search"));
                // Groups with a zero count get no tile and do not advance iSort.
                if (iCount > 0){
                    // add llVertical
                    llVertical = new LinearLayout(this);
                    llVertical.setOrientation(LinearLayout.VERTICAL);
                    llVertical.setPadding(5, 0, 5, 10);
                    // create handler for _LL
                    llVertical.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                cancelTask();
                                Intent intent = new Intent();
                                intent.setClass(TabletMainActivity.this, TabletCategoryActivity.class);
                                intent.putExtra("search_text", "");
                                intent.putExtra("name_category", strRecIdName);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                            }catch (Exception e){
                            }
                        }
                    });
                    // add category imageView
                    imageView = new ImageView(this);

                    // SearchImage returns a bundled or cached bitmap, or null. On a cache miss it
                    // also queues rec_id and date for MyTask, so the tile may start blank and be
                    // filled later by onProgressUpdate.
                    Bitmap resizedBitmap = SearchImage(cursor.getString(cursor.getColumnIndex("rec_id")), strDate);
                    imageView.setImageBitmap(resizedBitmap);
                    try{
                        // The view id is "2" followed by rec_id padded to eight digits, so rec_id
                        // 37 gives 200000037. onProgressUpdate rebuilds the same number to find
                        // this view. A result beyond int range makes Integer.valueOf throw, and
                        // the view then keeps no id.
                        imageView.setId(Integer.valueOf("2" + String.format("%08d", cursor.getInt(cursor.getColumnIndex("rec_id")))));
                    }catch (Exception e){
                    }

                    imageView.setBackgroundColor(Color.parseColor("#effbfb"));
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(getDPI(200,metrics), getDPI(200,metrics), (float) 1.0));
                    llVertical.addView(imageView);
                    // add category txtImageName
                    txtName = new TextView(this);
                    txtName.setTextSize(12);
                    txtName.setTextColor(Color.BLACK);
                    txtName.setBackgroundColor(Color.parseColor("#ddeded"));
                    txtName.setGravity(Gravity.CENTER);
                    txtName.setText(strRecIdName);
                    txtName.setLines(1);
                    txtName.setTypeface(null, Typeface.ITALIC);
                    txtName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDPI(20,metrics)));
                    llVertical.addView(txtName);
                    //add category txtCountRecipes
                    txtCountRecipes = new TextView(this);
                    txtCountRecipes.setTextSize(10);
                    txtCountRecipes.setTextColor(Color.parseColor("#605a5d"));
                    txtCountRecipes.setBackgroundColor(Color.parseColor("#ddeded"));
                    txtCountRecipes.setGravity(Gravity.RIGHT);
                    txtCountRecipes.setText(localResources.getString(R.string.recipes) + " " + String.valueOf(cursor.getInt(cursor.getColumnIndex("count_rec_search"))) + " ");
                    txtCountRecipes.setLines(1);
                    txtCountRecipes.setPadding(0, 0, 10, 0);
                    txtCountRecipes.setTypeface(null, Typeface.ITALIC);
                    txtCountRecipes.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDPI(15,metrics)));
                    llVertical.addView(txtCountRecipes);

                    //add llHorizontal[i](llVertical)
                    llVertical.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));
                    llHorizontal.addView(llVertical);

                    iSort = iSort + 1;
                }
                if (iSort == 5){
                    llHorizontal.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    llCategoryRecipesMainFull.addView(llHorizontal);
                    iSort = 0;
                }
            }while (cursor.moveToNext());

            // fill the last row with empty cells
            if (iSort > 0){
                // Padding cells get no listener and no id, and the loop adds 5 minus iSort of
                // them. For example, three group tiles in the last row receive two blanks.
                if (iSort < 5){
                    for (int i=iSort;i<5;i++) {
                        // add llVertical
                        llVertical = new LinearLayout(this);
                        llVertical.setOrientation(LinearLayout.VERTICAL);
                        llVertical.setPadding(5, 0, 5, 10);

                        // add category imageView
                        imageView = new ImageView(this);
                        imageView.setImageResource(R.drawable.black);
                        imageView.setBackgroundColor(Color.parseColor("#ffffff"));
                        imageView.setLayoutParams(new LinearLayout.LayoutParams(getDPI(200,metrics), getDPI(200,metrics), (float) 1.0));
                        llVertical.addView(imageView);
                        // add category txtImageName
                        txtName = new TextView(this);
                        txtName.setTextSize(10);
                        txtName.setTextColor(Color.BLACK);
                        txtName.setBackgroundColor(Color.parseColor("#ffffff"));
                        txtName.setGravity(Gravity.CENTER);
                        txtName.setText("");
                        txtName.setTypeface(null, Typeface.ITALIC);
                        txtName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDPI(35,metrics)));
                        llVertical.addView(txtName);

                        //add llHorizontal[i](llVertical)
                        llVertical.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));
                        llHorizontal.addView(llVertical);
                    }
                    llHorizontal.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    llCategoryRecipesMainFull.addView(llHorizontal);
                }
            }

            // Set only when at least one group row came back. With no group rows, the next
            // onResume runs LoadFirstExecut again.
            isListLoadRecipes = true;
        }
        cursor.close();
        // ++++++   category finish

        db.close();

        ScrollViewPrepar.pageScroll(ScrollView.FOCUS_UP);
        ScrollViewPrepar.fullScroll(ScrollView.FOCUS_UP);

        // The downloader starts only after the queue is fully built, because MyTask reads
        // LoadedImageForCategory and mImageLoaded directly.
        StartmyTask();
    }

    /**
     * Starts a new MyTask only when none exists or the current one was cancelled. Otherwise it
     * relinks the running task, which shows the progress panel again. Any exception here drops the
     * reference so the next call starts fresh.
     */
    private void StartmyTask(){
        try {
            if (myTask == null || myTask.isCancelled()){
                myTask = new MyTask();
                myTask.execute();
            }
            myTask.link(this);
        }catch (Exception e){
            myTask = null;
        }
    }

    //--------------------------
    class MyTask extends AsyncTask<Boolean, Integer, Integer> {

        /**
         * MyTask downloads queued chef images off the UI thread. Being an inner class, it reads
         * the outer queue, localResources and window directly, while activity, set by link, is
         * used for view updates. It returns 0 when nothing was downloaded, 1 for a saved file, 2
         * with no network, 3 with no external storage and 5 on an unexpected error. Codes 6 and 7
         * come from DownloadImage.
         */
        TabletMainActivity activity; //Activity - родительская
        //Связывание с Activity
        void link(TabletMainActivity act) {
            // link is called from StartmyTask on the UI thread, for new and already running tasks
            // alike. It shows the progress panel with its base label.
            activity = act;
            activity.tvErrorMessageMainFull.setVisibility(View.GONE);
            activity.llProgresVMainFull.setVisibility(View.VISIBLE);
            activity.tvProgressBarTextMainFull.setText(activity.localResources.getString(R.string.loading_chef_image));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        void unLink() {
            activity = null;
        }

        /**
         * Walks the queue in order, creating each image folder and calling DownloadImage only when
         * chef.jpg is missing. Only the code of the last download that ran reaches onPostExecute,
         * and a queue of already cached files yields 0. For example, with three queued ids where
         * only the first lacks a file and the network is down, the result is 2.
         */
        @Override
        protected Integer doInBackground(Boolean... params) {
            int iResult = 0;
            int iRetResult = 0;
            try{
                File isFileImage = null;
                String sPath = "";
                String sRecId = "";
                String sDate = "";
                int iNumber = 0;

                boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                if (!externalStorageAvailable){
                    iRetResult = 3;
                }else{
                    // With an empty queue nothing is touched and the result stays 0, which
                    // onPostExecute treats as success.
                    if (LoadedImageForCategory > 0){
                        // Формируем путь к папке
                        sPath = "";
                        try {
                            sPath = getExternalCacheDir().toString();
                        } catch (Exception e) {
                            sPath = "";
                        }
                        // getExternalCacheDir can return null and make toString throw. That leaves
                        // sPath empty and returns 0 without downloading.
                        if (sPath.length() > 0) {
                            sPath = sPath + "/folder/image";

                            // Load Image
                            for (int ii = 0; ii < LoadedImageForCategory; ii++ ){
                                sRecId = mImageLoaded[ii][0];
                                sDate = mImageLoaded[ii][1];

                                // Integer.valueOf turns the id text into a number for the folder
                                // name. A non-numeric id throws here and ends the whole loop with
                                // code 5.
                                isFileImage = new File(sPath +"/" +sDate+ "/" +Integer.valueOf(sRecId));
                                isFileImage.mkdirs();

                                // Загружаем картинку шеф-повара
                                isFileImage = new File(sPath +"/"+ sDate+ "/" +Integer.valueOf(sRecId)+"/chef.jpg");
                                if (!isFileImage.exists()){
                                    iResult = DownloadImage(sRecId, isLanguage, sDate, "chef", isFileImage, iNumber);
                                }

                                // Progress is published for every item, downloaded or already
                                // cached, so each queued tile gets a chance to show its file. The
                                // cancel check between items is where cancel(false) takes effect.
                                publishProgress(ii);
                                if (isCancelled()) break;
                            }
                            iRetResult = iResult;
                        }else {
                            iRetResult = 0;
                        }
                    }
                }
            }catch (Exception e){
                iRetResult = 5;
            }
            return iRetResult;
        }

        /**
         * Runs on the UI thread for each published index. The label shows the zero-based index
         * over the queue length, so the first of three reads 0 / 3. It then loads the cached file
         * into the tile found by the "2" plus eight-digit id; a missing file, a null view or a
         * storage error is ignored.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            activity.tvProgressBarTextMainFull.setText(activity.localResources.getString(R.string.loading_chef_image)  + ": " + values[0]+" / "+String.valueOf(LoadedImageForCategory));
            String sPath;
            File   isFileImage;

            try {
                sPath = "";
                boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                if (externalStorageAvailable) {
                    sPath = getExternalCacheDir().toString();
                    // The path here uses the raw id text, while doInBackground names the folder
                    // with Integer.valueOf of it. The two paths match only when the id has no
                    // leading zeros or sign.
                    sPath += "/folder/image/"+ mImageLoaded[values[0]][1] + "/"+ mImageLoaded[values[0]][0]+"/chef.jpg";
                    isFileImage = new File(sPath);
                    if (isFileImage.exists()) {
                        ImageView imageView01;
                        imageView01 = (ImageView) activity.findViewById(Integer.valueOf("2" + String.format("%08d", Integer.valueOf( mImageLoaded[values[0]][0]))));
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
                        imageLoader.displayImage("file://" + sPath, imageView01);
                    }
                }
            }catch (Exception e){
            }
        }

        /**
         * Clearing activity.myTask lets the next StartmyTask, such as the one in onResume, start a
         * fresh task. Codes 0 and 1 hide the error text and the progress panel. Codes 2 to 5 show
         * a localized message, and any other code only hides the panel.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            activity.myTask = null;

            try {
                // Releases the keep-screen-on flag that onCreate added, once loading has ended.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // allow the screen to turn off again
            } catch (Exception e) {
            }

            if (result <= 1) {
                activity.tvErrorMessageMainFull.setText("");
                activity.tvErrorMessageMainFull.setVisibility(View.GONE);
                activity.llProgresVMainFull.setVisibility(View.GONE);
            }else{
                activity.llProgresVMainFull.setVisibility(View.GONE);
                if (result == 2){
                    activity.tvErrorMessageMainFull.setText(localResources.getString(R.string.error_010));
                    activity.tvErrorMessageMainFull.setVisibility(View.VISIBLE);
                }
                if (result == 3){
                    activity.tvErrorMessageMainFull.setText(localResources.getString(R.string.error_006));
                    activity.tvErrorMessageMainFull.setVisibility(View.VISIBLE);
                }
                if (result == 4){
                    activity.tvErrorMessageMainFull.setText(localResources.getString(R.string.error_003));
                    activity.tvErrorMessageMainFull.setVisibility(View.VISIBLE);
                }
                if (result == 5){
                    activity.tvErrorMessageMainFull.setText(localResources.getString(R.string.error_009));
                    activity.tvErrorMessageMainFull.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so this is
         * where the panel is hidden after cancelTask.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (activity.myTask != this) return; // a newer task runs for the tiles shown now
            activity.myTask = null;
            activity.llProgresVMainFull.setVisibility(View.GONE);
        }
    }
    /**
     * cancel(false) does not interrupt a download in progress. doInBackground stops at its next
     * isCancelled check, after the current item. This is called before every navigation and on
     * back.
     */
    private void cancelTask() {
        if (myTask == null) return;
        myTask.cancel(false);
    }

    /**
     * Fetches one image through the SOAP GetImage call and writes it as a JPEG to isFileImage, on
     * MyTask's worker thread. It returns 0 for rec id "0" without using the network and 2 with no
     * connected network. It returns 6 if the call, the reply or the Base64 decode fails, 7 if the
     * bytes are not a bitmap or saving fails, and 1 on success.
     */
    private int DownloadImage(String sRecId, String sLanguage, String sDate, String sType, File isFileImage, Integer iNumber)
    {
        int iResult = 0;

        if (sRecId.compareTo("0") == 0 ) return iResult;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // first.
        if (networkInfo != null && networkInfo.isConnected()) {
            try {
                SoapObject request = new SoapObject(iNAMESPACE, iMETHOD_NAME);
                request.addProperty("Password", localResources.getString(R.string.password));
                request.addProperty("RecId", sRecId);
                request.addProperty("Language", sLanguage);
                request.addProperty("DateRecipes", sDate);
                request.addProperty("Type", sType);
                request.addProperty("iNumber", iNumber);
                // Builds a version 1.1 envelope with dotNet set, the ksoap2 switch for .NET-style
                // services. The reply's Image property is read as a Base64 string.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(iURL);
                androidHttpTransport.call(iSOAP_ACTION, envelope);
                SoapObject result = (SoapObject) envelope.getResponse();
                String img64 = result.getPropertyAsString("Image");

                byte[] decodedBytes = Base64.decode(img64, Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                // The file is opened before compress runs. If decodeByteArray returned null,
                // compress throws here, the emptied file is deleted and 7 is returned, so no
                // zero-length chef.jpg stays behind to block a retry.
                try (FileOutputStream out = new FileOutputStream(isFileImage)){
                    // Quality 100 re-encodes at the highest JPEG quality. The name chef.jpg
                    // matches what SearchImage and onProgressUpdate look for.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    iResult = 1;
                }catch (Exception e8){
                    isFileImage.delete();
                    iResult = 7; // File save error
                }
            } catch (Exception e) {
                iResult = 6; // Web service error
            }
        }else{
            iResult = 2; // Internet not available
        }
        return iResult;
    }

    /**
     * Cancels the downloader before finishing, so no further items are fetched once the screen
     * closes.
     */
    @Override
    public void onBackPressed() {
        cancelTask();
        finish();
    }

    /**
     * Each of the six toolbar buttons cancels the downloader, then opens its screen with the same
     * slide animation. Ids not listed do nothing.
     */
    @Override
    public void onClick(View view){
        Intent intent;
        switch (view.getId()){
            case R.id.iibSearchMainFull:
                cancelTask();
                intent = new Intent();
                intent.setClass(TabletMainActivity.this, TabletSearchActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                break;
            case R.id.iibOurColectioMainFull:
                cancelTask();
                intent = new Intent();
                intent.setClass(TabletMainActivity.this, TabletOurCollectionsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                break;
            case R.id.iibShopBasketMainFull:
                cancelTask();
                intent = new Intent();
                intent.setClass(TabletMainActivity.this, TabletShopBasketActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                break;
            case R.id.iibTableMainFull:
                cancelTask();
                intent = new Intent();
                intent.setClass(TabletMainActivity.this, TabletCaloriiActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                break;
            case R.id.iibOptionMainFull:
                cancelTask();
                intent = new Intent();
                intent.setClass(this, TabletSettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                break;
            case R.id.iibUpdateMainFull:
                cancelTask();
                intent = new Intent();
                intent.setClass(this, TabletUpdateDatabaseActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                break;

        }
    }

    /**
     * Rebuilds the grid when the last build found no groups. It then refreshes the basket icon, ad
     * visibility and the three saved-state counts by their fixed view ids, and starts or relinks
     * the downloader. All failures are swallowed, and super.onResume runs after the try, so the
     * required lifecycle call always happens.
     */
    @Override
    protected void onResume() {
        try {

            if (!isListLoadRecipes) LoadFirstExecut();
            setCountProductBasket(ibShopBasketMainFull);
            VisibleOrGonePub("onResume");

            TextView txtCountRecipes;
            String sQuery = "";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor;
            // This is the same aggregate as in LoadFirstExecut without the new-recipes count, so
            // only the favorite, cook later and already cooked labels change.
            sQuery = " SELECT count(*) count_rec, " +
                    "\t\t count(case when favorite = 1 then rec_name_lower end) favorite_rec, " +
                    "\t\t count(case when favorite = 2 then rec_name_lower end) cook_later_rec, " +
                    "\t\t count(case when favorite = 3 then rec_name_lower end) already_cooked_rec " +
                    " FROM myrecipes " +
                    " WHERE language like '"+localResources.getString(R.string.language).trim()+"'   " +
                    " AND category_lower not like '%повторяющий рецепт%' ";
            cursor = db.rawQuery(sQuery,null);
            if (cursor.moveToFirst()) {
                do {
                    // findViewById returns null when the grid was not built with these ids. The
                    // resulting exception is swallowed here, so the remaining labels in the block
                    // are skipped.
                    try {
                        // update favorite txtCountRecipes
                        txtCountRecipes = (TextView) findViewById(Integer.valueOf("100000001"));
                        txtCountRecipes.setText(localResources.getString(R.string.recipes) + " " + String.valueOf(cursor.getInt(cursor.getColumnIndex("favorite_rec")))+" ");

                        // update cook later txtCountRecipes
                        txtCountRecipes = (TextView) findViewById(Integer.valueOf("100000002"));
                        txtCountRecipes.setText(localResources.getString(R.string.recipes) + " " + String.valueOf(cursor.getInt(cursor.getColumnIndex("cook_later_rec")))+" ");

                        // update already cooked txtCountRecipes
                        txtCountRecipes = (TextView) findViewById(Integer.valueOf("100000003"));
                        txtCountRecipes.setText(localResources.getString(R.string.recipes) + " " + String.valueOf(cursor.getInt(cursor.getColumnIndex("already_cooked_rec")))+" ");
                    }catch (Exception e){
                    }
                }while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            // When the previous task already finished, onPostExecute has cleared myTask, so this
            // starts a new task over the current queue.
            StartmyTask();
        }catch (Exception e){
        }
        super.onResume();
    }

    /**
     * Closes the helper's database, and getWritableDatabase opens it again on the next use in
     * onResume.
     */
    @Override
    protected void onStop() {
        try{
            dbHelper.close();
        }catch (Exception e){}
        super.onStop();
    }

    /**
     * Destroys whichever AdViews were loaded. The null checks cover runs where ads were never
     * requested.
     */
    @Override
    protected void onDestroy() {
        if (adViewMF != null) adViewMF.destroy();
        if (adViewMFL != null) adViewMFL.destroy();
        super.onDestroy();
    }

    /**
     * Picks the picture for a group tile: a bundled drawable named chef_ plus the id, or a cached
     * chef.jpg under the external cache. When neither is found, it queues the id and date for
     * download. If package_name differs from the fixed name, a bundled drawable wins; otherwise a
     * cached file wins, and a cache miss queues and returns the bundled bitmap or null. Errors
     * such as a null cache directory return null with nothing queued.
     */
    private Bitmap SearchImage(String sRecId, String strDate){
        // getIdentifier gives 0 for a drawable that does not exist, and decoding resource 0 yields
        // null, which is what the branch below tests.
        Bitmap imgByPackageName = BitmapFactory.decodeResource(TabletMainActivity.this.getResources(), this.getResources().getIdentifier("chef_"+ sRecId, "drawable", this.getPackageName()));
        try{
            // Compares the localized package_name string with a fixed name to choose which source
            // takes priority.
            if (localResources.getString(R.string.package_name).toString().compareTo("com.delicious.recipes") != 0){
                if (imgByPackageName != null){
                    imgByPackageName = BitmapFactory.decodeResource(getResources(), this.getResources().getIdentifier("chef_"+ sRecId, "drawable", this.getPackageName()));
                }else {
                    File isFileImage = null;
                    String sPath = getExternalCacheDir().toString();
                    String sPathAndNameFile;
                    sPathAndNameFile = sPath + "/folder/image/" + strDate + "/"+sRecId+"/chef.jpg";

                    isFileImage = new File(sPathAndNameFile);
                    if (isFileImage.exists()) {
                        imgByPackageName = BitmapFactory.decodeFile(isFileImage.getAbsolutePath());
                    }else{
                        // queue the image for download
                        if (LoadedImageForCategory<1000){
                            // Only 1000 entries fit in mImageLoaded. Ids past that limit get no
                            // download in this pass.
                            mImageLoaded[LoadedImageForCategory][0] = sRecId;
                            mImageLoaded[LoadedImageForCategory][1] = strDate;
                            LoadedImageForCategory = LoadedImageForCategory + 1;
                        }
                    }
                }
            }else{
                File isFileImage = null;
                String sPath = getExternalCacheDir().toString();
                String sPathAndNameFile;
                sPathAndNameFile = sPath + "/folder/image/" + strDate + "/"+sRecId+"/chef.jpg";

                isFileImage = new File(sPathAndNameFile);
                if (isFileImage.exists()) {
                    // A cached file replaces any bundled bitmap decoded above.
                    imgByPackageName = BitmapFactory.decodeFile(isFileImage.getAbsolutePath());
                }else{
                    // queue the image for download
                    if (LoadedImageForCategory<1000){
                        mImageLoaded[LoadedImageForCategory][0] = sRecId;
                        mImageLoaded[LoadedImageForCategory][1] = strDate;
                        LoadedImageForCategory = LoadedImageForCategory + 1;
                    }
                }

            }
        }catch (Exception e){
            imgByPackageName = null;
        }
        return imgByPackageName;
    }

    /**
     * Counts distinct comp_name and comp_type pairs in the basket table and shows a numbered
     * basket icon for that count. The plain icon stands for 0, and a separate icon covers anything
     * above 20. For example, two rows for the same product and type count once; a total of 3
     * selects shop_basket_03, and 25 selects shop_basket_not_limit.
     */
    private void setCountProductBasket(ImageButton imageButton){

        // Select data from sqlite
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor;
        // The inner GROUP BY collapses duplicate pairs, so the outer COUNT returns one row holding
        // the number of distinct pairs.
        String sQuery = "SELECT COUNT(*) CountProduct FROM (SELECT comp_name, comp_type FROM myshopbasket GROUP BY comp_name, comp_type) Gr ";
        cursor = db.rawQuery(sQuery,null);
        // ======================
        // Set image
        String sImage = String.valueOf(getResources().getIdentifier("shop_basket", "drawable", getPackageName()));
        if (cursor.moveToFirst()) {
            do {
                // Count>0
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))== 1) sImage = String.valueOf(getResources().getIdentifier("shop_basket_01", "drawable", getPackageName()));
                // The comparisons are independent rather than else-if, so each one rereads the
                // column; at most one of them can match a given count.
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))== 2) sImage = String.valueOf(getResources().getIdentifier("shop_basket_02", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))== 3) sImage = String.valueOf(getResources().getIdentifier("shop_basket_03", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))== 4) sImage = String.valueOf(getResources().getIdentifier("shop_basket_04", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))== 5) sImage = String.valueOf(getResources().getIdentifier("shop_basket_05", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))== 6) sImage = String.valueOf(getResources().getIdentifier("shop_basket_06", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))== 7) sImage = String.valueOf(getResources().getIdentifier("shop_basket_07", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))== 8) sImage = String.valueOf(getResources().getIdentifier("shop_basket_08", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))== 9) sImage = String.valueOf(getResources().getIdentifier("shop_basket_09", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))==10) sImage = String.valueOf(getResources().getIdentifier("shop_basket_10", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))==11) sImage = String.valueOf(getResources().getIdentifier("shop_basket_11", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))==12) sImage = String.valueOf(getResources().getIdentifier("shop_basket_12", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))==13) sImage = String.valueOf(getResources().getIdentifier("shop_basket_13", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))==14) sImage = String.valueOf(getResources().getIdentifier("shop_basket_14", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))==15) sImage = String.valueOf(getResources().getIdentifier("shop_basket_15", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))==16) sImage = String.valueOf(getResources().getIdentifier("shop_basket_16", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))==17) sImage = String.valueOf(getResources().getIdentifier("shop_basket_16", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))==18) sImage = String.valueOf(getResources().getIdentifier("shop_basket_17", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))==19) sImage = String.valueOf(getResources().getIdentifier("shop_basket_18", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))==20) sImage = String.valueOf(getResources().getIdentifier("shop_basket_20", "drawable", getPackageName()));
                if (cursor.getInt(cursor.getColumnIndex("CountProduct"))> 20) sImage = String.valueOf(getResources().getIdentifier("shop_basket_not_limit", "drawable", getPackageName()));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        imageLoader.displayImage("drawable://" + sImage, imageButton);
    }
}
