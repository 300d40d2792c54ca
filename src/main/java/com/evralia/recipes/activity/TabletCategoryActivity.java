/*
 * Shows one page of recipes from the local SQLite table myrecipes as a landscape grid of five
 * tiles per row, chosen by a special list, a category or cuisine name, or a saved search, and
 * fetches missing chef images in the background. LoadFirstExecut builds the SQL and renders the
 * rows whose position falls between the static MinRecId and MaxRecId. While it renders,
 * SearchImage queues every recipe lacking a cached image in mImageLoaded; StartmyTask then hands
 * that queue to MyTask, which downloads each image over SOAP through DownloadImage into the
 * external cache and swaps it into the tile found by its generated view id. A search dialog stores
 * criteria in the mysearch table, GetWhereStringRecipes turns them into a WHERE clause, and
 * running the search opens this activity again with that clause as an extra. The paging arrows
 * shift the window by LimitRecipes and rebuild the page, cancelling the running task first.
 */
package com.evralia.recipes.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.evralia.recipes.R;
import com.evralia.recipes.other.DBHelper;
import com.evralia.recipes.other.Utility;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Most of the state is static, so the page window, the search clause and the last opened recipe
 * are shared by every instance, including the one a search starts.
 */
public class TabletCategoryActivity extends Activity implements View.OnClickListener{

	/**
	 * Endpoint constants that DownloadImage combines into one SOAP call: the namespace and method
	 * name build the request, the URL and action drive the transport.
	 */
	private final String iNAMESPACE = "http://service.example/";
	private final String iURL = "http://service.example/service.asmx?wsdl";
	private final String iSOAP_ACTION = "http://service.example/GetImage";
	private final String iMETHOD_NAME = "GetImage";
	
	/**
	 * Keys of each map in datas; ShowDialogSearch binds them in this order to the value text, the
	 * column name text and the minus icon of each saved-criteria row.
	 */
	final String ATTRIBUTE_COLUM_NAME = "colum_name";
	final String ATTRIBUTE_SEARCH_VALUE = "search_value";
	final String ATTRIBUTE_ID_IMAGE = "id_image";
	
	
	int COUNT_PREPAR = 0;
	
	int REC_OPEN = 0;
	
	int PositionTotal = 0;
	
	int FAVORID = 0;
	int FULL_SCREEN = 0;
	String APPLICATON = "";

	float fromPosition = 0;

	/**
	 * Built in LoadFirstExecut with a Configuration for the saved language, so every string read
	 * through it follows the in-app language choice rather than the device locale; it is null
	 * until LoadFirstExecut has run.
	 */
	Resources localResources;
	
	DBHelper dbHelper;
	/**
	 * The single image task for the current page; the task sets this back to null when it ends or
	 * is cancelled, which lets StartmyTask start a fresh one.
	 */
	MyTask myTask;
	
	/**
	 * Recipes on the current page whose chef image is not cached yet, each row holding the rec_id
	 * text at index 0 and the date folder at index 1; LoadedImageForCategory counts the filled
	 * rows, and SearchImage stops adding at 1000.
	 */
	private String[][] mImageLoaded;
	private int LoadedImageForCategory = 0; 
	
	TextView tvNameAppTabCategory;
	ImageButton ibBackTabCategory;
	ImageButton ibSearchTabCategory;
	ImageButton ibOurColectioTabCategory;
	ImageButton ibShopBasketTabCategory;
	ImageButton ibTableTabCategory;
	
	TextView tvErrorMessageTabCategory;
	ScrollView ScrollViewPrepar;
	LinearLayout llProgresVTabCategory;
	ProgressBar pbProgressBarTabCategory;
	TextView tvProgressBarTextTabCategory;
	
	LinearLayout llCategoryRecipesTabCategory;
	ImageView ivCookWithLoveTabCategory;
	
	/**
	 * Filled in onCreate and used by getDPI to turn design sizes into pixels for every generated
	 * tile.
	 */
	DisplayMetrics metrics;
	public static int COUNT_FAVORIT = 0;
	
	LinearLayout llAdsPubTabCategory;
	LinearLayout llAdsPubLeaderBoardTabCategory;
	
	AdView adViewMF;
	AdView adViewMFL;
	/**
	 * Ad state read from preferences in VisibleOrGonePub; isViewPub is switched off and saved when
	 * the user closes an ad.
	 */
	public static boolean isViewPub = true;
	public static int isCountViewPubDay = 0;
	public static String isViewPubDay = "";
	/**
	 * Starts as the search extra and, when that is not empty, is replaced by a SQL WHERE fragment
	 * rebuilt from the mysearch table.
	 */
	public static String isSearchWhere = "";
	public static String isViewNewRecipes = "";
	
	/**
	 * sArrayList backs the autocomplete suggestions of the search dialog and datas backs its list
	 * of saved criteria; both are cleared and refilled in place so the adapters built over them
	 * see new content.
	 */
	ArrayList<String> sArrayList = new ArrayList<String>();
	ArrayList<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
	
	Map<String, Object> ms;
	SimpleAdapter sAdapterS;
	ArrayAdapter<String> aAdapter;
	
	public static int DISING = 0;
	
	// variable for localisation
	public static String isLanguage = "";
	// variable for recipes grouping
	public static boolean isRecipesGrouping;
	
	// variable for search value
	public static final String EXT_SEARCH_TEXT = "search_text";
	// variable for category name
	public static final String EXT_NAME_CATEGORY = "name_category";
	// category name
	public static String NAME_CATEGORY = "";
	
	// recipes shown per page
	public static int LimitRecipes = 100;
	/**
	 * These are 1-based positions within the query result, not rec_id values: a page shows rows
	 * MinRecId through MaxRecId, so with LimitRecipes at 100 the second page covers rows 101 to
	 * 200.
	 */
	public static int MinRecId = 1;
	public static int MaxRecId = 100;
	
	/**
	 * rec_id of the recipe last opened from a tile; onResume uses it to refresh that tile's state
	 * icon when the user comes back.
	 */
	public static int iRecId = 0;
	/**
	 * Becomes true once a query has returned rows and the page was rendered, and is reset to false
	 * before each page rebuild.
	 */
	public static boolean isListLoadRecipes = false;
	
	public static boolean isDownloadAllImageToRecipes = false;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView; the keep-screen-on flag
		// stays until the image task finishes and clears it in onPostExecute.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	    metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    // getting data from settings
	    SharedPreferences mSettings = getSharedPreferences(this.getPackageName()+"_preferences", MODE_PRIVATE );
	    isLanguage = mSettings.getString( "isLanguage", "en" );
	    // getting recipes grouping preferences
	    isRecipesGrouping = mSettings.getBoolean( "isRecipesGrouping", true );

		// Create or open the database
	    try {
			// If the helper cannot be created the dialog is shown and onCreate returns before
			// setContentView, so no view or page is set up; the dialog's button then closes the
			// activity.
			dbHelper = new  DBHelper(this);
	    } catch (Exception e){
	    	try {
	    		createAndShowDialog(getString(R.string.sql_lite_exception), getString(R.string.recommendation) );
	    	} catch (Exception e2){
	    		// Fallback with fixed text for the case that reading the localized strings throws
	    		// as well.
	    		createAndShowDialog("Restart the application", "Updating." );
	    	}
			return;
	    }
		
		setContentView(R.layout.tablet_category);
		
		tvNameAppTabCategory = (TextView) findViewById(R.id.itvNameAppTabCategory); 
		ibBackTabCategory = (ImageButton) findViewById(R.id.iibBackTabCategory);
		ibSearchTabCategory = (ImageButton) findViewById(R.id.iibSearchTabCategory);
		ibOurColectioTabCategory = (ImageButton) findViewById(R.id.iibOurColectioTabCategory);
		ibShopBasketTabCategory = (ImageButton) findViewById(R.id.iibShopBasketTabCategory);
		ibTableTabCategory = (ImageButton) findViewById(R.id.iibTableTabCategory);
		
		tvErrorMessageTabCategory = (TextView) findViewById(R.id.itvErrorMessageTabCategory);
		ScrollViewPrepar = (ScrollView) findViewById(R.id.isvTabCategory);
		llProgresVTabCategory = (LinearLayout) findViewById(R.id.illProgresVTabCategory);
		pbProgressBarTabCategory = (ProgressBar) findViewById(R.id.ipbProgressBarTabCategory);
		tvProgressBarTextTabCategory = (TextView) findViewById(R.id.itvProgressBarTextTabCategory);
		
		llCategoryRecipesTabCategory = (LinearLayout) findViewById(R.id.illCategoryRecipesTabCategory);
		ivCookWithLoveTabCategory = (ImageView) findViewById(R.id.iivCookWithLoveTabCategory);
		
		llAdsPubTabCategory = (LinearLayout) findViewById(R.id.illAdsPubTabCategory);
		llAdsPubLeaderBoardTabCategory = (LinearLayout) findViewById(R.id.illAdsPubLeaderBoardTabCategory);
		
		// All five toolbar buttons share this activity's onClick, which switches on the view id.
		ibBackTabCategory.setOnClickListener(this);
		ibSearchTabCategory.setOnClickListener(this);
		ibOurColectioTabCategory.setOnClickListener(this);
		ibShopBasketTabCategory.setOnClickListener(this);
		ibTableTabCategory.setOnClickListener(this);
		
		// The progress panel stays hidden until the image task links and shows it.
		llProgresVTabCategory.setVisibility(View.GONE);
		
		// getting search string for later searching
		Bundle b = getIntent().getExtras();
		// Both extras are expected: callers pass EXT_SEARCH_TEXT, empty when browsing a category,
		// and EXT_NAME_CATEGORY, empty for a search; LoadFirstExecut calls trim on the search
		// text, so a missing extra would throw there.
		isSearchWhere = b.getString(EXT_SEARCH_TEXT); 
		
		// getting category to view calling recipes from
		NAME_CATEGORY = b.getString(EXT_NAME_CATEGORY);
		
		// The basket icon and the ad slots are set up before the page, since building the page can
		// take long for large results.
		setCountProductBasket( ibShopBasketTabCategory );
		
		VisibleOrGonePub("");
		
