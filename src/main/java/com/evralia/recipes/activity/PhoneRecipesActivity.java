/*
 * Shows a paged list of recipes from the local SQLite table myrecipes for one category, saved list
 * or search. It also fills in each recipe's main image, downloading it over SOAP when it is
 * missing from the external cache. onCreate reads the intent extras and preferences, builds
 * locale-specific resources, then calls LoadDateListView, which starts a MyTaskCr background task.
 * That task builds recipesInfoList, reports its phases through encoded progress strings, and
 * downloads images while the adapter is refreshed. The task is handed across configuration changes
 * through onRetainNonConfigurationInstance and reattached with link. Taps on rows either open
 * PhoneCompositionActivity or shift the MinRecId..MaxRecId window by LimitRecipes and reload, and
 * onResume refreshes the state of the recipe last opened.
 */
package com.evralia.recipes.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evralia.recipes.R;
import com.evralia.recipes.other.DBHelper;
import com.evralia.recipes.other.RecipesInfo;
import com.evralia.recipes.other.RecipesRecyclerAdapter;
import com.evralia.recipes.other.Utility;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Most fields are static, so the paging window, search text and last-opened recipe outlive a
 * single instance within the process; onCreate and onResume reset them explicitly where a fresh
 * value is needed.
 */
public class PhoneRecipesActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra keys read in onCreate; getExtras() is used without a null check, so the
     * launching intent must carry extras.
     */
    public static final String EXT_SEARCH_TEXT = "search_text";
    public static final String EXT_NAME_CATEGORY = "name_category";

    /**
     * Helper owned by the activity and used by onResume; onStop closes it.
     */
    DBHelper dbHelper;

    /**
     * Built in onCreate with the locale from the isLanguage preference, so category names,
     * messages and the SQL language filter come from that language regardless of the system
     * locale.
     */
    Resources localResources;

    public static String NAME_CATEGORY = "";
    /**
     * Inclusive, 1-based window of matching rows shown on the current page; the paging rows shift
     * both bounds by LimitRecipes. Example: with LimitRecipes 100 the second page is MinRecId 101,
     * MaxRecId 200.
     */
    public static int MinRecId = 1;
    public static int MaxRecId = 100;
    public static int LimitRecipes = 100;

    /**
     * Read from preferences in onCreate: true filters the category name against category_lower,
     * false against kitchen_lower.
     */
    public static boolean isRecipesGrouping;
    /**
     * Locale code from preferences, defaulting to "en" when none is stored.
     */
    public static String isLanguage = "";

    ImageButton ibBackCategory;
    TextView tvAppNameCategory, tvErrorMessageCategory, tvProgressBarTextCategory;

    ProgressBar pbProgressBarCategory;
    
    LinearLayout llProgresCategory, llPubCategory;

    private RecyclerView rvRecipesCategory;
	private RecyclerView.LayoutManager mLayoutManager;

	private RecipesRecyclerAdapter mAdapter;

	/**
	 * Rows bound to the adapter; refilled in place by MyTaskCr, and indexed by adapter position in
	 * the click handler and onResume.
	 */
	List<RecipesInfo> recipesInfoList = new ArrayList<RecipesInfo>();

	/**
	 * Recipe last opened from this list and its row position; onResume uses them to re-read that
	 * recipe's state and update its row.
	 */
	public static String REC_ID = "";
	public static String REC_NAME = "";
	public static int POSITION_LIST = -1;

    /**
     * Set to 1 on a tap so further taps are ignored until onResume or a paging action sets it back
     * to 0.
     */
    public static int VIEW_RECIPE = 0;

    /**
     * When set to 1 from elsewhere, the next onResume clears it and reloads through
     * LoadDateListView instead of updating a single row.
     */
    public static int REFRESH = 0;
    /**
     * Search condition from the intent; when non-blank it is used in place of the category or
     * kitchen filter, but the saved lists, new and all-recipes names are checked first.
     */
    public static String SEARCH_TEXT = "";

    ProgressBar pbLoadedImageCategory;
    /**
     * Count of rows whose main.jpg was missing when listed, decreased for each successful
     * download; being static, it carries across task runs.
     */
    private static int iLoadedImage = 0;

    ImageLoader imageLoader;

    /**
     * SOAP namespace, endpoint, action and method used only by DownloadImage.
     */
    private final String iNAMESPACE = "http://recipes-service.example/",
            iURL = "http://recipes-service.example/deliciousrecipes.asmx?wsdl",
            iSOAP_ACTION = "http://recipes-service.example/GetImage",
            iMETHOD_NAME = "GetImage";

    AdView adView;

    /**
     * Ad state loaded from preferences by VisibleOrGonePub; onAdClosed stores isViewPub as false
     * so later checks skip the ad.
     */
    public static boolean isViewPub = true;
    public static String isViewPubDay = "";
    public static int isCountViewPubDay = 0;

    /**
     * Current load task, or null when none has been started or the last one finished through
     * onPostExecute.
     */
    MyTaskCr myTaskCr;

    /**
     * True once the list is built and bound to the adapter. While true, MyTaskCr skips the query
     * and only rechecks images, and link shows the list instead of the spinner. Paging and
     * onCreate set it false to force a fresh query.
     */
    public static boolean isListLoadRecipes = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Keeps the display awake during loading; onPostExecute clears the flag.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_phone_recipes);

        dbHelper = new DBHelper(this);

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        // Clearing the last-opened recipe keeps onResume from updating a row left over from an
        // earlier visit.
        REC_ID = "";
        REC_NAME = "";
        VIEW_RECIPE = 0;

        ibBackCategory = (ImageButton) findViewById(R.id.iibBackCategory);
        tvAppNameCategory = (TextView) findViewById(R.id.itvAppNameCategory);
        tvErrorMessageCategory = (TextView) findViewById(R.id.itvErrorMessageCategory);
        tvErrorMessageCategory.setVisibility(View.GONE);

        llProgresCategory = (LinearLayout) findViewById(R.id.illProgresCategory);
        pbProgressBarCategory = (ProgressBar) findViewById(R.id.ipbProgressBarCategory);
        tvProgressBarTextCategory = (TextView) findViewById(R.id.itvProgressBarTextCategory);

        rvRecipesCategory = (RecyclerView) findViewById(R.id.irvRecipesCategory);
        
        pbLoadedImageCategory = (ProgressBar) findViewById(R.id.ipbLoadedImageCategory);
        pbLoadedImageCategory.setVisibility(View.GONE);

        llPubCategory = (LinearLayout) findViewById(R.id.illPubCategory);

        ibBackCategory.setOnClickListener(this);

        llProgresCategory.setVisibility(View.GONE);
        pbProgressBarCategory.setVisibility(View.GONE);
        tvProgressBarTextCategory.setText("");

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Either value may come back null; later code calls compareTo and trim on both, so callers
        // supply both extras.
        SEARCH_TEXT = extras.getString(EXT_SEARCH_TEXT);
        NAME_CATEGORY = extras.getString(EXT_NAME_CATEGORY);

        // The file name packageName + "_preferences" is the one default preference screens write
        // to, so settings saved there are read here.
        SharedPreferences shPref = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        isLanguage = shPref.getString("isLanguage", "en");
        isRecipesGrouping = shPref.getBoolean("isRecipesGrouping", true);

        Resources res = getResources();
        // Builds Resources over the same assets with the chosen locale; Locale.setDefault also
        // changes the process-wide default used by formatting.
        Locale locale = new Locale(isLanguage);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        localResources = new Resources(res.getAssets(), res.getDisplayMetrics(), config);

        VisibleOrGonePub();

        // The position passed in can be RecyclerView.NO_POSITION (-1); get then throws and the
        // outer catch resets VIEW_RECIPE.
        rvRecipesCategory.addOnItemTouchListener(new RecyclerTouchListener(PhoneRecipesActivity.this, rvRecipesCategory, new ClickListener() {
			@Override
			public void onClick(View view, int position) {
                try {
                    if (VIEW_RECIPE == 0) {
                        VIEW_RECIPE = 1;

                        // Stops image downloads before leaving or reloading; cancel(false) lets a
                        // running download finish, and the task exits at its next isCancelled
                        // check.
                        cancelTask();

                        RecipesInfo rcInfo = recipesInfoList.get(position);

                        // The row's state drawable id is turned into its resource entry name,
                        // which tells what kind of row it is. The empty-result row has id 0, so
                        // the lookup throws and the name stays empty.
                        String iAlphaColor = "";
                        try {
                            iAlphaColor = getResources().getResourceEntryName(rcInfo.getState());
                        } catch (Exception e) {
                        }

                        REC_ID = rcInfo.getRecId();
                        REC_NAME = rcInfo.getNameRecipes();
                        POSITION_LIST = position;

                        // Only recipe rows carry a rec id; paging and empty-result rows are built
                        // with an empty one.
                        if (REC_ID.length() > 0) {
                            // Both state-name groups open the same composition screen with the
                            // recipe id and name; a state name in neither group does nothing.
                            if (iAlphaColor.compareTo("state1") == 0 ||
                                    iAlphaColor.compareTo("state2") == 0 ||
                                    iAlphaColor.compareTo("state3_1") == 0 ||
                                    iAlphaColor.compareTo("state3_2") == 0 ||
                                    iAlphaColor.compareTo("state3_3") == 0 ||
                                    iAlphaColor.compareTo("state4_1") == 0 ||
                                    iAlphaColor.compareTo("state4_2") == 0 ||
                                    iAlphaColor.compareTo("state4_3") == 0) {
                                Intent intent = new Intent();
                                intent.setClass(PhoneRecipesActivity.this, PhoneCompositionActivity.class);
                                intent.putExtra("rec_id", REC_ID);
                                intent.putExtra("rec_name", REC_NAME);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                            }
                            if (iAlphaColor.compareTo("state5") == 0 ||
                                    iAlphaColor.compareTo("state6") == 0 ||
                                    iAlphaColor.compareTo("state7_1") == 0 ||
                                    iAlphaColor.compareTo("state7_2") == 0 ||
                                    iAlphaColor.compareTo("state7_3") == 0 ||
                                    iAlphaColor.compareTo("state8_1") == 0 ||
                                    iAlphaColor.compareTo("state8_2") == 0 ||
                                    iAlphaColor.compareTo("state8_3") == 0 ||
                                    iAlphaColor.compareTo("state9") == 0 ||
                                    iAlphaColor.compareTo("state10") == 0 ||
                                    iAlphaColor.compareTo("state11_1") == 0 ||
                                    iAlphaColor.compareTo("state11_2") == 0 ||
                                    iAlphaColor.compareTo("state11_3") == 0 ||
                                    iAlphaColor.compareTo("state12_1") == 0 ||
                                    iAlphaColor.compareTo("state12_2") == 0 ||
                                    iAlphaColor.compareTo("state12_3") == 0) {
                                Intent intent = new Intent();
                                intent.setClass(PhoneRecipesActivity.this, PhoneCompositionActivity.class);
                                intent.putExtra("rec_id", REC_ID);
                                intent.putExtra("rec_name", REC_NAME);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                            }
                        }

                        // Paging rows are recognised by their file marker together with the black
                        // drawable. Example: on 101-200 with LimitRecipes 100, page_up moves the
                        // window to 1-100, and isListLoadRecipes false forces a new query.
                        if (rcInfo.getFile().compareTo("page_up") == 0 && iAlphaColor.compareTo("black") == 0) {
                            cancelTask();

                            MinRecId = MinRecId - LimitRecipes;
                            MaxRecId = MaxRecId - LimitRecipes;

                            isListLoadRecipes = false;

                            LoadDateListView();
                            // Reset here because no new screen opens, so onResume will not reset
                            // it.
                            VIEW_RECIPE = 0;
                        }
                        if (rcInfo.getFile().compareTo("page_down") == 0 && iAlphaColor.compareTo("black") == 0) {
                            cancelTask();

                            MinRecId = MinRecId + LimitRecipes;
                            MaxRecId = MaxRecId + LimitRecipes;

                            isListLoadRecipes = false;

                            LoadDateListView();
                            VIEW_RECIPE = 0;
                        }
                    }
                }	catch (Exception e) {
                    VIEW_RECIPE = 0;
                }
			}
			@Override
			public void onLongClick(View view, int position) { }
		}));

        // Every new instance starts at the first page.
        MinRecId = 1;
        MaxRecId = LimitRecipes;
        isListLoadRecipes = false;
        LoadDateListView();
    }

    /**
     * Decides whether to request a banner ad. The day is formatted yyyyMMdd, so the stored day
     * matches only on the same calendar day. The ad is suppressed when the stored day is today and
     * the stored count is at least 1, or when isViewPub was saved as false. Any exception is
     * swallowed, leaving the ad container as it was.
     */
    private void VisibleOrGonePub() {
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            String sDate = dateFormat.format(calendar.getTime());

            SharedPreferences shPref = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
            isViewPub = shPref.getBoolean("isViewPub", true);
            isViewPubDay = shPref.getString("isViewPubDay", "");
            isCountViewPubDay = shPref.getInt("isCountViewPubDay", 0);

            if (isViewPubDay.length() > 0 && sDate.compareTo(isViewPubDay) == 0) {
                if (isCountViewPubDay >= 1) {
                    isViewPub = false;
                }
            }

            if (isViewPub) {
                // The container stays hidden until onAdLoaded, so an ad that never loads takes no
                // space.
                llPubCategory.setVisibility(View.GONE);
                adView = (AdView) findViewById(R.id.iAdViewCategory);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        llPubCategory.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAdClosed() {
                        llPubCategory.setVisibility(View.GONE);
                        if (adView != null) {
                            adView.destroy();
                        }

                        isViewPub = false;
                        SharedPreferences shPref = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
                        SharedPreferences.Editor edPref = shPref.edit();
                        edPref.putBoolean("isViewPub", isViewPub);
                        // commit writes synchronously, so the flag is stored before any later
                        // screen reads it.
                        edPref.commit();
                    }
                    public void onAdLeftApplication() { }
                });
            } else {
                llPubCategory.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts or resumes loading. A task retained from a previous instance is reused; otherwise a
     * new MyTaskCr is started. Callers set isListLoadRecipes first to choose between a full query
     * and an image-only pass.
     */
    private void LoadDateListView() {
        tvAppNameCategory.setText(NAME_CATEGORY);

        try {
            // Returns whatever onRetainNonConfigurationInstance returned for the previous
            // instance, otherwise null.
            myTaskCr = (MyTaskCr) getLastNonConfigurationInstance();
        } catch (Exception e) {
            myTaskCr = null;
        }
        if (myTaskCr != null) {
            llProgresCategory.setVisibility(View.VISIBLE);
            pbProgressBarCategory.setVisibility(View.VISIBLE);
        } else {
            myTaskCr = new MyTaskCr();
            myTaskCr.link(this);
            myTaskCr.execute(true);
        }
        // Runs after both branches so the task's activity reference and the progress views match
        // this instance.
        myTaskCr.link(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        try {
            myTaskCr.unLink();
        } catch (Exception e) {
        }
        return myTaskCr;
    }

    private void cancelTask() {
        // Nothing to cancel before the first load starts.
        if (myTaskCr == null) { return; }
        myTaskCr.cancel(false);
    }

    /**
     * Background loader whose Boolean parameter is not read. Results: 0 when no query ran this
     * time, 1 when the list was rebuilt, 3 when external storage is not mounted, 5 on a database
     * or query failure; onPostExecute turns 2 to 5 into messages. Each progress value is a string
     * whose first character selects a phase and whose text after the dot is the payload.
     */
    class MyTaskCr extends AsyncTask<Boolean, String, Integer> {

        /**
         * Activity the UI callbacks write to; replaced by link and cleared by unLink across
         * configuration changes.
         */
        PhoneRecipesActivity activity;
        Map<String, Object> m;

        /**
         * Attaches the task to an activity and sets the views for the current stage: spinner and
         * load text while the list is unbuilt, the list itself once it is built.
         */
        void link(PhoneRecipesActivity activity) {
            this.activity = activity;

            activity.tvErrorMessageCategory.setVisibility(View.GONE);

            if (!isListLoadRecipes) {
                activity.rvRecipesCategory.setVisibility(View.GONE);

                activity.llProgresCategory.setVisibility(View.VISIBLE);
                activity.pbProgressBarCategory.setVisibility(View.VISIBLE);
                activity.tvProgressBarTextCategory.setVisibility(View.VISIBLE);
                activity.tvProgressBarTextCategory.setText(activity.localResources.getString(R.string.load_list));
            } else {
                activity.rvRecipesCategory.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        void unLink() {
            this.activity = null;
        }

        @Override
        protected Integer doInBackground(Boolean... bParams) {
            try {
                getExternalCacheDir().toString();
            } catch (Exception e) {
            }

            int iResult = 0;
            try {
                // The query and list build run only while the list is not loaded; otherwise
                // iResult stays 0 and only the image pass below runs.
                if (!isListLoadRecipes) {
                    String sDirectory_PATH = "";
                    try {
                        // If the cache directory cannot be read the prefix stays empty, and image
                        // paths begin at /folder.
                        sDirectory_PATH = activity.getExternalCacheDir().toString();
                    } catch (Exception e) {
                    }

                    SQLiteDatabase db; Cursor c; String iSql = "";
                    boolean bExist = false;
                    Date dString1 = null, dString2; boolean bSuccess = false;
                    Calendar calendar;
                    SimpleDateFormat dateFormat, dateFormat1;
                    String sDate;

                    // own connection: onStop closes the activity's dbHelper while the task may still be reading
                    DBHelper taskDbHelper = new DBHelper(activity);
                    try {
                        db = taskDbHelper.getWritableDatabase();

                        String sExtState = Environment.getExternalStorageState();
                        if (!sExtState.equals(Environment.MEDIA_MOUNTED)) { bExist = false; } else { bExist = true; }

                        calendar = Calendar.getInstance();
                        // Cutoff 90 days before today, formatted yyyyMMdd so plain string
                        // comparison in SQL orders like dates. The same calendar is reused for
                        // each row, so the "current date" compared there is this cutoff.
                        calendar.add(Calendar.DATE, -90);
                        dateFormat = new SimpleDateFormat("yyyyMMdd");
                        dateFormat1 = new SimpleDateFormat("dd.MM.yyyy");
                        sDate = dateFormat.format(calendar.getTime());
                    } catch (Exception e) {
                        // Code 5 makes onPostExecute show the error_009 message.
                        return 5;
                    }

                    // Picks one query by comparing NAME_CATEGORY with localized names in this
                    // order: favorite (favorite = 1), cook later (2), already cooked (3), new
                    // since the cutoff, all recipes, then the search text, then the category or
                    // kitchen name. Every query restricts language to the localized language
                    // string and excludes rows whose category_lower contains a fixed phrase.
                    try {
                        if (NAME_CATEGORY.compareTo(activity.localResources.getString(R.string.favorite)) == 0) {
                            iSql = " SELECT * FROM myrecipes " +
                                    " WHERE language like '" + activity.localResources.getString(R.string.language).trim() + "' " +
                                    "   AND favorite = 1 " +
                                    "   AND category_lower not like '%повторяющий рецепт%' " +
                                    " ORDER BY rec_name_lower ";
                        } else {
                            if (NAME_CATEGORY.compareTo(activity.localResources.getString(R.string.cook_later)) == 0) {
                                iSql = " SELECT * FROM myrecipes " +
                                        " WHERE language like '" + activity.localResources.getString(R.string.language).trim() + "' " +
                                        "   AND favorite = 2 " +
                                        "   AND category_lower not like '%повторяющий рецепт%' " +
                                        " ORDER BY rec_name_lower ";
                            } else {
                                if (NAME_CATEGORY.compareTo(activity.localResources.getString(R.string.already_cooked)) == 0) {
                                    iSql = " SELECT * FROM myrecipes " +
                                            " WHERE language like '" + activity.localResources.getString(R.string.language).trim() + "' " +
                                            "   AND favorite = 3 " +
                                            "   AND category_lower not like '%повторяющий рецепт%' " +
                                            " ORDER BY rec_name_lower ";
                                } else {
                                    // A recipe counts as new if either its add date or its insert
                                    // date is on or after the cutoff; the newest additions come
                                    // first.
                                    if (NAME_CATEGORY.compareTo(activity.localResources.getString(R.string.new_rec)) == 0) {
                                        iSql = " SELECT * FROM myrecipes " +
                                                " WHERE language like '" + activity.localResources.getString(R.string.language).trim() + "' " +
                                                "   AND ( date_add_rec >= '" + sDate + "' " +
                                                "   OR     insert_date >= '" + sDate + "' ) " +
                                                "  AND category_lower not like '%повторяющий рецепт%' " +
                                                " ORDER BY date_add_rec desc, rec_name_lower ";
                                    } else {
                                        if (NAME_CATEGORY.compareTo(localResources.getString(R.string.all_rec)) == 0) {
                                            iSql = " SELECT * FROM myrecipes " +
                                                    " WHERE language like '" + activity.localResources.getString(R.string.language).trim() + "' " +
                                                    "  AND category_lower not like '%повторяющий рецепт%' " +
                                                    " ORDER BY rec_name_lower ";
                                        } else {
                                            // SEARCH_TEXT is inserted unquoted as the whole
                                            // condition, only lowercased, so callers pass an SQL
                                            // expression rather than plain words.
                                            if (SEARCH_TEXT.toString().trim().length() > 0) {
                                                iSql = " SELECT * FROM myrecipes " +
                                                        " WHERE " + SEARCH_TEXT.trim().toLowerCase() +
                                                        "   AND language like '" + activity.localResources.getString(R.string.language).trim() + "' " +
                                                        "   AND category_lower not like '%повторяющий рецепт%' " +
                                                        " ORDER BY rec_name_lower ";
                                            } else {
                                                // Single quotes are doubled so a name containing an
                                                // apostrophe stays inside the LIKE literal; the
                                                // match is a substring match.
                                                if (isRecipesGrouping) {
                                                    iSql = " SELECT * FROM myrecipes " +
                                                            " WHERE category_lower like '%" + NAME_CATEGORY.replace("'", "''").trim().toLowerCase() + "%' " +
                                                            "   AND language like '" + activity.localResources.getString(R.string.language).trim() + "' " +
                                                            "   AND category_lower not like '%повторяющий рецепт%' " +
                                                            " ORDER BY rec_name_lower ";
                                                } else {
                                                    iSql = " SELECT * FROM myrecipes " +
                                                            " WHERE kitchen_lower like '%" + NAME_CATEGORY.replace("'", "''").trim().toLowerCase() + "%' " +
                                                            "   AND language like '" + activity.localResources.getString(R.string.language).trim() + "' " +
                                                            "   AND category_lower not like '%повторяющий рецепт%' " +
                                                            " ORDER BY rec_name_lower ";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An empty statement makes the rawQuery below throw, which ends the task
                        // with code 5.
                        iSql = "";
                    }

                    // i counts every matching row from 1, so after the loop it holds the total
                    // number of matches even though only rows inside the window are added.
                    int i = 0;
                    try {
                        c = db.rawQuery(iSql, null);
                        recipesInfoList.clear();

                        if (c.moveToFirst()) {
                            // Every page after the first starts with a page-up row labelled with
                            // the previous range. Example: on 201-300 with LimitRecipes 100 it
                            // reads 101 - 200.
                            if (MinRecId > 1) {
                                RecipesInfo rcInfo = new RecipesInfo(activity.localResources.getString(R.string.page_up) + ": " +
                                        String.valueOf(MinRecId - LimitRecipes) + " - " + String.valueOf(MaxRecId - LimitRecipes), "", "", "page_up", R.drawable.black, "", "", "", "", "", 0);
                                recipesInfoList.add(rcInfo);
                            }
                            do {
                                i++;

                                // Rows outside the window are counted but not built.
                                if (MinRecId <= i && i <= MaxRecId) {
                                    // Each recipe's images sit under
                                    // <cache>/folder/image/<date_add_rec>/<rec_id>; main.jpg in
                                    // that folder is the list image.
                                    String iFile = sDirectory_PATH + "/folder/image/" +
                                            c.getString(c.getColumnIndex("date_add_rec")) + "/" +
                                            c.getInt(c.getColumnIndex("rec_id"));

                                    if (bExist == true) {
                                        File filePath = new File(iFile + "/main.jpg");
                                        if (!filePath.exists()) { iLoadedImage += 1; }
                                    }

                                    String iTime = "";
                                    // Without a positive time value, two line breaks stand in for
                                    // the time text.
                                    if (c.getInt(c.getColumnIndex("time")) > 0) {
                                        iTime = String.valueOf(c.getInt(c.getColumnIndex("time"))) + " " + localResources.getString(R.string.text_info_full_7).toLowerCase();
                                    } else {
                                        iTime = "\n\n";
                                    }

                                    // Decides whether to show the "added" label. The add date is
                                    // checked first and the insert date only if that fails; either
                                    // date on or after the cutoff counts. An empty or unparsable
                                    // value leaves the label off, and dString1 keeps the date that
                                    // passed, shown as dd.MM.yyyy.
                                    bSuccess = false;
                                    try {
                                        if (c.getString(c.getColumnIndex("date_add_rec")).length() > 0) {
                                            String sStingDate = c.getString(c.getColumnIndex("date_add_rec"));
                                            Date dTempDate = dateFormat.parse(sStingDate);
                                            String dCurrentDate = dateFormat.format(calendar.getTime());
                                            dString1 = dTempDate;
                                            dString2 = dateFormat.parse(dCurrentDate);

                                            if (dString1.compareTo(dString2) >= 0) { bSuccess = true; }
                                        }
                                        if (bSuccess == false) {
                                            if (c.getString(c.getColumnIndex("insert_date")).length() > 0) {
                                                String sStingDate = c.getString(c.getColumnIndex("insert_date"));
                                                Date dTempDate = dateFormat.parse(sStingDate);
                                                String dCurrentDate = dateFormat.format(calendar.getTime());
                                                dString1 = dTempDate;
                                                dString2 = dateFormat.parse(dCurrentDate);

                                                if (dString1.compareTo(dString2) >= 0) { bSuccess = true; }
                                            }
                                        }
                                    } catch (Exception e) {
                                        bSuccess = false;
                                    }
                                    String iAddedRecipe = "";
                                    if (bSuccess == true) {
                                        iAddedRecipe = localResources.getString(R.string.text_info_full_6).toLowerCase() +
                                                ": " + dateFormat1.format(dString1);
                                    }

                                    // The state from Utility.GetState is built from the view
                                    // count, the favorite flag and both dates; the click handler
                                    // later reads its resource entry name.
                                    RecipesInfo rcInfo = new RecipesInfo(c.getString(c.getColumnIndex("rec_name")), iTime,
                                            iFile, "main.jpg", Utility.GetState(c.getInt(c.getColumnIndex("view_rec")), c.getInt(c.getColumnIndex("favorite")),
                                            c.getString(c.getColumnIndex("date_add_rec")), c.getString(c.getColumnIndex("insert_date")), "V"),
                                            c.getString(c.getColumnIndex("rec_id")), c.getString(c.getColumnIndex("date_add_rec")), c.getString(c.getColumnIndex("programm")),
                                            c.getString(c.getColumnIndex("category")), iAddedRecipe, 0);
                                    recipesInfoList.add(rcInfo);

                                    // Phase 1 progress: the load text with the number of rows read
                                    // so far.
                                    publishProgress("1." + activity.localResources.getString(R.string.load_list) + ": " + i);
                                }
                            } while (c.moveToNext());
                        }
                        // The task's own helper is closed only after the cursor is done with it.
                        c.close();
                        taskDbHelper.close();

                        // With no matches, a single informational row is shown, with state 0 and
                        // no folder.
                        if (i == 0) {
                            RecipesInfo rcInfo = new RecipesInfo(localResources.getString(R.string.no_recipes_category), "", "", "", 0, "", "", "", "", "", 0);
                            recipesInfoList.add(rcInfo);
                        } else {
                            // A page-down row is added when the matches extend past the window,
                            // its upper bound capped at the total. Example: on 101-200, 250
                            // matches give 201 - 250 and 350 matches give 201 - 300.
                            if (i > MaxRecId) {
                                String iTitle = "";
                                if (i > MaxRecId + LimitRecipes) {
                                    iTitle = activity.localResources.getString(R.string.page_down) + ": " +
                                            String.valueOf(MinRecId + LimitRecipes) + " - " + String.valueOf(MaxRecId + LimitRecipes);
                                } else {
                                    iTitle = activity.localResources.getString(R.string.page_down) + ": " +
                                            String.valueOf(MinRecId + LimitRecipes) + " - " + String.valueOf(i);
                                }

                                RecipesInfo rcInfo = new RecipesInfo(iTitle, "", "", "page_down", R.drawable.black, "", "", "", "", "", 0);
                                recipesInfoList.add(rcInfo);
                            }
                        }
                    } catch (Exception e) {
                        return 5;
                    }

                    iResult = 1;
                }

                // Phase 2 progress tells the UI the list is ready and sets the image progress
                // maximum to its size; it is sent even when the query was skipped.
                publishProgress("2." + recipesInfoList.size());

                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    return 3;
                } else {
                    int iPass = 0; boolean bDone = false;

                    // Up to three passes, so that images that failed to download are retried
                    do {
                        iPass++;

                        publishProgress("3." + 0);

                        // iListFile counts rows whose image exists by the end of this pass,
                        // whether already present or just downloaded.
                        int iListIndex = 0, iListFile = 0;
                        for (iListIndex = 0; iListIndex < recipesInfoList.size(); iListIndex++) {
                            try {
                                RecipesInfo rcInfo = recipesInfoList.get(iListIndex);
                                // Rows without a folder, the paging and empty-result rows, are
                                // skipped and never counted, so a list containing one of them
                                // always runs all three passes.
                                if (rcInfo.getFolder().toString().length() > 0) {
                                    // The folder is created first so the downloaded file can be
                                    // written into it.
                                    new File(rcInfo.getFolder()).mkdirs();
                                    File filePath = new File(rcInfo.getFolder() + "/" + rcInfo.getFile());
                                    if (filePath.exists()) {
                                        iListFile = iListFile + 1;
                                    } else {
                                        int iResultDownload = DownloadImage(rcInfo.getRecId(), activity.localResources.getString(R.string.language).trim(),
                                                rcInfo.getDateAddRec(), "main", filePath);
                                        if (iResultDownload == 1) {
                                            iListFile = iListFile + 1;
                                            // One fewer missing image.
                                            iLoadedImage--;
                                        }
                                    }
                                }

                                publishProgress("3." + iListIndex);

                                // Checked after each row, so cancel(false) takes effect within one
                                // download.
                                if (isCancelled()) { return 0; }
                            } catch (Exception e) {
                            }
                        }

                        if (iListFile >= recipesInfoList.size() || iPass >= 3) { bDone = true; }
                        if (isCancelled()) { return 0; }
                    }	while (bDone == false);
                }
            } catch (Exception e) { return 5; }

            return iResult;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // Dispatches on the phase digit; the payload is the text after the two-character
            // prefix.
            if (values[0].substring(0, 1).compareTo("1") == 0) {
                try {
                    // Falls back to the whole string if the payload cannot be cut out.
                    activity.tvProgressBarTextCategory.setText(values[0].substring(2));
                } catch (Exception e) {
                    activity.tvProgressBarTextCategory.setText(values[0]);
                }
            }

            if (values[0].substring(0, 1).compareTo("2") == 0) {
                // The layout manager and adapter are created only the first time a list is ready;
                // later runs reuse the bound adapter over the same recipesInfoList, which was
                // refilled in place.
                if (!isListLoadRecipes) {
                    activity.llProgresCategory.setVisibility(View.GONE);
                    activity.tvProgressBarTextCategory.setVisibility(View.GONE);
                    activity.pbProgressBarCategory.setVisibility(View.GONE);

                    rvRecipesCategory.setHasFixedSize(true);
                    mLayoutManager = new LinearLayoutManager(activity);
                    rvRecipesCategory.setLayoutManager(mLayoutManager);

                    mAdapter = new RecipesRecyclerAdapter(recipesInfoList);
                    rvRecipesCategory.setAdapter(mAdapter);

                    isListLoadRecipes = true;
                }

                activity.rvRecipesCategory.setVisibility(View.VISIBLE);
                // The payload here is the list size, used as the maximum; phase 3 then sends a row
                // index as the progress.
                activity.pbLoadedImageCategory.setMax(Integer.valueOf(values[0].substring(2).trim()));
                activity.pbLoadedImageCategory.setVisibility(View.VISIBLE);
            }

            if (values[0].substring(0, 1).compareTo("3") == 0) {
                try {
                    activity.pbLoadedImageCategory.setProgress(Integer.valueOf(values[0].substring(2).trim()));
                } catch (Exception e) {
                    activity.pbLoadedImageCategory.setProgress(0);
                }

                try {
                   if (activity.mAdapter != null) {
                        // Refreshes rows so the images downloaded so far appear.
                        activity.mAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {

                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Clearing the activity's reference means the next LoadDateListView starts a fresh
            // task.
            activity.myTaskCr = null;

            // Loading is over, so the display may sleep again.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Both 0 (no query this run) and 1 (list rebuilt) count as success and only hide the
            // progress views.
            if (result <= 1) {
                activity.llProgresCategory.setVisibility(View.GONE);
                activity.tvProgressBarTextCategory.setVisibility(View.GONE);
                activity.pbProgressBarCategory.setVisibility(View.GONE);

                activity.pbLoadedImageCategory.setVisibility(View.GONE);
                activity.pbLoadedImageCategory.setProgress(0);

                activity.tvErrorMessageCategory.setText("");
                activity.tvErrorMessageCategory.setVisibility(View.GONE);

                try {
                    if (activity.mAdapter != null) {
                        activity.mAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {

                }
            } else {
                activity.llProgresCategory.setVisibility(View.GONE);
                activity.tvProgressBarTextCategory.setVisibility(View.GONE);
                activity.pbProgressBarCategory.setVisibility(View.GONE);

                activity.pbLoadedImageCategory.setVisibility(View.GONE);
                activity.pbLoadedImageCategory.setProgress(0);

                // Each error code selects one message string.
                if (result == 2) {
                    activity.tvErrorMessageCategory.setText(localResources.getString(R.string.error_010));
                    activity.tvErrorMessageCategory.setVisibility(View.VISIBLE);
                }
                if (result == 3) {
                    activity.tvErrorMessageCategory.setText(localResources.getString(R.string.error_006));
                    activity.tvErrorMessageCategory.setVisibility(View.VISIBLE);
                }
                if (result == 4) {
                    activity.tvErrorMessageCategory.setText(localResources.getString(R.string.error_003));
                    activity.tvErrorMessageCategory.setVisibility(View.VISIBLE);
                }
                if (result == 5) {
                    activity.tvErrorMessageCategory.setText(localResources.getString(R.string.error_009));
                    activity.tvErrorMessageCategory.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            activity.llProgresCategory.setVisibility(View.GONE);
            activity.tvProgressBarTextCategory.setVisibility(View.GONE);
            activity.pbProgressBarCategory.setVisibility(View.GONE);
            activity.tvProgressBarTextCategory.setText("");

            activity.pbLoadedImageCategory.setVisibility(View.GONE);
            activity.pbLoadedImageCategory.setProgress(0);
        }
    }

    /**
     * Fetches one image over SOAP and writes it to filePath as JPEG. It returns 1 on success, 0
     * when the rec id is "0", 2 with no active connection, 6 when the call or the response
     * handling fails, and 7 when writing fails. It does blocking network I/O, so it is called from
     * doInBackground.
     */
    private int DownloadImage(String iRecId, String iLanguage, String iDateAddRec, String iType, File filePath) {
        int iResultDownload = 0;

        if (iRecId.compareTo("0") != 0) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(PhoneRecipesActivity.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, hence the null check.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                try {
                    SoapObject request = new SoapObject(iNAMESPACE, iMETHOD_NAME);
                    // Property names must match the parameter names of the service method; the
                    // password comes from a string resource.
                    request.addProperty("Password", localResources.getString(R.string.password));
                    request.addProperty("RecId", iRecId);
                    request.addProperty("Language", iLanguage);
                    request.addProperty("DateRecipes", iDateAddRec);
                    request.addProperty("Type", iType);
                    request.addProperty("iNumber", 0);

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    // dotNet makes ksoap2 encode the request in the form ASP.NET web services
                    // expect.
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);

                    HttpTransportSE transportSE = new HttpTransportSE(iURL);
                    transportSE.call(iSOAP_ACTION, envelope);

                    SoapObject solaObject = (SoapObject) envelope.getResponse();

                    String iImageBase64 = solaObject.getPropertyAsString("Image");

                    // The Image property carries Base64 text; decoding it to a Bitmap and
                    // recompressing at quality 100 stores the file as JPEG.
                    byte[] byteImage = Base64.decode(iImageBase64, Base64.DEFAULT);
                    // decodeByteArray returns null for bytes it cannot decode; compress then
                    // throws inside the inner try, giving code 7.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length);

                    // try-with-resources closes the stream before the delete in the catch runs.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.flush();
                        iResultDownload = 1;
                    } catch (Exception e) {
                        // A partly written file is removed so the next pass does not count it as
                        // present.
                        filePath.delete();
                        iResultDownload = 7;
                    }
                } catch (Exception e) {
                    iResultDownload = 6;
                }
            } else {
                iResultDownload = 2;
            }
        }

        return iResultDownload;
    }

    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float iPosition_X = event.getX();
        }
        // Returns true for every event.
        return true;
    }

    /**
     * Callback that RecyclerTouchListener delivers taps and long presses to, with the adapter
     * position of the row touched.
     */
    public static interface ClickListener{
		public void onClick(View view, int position);
		public void onLongClick(View view, int position);
	}

	/**
	 * Turns raw touch events on the RecyclerView into row clicks through a GestureDetector,
	 * without consuming them.
	 */
	class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
		private GestureDetector gestureDetector;
		private ClickListener clicklistener;

		public RecyclerTouchListener(Context context, final RecyclerView recycleView, final ClickListener clicklistener){
			this.clicklistener = clicklistener;
			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					// Returning true marks the up event of a single tap, which makes onTouchEvent
					// return true in onInterceptTouchEvent.
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					// Long presses arrive through this callback rather than the return value, so
					// they are resolved to a row here.
					View child = recycleView.findChildViewUnder(e.getX(), e.getY());
					if(child != null && clicklistener != null){
						clicklistener.onLongClick(child, recycleView.getChildAdapterPosition(child));
					}
				}

			});
		}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

			View child = rv.findChildViewUnder(e.getX(), e.getY());
			// Every event is fed to the detector, and only the tap-up event triggers onClick for
			// the row under the finger.
			if(child != null && clicklistener!=null && gestureDetector.onTouchEvent(e)){
				clicklistener.onClick(child, rv.getChildAdapterPosition(child));
			}

			// Returning false leaves the gesture to the RecyclerView, so scrolling still works.
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {

		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

		}
	}

    @Override
    public void onBackPressed() {
        // Stops image downloads before finishing; the slide-right animation mirrors the slide-left
        // used when opening a recipe.
        cancelTask();

        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    @Override
    public void onClick(View v) {
        // The header back button behaves like the system back key.
        if (v.getId() == R.id.iibBackCategory) {
            cancelTask();

            finish();
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
    }

    @Override
    protected void onResume() {
        // Returning from a recipe re-enables taps.
        VIEW_RECIPE = 0;
        // Checked on every resume because onAdClosed may have turned ads off.
        VisibleOrGonePub();

        if (REFRESH == 1) {
            REFRESH = 0;
            LoadDateListView();
        } else {
            // Runs only after a recipe was opened from this list; its state may have changed on
            // the other screen, so it is re-read.
            if (POSITION_LIST >= 0 && REC_ID.trim().length() > 0) {
                int iAlphaColor = R.drawable.state0;
                SQLiteDatabase db; Cursor c;
                // Values are bound as parameters, so quotes in the name need no escaping; the name
                // is matched as a prefix.
                String iSql = "SELECT * FROM myrecipes WHERE " +
                        "rec_id = ? " +
                        "and rec_name like ?  ";

                db = dbHelper.getWritableDatabase();
                c = db.rawQuery(iSql, new String[]{REC_ID.trim(), REC_NAME.trim() + "%"});
                // With several matches the last row's state wins; with none the row gets state0.
                if (c.moveToFirst()) {
                    do {
                        iAlphaColor = Utility.GetState(c.getInt(c.getColumnIndex("view_rec")),
                                c.getInt(c.getColumnIndex("favorite")),
                                c.getString(c.getColumnIndex("date_add_rec")),
                                c.getString(c.getColumnIndex("insert_date")), "V");
                    }	while (c.moveToNext());
                }
                c.close();
                db.close();

                try {
                    // A position that no longer exists, for example after a reload with fewer
                    // rows, throws and is ignored.
                    RecipesInfo rcInfo = recipesInfoList.get(POSITION_LIST);
                    rcInfo.setState(iAlphaColor);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }

                // Reruns the task; with isListLoadRecipes still true it skips the query and only
                // rechecks missing images.
                LoadDateListView();
            }
        }

        super.onResume();
    }
    
    @Override
    protected void onStop() {
        try {
            // Runs each time the screen is hidden; onResume opens the database again through
            // getWritableDatabase.
            dbHelper.close();
        } catch (Exception e) {
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the ad view, then asks for garbage collection, a hint the runtime may ignore.
        if (adView != null) adView.destroy();
        try {
            System.gc();
            Runtime.getRuntime().gc();
        } catch (Exception e) {
        }

        super.onDestroy();
    }
}