		// first partition of recipes for first execution and total settings
		MinRecId = 1;
		// MinRecId and MaxRecId are static and would otherwise keep the page of an earlier
		// instance; resetting them here makes each launch start on rows 1 to LimitRecipes.
		MaxRecId = LimitRecipes;
		isListLoadRecipes = false;
		LoadFirstExecut();
    	
	}
	
    /**
     * Converts density-independent units to pixels by scaling with densityDpi over the 160 dpi
     * baseline; the multiplication comes first so integer division loses little, e.g. 200 at 320
     * dpi gives 200*320/160 = 400, and at 240 dpi gives 300.
     */
    public static int getDPI(int iDPI, DisplayMetrics metrics){
    	return iDPI * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    private void VisibleOrGonePub(String sAction){
   	 // Decides whether the two banner slots show ads and, if they do, requests both; any exception
   	 // is swallowed and the slots keep their current visibility.
   	 try {
    		// Today's date as yyyyMMdd, compared with the stored day so the daily counter only
    		// suppresses ads on that same calendar day.
    		Calendar calendar = Calendar.getInstance();
    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyyMMdd");
    		String sDayNew = simpleDateFormat.format(calendar.getTime());
   		    		 
   		 SharedPreferences mSettings = getSharedPreferences(this.getPackageName()+"_preferences", MODE_PRIVATE );
   		 isViewPub = mSettings.getBoolean( "isViewPub", true );
   		 isViewPubDay = mSettings.getString( "isViewPubDay", "" );
   		 isCountViewPubDay = mSettings.getInt( "isCountViewPubDay", 0 );
   		 // Ads are suppressed when a day is stored, it equals today and the counter for that day
   		 // is at least 1; otherwise the saved isViewPub flag decides.
   		 if ((isViewPubDay.length() > 0) && (sDayNew.compareTo(isViewPubDay) == 0) && (isCountViewPubDay >= 1)){
   			 isViewPub = false;
   		 }
   		 
   		 if (isViewPub) {
   			 // The container stays hidden until onAdLoaded fires, so a failed request leaves no
   			 // empty banner space.
   			 llAdsPubTabCategory.setVisibility(View.GONE);
   	    		
   	    		adViewMF = (com.google.android.gms.ads.AdView) findViewById(R.id.iAdViewTabCategory);
   	    		com.google.android.gms.ads.AdRequest adRequestMF = new com.google.android.gms.ads.AdRequest.Builder()
   	    		.build();

   	    		adViewMF.loadAd(adRequestMF);
   	    		adViewMF.setAdListener(new com.google.android.gms.ads.AdListener() {

   	    			  @Override
   	    			  public void onAdLoaded() {
   	    				llAdsPubTabCategory.setVisibility(View.VISIBLE);
   	    			  }
   	    			  
   	    			  public void onAdLeftApplication() {
   	    			  }
   	    			  
   	    			  // Closing this banner hides and destroys both ad views and saves isViewPub
   	    			  // as false, so VisibleOrGonePub keeps ads off on later visits.
   	    			  @Override
   	    			  public void onAdClosed() {
   	    					llAdsPubTabCategory.setVisibility(View.GONE);
   	    					llAdsPubLeaderBoardTabCategory.setVisibility(View.GONE);
   	    					if (adViewMF != null) {
   	    						adViewMF.destroy();
   	    			        }
   	    			        if (adViewMFL != null) {
   	    			        	adViewMFL.destroy();
   	    			        }
   	    			        
   	    			        isViewPub = false;
   	    			     SharedPreferences mSettings = getSharedPreferences(TabletCategoryActivity.this.getPackageName()+"_preferences",MODE_PRIVATE); 
   	    			     SharedPreferences.Editor mEditorGo = mSettings.edit();
   	    			     mEditorGo.putBoolean("isViewPub", isViewPub);
   	    			     mEditorGo.commit();
   	    			  }
   	    			}); 

   	    		llAdsPubLeaderBoardTabCategory.setVisibility(View.GONE);
   	    		
   	    		// The leaderboard slot follows the same pattern: hidden until loaded, and closing
   	    		// it turns off both banners for good.
   	    		adViewMFL = (com.google.android.gms.ads.AdView) findViewById(R.id.iAdViewLeaderBoardSecondTabCategory);
   	    		com.google.android.gms.ads.AdRequest adRequestMFL = new com.google.android.gms.ads.AdRequest.Builder()
   	    		.build();

   	    		adViewMFL.loadAd(adRequestMFL);
   	    		adViewMFL.setAdListener(new com.google.android.gms.ads.AdListener() {

   	    			  @Override
   	    			  public void onAdLoaded() {
   	    				llAdsPubLeaderBoardTabCategory.setVisibility(View.VISIBLE);
   	    			  }
   	    			  
   	    			  public void onAdLeftApplication() {
   	    			  }
   	    			  
   	    			  @Override
   	    			  public void onAdClosed() {
   	    					llAdsPubTabCategory.setVisibility(View.GONE);
   	    					llAdsPubLeaderBoardTabCategory.setVisibility(View.GONE);
   	    					if (adViewMF != null) {
   	    						adViewMF.destroy();
   	    			        }
   	    			        if (adViewMFL != null) {
   	    			        	adViewMFL.destroy();
   	    			        }
   	    			        
   	    			        isViewPub = false;
   	    			     SharedPreferences mSettings = getSharedPreferences(TabletCategoryActivity.this.getPackageName()+"_preferences",MODE_PRIVATE); 
   	    			     SharedPreferences.Editor mEditorGo = mSettings.edit();
   	    			     mEditorGo.putBoolean("isViewPub", isViewPub);
   	    			     mEditorGo.commit();
   	    			  }
   	    			}); 

   		 } else {
			// With ads off both containers are hidden and no request is made.
			llAdsPubTabCategory.setVisibility(View.GONE);
   	    	llAdsPubLeaderBoardTabCategory.setVisibility(View.GONE);
   		 }
   	 } catch (Exception e) {
   		 
   	 }
    }

    // dialog to manage error message SQLiteDatabase (close the application)
    private void createAndShowDialog(String p_message, String p_title) {
  
      // Modal error dialog whose only button finishes the activity; onCreate uses it when the
      // database cannot be opened.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
  
      builder.setMessage(p_message);
      builder.setTitle(p_title);
      builder.setPositiveButton(R.string.yes,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
         	 finish();
        	 return;
          }
         });
      AlertDialog dialog = builder.create();
      dialog.show();
    }
    
    // manage first screen upload recipes 
    private void LoadFirstExecut() {
    	// Rebuilds the whole page: clear old tiles, scroll to the top, reload language settings,
    	// build the SQL for the current mode, render the rows in the current window, add paging
    	// arrows, then start the image task; the arrow handlers call it again after moving the
    	// window.
    	tvErrorMessageTabCategory.setVisibility(View.GONE);
    	ScrollViewPrepar.pageScroll(ScrollView.FOCUS_UP);
		ScrollViewPrepar.fullScroll(ScrollView.FOCUS_UP);
		
    	llCategoryRecipesTabCategory.removeAllViews();
    	llCategoryRecipesTabCategory.setGravity(Gravity.CENTER);
    	
    	// Scrolling again after removeAllViews makes the emptied page start at the top before new
    	// tiles arrive.
    	ScrollViewPrepar.pageScroll(ScrollView.FOCUS_UP);
		ScrollViewPrepar.fullScroll(ScrollView.FOCUS_UP);
    	
		// getting data from settings
	    SharedPreferences mSettings = getSharedPreferences(this.getPackageName()+"_preferences", MODE_PRIVATE );
	    isLanguage = mSettings.getString( "isLanguage", "en" );
	    // getting recipes grouping preferences
	    isRecipesGrouping = mSettings.getBoolean( "isRecipesGrouping", true );
		
	    Resources res = getResources();
	    // Locale.setDefault also changes the process-wide default locale; the Configuration built
	    // here carries only that locale into localResources.
	    Locale locale = new Locale(isLanguage);
	    Locale.setDefault(locale);
	    Configuration  configuration = new Configuration();
	    configuration.locale = locale;
	    localResources = new Resources( res.getAssets(), res.getDisplayMetrics(), configuration );
	    
	    // the search condition is built from the saved search criteria
	    if (isSearchWhere.trim().length() > 0) {
	        // A non-empty search extra is replaced by the clause rebuilt from the mysearch table,
	        // so the results follow the stored criteria rather than the raw extra text.
	        isSearchWhere = GetWhereStringRecipes();
	    }
	    
	    if (isSearchWhere.toString().trim().length() > 0) {
	        // Search results get the localized found title, category pages show the category name.
	        tvNameAppTabCategory.setText(localResources.getString(R.string.found)); 	
	    } else {
	        tvNameAppTabCategory.setText(NAME_CATEGORY); 	
	    }	    	    		
	    
	    ivCookWithLoveTabCategory.setVisibility(View.VISIBLE);
		ImageLoader imageLoaderCookWithLove = ImageLoader.getInstance();
		imageLoaderCookWithLove.init(ImageLoaderConfiguration.createDefault(this));
		// The banner resource name joins a prefix with the language code read from localResources,
		// so each language can have its own image; getIdentifier gives 0 when no such drawable
		// exists.
		String imgUri_CookWithLove = "drawable://" + getResources().getIdentifier("cook_with_love_"+localResources.getString(R.string.language),"drawable", getPackageName());
		imageLoaderCookWithLove.displayImage(imgUri_CookWithLove, ivCookWithLoveTabCategory);
	    
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    Calendar calendar = Calendar.getInstance();
		// The calendar is moved 90 days back before any formatting, so sDateLimit and the later
		// dayCur both stand for the start of the new-recipes window, not today.
		calendar.add(Calendar.DATE, -90);
	    SimpleDateFormat simpleDateFormatNew = new SimpleDateFormat( "yyyyMMdd");
	    SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "dd.MM.yyyy");
	    // yyyyMMdd strings sort in date order, which lets SQL compare date_add_rec against
	    // sDateLimit as plain text.
	    String sDateLimit = simpleDateFormatNew.format(calendar.getTime());
	    // recipes search criteria string (depending on location)
	    String sRecipesRecIds = "";
	    try {
	    	// The mode comes from comparing the category name with localized labels: favorite,
	    	// cook later and already cooked select favorite values 1, 2 and 3; new recipes filter
	    	// by date; all recipes has no extra filter; otherwise a saved search, then category or
	    	// cuisine by isRecipesGrouping. Each branch limits to the current language and
	    	// excludes rows whose category_lower contains the fixed marker text.
	    	if (NAME_CATEGORY.compareTo(localResources.getString( R.string.favorite )) == 0) {
		    	sRecipesRecIds = " SELECT * FROM myrecipes " +
		    					 " WHERE language like '" + localResources.getString(R.string.language).trim() + "' " +
		    					 "   AND favorite = 1 " +
		    					 "   AND category_lower not like '%повторяющий рецепт%' " +
		    					 " ORDER BY rec_name_lower ";
		    } else {
		    	if (NAME_CATEGORY.compareTo(localResources.getString( R.string.cook_later )) == 0) {
			    	sRecipesRecIds = " SELECT * FROM myrecipes " +
			    					 " WHERE language like '" + localResources.getString(R.string.language).trim() + "' " +
			    					 "   AND favorite = 2 " +
			    					 "   AND category_lower not like '%повторяющий рецепт%' " +
			    					 " ORDER BY rec_name_lower ";
			    } else {
			    	if (NAME_CATEGORY.compareTo(localResources.getString( R.string.already_cooked )) == 0) {
				    	sRecipesRecIds = " SELECT * FROM myrecipes " +
				    					 " WHERE language like '" + localResources.getString(R.string.language).trim() + "' " +
				    					 "   AND favorite = 3 " +
				    					 "   AND category_lower not like '%повторяющий рецепт%' " +
				    					 " ORDER BY rec_name_lower ";
				    } else {
					    if (NAME_CATEGORY.compareTo(localResources.getString( R.string.new_rec )) == 0) {
					    	sRecipesRecIds = " SELECT * FROM myrecipes " +
					    					 " WHERE language like '" + localResources.getString(R.string.language).trim() + "' " +
					    					 "   AND date_add_rec >= '" + sDateLimit + "' " +
					    					 "   AND category_lower not like '%повторяющий рецепт%' " +
					    					 " ORDER BY date_add_rec desc, rec_name_lower ";
					    } else {
					    	if (NAME_CATEGORY.compareTo(localResources.getString( R.string.all_rec )) == 0) {
						    	sRecipesRecIds = " SELECT * FROM myrecipes " +
						    					 " WHERE language like '" + localResources.getString(R.string.language).trim() + "' " +
						    					 "   AND category_lower not like '%повторяющий рецепт%' " +
						    					 " ORDER BY rec_name_lower ";
						    } else {
						    	// The clause from GetWhereStringRecipes is lower-cased again and
						    	// combined with the same language filter.
						    	if (isSearchWhere.toString().trim().length() > 0) {
							    	sRecipesRecIds = " SELECT * FROM myrecipes " +
							    					 " WHERE " + isSearchWhere.trim().toLowerCase() + " " +
							    					 "  AND language like '" + localResources.getString(R.string.language).trim() + "' " +
							    					 "   AND category_lower not like '%повторяющий рецепт%' " +
							    					 " ORDER BY rec_name_lower ";
						    	} else {
						    		// The name is trimmed, lower-cased and has its quotes doubled
						    		// before it goes into a LIKE pattern, so a name such as chef's
						    		// special becomes chef''s special and matches as a substring
						    		// of category_lower or kitchen_lower.
						    		if (isRecipesGrouping) {
							    		// look for recipes by category and language, excluding repeated recipes
								    	sRecipesRecIds = " SELECT * FROM myrecipes " +
					  					 				 " WHERE category_lower like '%"+NAME_CATEGORY.trim().toLowerCase().replace("'", "''")+"%' " +
								    					 "   AND language like '" + localResources.getString(R.string.language).trim() + "' " +
		    					 				 		 "   AND category_lower not like '%повторяющий рецепт%' " +
					  					 				 " ORDER BY rec_name_lower ";
							    	     
						    		} else {
							    		// look for recipes by cuisine and language, excluding repeated recipes
								    	sRecipesRecIds = " SELECT * FROM myrecipes " +
					  					 				 " WHERE kitchen_lower like '%"+NAME_CATEGORY.trim().toLowerCase().replace("'", "''")+"%' " +
								    					 "   AND language like '" + localResources.getString(R.string.language).trim() + "' " +
		    					 				 		 "   AND category_lower not like '%повторяющий рецепт%' " +
					  					 				 " ORDER BY rec_name_lower ";
						    		}
						    	}
						    }
					    }
				    }
			    }
		    }
	    } catch (Exception e) {}
    	
	    // The download queue is emptied for each page; SearchImage fills it while the tiles are
	    // built below, so it has to be reset before the loop and read by the task only after it.
	    LoadedImageForCategory = 0;
	    mImageLoaded = new String[1000][2];

	    int iRows = 0;
	    
		LinearLayout llCategoryAllRecipesCross = new LinearLayout(this);
	    Cursor c = db.rawQuery(sRecipesRecIds, null);
	    if (c.moveToFirst()) {
	    	// Five tiles per grid row; iRow counts tiles in the row being filled and goes back to
	    	// 0 when the row is added.
	    	final int MAX_ROW = 5;
	        int iRow = 0;
	        
	       	// An up arrow is only shown past the first page; on rows 101 to 200 its label reads 1
	       	// - 100 and its handler moves the window back there.
	       	if (MinRecId > 1) {
	       		// put arrow UP
				llCategoryAllRecipesCross = new LinearLayout(this);
				llCategoryAllRecipesCross.setOrientation(LinearLayout.HORIZONTAL);
				llCategoryAllRecipesCross.setGravity(Gravity.FILL);
				llCategoryAllRecipesCross.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
			    
			    LinearLayout llCategoryArrorUp = new LinearLayout(this);
			    llCategoryArrorUp.setOrientation(LinearLayout.VERTICAL);
			    llCategoryArrorUp.setPadding(5, 0, 5, 10);
			    llCategoryArrorUp.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v) {
					try {
						// stopping process loading images
						cancelTask();
						
						// resetting rec_id to select partitions
						MinRecId = MinRecId - LimitRecipes;
						MaxRecId = MaxRecId - LimitRecipes;
						isListLoadRecipes = false;
						LoadFirstExecut();
					} catch (Exception e) {}
		    		}
			    });
			    
			    ImageView ivCategoryArrorUp = new ImageView(this);
			    
			    ivCategoryArrorUp.setImageResource(R.drawable.page_up);
			    ivCategoryArrorUp.setBackgroundColor(Color.parseColor("#effbfb"));
			    ivCategoryArrorUp.setLayoutParams(new LinearLayout.LayoutParams(TabletCategoryActivity.getDPI( 200 ,metrics), TabletCategoryActivity.getDPI( 100 ,metrics), 1));
			    llCategoryArrorUp.addView(ivCategoryArrorUp);
			    
			    TextView tvCategoryLable = new TextView(this);
			    tvCategoryLable.setTextSize(12);
			    tvCategoryLable.setTextColor(Color.BLACK);
			    tvCategoryLable.setBackgroundColor(Color.parseColor("#ddeded"));
			    tvCategoryLable.setGravity(Gravity.CENTER);
			    tvCategoryLable.setText(localResources.getString(R.string.page_up) + ": " + String.valueOf(MinRecId - LimitRecipes) + " - " + String.valueOf(MaxRecId - LimitRecipes));
			    tvCategoryLable.setLines(2);
			    tvCategoryLable.setTypeface(null, Typeface.ITALIC);
			    tvCategoryLable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, TabletCategoryActivity.getDPI(30, metrics)));
			    llCategoryArrorUp.addView(tvCategoryLable);
			    
			    llCategoryArrorUp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				
			    llCategoryAllRecipesCross.addView(llCategoryArrorUp);
			    llCategoryAllRecipesCross.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			    llCategoryRecipesTabCategory.addView(llCategoryAllRecipesCross);
	       	}
	       	
    		LinearLayout llCategoryAllRecipes = new LinearLayout(this);
	    	// Every row is walked, even outside the window, so iRows ends as the total result
	    	// count that decides the down arrow and the empty message.
	    	do {
	    		// count all rows to manage page up / page down
	    		iRows = iRows + 1;
	    		// Only rows whose 1-based position is inside the window become tiles.
	    		if ((MinRecId <= iRows) && (iRows <= MaxRecId)) {
	    			// Copied into a final local so each tile's click handler keeps its own recipe
	    			// id.
	    			final int FiRecId = c.getInt(c.getColumnIndex("rec_id"));
			        Date dayNew = null;
			        String recipes_date_add = null;
			        
					// date to manage and view new recipes
					boolean bCheckDay = false; 
		            try {
		                // A null or empty date_add_rec leaves bCheckDay false; the null case and
		                // parse errors are caught here.
		                recipes_date_add = c.getString(c.getColumnIndex("date_add_rec"));
		                if (recipes_date_add.length() > 0) {
			            	dayNew = simpleDateFormatNew.parse(recipes_date_add);
			            	Date dayCur;
							try {
								dayCur = simpleDateFormatNew.parse(simpleDateFormatNew.format(calendar.getTime()));
			    	        	// dayCur is the date 90 days back, so a tile counts as new when
			    	        	// its recipe was added on or after that day; it then shows the
			    	        	// date as dd.MM.yyyy.
			    	        	if (dayNew.compareTo(dayCur) >= 0) {
			    	        		bCheckDay = true;
			    	        	}
							} catch (Exception e) {}
		                }
		            } catch (Exception e) {}
					
		            // A new horizontal row starts with the first tile after each completed row.
		            if (iRow == 0) {
		            	llCategoryAllRecipes = new LinearLayout(this);
						llCategoryAllRecipes.setOrientation(LinearLayout.HORIZONTAL);
						llCategoryAllRecipes.setGravity(Gravity.FILL);
						llCategoryAllRecipes.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		            }
		            
				    LinearLayout llCategorySquare = new LinearLayout(this);
				    llCategorySquare.setOrientation(LinearLayout.VERTICAL);
				    llCategorySquare.setPadding(5, 0, 5, 10);
				    // Opening a recipe cancels the image task first and remembers the id in iRecId
				    // for onResume; the id travels as a string extra named rec_id.
				    llCategorySquare.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							try {
								// stopping process loading images
								cancelTask();
									
								iRecId = FiRecId;
								
		        				Intent intent = new Intent();
								intent.setClass(TabletCategoryActivity.this, TabletCompositionActivity.class);
								intent.putExtra("rec_id", String.valueOf(FiRecId));
								startActivity(intent);
						        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
							} catch (Exception e) {}
						 }
					});
					ImageView ivCategorySquareReceptImage = new ImageView(this);
					// SearchImage returns the bitmap to show now and, as a side effect, queues
					// recipes without a cached image into mImageLoaded.
					ivCategorySquareReceptImage.setImageBitmap(SearchImage(c.getString(c.getColumnIndex("rec_id")), c.getString(c.getColumnIndex("date_add_rec"))));
					// The image view id is the digit 3 followed by the rec_id padded to eight
					// digits, e.g. rec_id 42 gives 300000042; onProgressUpdate finds the tile by
					// the same formula. When the joined number exceeds the int range the parse
					// throws and the view keeps no such id.
					try {ivCategorySquareReceptImage.setId(Integer.valueOf("3" + String.format("%08d", c.getInt(c.getColumnIndex("rec_id")))));} catch (Exception e) {}
					ivCategorySquareReceptImage.setBackgroundColor(Color.parseColor("#effbfb"));
					ivCategorySquareReceptImage.setLayoutParams(new LinearLayout.LayoutParams(TabletCategoryActivity.getDPI( 200 ,metrics), TabletCategoryActivity.getDPI( 200 ,metrics), 1));
					llCategorySquare.addView(ivCategorySquareReceptImage);
					
					TextView tvCategorySquareReceptName = new TextView(this);
					tvCategorySquareReceptName.setTextSize(12);
					tvCategorySquareReceptName.setTextColor(Color.BLACK);
					tvCategorySquareReceptName.setBackgroundColor(Color.parseColor("#ddeded"));
					tvCategorySquareReceptName.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
					tvCategorySquareReceptName.setText(c.getString(c.getColumnIndex("rec_name")));
					tvCategorySquareReceptName.setLines(2);
					tvCategorySquareReceptName.setTypeface(null, Typeface.ITALIC);
					tvCategorySquareReceptName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, TabletCategoryActivity.getDPI( 30 ,metrics)));
					llCategorySquare.addView(tvCategorySquareReceptName);
	    	        
	    	        TextView tvCategorySquareReceptCategory3 = new TextView(this);
	    	        tvCategorySquareReceptCategory3.setTextSize(10);
	    	        tvCategorySquareReceptCategory3.setTextColor(Color.parseColor("#605a5d"));
	    	        tvCategorySquareReceptCategory3.setBackgroundColor(Color.parseColor("#ddeded"));
	    	        tvCategorySquareReceptCategory3.setGravity(Gravity.LEFT);
	    	        tvCategorySquareReceptCategory3.setText(c.getString(c.getColumnIndex("category")));
	    	        tvCategorySquareReceptCategory3.setLines(1);
	    	        tvCategorySquareReceptCategory3.setPadding(10, 0, 0, 0);
	    	        tvCategorySquareReceptCategory3.setTypeface(null, Typeface.ITALIC);
	    	        tvCategorySquareReceptCategory3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, TabletCategoryActivity.getDPI( 15 ,metrics)));
	    	        llCategorySquare.addView(tvCategorySquareReceptCategory3);
	    	        
	    	        
	    	        LinearLayout llCategoryListScripts = new LinearLayout(this);
				    LinearLayout llCategoryDateNew = new LinearLayout(this);
				    llCategoryDateNew.setOrientation(LinearLayout.HORIZONTAL);
				    llCategoryDateNew.setGravity(Gravity.FILL);
				    llCategoryDateNew.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, TabletCategoryActivity.getDPI( 15 ,metrics)));
				    
				    
					// manage date to view new recipes
					TextView tvCategorySquareReceptDate = new TextView(this);
					tvCategorySquareReceptDate.setTextSize(10);
					tvCategorySquareReceptDate.setTextColor(Color.parseColor("#605a5d"));
					tvCategorySquareReceptDate.setBackgroundColor(Color.parseColor("#ddeded"));
					tvCategorySquareReceptDate.setGravity(Gravity.LEFT);
					if (bCheckDay) {   	 	      		
						tvCategorySquareReceptDate.setText(localResources.getString(R.string.text_info_full_6_small) + ": " + simpleDateFormat.format(dayNew));
					} else {
						tvCategorySquareReceptDate.setText("");	
					}
					tvCategorySquareReceptDate.setLines(1);
					tvCategorySquareReceptDate.setPadding(2, 0, 2, 0);
					tvCategorySquareReceptDate.setTypeface(null, Typeface.ITALIC);
					tvCategorySquareReceptDate.setLayoutParams(new LinearLayout.LayoutParams(TabletCategoryActivity.getDPI( 80 ,metrics), TabletCategoryActivity.getDPI( 15 ,metrics), 1));
					llCategoryDateNew.addView(tvCategorySquareReceptDate);
					
					ImageView ivCategorySquareReceptState = new ImageView(this);
					// The state icon is chosen by Utility.GetState from the row's view count,
					// favorite value and both dates.
					ivCategorySquareReceptState.setImageResource(Utility.GetState(c.getInt(c.getColumnIndex("view_rec")),c.getInt(c.getColumnIndex("favorite")),c.getString(c.getColumnIndex("date_add_rec")),c.getString(c.getColumnIndex("insert_date")), "H"));
					// set state
					try {ivCategorySquareReceptState.setId(Integer.valueOf("4" + String.format("%08d", c.getInt(c.getColumnIndex("rec_id")))));} catch (Exception e) {}
					ivCategorySquareReceptState.setBackgroundColor(Color.parseColor("#ddeded"));
					ivCategorySquareReceptState.setLayoutParams(new LinearLayout.LayoutParams(TabletCategoryActivity.getDPI( 60 ,metrics), TabletCategoryActivity.getDPI( 15 ,metrics), 1));
					llCategoryDateNew.addView(ivCategorySquareReceptState);
					
					TextView tvCategorySquareTime = new TextView(this);
					tvCategorySquareTime.setTextSize(10);
					tvCategorySquareTime.setTextColor(Color.parseColor("#605a5d"));
					tvCategorySquareTime.setBackgroundColor(Color.parseColor("#ddeded"));
					tvCategorySquareTime.setGravity(Gravity.RIGHT);
					// A cooking time of 0 or less leaves the label empty.
					if (c.getInt(c.getColumnIndex("time")) > 0) {  	        		
						tvCategorySquareTime.setText(String.valueOf(c.getInt(c.getColumnIndex("time"))) + " " + localResources.getString(R.string.text_info_full_7).toLowerCase());	
					} else {
						tvCategorySquareTime.setText("");	
					}
					tvCategorySquareTime.setLines(1);
					tvCategorySquareTime.setPadding(0, 0, 5, 0);
					tvCategorySquareTime.setTypeface(null, Typeface.ITALIC);
					tvCategorySquareTime.setLayoutParams(new LinearLayout.LayoutParams(TabletCategoryActivity.getDPI( 60 ,metrics), TabletCategoryActivity.getDPI( 15 ,metrics), 1));
					llCategoryDateNew.addView(tvCategorySquareTime);
					
					llCategorySquare.addView(llCategoryDateNew);
					llCategorySquare.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				    
				    llCategoryAllRecipes.addView(llCategorySquare);
				    iRow = iRow + 1;
				    // A full row of five is added to the page and counting restarts.
				    if (iRow == MAX_ROW){
				    	llCategoryAllRecipes.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					    llCategoryRecipesTabCategory.addView(llCategoryAllRecipes);
					    iRow = 0;
				    }
	    		}
			} while (c.moveToNext());
	    	
	    	// additional cells
	    	if ((iRow > 0) && (iRow < MAX_ROW)) {
	    		while (iRow < MAX_ROW) {
	    			LinearLayout llCategorySquare = new LinearLayout(this);
				    llCategorySquare.setOrientation(LinearLayout.VERTICAL);
				    llCategorySquare.setPadding(5, 0, 5, 10);
					
					ImageView ivCategorySquareReceptImage = new ImageView(this);
					ivCategorySquareReceptImage.setImageResource(R.drawable.black);
					ivCategorySquareReceptImage.setBackgroundColor(Color.parseColor("#ffffff"));
					ivCategorySquareReceptImage.setLayoutParams(new LinearLayout.LayoutParams(TabletCategoryActivity.getDPI( 200 ,metrics), TabletCategoryActivity.getDPI( 200 ,metrics), 1));
					llCategorySquare.addView(ivCategorySquareReceptImage);
					
					TextView tvCategorySquareReceptName = new TextView(this);
					tvCategorySquareReceptName.setTextSize(10);
					tvCategorySquareReceptName.setTextColor(Color.BLACK);
					tvCategorySquareReceptName.setBackgroundColor(Color.parseColor("#ffffff"));
					tvCategorySquareReceptName.setGravity(Gravity.CENTER);
					tvCategorySquareReceptName.setText("");
					tvCategorySquareReceptName.setTypeface(null, Typeface.ITALIC);
					tvCategorySquareReceptName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, TabletCategoryActivity.getDPI( 35 ,metrics)));
					llCategorySquare.addView(tvCategorySquareReceptName);
	    	        
					llCategorySquare.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				    llCategoryAllRecipes.addView(llCategorySquare);
				    
				    iRow = iRow + 1;
	    		}
				llCategoryAllRecipes.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			    llCategoryRecipesTabCategory.addView(llCategoryAllRecipes);
			    iRow = 0;
	    	}
			isListLoadRecipes = true;
	    }                      			    
	    
	    // Cursor and database are closed before the task starts; the task works only from
	    // mImageLoaded.
	    c.close();
	    db.close();
	    
	    // When the query returned no row at all a single message tile is shown, worded for a
	    // search or for an empty category.
	    if (iRows == 0) {
			// no recipes found
			llCategoryAllRecipesCross = new LinearLayout(this);
			llCategoryAllRecipesCross.setOrientation(LinearLayout.HORIZONTAL);
			llCategoryAllRecipesCross.setGravity(Gravity.FILL);
			llCategoryAllRecipesCross.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
			
		    LinearLayout llCategoryArrorUp = new LinearLayout(this);
		    llCategoryArrorUp.setOrientation(LinearLayout.VERTICAL);
		    llCategoryArrorUp.setPadding(5, 0, 5, 10);
		    
		    ImageView ivCategoryArrorUp = new ImageView(this);
		    
		    ivCategoryArrorUp.setImageResource(R.drawable.black);
		    ivCategoryArrorUp.setBackgroundColor(Color.parseColor("#effbfb"));
		    ivCategoryArrorUp.setLayoutParams(new LinearLayout.LayoutParams(TabletCategoryActivity.getDPI( 200 ,metrics), TabletCategoryActivity.getDPI( 200 ,metrics), 1));
		    llCategoryArrorUp.addView(ivCategoryArrorUp);
		    
		    TextView tvCategoryLable = new TextView(this);
		    tvCategoryLable.setTextSize(12);
		    tvCategoryLable.setTextColor(Color.BLACK);
		    tvCategoryLable.setBackgroundColor(Color.parseColor("#ddeded"));
		    tvCategoryLable.setGravity(Gravity.CENTER);
		    if (isSearchWhere.toString().trim().length() > 0) {
			    tvCategoryLable.setText(localResources.getString(R.string.no_recipes));
		    } else {
			    tvCategoryLable.setText(localResources.getString(R.string.no_recipes_category));
		    }
		    tvCategoryLable.setLines(2);
		    tvCategoryLable.setTypeface(null, Typeface.ITALIC);
		    tvCategoryLable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, TabletCategoryActivity.getDPI( 30 ,metrics)));
		    llCategoryArrorUp.addView(tvCategoryLable);
		    
		    llCategoryArrorUp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			
		    llCategoryAllRecipesCross.addView(llCategoryArrorUp);
		    llCategoryAllRecipesCross.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		    llCategoryRecipesTabCategory.addView(llCategoryAllRecipesCross);
	    } else {
	       	// A down arrow appears only when rows exist past the window; its label ends at the
	       	// next page's last row or at the total, so with window 101 to 200 and 250 rows it
	       	// reads 201 - 250, and with 400 rows 201 - 300.
	       	if (iRows > MaxRecId) {
	       		// put arrow DOWN
	       		
				llCategoryAllRecipesCross = new LinearLayout(this);
				llCategoryAllRecipesCross.setOrientation(LinearLayout.HORIZONTAL);
				llCategoryAllRecipesCross.setGravity(Gravity.FILL);
				llCategoryAllRecipesCross.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
				
			    LinearLayout llCategoryArrorDown = new LinearLayout(this);
			    llCategoryArrorDown.setOrientation(LinearLayout.VERTICAL);
			    llCategoryArrorDown.setPadding(5, 0, 5, 10);
			    llCategoryArrorDown.setOnClickListener(new OnClickListener() {
			    	public void onClick(View v) {
						try {
							// stopping process loading images
							cancelTask();
							
							// resetting rec_id to select partitions
							MinRecId = MinRecId + LimitRecipes;
							MaxRecId = MaxRecId + LimitRecipes;
							isListLoadRecipes = false;
							LoadFirstExecut();
						} catch (Exception e) {}
			    	}
			    });
			    
			    ImageView ivCategoryArrorDown = new ImageView(this);
			    
			    ivCategoryArrorDown.setImageResource(R.drawable.page_down);
			    ivCategoryArrorDown.setBackgroundColor(Color.parseColor("#effbfb"));
			    ivCategoryArrorDown.setLayoutParams(new LinearLayout.LayoutParams(TabletCategoryActivity.getDPI( 200 ,metrics), TabletCategoryActivity.getDPI( 100 ,metrics), 1));
			    llCategoryArrorDown.addView(ivCategoryArrorDown);
			    
			    TextView tvCategoryLable = new TextView(this);
			    tvCategoryLable.setTextSize(12);
			    tvCategoryLable.setTextColor(Color.BLACK);
			    tvCategoryLable.setBackgroundColor(Color.parseColor("#ddeded"));
			    tvCategoryLable.setGravity(Gravity.CENTER);
			    
			   	if (iRows > MaxRecId + LimitRecipes) {
				    tvCategoryLable.setText(localResources.getString(R.string.page_down) + ": " + String.valueOf(MinRecId + LimitRecipes) + " - " + String.valueOf(MaxRecId + LimitRecipes));
			   	} else {
				    tvCategoryLable.setText(localResources.getString(R.string.page_down) + ": " + String.valueOf(MinRecId + LimitRecipes) + " - " + String.valueOf(iRows));
			   	}
			    tvCategoryLable.setLines(2);
			    tvCategoryLable.setTypeface(null, Typeface.ITALIC);
			    tvCategoryLable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, TabletCategoryActivity.getDPI( 30 ,metrics)));
			    llCategoryArrorDown.addView(tvCategoryLable);
			    
			    llCategoryArrorDown.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				
			    llCategoryAllRecipesCross.addView(llCategoryArrorDown);
			    llCategoryAllRecipesCross.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			    llCategoryRecipesTabCategory.addView(llCategoryAllRecipesCross);
	       	}
	    }
    	
        // start looking for existing or download new images
        StartmyTask();
    }
    
    private void StartmyTask() {
           // A task is created only when none exists or the current one was cancelled; a running
           // task is kept and just linked again, which re-shows the progress panel. If creating or
           // linking throws, the field is cleared so the next call can try again.
           try {
			if (myTask == null || myTask.isCancelled()) {
				myTask = new MyTask();
				myTask.execute();
			};
	    	myTask.link(this);
           } catch (Exception e) {
        	   myTask = null;
           }
	}
    
	// cancel current process (download and view recipe's image)
	private void cancelTask() {
    	// cancel(false) lets a download in progress finish; the loop in doInBackground checks
    	// isCancelled after each image and stops there.
    	if (myTask == null) return;
		myTask.cancel(false);
	}
	
    /**
     * Walks the queued images of one page on a background thread: doInBackground downloads,
     * onProgressUpdate shows each image in its tile, and onPostExecute or onCancelled clears the
     * activity's reference and hides the progress panel.
     */
    class MyTask extends AsyncTask<Boolean, Integer, Integer> {
		/**
		 * Set by link right after execute; progress and results are delivered on the main thread,
		 * and link runs on that thread in the same call as execute, so they are handled after it.
		 */
		TabletCategoryActivity activity;
		// the images of the page the task was started for: paging fills new ones
		final String[][] imageLoaded = mImageLoaded;
		/**
		 * Captured at construction, so StartmyTask has to run after the grid loop has queued this
		 * page's images.
		 */
		final int loadedImageCount = LoadedImageForCategory;
		/**
		 * Shows the progress panel with the loading text and hides any earlier error message;
		 * called each time StartmyTask runs.
		 */
		void link(TabletCategoryActivity act) {
			activity = act;
			activity.tvErrorMessageTabCategory.setVisibility(View.GONE); 
			activity.llProgresVTabCategory.setVisibility(View.VISIBLE);
			activity.tvProgressBarTextTabCategory.setText(activity.localResources.getString(R.string.loading_chef_image));
		};
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		};
		
		void unLink() {
			activity = null;
		};
		
		@Override
		protected Integer doInBackground(Boolean... arg0) {
			try {
				// Result codes: 3 when external storage is not mounted, 5 for an exception here, 0
				// when nothing is queued; otherwise the code of the last download tried, 1 saved,
				// 2 no network, 6 failed call, 7 failed write.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) return 3;
                if (loadedImageCount > 0) {
            		String extCache = "";
            		// Without an external cache directory nothing is downloaded and the task
            		// returns 0.
            		try {extCache = getExternalCacheDir().toString();} catch (Exception eCache) {extCache = "";}
            		if (extCache.length() > 0) {
                        String fileFolder = extCache + "/folder/image";
                		String sRecId;
                		String sDate;
                		int iResultDownloadChefImage = 0;
                		for (int i = 0; i < loadedImageCount; i++) {
                    		sRecId = imageLoaded[i][0];
                    		sDate = imageLoaded[i][1];
                    		
                    		// creating folder to save chef image
                            File fileChefImageFolder = new File(fileFolder+"/"+sDate+"/"+Integer.valueOf(sRecId));
                            fileChefImageFolder.mkdirs();
                            
                    		File fileToSaveChefImage = new File(fileFolder+"/"+sDate+"/"+Integer.valueOf(sRecId)+"/chef.jpg");
                        	// Images already on disk are skipped, so a restarted task only fetches
                        	// what is still missing; progress is published for every queued entry
                        	// either way.
                        	if (!fileToSaveChefImage.exists()) {
                                 iResultDownloadChefImage = DownloadImage(sRecId,isLanguage, sDate, "chef", fileToSaveChefImage, 0);
                        	}
                    		publishProgress(i);
                    		
                    		// Checking after each image lets cancelTask stop the loop between
                    		// downloads.
                    		if (isCancelled()) {
                    			return iResultDownloadChefImage;
                    		};
                		};
                		return iResultDownloadChefImage;
            		};
                };
                return 0;
			} catch (Exception e){
				return 5;
			}
		};
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Shows the index of the entry just handled over the page's queued count; the index
			// starts at 0, so the last value shown is one less than the total.
			activity.tvProgressBarTextTabCategory.setText(activity.localResources.getString(R.string.loading_chef_image) + ": " + values[0] + " / " + String.valueOf(LoadedImageForCategory));
			try {
				// The cached file, if present, is displayed in the tile found by its prefix-3 id,
				// so images appear one by one as they arrive; errors such as a tile that is gone
				// are ignored.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					String extCache = getExternalCacheDir().toString();
					String fileToSaveChefImage = extCache+"/folder/image/"+mImageLoaded[values[0]][1]+"/"+ mImageLoaded[values[0]][0] +"/chef.jpg";
					File fileChef = new File(fileToSaveChefImage);
					if (fileChef.exists()) {
						ImageView ivChefImageSquare = (ImageView)activity.findViewById(Integer.valueOf("3" + String.format("%08d", Integer.valueOf(mImageLoaded[values[0]][0]))));  
						ImageLoader imageLoderFull = ImageLoader.getInstance();
						imageLoderFull.init(ImageLoaderConfiguration.createDefault(activity));
						String imgUrl = "file://"+fileToSaveChefImage; 
						imageLoderFull.displayImage(imgUrl,ivChefImageSquare);    	
					}
				}
			} catch (Exception e){};
		};
		
		@Override
		protected void onPostExecute(Integer ResultImage) {
			super.onPostExecute(ResultImage);
			// Clearing myTask lets the next StartmyTask create a new task; the keep-screen-on flag
			// from onCreate is released here.
			activity.myTask = null;
			try {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} catch (Exception e) {}

			// Codes 0 and 1 just hide the panel; 2 to 5 show a matching localized error text; 6
			// and 7 hide the panel without a message.
			if (ResultImage <= 1) {
				activity.tvErrorMessageTabCategory.setText(""); 
				activity.tvErrorMessageTabCategory.setVisibility(View.GONE);
				activity.llProgresVTabCategory.setVisibility(View.GONE);
			} else {
				activity.llProgresVTabCategory.setVisibility(View.GONE);
				if (ResultImage == 2) {
					activity.tvErrorMessageTabCategory.setText(localResources.getString(R.string.error_010));
					activity.tvErrorMessageTabCategory.setVisibility(View.VISIBLE);
				};
				if (ResultImage == 3) {
					activity.tvErrorMessageTabCategory.setText(localResources.getString(R.string.error_006));
					activity.tvErrorMessageTabCategory.setVisibility(View.VISIBLE);
				};	
				if (ResultImage == 4) {
					activity.tvErrorMessageTabCategory.setText(localResources.getString(R.string.error_003));
					activity.tvErrorMessageTabCategory.setVisibility(View.VISIBLE);
				};	
				if (ResultImage == 5) {
					activity.tvErrorMessageTabCategory.setText(localResources.getString(R.string.error_009));
					activity.tvErrorMessageTabCategory.setVisibility(View.VISIBLE);
				};					
			};
			
			return;	
		};

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (activity.myTask != this) return; // a newer task runs for the page shown now
			activity.myTask = null;
			activity.llProgresVTabCategory.setVisibility(View.GONE);
		};
	};

    // downloading recipe's image in category view
    private int DownloadImage(String sRecId, String sLanguage, String sDateAddRec, String sType, File sImageFile, Integer iNumber){
    	
      // Fetches one image over SOAP and saves it as a JPEG at sImageFile; returns 0 for rec id 0,
      // 2 without a connected network, 1 when written, 6 when the call or Base64 decoding throws,
      // 7 when the bitmap cannot be compressed and written. Runs on the task's background thread.
      SoapObject response = null;
      byte[] imageBytes = null;

      int iResultImage = 0;
      if (sRecId.compareTo("0") == 0) {
    	  return iResultImage;
      }
      
      ConnectivityManager connectivityManager = (ConnectivityManager)
  	  getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      // Checked before building the request so an offline device fails fast with code 2, which
      // onPostExecute shows as an error.
      if ((networkInfo == null || !networkInfo.isConnected())) return 2;
      
      try {
          SoapObject request = new SoapObject(iNAMESPACE, iMETHOD_NAME); 
          // Request properties are sent under these names; iNumber is passed as given, 0 from the
          // task.
          request.addProperty("Password", localResources.getString(R.string.password).toString()); 
	      request.addProperty("RecId", sRecId);
	      request.addProperty("Language", sLanguage);
	      request.addProperty("DateRecipes", sDateAddRec);
	      request.addProperty("Type", sType);
	      request.addProperty("iNumber", iNumber);

	      SoapSerializationEnvelope envelope = 
	    		  new SoapSerializationEnvelope(SoapEnvelope.VER11); 
	      // dotNet makes ksoap2 serialize the request in the form ASP.NET web services expect.
	      envelope.dotNet = true;
	      envelope.setOutputSoapObject(request);
	      HttpTransportSE httpTransport = new HttpTransportSE(iURL);
	      
	      httpTransport.call(iSOAP_ACTION, envelope);
	      response = (SoapObject) envelope.getResponse();
	      
	      // The Image property holds Base64 text, decoded to bytes and then to a bitmap; data that
	      // is no image gives a null bitmap and ends in the write branch with 7.
	      imageBytes = Base64.decode(response.getPropertyAsString("Image"), Base64.DEFAULT);
          Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
          
          // Re-encoding at quality 100 stores a JPEG whatever format was received;
          // try-with-resources closes the stream even when compress throws, and the catch deletes
          // a partial file so the existence check in doInBackground does not treat it as cached.
          try (FileOutputStream fos = new FileOutputStream(sImageFile)) {
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                iResultImage = 1;
          } catch (Exception e) {
        	  sImageFile.delete();
        	  iResultImage = 7;
          }
      } catch (Exception e) {
    	  iResultImage = 6;
      }	      

      return iResultImage;
    }

    // navigation buttons
	@Override
	public void onBackPressed() {
		// Cancelling before finish stops further downloads for a screen that is going away; the
		// slide animation runs opposite to the one used when opening a recipe.
		cancelTask();
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public void onClick(View v) {
		// Each case that leaves the screen cancels the image task first; the search button keeps
		// it running behind the dialog.
		switch (v.getId()) {
		case R.id.iibBackTabCategory:
			cancelTask();
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			break;
			
		case R.id.iibSearchTabCategory:
			ShowDialogSearch();
			break;
			
		case R.id.iibOurColectioTabCategory:
			cancelTask();
			Intent intentCollection = new Intent();
			intentCollection.setClass(this, TabletOurCollectionsActivity.class);
	        startActivity(intentCollection);
	        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			break;

		case R.id.iibShopBasketTabCategory:
			cancelTask();
			Intent intentShopBasket = new Intent();
			intentShopBasket.setClass(this, TabletShopBasketActivity.class);
	        startActivity(intentShopBasket);
	        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			break;
			
		case R.id.iibTableTabCategory:
			cancelTask();
			Intent intentCalories = new Intent();
			intentCalories.setClass(this, TabletCaloriiActivity.class);
	        startActivity(intentCalories);
	        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			break;
		}
	}

	@Override
	protected void onResume(){
	 try {
		 		// Runs on every return, so basket count and ad visibility changed on other screens
		 		// are picked up.
		 		setCountProductBasket( ibShopBasketTabCategory );
			 	VisibleOrGonePub("onResume");
		    	
			 	// Only after a recipe was opened; iRecId is static, so a value set by another
			 	// instance also counts.
			 	if (iRecId > 0) {
					// refresh the state icon of the last opened recipe
				    // Create or open the database
			        SQLiteDatabase db = dbHelper.getWritableDatabase();
			    	
					// Only the returned row's state icon is updated through its prefix-4 id; when
					// that tile is not on this page the lookup yields null and the exception is
					// swallowed.
					Cursor c = db.rawQuery("SELECT * FROM myrecipes WHERE rec_id = "+String.valueOf(iRecId)+" "+
					"and language like '" +localResources.getString(R.string.language).trim()+"' "+ 
					" ",
					null);			    
					if (c.moveToFirst()) {
					  do {
						   try {
								// set state
								((ImageView)findViewById(Integer.valueOf("4" + String.format("%08d", c.getInt(c.getColumnIndex("rec_id")))))).setImageResource(Utility.GetState(c.getInt(c.getColumnIndex("view_rec")),c.getInt(c.getColumnIndex("favorite")),c.getString(c.getColumnIndex("date_add_rec")),c.getString(c.getColumnIndex("insert_date")), "H"));
						   } catch (Exception e) {}
					  } while (c.moveToNext());
					}
					c.close();
					db.close();
					
					// start looking for new images
			        StartmyTask();
			 	}
		} catch (Exception e) {}
		
		super.onResume();
	}
	
	@Override
	protected void onStop(){
		try {
			// Closes the helper when the screen is no longer visible; the other methods open the
			// database again through getWritableDatabase when they need it.
			dbHelper.close();
		} catch (Exception e) {}
		super.onStop();
	}
	
    @Override
    protected void onDestroy() {
	 // Both ad views are released with the activity.
	 if (adViewMF != null) adViewMF.destroy();
	 if (adViewMFL != null) adViewMFL.destroy();
	 try {
		    System.gc();
	 } catch (Exception e) {}
      super.onDestroy();
    }
    
    private void ShowDialogSearch(){
    	Dialog dialog;
    	try {
			// подготовка к появлению диалога
			dialog = new Dialog(this);
			// The dialog lets the user add criteria of one kind, delete saved ones by tapping
			// them, and run the search, which opens a new instance of this activity.
			dialog.setContentView(R.layout.tablet_search_dl);
			dialog.setTitle(localResources.getString(R.string.search));
			
			final RadioButton rbByAllCriteriaSearchTablet = (RadioButton) dialog.findViewById(R.id.irbByAllCriteriaSearchTablet);
			final RadioButton rbByNameSearchTablet = (RadioButton) dialog.findViewById(R.id.irbByNameSearchTablet);
			final RadioButton rbByCategorySearchTablet = (RadioButton) dialog.findViewById(R.id.irbByCategorySearchTablet);
			final RadioButton rbByCompositionSearchTablet = (RadioButton) dialog.findViewById(R.id.irbByCompositionSearchTablet);
			final RadioButton rbByCuisineSearchTablet = (RadioButton) dialog.findViewById(R.id.irbByCuisineSearchTablet);
			
			final AutoCompleteTextView actvSearchBySearchTablet = (AutoCompleteTextView) dialog.findViewById(R.id.iactvSearchBySearchTablet);
			final ImageButton ibSearchOk = (ImageButton) dialog.findViewById(R.id.iibSearchButtonOkBySearchTablet);
			final ListView lvSimpleSearchTablet = (ListView) dialog.findViewById(R.id.ilvSimpleSearchTablet);
			final Button bSearchRecipesTablet = (Button) dialog.findViewById(R.id.ibSearchRecipesTablet);
				
			// Opens in the all-criteria mode with its hint.
			rbByAllCriteriaSearchTablet.setChecked(true);
	        sArrayList.clear();
	        aAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, sArrayList);
	        actvSearchBySearchTablet.setHint(localResources.getString(R.string.hint_by_all_criteria)); 

        	actvSearchBySearchTablet.setThreshold(1);
        	actvSearchBySearchTablet.setAdapter(aAdapter);			
			
			// Fills datas from mysearch and recomputes isSearchWhere before the list adapter is
			// built over datas.
			LoadDateSearchView();

			String[] from = { ATTRIBUTE_SEARCH_VALUE, ATTRIBUTE_COLUM_NAME, ATTRIBUTE_ID_IMAGE };
	    	int[] to = { R.id.itvSearchValue, R.id.itvColumName, R.id.iivMinus  };

	    	// The adapter keeps a reference to datas, so later refills call notifyDataSetChanged
	    	// instead of building a new adapter.
	    	sAdapterS = new SimpleAdapter(this, datas, R.layout.item_search, from, to);
			lvSimpleSearchTablet.setAdapter(sAdapterS);
			lvSimpleSearchTablet.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
				        // Tapping a saved criterion deletes it by column name and value, then
				        // reloads the list and resizes the ListView to its rows.
				        Map<String, Object> selectedGroup = (Map<String, Object>) ((SimpleAdapter) lvSimpleSearchTablet.getAdapter()).getItem(position);
						String sSearchDelete_ColumName = selectedGroup.get(ATTRIBUTE_COLUM_NAME).toString();
						String sSearchDelete_SearchValue = selectedGroup.get(ATTRIBUTE_SEARCH_VALUE).toString();
						
				        SQLiteDatabase db = dbHelper.getWritableDatabase();
							db.delete("mysearch", "colum_name = ? and search_value = ?", new String[] { sSearchDelete_ColumName, sSearchDelete_SearchValue });
						db.close();
						
						LoadDateSearchView();
						sAdapterS.notifyDataSetChanged();
						Utility.setListViewHeightBasedOnChildren(lvSimpleSearchTablet);
					} catch (Exception e) {
					}
				}
			});
			
			// DropDownList replaces aAdapter with a new instance, so the field has to be set on
			// the text view again after each call.
			DropDownList(rbByAllCriteriaSearchTablet.isChecked(), rbByNameSearchTablet.isChecked(), rbByCategorySearchTablet.isChecked(), rbByCompositionSearchTablet.isChecked(), rbByCuisineSearchTablet.isChecked());
			actvSearchBySearchTablet.setAdapter(aAdapter);
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the all-criteria button has this handler; it unchecks the other four,
					// resets the hint and reloads suggestions from all sources.
					rbByNameSearchTablet.setChecked(false);
					rbByCompositionSearchTablet.setChecked(false);
					rbByCategorySearchTablet.setChecked(false);
					rbByCuisineSearchTablet.setChecked(false);
					
					actvSearchBySearchTablet.setHint(localResources.getString(R.string.hint_by_all_criteria));
					DropDownList(rbByAllCriteriaSearchTablet.isChecked(), rbByNameSearchTablet.isChecked(), rbByCategorySearchTablet.isChecked(), rbByCompositionSearchTablet.isChecked(), rbByCuisineSearchTablet.isChecked());
					actvSearchBySearchTablet.setAdapter(aAdapter);
				}
			};
			rbByAllCriteriaSearchTablet.setOnClickListener(listener);
			
			ibSearchOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (actvSearchBySearchTablet.getText().length() > 0) {
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						String sSearch_ColumName = "";
						// The checks run in this order and each overwrites the previous one, so if
						// several modes are checked the last matching one decides the stored
						// label.
						if (rbByAllCriteriaSearchTablet.isChecked()) sSearch_ColumName = localResources.getString(R.string.list_all_criteria);
						if (rbByNameSearchTablet.isChecked()) sSearch_ColumName = localResources.getString(R.string.list_name);
						if (rbByCompositionSearchTablet.isChecked()) sSearch_ColumName = localResources.getString(R.string.list_composition);
						if (rbByCategorySearchTablet.isChecked()) sSearch_ColumName = localResources.getString(R.string.list_category);
						if (rbByCuisineSearchTablet.isChecked()) sSearch_ColumName = localResources.getString(R.string.list_cuisine);
				        
				        ContentValues cv = new ContentValues();
				        cv.clear();
						// Набор параметров сохранения
				        cv.put("colum_name", sSearch_ColumName);
				        // Stored lower-cased so it matches the lower-case columns in the WHERE
				        // clause.
				        cv.put("search_value", actvSearchBySearchTablet.getText().toString().toLowerCase());
				        
				        int iUpdate = 0;
				        // update the saved search entry, insert it if it does not exist
			        	iUpdate = db.update("mysearch", cv, "colum_name = ? and search_value = ?", new String[] { sSearch_ColumName, actvSearchBySearchTablet.getText().toString().toLowerCase() });
			        	if (iUpdate == 0){
			        		db.insert("mysearch", null, cv);
			        	}

						db.close();
						// Reloads the list, rebuilds isSearchWhere and puts the match count on the
						// search button, e.g. Search: 12.
						String sSearchValue = LoadDateSearchView();
						bSearchRecipesTablet.setText(sSearchValue);
						sAdapterS.notifyDataSetChanged();
						Utility.setListViewHeightBasedOnChildren(lvSimpleSearchTablet);
						actvSearchBySearchTablet.setText("");  
					} else {
						// With an empty field the hint of the checked mode is shown as a toast
						// instead.
						if (rbByAllCriteriaSearchTablet.isChecked()) Toast.makeText(TabletCategoryActivity.this, localResources.getString(R.string.hint_by_all_criteria), Toast.LENGTH_LONG).show();
						if (rbByNameSearchTablet.isChecked()) Toast.makeText(TabletCategoryActivity.this, localResources.getString(R.string.hint_by_name), Toast.LENGTH_LONG).show();
						if (rbByCompositionSearchTablet.isChecked()) Toast.makeText(TabletCategoryActivity.this, localResources.getString(R.string.hint_by_composition), Toast.LENGTH_LONG).show();
						if (rbByCategorySearchTablet.isChecked()) Toast.makeText(TabletCategoryActivity.this, localResources.getString(R.string.hint_by_category), Toast.LENGTH_LONG).show();
						if (rbByCuisineSearchTablet.isChecked()) Toast.makeText(TabletCategoryActivity.this, localResources.getString(R.string.hint_by_cuisine), Toast.LENGTH_LONG).show();
					}
				}
			});
			
			 
			bSearchRecipesTablet.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Runs only with a non-empty clause; the new activity gets the clause as
					// EXT_SEARCH_TEXT with an empty category name, and its LoadFirstExecut
					// rebuilds the clause from mysearch.
					if (isSearchWhere.trim().length() > 0) {
		   				Intent intentSearch = new Intent();
						intentSearch.setClass(TabletCategoryActivity.this, TabletCategoryActivity.class);
						intentSearch.putExtra(EXT_SEARCH_TEXT, isSearchWhere);
						intentSearch.putExtra(EXT_NAME_CATEGORY, "");
				        startActivity(intentSearch);
				        
				        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				        
				        dialog.dismiss();
					} else {
						Toast.makeText(TabletCategoryActivity.this, localResources.getString(R.string.search_is_null), Toast.LENGTH_LONG).show();
					}
				}
			});
			// отображаем диалоговое окно
			dialog.show();
		} catch (Exception e) {}
    }

    private void DropDownList(boolean bByAllCriteria, boolean bByName, boolean bByCategory, boolean bByComposition, boolean bByCuisine){
        // Rebuilds the suggestions: recipe names, then category values and cuisine values from
        // mygroups with at least one recipe, each for the current language; all-criteria gathers
        // all three lists.
        sArrayList.clear();
    	if (bByName || bByAllCriteria) {
	    	String sSearchName = "SELECT rec_name "+
	        " "+
	        "FROM   myrecipes "+
	        " "+
	        "WHERE  category_lower not like '%повторяющий рецепт%' "+
	        " "+
	        "         AND language like '" +localResources.getString(R.string.language).trim()+"' "+
	        " "+
	        "GROUP BY rec_name";
	        
	        if (sSearchName.length() > 0) {
		        SQLiteDatabase db = dbHelper.getWritableDatabase();
		    	Cursor c = db.rawQuery(sSearchName, null);
				if (c.moveToFirst()) {
					do {
						// GROUP BY rec_name yields each name once.
						sArrayList.add(c.getString(c.getColumnIndex("rec_name")));
					} while (c.moveToNext());
				}
				c.close();
				db.close();	
	        }
    	}
    	
    	if (bByCategory || bByAllCriteria) {
	    	String sSearchName = "SELECT value FROM mygroups WHERE Type like 'Category' AND count_recipes > 0 "+
	        "AND language like '" +localResources.getString(R.string.language).trim()+"' ";
	        
	        if (sSearchName.length() > 0) {
		        SQLiteDatabase db = dbHelper.getWritableDatabase();
		    	Cursor c = db.rawQuery(sSearchName, null);
				if (c.moveToFirst()) {
					do {
						sArrayList.add(c.getString(c.getColumnIndex("value")));
					} while (c.moveToNext());
				}
				c.close();
				db.close();	
	        }
    	}

    	if (bByCuisine || bByAllCriteria) {
	    	String sSearchName = "SELECT value FROM mygroups WHERE Type like 'Cuisine' AND count_recipes > 0 "+
	        "AND language like '" +localResources.getString(R.string.language).trim()+"' ";
	        
	        if (sSearchName.length() > 0) {
		        SQLiteDatabase db = dbHelper.getWritableDatabase();
		    	Cursor c = db.rawQuery(sSearchName, null);
				if (c.moveToFirst()) {
					do {
						sArrayList.add(c.getString(c.getColumnIndex("value")));
					} while (c.moveToNext());
				}
				c.close();
				db.close();	
	        }
    	}
        
        // A new adapter over the same list; the caller has to pass it to the text view.
        aAdapter = new ArrayAdapter<String>(TabletCategoryActivity.this, android.R.layout.select_dialog_item, sArrayList);
    }
    
    private String LoadDateSearchView() {
        // Refills datas with one map per saved criterion, each with the minus icon, then
        // recomputes isSearchWhere and returns the search button label with the number of matching
        // recipes, or the plain label when no criteria are saved.
        datas.clear();
    	String sSearchName = "SELECT * FROM mysearch";
        
        SQLiteDatabase db = dbHelper.getWritableDatabase();
    	Cursor c = db.rawQuery(sSearchName, null);
		if (c.moveToFirst()) {
			do {
		        ms = new HashMap<String, Object>();
		        ms.clear();
		        ms.put(ATTRIBUTE_COLUM_NAME, c.getString(c.getColumnIndex("colum_name")));
		        ms.put(ATTRIBUTE_SEARCH_VALUE, c.getString(c.getColumnIndex("search_value")));
		        ms.put(ATTRIBUTE_ID_IMAGE, R.drawable.minus);
		        datas.add(ms);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		
		// get where string
		isSearchWhere = GetWhereStringRecipes();
		
		String sSearchValue = "";
		if (isSearchWhere.trim().length() > 0) {
		    SQLiteDatabase dbNew = dbHelper.getWritableDatabase();
		    	int iVsearch;
		        String sRecipesSearchCategory = "SELECT "+
				" count(*) count_search_rec FROM myrecipes "+
				" WHERE "+isSearchWhere;
				// COUNT(*) without grouping returns one row, so the loop reads a single value.
				Cursor c0 = dbNew.rawQuery(sRecipesSearchCategory,null);			    
				if (c0.moveToFirst()) {
					do {
						iVsearch = c0.getInt(c0.getColumnIndex("count_search_rec")); 
						} while (c0.moveToNext());
						
		            sSearchValue =  localResources.getString(R.string.search) + ": " + iVsearch;
				} else {
		        	sSearchValue =  localResources.getString(R.string.search);
				}
				c0.close();
				dbNew.close();
		} else {
        	sSearchValue =  localResources.getString(R.string.search);
		}
		
		return sSearchValue;
       }    

    private String GetWhereStringRecipes() {
    	// Builds the WHERE fragment from all saved criteria: values of one kind are joined with
    	// OR, kinds with AND, and a language filter is appended; an empty table gives an empty
    	// string.
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	Cursor c;
        String sSearchWhereName = "SELECT * FROM mysearch ORDER BY colum_name"; 
        c = db.rawQuery(sSearchWhereName,null);
		
		String sWhereSearchRecipesName = "";
		String sWhereSearchRecipesCategory = "";
		String sWhereSearchRecipesCuisine = "";
		String sWhereSearchRecipesComposition = "";
		String sWhereSearchRecipesAll = "";
		if (c.moveToFirst()) {
			do {
				// Each row's label is matched against localized labels; an all-criteria value
				// searches name, category, cuisine and composition at once.
				if (c.getString(c.getColumnIndex("colum_name")).compareTo(localResources.getString( R.string.list_all_criteria )) == 0) {
					// Quotes are doubled so a value keeps its apostrophe inside the SQL literal.
					String sValue = String.valueOf(c.getString(c.getColumnIndex("search_value"))).replace("'", "''");
					if (sWhereSearchRecipesAll.length() > 0) sWhereSearchRecipesAll = sWhereSearchRecipesAll + " OR ";
					sWhereSearchRecipesAll = sWhereSearchRecipesAll + " rec_name_lower like '%" + sValue + "%' OR category_lower like '%" + sValue + "%' OR kitchen_lower like '%" + sValue + "%' OR composition_lower like '%" + sValue + "%'";
				};
				if (c.getString(c.getColumnIndex("colum_name")).compareTo(localResources.getString( R.string.search_by_name )) == 0) {
					if (sWhereSearchRecipesName.length() > 0) sWhereSearchRecipesName = sWhereSearchRecipesName + " OR "; 
					sWhereSearchRecipesName = sWhereSearchRecipesName + " rec_name_lower like '%" + String.valueOf(c.getString(c.getColumnIndex("search_value"))).replace("'", "''") + "%'";
				};
				if (c.getString(c.getColumnIndex("colum_name")).compareTo(localResources.getString( R.string.search_by_category )) == 0) {
					if (sWhereSearchRecipesCategory.length() > 0) sWhereSearchRecipesCategory = sWhereSearchRecipesCategory + " OR ";
					sWhereSearchRecipesCategory = sWhereSearchRecipesCategory + " category_lower like '%" + String.valueOf(c.getString(c.getColumnIndex("search_value"))).replace("'", "''") + "%'";
				};
				if (c.getString(c.getColumnIndex("colum_name")).compareTo(localResources.getString( R.string.search_by_cuisine )) == 0) {
					if (sWhereSearchRecipesCuisine.length() > 0) sWhereSearchRecipesCuisine = sWhereSearchRecipesCuisine + " OR ";
					sWhereSearchRecipesCuisine = sWhereSearchRecipesCuisine + " kitchen_lower like '%" + String.valueOf(c.getString(c.getColumnIndex("search_value"))).replace("'", "''") + "%'";
				};
				if (c.getString(c.getColumnIndex("colum_name")).compareTo(localResources.getString( R.string.search_by_composition )) == 0) {
					if (sWhereSearchRecipesComposition.length() > 0) sWhereSearchRecipesComposition = sWhereSearchRecipesComposition + " OR ";
					sWhereSearchRecipesComposition = sWhereSearchRecipesComposition + " composition_lower like '%" + String.valueOf(c.getString(c.getColumnIndex("search_value"))).replace("'", "''") + "%'";
				};
			} while (c.moveToNext());
		} 
		c.close();
		db.close();
		
		String sWherePublicSearchSearchRecipes = "";
		// Groups are joined in a fixed order: name, category, cuisine, composition, all; names
		// soup and pie plus category dessert give (rec_name_lower like '%soup%' OR rec_name_lower
		// like '%pie%') AND (category_lower like '%dessert%') followed by the language filter.
		if (sWhereSearchRecipesName.length() > 0) sWherePublicSearchSearchRecipes = sWherePublicSearchSearchRecipes.trim() + " (" + sWhereSearchRecipesName + ") ";
		
		if (sWhereSearchRecipesCategory.length() > 0) {
			if (sWherePublicSearchSearchRecipes.length() > 0) sWherePublicSearchSearchRecipes = sWherePublicSearchSearchRecipes.trim() + " AND ";
			sWherePublicSearchSearchRecipes = sWherePublicSearchSearchRecipes.trim() + " (" + sWhereSearchRecipesCategory + ") ";
		};	
		
		if (sWhereSearchRecipesCuisine.length() > 0) {
			if (sWherePublicSearchSearchRecipes.length() > 0) sWherePublicSearchSearchRecipes = sWherePublicSearchSearchRecipes.trim() + " AND ";
			sWherePublicSearchSearchRecipes = sWherePublicSearchSearchRecipes.trim() + " (" + sWhereSearchRecipesCuisine + ") ";
		};	
		
		if (sWhereSearchRecipesComposition.length() > 0) {
			if (sWherePublicSearchSearchRecipes.length() > 0) sWherePublicSearchSearchRecipes = sWherePublicSearchSearchRecipes.trim() + " AND ";
			sWherePublicSearchSearchRecipes = sWherePublicSearchSearchRecipes.trim() + " (" + sWhereSearchRecipesComposition + ") ";
		};	
		
		if (sWhereSearchRecipesAll.length() > 0) {
			if (sWherePublicSearchSearchRecipes.length() > 0) sWherePublicSearchSearchRecipes = sWherePublicSearchSearchRecipes.trim() + " AND ";
			sWherePublicSearchSearchRecipes = sWherePublicSearchSearchRecipes.trim() + " (" + sWhereSearchRecipesAll + ") ";
		};	
		
		if (sWherePublicSearchSearchRecipes.length() > 0) sWherePublicSearchSearchRecipes = sWherePublicSearchSearchRecipes.trim() + " AND language like '" +localResources.getString( R.string.language ).trim()+"' ";
		
    	// The whole clause, language code included, is lower-cased before it is returned.
    	return sWherePublicSearchSearchRecipes.toLowerCase();
    }
    
    private Bitmap SearchImage(String pRecId, String pDateFolder) {
        // Picks the tile image: when the package_name resource differs from one fixed package name
        // and a chef_ drawable for the id is bundled, that drawable; otherwise a cached chef.jpg
        // under the date folder, and if none is cached the recipe is queued for download while the
        // bundled drawable, possibly null, is shown.
        Bitmap biChefImage = null;
        Bitmap biChefImageAsset = null;
        
       // Only OutOfMemoryError is caught here, so a bitmap too large to decode leaves the fallback
       // null instead of crashing.
       try {biChefImageAsset = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("chef_"+pRecId, "drawable", getPackageName()));} catch (OutOfMemoryError e) {}
       
        try {
        	// The matching drawable is decoded a second time for display.
        	if ((localResources.getString( R.string.package_name ).toString().compareTo("com.delicious.recipes") != 0) && (biChefImageAsset != null)) {
        		try {biChefImage = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("chef_"+pRecId, "drawable", getPackageName()));} 
        				catch (OutOfMemoryError e) {}
        	} else {
        		// When external storage is unavailable getExternalCacheDir can return null;
        		// toString then throws and the outer catch returns null.
        		String extCache = getExternalCacheDir().toString();
        		String fileChefImageString = extCache+"/folder/image/"+pDateFolder+"/"+ pRecId +"/chef.jpg";
				File fileChefImage = new File(fileChefImageString);
                if(fileChefImage.exists()){
    				     try {biChefImage = BitmapFactory.decodeFile(fileChefImage.getAbsolutePath());} catch (OutOfMemoryError e) {}
                	   }
	              else  {
	          			// remember the image for the background download
	          			if (LoadedImageForCategory < 1000) {
	    				      // The queue holds at most 1000 entries; later recipes keep their
	    				      // placeholder, which the page size of 100 does not reach.
	    				      mImageLoaded[LoadedImageForCategory][0] = pRecId;
	    				      mImageLoaded[LoadedImageForCategory][1] = pDateFolder;
	    				      LoadedImageForCategory = LoadedImageForCategory + 1;
	    				}
	 	        		biChefImage = biChefImageAsset;
	              }
        	}
	    } catch (Exception e) {
	    	
	    }
    	
       return biChefImage;
   }
    
   private void setCountProductBasket( ImageButton ibShopBasket ){
	   
	   	// Shows how many distinct products are in the basket: the inner query groups by name and
	   	// type, so one product added twice counts once, and the count picks a numbered basket
	   	// drawable, the plain one for 0 and an overflow one above 20.
	   	SQLiteDatabase db = dbHelper.getWritableDatabase();
		// COUNT over the grouped subquery returns one row.
		Cursor c = db.rawQuery("SELECT COUNT(*) CountProduct FROM (SELECT comp_name, comp_type FROM myshopbasket GROUP BY comp_name, comp_type) Gr ", null);
		String ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket","drawable", getPackageName()));		
		if (c.moveToFirst()) {
			do {
				if (c.getInt(c.getColumnIndex("CountProduct")) == 1)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_01","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 2)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_02","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 3)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_03","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 4)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_04","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 5)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_05","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 6)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_06","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 7)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_07","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 8)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_08","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 9)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_09","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 10)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_10","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 11)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_11","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 12)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_12","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 13)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_13","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 14)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_14","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 15)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_15","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 16)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_16","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 17)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_16","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 18)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_17","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 19)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_18","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) == 20)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_20","drawable", getPackageName()));
				if (c.getInt(c.getColumnIndex("CountProduct")) > 20)ImgBasket = String.valueOf(getResources().getIdentifier("shop_basket_not_limit","drawable", getPackageName()));
				
			} while (c.moveToNext());
		}	
		
		c.close();
		db.close();
		ImageLoader imageLoaderShopBasket = ImageLoader.getInstance();
		imageLoaderShopBasket.init(ImageLoaderConfiguration.createDefault(this));
		// The drawable id goes through a drawable URI so the image loader can display it in the
		// button.
		imageLoaderShopBasket.displayImage("drawable://" + ImgBasket, ibShopBasket);
		
   }
   
}
