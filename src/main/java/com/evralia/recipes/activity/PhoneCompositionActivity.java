/*
 * Shows one recipe read from the local SQLite database: a header of category and facts, an
 * ingredient list where each row can be added to or removed from the shopping basket, intro text,
 * and numbered preparation steps with photos. onCreate binds the views, VisibleOrGonePub sets up
 * the banner, rectangle and rewarded ads, and LoadDateOfView builds the page and records which
 * step photos are already cached. MyTaskCom then fetches the missing photos over SOAP and places
 * them into the placeholders that LoadDateOfView created. For recipes counted as new, the
 * preparation stays locked until a rewarded ad is watched.
 */
package com.evralia.recipes.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.evralia.recipes.R;
import com.evralia.recipes.other.DBHelper;
import com.evralia.recipes.other.Utility;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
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
 * All toolbar and section buttons registered in onCreate send their clicks to the single onClick
 * switch further down. The ingredient list and the favourite dialog use their own item listeners
 * instead.
 */
public class PhoneCompositionActivity extends Activity implements View.OnClickListener{

	//SOAP Get Image
	private final String iNAMESPACE = "http://soap-service.example/";
	/**
	 * SOAP endpoint used by both image calls. DownloadImage pairs it with iSOAP_ACTION and
	 * iMETHOD_NAME, and DownloadImageMultiple pairs it with SA_GetImageMultiple and
	 * MN_GetImageMultiple, all under the same iNAMESPACE.
	 */
	private final String iURL = "http://soap-service.example/service.asmx?wsdl";
	private final String iSOAP_ACTION = "http://soap-service.example/GetImage";
	private final String iMETHOD_NAME = "GetImage";
	private final String SA_GetImageMultiple = "http://soap-service.example/GetImageMultiple";
	private final String MN_GetImageMultiple = "GetImageMultiple";

	/**
	 * LoadDateOfView sets this from the isLanguage preference, with "en" as the default. It
	 * filters the intro, preparation and myrecipes updates and is sent as the Language property in
	 * every SOAP request.
	 */
	public static String isLanguage = "";
	/**
	 * Decides whether ads are requested. VisibleOrGonePub reloads it from preferences on every
	 * call, sets it to false for the rest of the day once a reward has been counted today, and
	 * onAdClosed stores false permanently.
	 */
	public static boolean isViewPub = true;
	/**
	 * Filled from the pub_id column of the recipe row. It picks the string resource link_<id> and
	 * the drawable pub<id> for the publisher section.
	 */
	public static int PUB_ID;
	/**
	 * Resources built for the chosen language in LoadDateOfView. Every localized text in this
	 * class is read through it, so any code that uses it needs LoadDateOfView to have run first.
	 */
	Resources localResources;
	
	/**
	 * Intent extra keys. onCreate reads only rec_id and rec_name; DATE_ADD_REC is filled from the
	 * recipe row instead.
	 */
	public static final String EXT_REC_ID = "rec_id";
	public static final String EXT_REC_NAME = "rec_name";
	public static final String EXT_DATE_ADD_REC = "date_add_rec";
	/**
	 * REC_ID is passed through Integer.valueOf for every basket write, so it must be a numeric
	 * string.
	 */
	String REC_ID = "";
	String REC_NAME = "";
	/**
	 * Date of the recipe row. It forms one folder level of the image cache path and is sent as
	 * DateRecipes in the SOAP requests.
	 */
	String DATE_ADD_REC = "";
	/**
	 * Plain-text copy of everything LoadDateOfView shows, built section by section. sendEmail
	 * sends it as the body of the share intent.
	 */
	String EmailBody = "";
	/**
	 * Favourite state stored in the favorite column: 0 none, 1 favourite, 2 cook later, 3 already
	 * cooked. Each value has its own toolbar icon.
	 */
	int iFavorid = 0;
	/**
	 * Mirror of the view_rec column. It is set to 1 and written back the first time the
	 * preparation is shown unlocked.
	 */
	int iViewRec = 0;
	/**
	 * Mirror of the view_pub column. It becomes 1 once a rewarded ad has unlocked a new recipe,
	 * and from then on the preparation stays visible.
	 */
	int iViewPubNewRec = 0;
	/**
	 * 1 when date_add_rec or insert_date falls within the last 90 days. Only these recipes can be
	 * locked behind a rewarded ad.
	 */
	int iNewRec = 0;
	int iSingleView = 0;
	/**
	 * Slot 0 stands for the main photo and slots 1..iCountPrepar for the step photos. A value of 1
	 * means LoadDateOfView already showed the image from cache; 0 means the background task must
	 * fetch it. The 50 slots allow at most 49 steps.
	 */
	int[] EXIST_IMAGE = new int[50];
	/**
	 * Number of preparation steps counted by LoadDateOfView. The download loop and the progress
	 * bar maximum both use it.
	 */
	int iCountPrepar = 0;
	/**
	 * 1 when main.jpg is cached, and only then are the step photos looked up locally. 0 when it is
	 * not cached, and 3 when external storage is not mounted.
	 */
	int LOCAL_IMAGE = 0;
	/**
	 * Persisted reward state: the yyyyMMdd day of the last counted reward, the HHmm time when the
	 * button unlocks again, and how many rewards were counted.
	 */
	public static String isViewPubDay = "";
	public static String isViewPubTime = "";
	public static int isCountViewPubDay = 0;
	/**
	 * Stays null until the load callback in VisibleOrGonePub delivers an ad. The reward button
	 * falls back to a toast while it is null.
	 */
	RewardedAd mRewardedAd;
	
	/**
	 * Map keys for one ingredient row. They must match the from array in LoadDateOfView. RECYCLE
	 * holds a drawable id whose entry name tells whether the row is a header (black), in the
	 * basket (shop_basket_del) or not in it (shop_basket_add).
	 */
	final String ATTRIBUTE_NAME_TEXT = "text";
	final String ATTRIBUTE_NAME_TEXT_ADD = "text_add";
	final String ATTRIBUTE_NAME_COUNT = "count";
	final String ATTRIBUTE_NAME_TYPE = "type";
	final String ATTRIBUTE_NAME_RECYCLE = "recycle";
	final String ATTRIBUTE_NAME_IMAGE = "image";
	
	/**
	 * The image download task that is currently linked, or null. onRetainNonConfigurationInstance
	 * hands it over to the next instance.
	 */
	MyTaskCom myTaskCom;
	
    //table
    DBHelper dbHelper;
    
    // Id views of interface
	ImageButton ibBackComposition;
	TextView tvNameComposition;
    ImageButton ibFavoriteComposition;
    ScrollView svScrollerComposition;
    TextView tvErrorMessageComposition;
    LinearLayout llInstallAppComposition;
    ImageButton ibRefreshDownloadImageComposition;
    
	// view recipes
	TextView tvRecipesNameComposition;
	TextView tvSendRecipesToMailComposition;
	ImageView ivImageMainComposition;
	ImageView ivImageSendRecipesComposition;
	LinearLayout llComplexityComposition;
	LinearLayout llImageSendRecipesComposition;
	TextView tvIntroNameComposition;
	LinearLayout llIntroComposition;
	
	// view ingredients
    ListView lvSimpleComposition;
	TextView tvIngredientsNameComposition;
    ImageView ivImageIngredientsComposition;
	ImageButton ibAddAllShopBasketComposition;
	ImageButton ibDellAllShopBasketComposition;

	// view preparation
	TextView tvPreparationNameComposition;
	LinearLayout llPreparationComposition;
	
	// view cook with love
	TextView tvBonAppetitComposition;
	ImageView ivCookWithLoveComposition;
	LinearLayout llCookWithLoveComposition;
	
	// view ads
	TextView tvLockPreparDescComposition;
	LinearLayout llLockPreparComposition;
	TextView tvViewAdsComposition;
	Button bViewAdsComposition;
	TextView tvViewAdsDescComposition;
	
	// view app packages
    ProgressBar pbLoadedImageComposition;
    TextView tvPublisherMyAppComposition;
    LinearLayout llPublisherMyAppComposition;
    ImageView ivPublisherMyApp1Composition;
    TextView tvPublisherComposition;
    TextView tvLinkWebsiteComposition;
    ImageView ivPublisherComposition;
	LinearLayout llPubBanner;
	LinearLayout llPubRectangle;

	/**
	 * adView is the banner inside llPubBanner and adViewR the rectangle inside llPubRectangle.
	 * Both are destroyed when either ad is closed and again in onDestroy.
	 */
	AdView adView;
	AdView adViewR;
	
	//размер экрана
	DisplayMetrics metrics;
	/**
	 * Class-level shortcuts for layout sizes. LoadDateOfView declares locals with the same names
	 * and uses those.
	 */
	int wrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;
	int matchParent = LinearLayout.LayoutParams.MATCH_PARENT; 

	ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //ориентация экрана на вертикаль
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  //не погасал экран
		setContentView(R.layout.activity_phone_composition);
		
		dbHelper = new DBHelper(this);
		// Sets up the image loader with a FIFO memory cache of 2,000,000 bytes and an unlimited
		// disk cache under the external cache directory. If getExternalCacheDir returns null, for
		// example when storage is unavailable, toString throws and the catch falls back to the
		// default configuration.
		imageLoader = ImageLoader.getInstance(); 
		try {
			File cacheDir = new File (getExternalCacheDir().toString() + "/" + "Cache");
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.memoryCache(new FIFOLimitedMemoryCache(2000000))
				.discCache(new UnlimitedDiskCache(cacheDir))
				.build();
			imageLoader.init(config);
		} catch (Exception e) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		}
		
		// получаем данные из внешнего интента
	    Bundle extras = getIntent().getExtras();
	    // getExtras returns null when the intent carries no extras, so this screen must be started
	    // with at least rec_id.
	    REC_ID = extras.getString(EXT_REC_ID);
	    REC_NAME = extras.getString(EXT_REC_NAME);
	    
	    
	    // configure view
	    ibBackComposition = (ImageButton) findViewById(R.id.iibBackComposition);
	    tvNameComposition = (TextView) findViewById(R.id.itvNameComposition);
	    ibFavoriteComposition = (ImageButton) findViewById(R.id.iibFavoriteComposition);
	    svScrollerComposition = (ScrollView) findViewById(R.id.isvScrollerComposition);
	    tvErrorMessageComposition = (TextView) findViewById(R.id.itvErrorMessageComposition);
	    llInstallAppComposition = (LinearLayout) findViewById(R.id.illInstallAppComposition);
	    ibRefreshDownloadImageComposition = (ImageButton) findViewById(R.id.iibRefreshDownloadImageComposition);
	    tvRecipesNameComposition = (TextView) findViewById(R.id.itvRecipesNameComposition);
	    ivImageMainComposition = (ImageView) findViewById(R.id.iivImageMainComposition);
	    llComplexityComposition = (LinearLayout) findViewById(R.id.illComplexityComposition);
	    tvSendRecipesToMailComposition = (TextView) findViewById(R.id.itvSendRecipesToMailComposition);
	    llImageSendRecipesComposition = (LinearLayout) findViewById(R.id.illImageSendRecipesComposition);
	    ivImageSendRecipesComposition = (ImageView) findViewById(R.id.iivImageSendRecipesComposition);
	    tvIntroNameComposition = (TextView) findViewById(R.id.itvIntroNameComposition);
	    llIntroComposition = (LinearLayout) findViewById(R.id.illIntroComposition);
	    tvIngredientsNameComposition = (TextView) findViewById(R.id.itvIngredientsNameComposition);
	    ibAddAllShopBasketComposition = (ImageButton) findViewById(R.id.iibAddAllShopBasketComposition);
	    ibDellAllShopBasketComposition = (ImageButton) findViewById(R.id.iibDellAllShopBasketComposition);
	    ivImageIngredientsComposition = (ImageView) findViewById(R.id.iivImageIngredientsComposition);
	    tvPreparationNameComposition = (TextView) findViewById(R.id.itvPreparationNameComposition);
	    llPreparationComposition = (LinearLayout) findViewById(R.id.illPreparationComposition);
	    tvBonAppetitComposition = (TextView) findViewById(R.id.itvBonAppetitComposition);
	    llCookWithLoveComposition = (LinearLayout) findViewById(R.id.illCookWithLoveComposition);
	    ivCookWithLoveComposition = (ImageView) findViewById(R.id.iivCookWithLoveComposition);
	    llLockPreparComposition = (LinearLayout) findViewById(R.id.illLockPreparComposition);
	    tvLockPreparDescComposition = (TextView) findViewById(R.id.itvLockPreparDescComposition);
		tvViewAdsComposition = (TextView) findViewById(R.id.itvViewAdsComposition);
		bViewAdsComposition = (Button) findViewById(R.id.ibViewAdsComposition);
		tvViewAdsDescComposition = (TextView) findViewById(R.id.itvViewAdsDescComposition);
	    tvPublisherMyAppComposition = (TextView) findViewById(R.id.itvPublisherMyAppComposition);
	    llPublisherMyAppComposition = (LinearLayout) findViewById(R.id.illPublisherMyAppComposition);
	    ivPublisherMyApp1Composition = (ImageView) findViewById(R.id.iivPublisherMyApp1Composition);
	    tvPublisherComposition = (TextView) findViewById(R.id.itvPublisherComposition);
	    tvLinkWebsiteComposition = (TextView) findViewById(R.id.itvLinkWebsiteComposition);
	    ivPublisherComposition = (ImageView) findViewById(R.id.iivPublisherComposition);
	    pbLoadedImageComposition = (ProgressBar) findViewById(R.id.ipbLoadedImageComposition);
		llPubBanner = (LinearLayout) findViewById(R.id.illPubBanner);
		llPubRectangle = (LinearLayout) findViewById(R.id.illPubRectangle);
		
		// set listener
	    ibBackComposition.setOnClickListener(this);
	    ibFavoriteComposition.setOnClickListener(this);
	    ibRefreshDownloadImageComposition.setOnClickListener(this);
	    ivImageSendRecipesComposition.setOnClickListener(this);
	    ibAddAllShopBasketComposition.setOnClickListener(this);
	    ibDellAllShopBasketComposition.setOnClickListener(this);
		bViewAdsComposition.setOnClickListener(this);

		// The banner container starts out visible, but VisibleOrGonePub hides it again until an ad
		// has actually loaded.
		llPubBanner.setVisibility(View.VISIBLE);
		imageLoader.displayImage("drawable://" + String.valueOf(getResources().getIdentifier("back", "drawable", getPackageName())), ibBackComposition);
		
		// VisibleOrGonePub runs before LoadDateOfView, which is the method that sets
		// localResources. Its localized steps therefore only take effect once it runs again from
		// onResume.
		VisibleOrGonePub();
		// LoadDateOfView assigns lvSimpleComposition, iCountPrepar and EXIST_IMAGE. Both the
		// listener registration below and the download task depend on them, so this call must stay
		// before them.
		LoadDateOfView();
		
		//событие нажатия на таблицу
		lvSimpleComposition.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
         	   try {
	        		SimpleAdapter sAdapter = (SimpleAdapter) lvSimpleComposition.getAdapter();
	        		Map<String, Object> itemMap = (Map<String, Object>) sAdapter.getItem(position);	
	        		
	        		String sIdImage;
	        		// The drawable's entry name decides the action. Header rows hold "black",
	        		// match neither branch below, and are left unchanged.
	        		sIdImage = getResources().getResourceEntryName(Integer.valueOf(itemMap.get(ATTRIBUTE_NAME_RECYCLE).toString()));
	        		
	        		String CompName = itemMap.get(ATTRIBUTE_NAME_TEXT).toString();
	        		String CompCount = "";
	        		double iCompCount = 0;
	        		String CompType = "";
	        		try {
	        			CompCount = itemMap.get(ATTRIBUTE_NAME_COUNT).toString();
						Boolean bDim = false;
	        			// Scans the count from the end for "/" to read fractions. For "1/2", i
	        			// stops at 1, giving 1.0 / 2.0 = 0.5. With no slash, "200" parses to
	        			// 200.0. A word such as "pinch", or a missing count key, throws and the
	        			// count falls back to 0.
	        			for(int i = CompCount.length()-1; i > 0; i--)                                      
	        	        {
	        	            String str = CompCount.substring(i, i+1);
	        	            if(str.compareTo("/") == 0) {
	        	            	bDim = true;
	        	            	Double fLeft = Double.valueOf(CompCount.substring(0, i).toLowerCase().trim());
	        	            	Double fPravo = Double.valueOf(CompCount.substring(i+1, CompCount.length()).toLowerCase().trim());
	        	            	iCompCount = fLeft / fPravo;
	        	            }
	        	        }
	    				if (bDim == false) {
		    				iCompCount = Double.valueOf(itemMap.get(ATTRIBUTE_NAME_COUNT).toString());
	    				}
	    				CompType = itemMap.get(ATTRIBUTE_NAME_TYPE).toString();
	    	    	}
	    	    	catch (Exception e) {
	    	 			iCompCount = 0;
	    	    	}
		        		
	        		// The map icon is switched before the database call, so notifyDataSetChanged
	        		// redraws the new state even if the write fails quietly.
	        		if(sIdImage.compareTo("shop_basket_del") == 0) {
	        			itemMap.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_add);
	        			// The position is passed as comp_id. This matches how LoadDateOfView
	        			// numbered the rows, with headers included, and how onResume reads the
	        			// basket back.
	        			delProductShotBasket(Integer.valueOf(REC_ID), position);
	        		} else if(sIdImage.compareTo("shop_basket_add") == 0) {
	        			itemMap.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_del);
	        			addProductShotBasket(Integer.valueOf(REC_ID), position, CompName, iCompCount, CompType);
	        		}
	        		sAdapter.notifyDataSetChanged();
         	   }
         	   catch (Exception e) {
         	   }
			}
		});
		// The error row and the retry button stay hidden until onPostExecute reports error code 2,
		// 3 or 4.
		tvErrorMessageComposition.setVisibility(View.GONE);
		llInstallAppComposition.setVisibility(View.GONE);
		ibRefreshDownloadImageComposition.setVisibility(View.GONE);
		
		//проверка на повторную загрузку Activity (изменение странички телефона)
		try {
			// After a configuration change, the previous instance hands back its download task
			// here. When no task was handed over, the call returns null.
			myTaskCom = (MyTaskCom) getLastNonConfigurationInstance();
		} catch (Exception e) {
			myTaskCom = null;
	        }
		// A handed-over task is still running, so only the progress bar is shown. Otherwise a
		// fresh download starts. In both cases link() below points the task's UI callbacks at this
		// instance.
		if (myTaskCom != null)
		{
			pbLoadedImageComposition.setVisibility(View.VISIBLE);
		}
		else
		{
			myTaskCom = new MyTaskCom();
			myTaskCom.execute(true);
		}
		myTaskCom.link(this);
		
	}

	/**
	 * Reads the ad state from preferences, requests the banner and rectangle if they are allowed,
	 * sets the reward button and its countdown text, and starts loading a rewarded ad. It runs
	 * from onCreate and from every onResume. Any exception ends it quietly through the outer
	 * catch.
	 */
	public void VisibleOrGonePub() {
		try {
			java.util.Calendar calendar = java.util.Calendar.getInstance();
			// The current day as yyyyMMdd and the current time as HHmm. They are compared against
			// the stored reward day and unlock time.
			SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyyMMdd");
			String CurDate = dateformatYYYYMMDD.format(calendar.getTime());
			SimpleDateFormat dateformatHHMM = new SimpleDateFormat("HHmm");
			String CurTime = dateformatHHMM.format(calendar.getTime());
	        // Every method in this class reads and writes the same preferences file, named after
	        // the package plus "_preferences".
	        SharedPreferences sPref = getSharedPreferences(getPackageName() + "_preferences", Activity.MODE_PRIVATE);
	        isViewPub = sPref.getBoolean("isViewPub", true);
	        isViewPubDay = sPref.getString("isViewPubDay", "");
	        isViewPubTime = sPref.getString("isViewPubTime", "0001");
	        isCountViewPubDay = sPref.getInt("isCountViewPubDay", 0);
	        // An empty stored time is treated as "0001", which is almost always earlier than now,
	        // so the button shows as enabled.
	        if(isViewPubTime.length() == 0) {
	        	isViewPubTime = "0001";
	        }
	        // Once at least one reward was counted today (stored day equals today and count >= 1),
	        // ads are skipped for this call. This is not saved, so the next day starts fresh.
	        if(isViewPubDay.length() > 0) {
	        	if(CurDate.compareTo(isViewPubDay) == 0 && isCountViewPubDay >= 1) {
	        		isViewPub = false;
	        	}
	        }
			// Both containers stay hidden until their own onAdLoaded fires, so a failed request
			// leaves no empty space.
			if (isViewPub == true) {
				llPubBanner.setVisibility(View.GONE);
				llPubRectangle.setVisibility(View.GONE);
				adView = (AdView) findViewById(R.id.iAdViewComposition);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				adView.setAdListener(new AdListener() {
				    @Override
				    public void onAdLoaded() {
				      llPubBanner.setVisibility(View.VISIBLE);
				    }

				    // Closing either ad hides and destroys both ad views and stores isViewPub =
				    // false. Every later VisibleOrGonePub call then reads false and requests no
				    // ads.
				    @Override
				    public void onAdClosed() {
						llPubBanner.setVisibility(View.GONE);
						llPubRectangle.setVisibility(View.GONE);
				    	if (adView != null) {adView.destroy();}
				    	if (adViewR != null) {adViewR.destroy();}
				    	isViewPub = false;
				        SharedPreferences sPref = getSharedPreferences(getPackageName() + "_preferences", Activity.MODE_PRIVATE);
				        SharedPreferences.Editor ed = sPref.edit();
				        ed.putBoolean("isViewPub", isViewPub);
				        ed.commit();
				    }

				    public void onAdLeftApplication() {
				    }
				});

				adViewR = (AdView) findViewById(R.id.iAdViewCompositionRectangle);
				AdRequest adRequestR = new AdRequest.Builder().build();
				adViewR.loadAd(adRequestR);
				adViewR.setAdListener(new AdListener() {
				    @Override
				    public void onAdLoaded() {
				      llPubRectangle.setVisibility(View.VISIBLE);
				    }

				    @Override
				    public void onAdClosed() {
						llPubBanner.setVisibility(View.GONE);
						llPubRectangle.setVisibility(View.GONE);
				    	if (adView != null) {adView.destroy();}
				    	if (adViewR != null) {adViewR.destroy();}
				    	isViewPub = false;
				        SharedPreferences sPref = getSharedPreferences(getPackageName() + "_preferences", Activity.MODE_PRIVATE);
				        SharedPreferences.Editor ed = sPref.edit();
				        ed.putBoolean("isViewPub", isViewPub);
				        ed.commit();
				    }

				    public void onAdLeftApplication() {
				    }
				});
			} else {
				llPubBanner.setVisibility(View.GONE);
				llPubRectangle.setVisibility(View.GONE);
			}

			try {
				// Same unlock rule as in LoadDateOfView: the recipe is not new, or it is new and
				// was already unlocked. Only then does the button run the countdown; otherwise it
				// serves to unlock.
				if((iNewRec == 1 && iViewPubNewRec == 1) || iNewRec == 0 || iSingleView == 1) {  
					SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
					Date d1 = sdf.parse(CurTime);
					Date d2 = sdf.parse(isViewPubTime);
					// Minutes left until the stored unlock time. A stored "1435" at "1432" gives
					// 3, so the button is disabled. A stored "1430" at "1432" gives -2, so it is
					// enabled. Only HHmm is compared, so a stored "0002" at "2359" gives -1437 and
					// the button is enabled.
					int iMinut = (int)((d2.getTime() - d1.getTime())/ (60000));  
					if(iMinut <=0) {
				        bViewAdsComposition.setEnabled(true);
				        bViewAdsComposition.setText(localResources.getString(R.string.view_ads) + " ( " + String.valueOf(isCountViewPubDay) + " ) ");
				        bViewAdsComposition.setBackgroundResource(R.drawable.button_green_selector);
				        tvViewAdsDescComposition.setText((localResources.getString(R.string.view_ads_desc)));
					} else {
				        bViewAdsComposition.setEnabled(false);
				        bViewAdsComposition.setText(localResources.getString(R.string.view_ads) + " ( " + String.valueOf(isCountViewPubDay) + " ) ");
				        bViewAdsComposition.setBackgroundResource(R.drawable.button_gray_selector);
				        // The waiting text comes from a string resource named after the minute
				        // count, for example view_ads_desc_activ_3_minuts. When no such resource
				        // exists, getString throws and the catch below shows the button enabled.
				        String sViewAdsDesc = getString(getResources().getIdentifier("view_ads_desc_activ_" + String.valueOf(iMinut) + "_minuts", "string", getPackageName()));
				        tvViewAdsDescComposition.setText((localResources.getString(R.string.view_ads_desc) + sViewAdsDesc));
					}
				} else {
			        // The recipe is locked. The button is enabled, shows no counter and has an
			        // empty description, because here a reward unlocks the recipe instead of
			        // adding to the count.
			        bViewAdsComposition.setEnabled(true);
			        bViewAdsComposition.setText(localResources.getString(R.string.view_ads));
			        bViewAdsComposition.setBackgroundResource(R.drawable.button_green_selector);
			        tvViewAdsDescComposition.setText("");
				}

			} catch (Exception e) {
				bViewAdsComposition.setEnabled(true);
		        bViewAdsComposition.setText(localResources.getString(R.string.view_ads) + " ( " + String.valueOf(isCountViewPubDay) + " ) ");
		        bViewAdsComposition.setBackgroundResource(R.drawable.button_green_selector);
                tvViewAdsDescComposition.setText((localResources.getString(R.string.view_ads_desc)));
			}

			// Reward Video
			AdRequest adRequestVideo = new AdRequest.Builder().build();
			// The rewarded ad unit id comes from a string resource. mRewardedAd is only filled
			// once the load callback succeeds.
			RewardedAd.load(this, localResources.getString(R.string.UnitId1DayNoAds).toString(),
					adRequestVideo, new RewardedAdLoadCallback() {
						@Override
						public void onAdFailedToLoad(LoadAdError loadAdError) {
							mRewardedAd = null;
						}

						@Override
						public void onAdLoaded(RewardedAd rewardedAd) {
							mRewardedAd = rewardedAd;
						}
					});

		} catch (Exception e) {
		}
	}

	//Retain Asynctask
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaches the task so its callbacks do not touch the instance being destroyed. The next
		// instance gets the same object from getLastNonConfigurationInstance and calls link() on
		// it.
		try {
			myTaskCom.unLink();
		} catch (Exception e) {
	        }
		return myTaskCom;
	}

	private void cancelTask()
	{
		if (myTaskCom == null)return;
		// cancel(false) does not interrupt a download that is already running. doInBackground
		// stops only at its isCancelled check after each slot.
		myTaskCom.cancel(false);
	}

	/**
	 * Downloads the missing recipe photos on a worker thread. It publishes each slot index after
	 * handling it so onProgressUpdate can show that photo, and turns result codes 2, 3 and 4 into
	 * an error row. As an inner class it reads EXIST_IMAGE, iCountPrepar, REC_ID and DATE_ADD_REC
	 * from the activity that created it, while its UI updates go through the linked activity.
	 */
	class MyTaskCom extends AsyncTask<Boolean, Integer, Integer> {

		/**
		 * Linked activity for UI updates. It is null between unLink and the next link call.
		 */
		PhoneCompositionActivity activity;

		void link(PhoneCompositionActivity act)
		{
			activity = act;
			
	        activity.tvErrorMessageComposition.setVisibility(View.GONE);
	        activity.llInstallAppComposition.setVisibility(View.GONE);
			activity.pbLoadedImageComposition.setVisibility(View.VISIBLE);
			// The maximum is iCountPrepar+1 because slots 0..iCountPrepar are reported. For 3
			// steps that is 4 updates, numbered 0 to 3.
			activity.pbLoadedImageComposition.setMax(iCountPrepar+1);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		void unLink()
		{
			activity = null;
		}

		@Override
		protected Integer doInBackground(Boolean... params) {
			// Result code passed to onPostExecute. It keeps the value of the last download that
			// assigned it.
			Integer Fint = 0; //2-нет Интернета, 3-нет SD карточки, 4-ошибка
			// Скачивание изображений
			try {
				// Code 3 is returned without any network access when external storage is not
				// mounted.
				if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					Fint = 3;
				} else {
					int iLocalImage = 0;
					// Counts the slots that were not shown from cache, slot 0 included.
					for (int j=0; j<=iCountPrepar; j++) {
						if(EXIST_IMAGE[j] == 0) {
						iLocalImage = iLocalImage + 1;
						}
					}
					
					// Uses the bulk request when nearly everything is missing. With 3 steps and
					// nothing cached, 4 >= 3, so bulk is used. With the main photo cached, 3 >= 3,
					// still bulk. With the main photo and one step cached, 2 < 3, so each photo is
					// fetched singly.
					if (iLocalImage >= iCountPrepar && iLocalImage != 0) {
	 	    			String FPATH = getExternalCacheDir().toString() + "/" + "folder" + "/" + "image" + "/" + DATE_ADD_REC + "/" + REC_ID;
	 	    			File fPath = new File(FPATH);
	 	    			fPath.mkdirs();
	 	    			Fint = DownloadImageMultiple(REC_ID, isLanguage, DATE_ADD_REC, FPATH);
					}
 	    			// Per-slot pass. Each file is fetched only if it does not exist yet, so files
 	    			// the bulk call has written are skipped, and only their display is triggered
 	    			// through publishProgress.
 	    			for (int j=0; j<=iCountPrepar; j++) {
 	 		    			if (EXIST_IMAGE[j] == 0) {
 	 					    	File fPath = new File(getExternalCacheDir().toString() + "/" + "folder" + "/" + "image" + "/" + DATE_ADD_REC + "/" + REC_ID);
 	 					    	fPath.mkdirs();

 	 						   	if(j == 0) {
				    				File file = null;
				    				// The chef photo is requested only when the package_name
				    				// string equals one specific package name.
				    				if (localResources.getString(R.string.package_name).toString().compareTo("com.delicious.recipes") == 0) {
				    					String FullFichero02 = getExternalCacheDir().toString() + "/" + "folder" + "/" + "image" + "/" + DATE_ADD_REC + "/" + REC_ID + "/" + "chef.jpg";
				    					file = new File(FullFichero02);
					    				if (!file.exists()){
					    					Fint = DownloadImage(REC_ID, isLanguage, DATE_ADD_REC, "chef", file, j);
					    				}
				    				}	
									String FullFichero03 = getExternalCacheDir().toString() + "/" + "folder" + "/" + "image" + "/" + DATE_ADD_REC + "/" + REC_ID + "/" + "main.jpg";
									file = new File(FullFichero03);
									if (!file.exists()){
					    				Fint = DownloadImage(REC_ID, isLanguage, DATE_ADD_REC, "main", file, j);
									}
									String FullFichero04 = getExternalCacheDir().toString() + "/" + "folder" + "/" + "image" + "/" + DATE_ADD_REC + "/" + REC_ID + "/" + "ingredient.jpg";
									file = new File(FullFichero04);
									if (!file.exists()){
					    				// The ingredient photo's result is not stored in Fint, so
					    				// a failure here never changes the final code.
					    				DownloadImage(REC_ID, isLanguage, DATE_ADD_REC, "ingredient", file, j);
									}
							    	
 	 						   	} else {
							    	String FullFichero = getExternalCacheDir().toString() + "/" + "folder" + "/" + "image" + "/" + DATE_ADD_REC + "/" + REC_ID + "/" + "prepar_" + String.valueOf(j) + ".jpg";
							    	
							    	File file = new File(FullFichero);
					    			if (!file.exists()){
					    				// Each step download overwrites Fint, so the last
					    				// attempted file decides which error, if any, is shown.
					    				Fint = DownloadImage(REC_ID, isLanguage, DATE_ADD_REC, "prepar", file, j);
									}
 	 						   	}		    			
 	 				     	}
					      	// Published for every slot, cached ones included. The cancellation
					      	// check comes after the update, so the current slot is always reported
					      	// before stopping.
					      	publishProgress(j);
					      	if(isCancelled()) break;
 					}
				}
			} catch (Exception e) {
				// Any unexpected exception, such as getExternalCacheDir returning null, turns into
				// code 4.
				Fint = 4;
			}
			return Fint;
		}
		  		
		@Override
	    protected void onProgressUpdate(Integer... progress) {
	    	super.onProgressUpdate(progress);
			activity.pbLoadedImageComposition.setProgress(progress[0]);
						
			// Slot 0 covers both the main and the ingredient photo. The EXIST_IMAGE check skips
			// photos that LoadDateOfView already showed from cache.
			if (progress[0] == 0) {
				if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					String FullFichero03 = getExternalCacheDir().toString() + "/" + "folder" + "/" + "image" + "/" + DATE_ADD_REC + "/" + REC_ID + "/" + "main.jpg";
					File ff3 = new File(FullFichero03);
					if (ff3.exists() && EXIST_IMAGE[progress[0]] == 0){
						activity.imageLoader.displayImage("file://" + FullFichero03, activity.ivImageMainComposition);
	    				activity.ivImageMainComposition.setPadding(0, 0, 0, 0);
	    				activity.ivImageMainComposition.setAdjustViewBounds(true);
						activity.ivImageMainComposition.setScaleType(ImageView.ScaleType.FIT_CENTER);
						activity.ivImageMainComposition.setVisibility(View.VISIBLE);
					}
					
					String FullFichero04 = getExternalCacheDir().toString() + "/" + "folder" + "/" + "image" + "/" + DATE_ADD_REC + "/" + REC_ID + "/" + "ingredient.jpg";
					File ff4 = new File(FullFichero04);
					if (ff4.exists() && EXIST_IMAGE[progress[0]] == 0){
						activity.imageLoader.displayImage("file://" + FullFichero04, activity.ivImageIngredientsComposition);
	    				activity.ivImageIngredientsComposition.setPadding(0, 0, 0, 0);
	    				activity.ivImageIngredientsComposition.setAdjustViewBounds(true);
						activity.ivImageIngredientsComposition.setScaleType(ImageView.ScaleType.FIT_CENTER);
						activity.ivImageIngredientsComposition.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (progress[0] > 0) {
					try {
						if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
	    					String FullFichero = null;
					    	try {
					    		FullFichero = getExternalCacheDir().toString() + "/" + "folder" + "/" + "image" + "/" + DATE_ADD_REC + "/" + REC_ID + "/" + "prepar_" + progress[0] + ".jpg";
					    		if (new File(FullFichero).exists() && EXIST_IMAGE[progress[0]] == 0){
					    			// Step placeholders were given ids 1..iCountPrepar in
					    			// LoadDateOfView, so the slot index finds the matching
					    			// ImageView.
					    			ImageView iView = ((ImageView) activity.findViewById(progress[0]));
					    			if (iView != null) {
					    				activity.imageLoader.displayImage("file://" + FullFichero, iView);
						    			iView.setPadding(0, 0, 0, 0);
								    	iView.setAdjustViewBounds(true);
								    	iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
									}
					    		}
					    	} catch (Exception e) {
							}
			    		}
					} catch (Exception e) {
					}
				}
			}
	    }
	    
	    @Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			activity.pbLoadedImageComposition.setVisibility(View.GONE);
			activity.pbLoadedImageComposition.setProgress(0);
 			// Only codes 2, 3 and 4 show a message together with the retry button. Codes 0, 1, 6,
 			// 7 and 8 end silently with the progress bar hidden.
 			if(result == 2){
 				activity.tvErrorMessageComposition.setText(localResources.getString(R.string.error_010));
 				activity.tvErrorMessageComposition.setVisibility(View.VISIBLE);
 				activity.ibRefreshDownloadImageComposition.setVisibility(View.VISIBLE);
 				activity.llInstallAppComposition.setVisibility(View.VISIBLE);
 			}
 			if(result == 3){
 			    activity.tvErrorMessageComposition.setText(localResources.getString(R.string.error_006));
 			    activity.tvErrorMessageComposition.setVisibility(View.VISIBLE);
 				activity.ibRefreshDownloadImageComposition.setVisibility(View.VISIBLE);
 				activity.llInstallAppComposition.setVisibility(View.VISIBLE);
 			}
 			if(result == 4){
 			    activity.tvErrorMessageComposition.setText(localResources.getString(R.string.error_003));
 			    activity.tvErrorMessageComposition.setVisibility(View.VISIBLE);
 				activity.ibRefreshDownloadImageComposition.setVisibility(View.VISIBLE);
 				activity.llInstallAppComposition.setVisibility(View.VISIBLE);
 			}
			// With the reference cleared, cancelTask does nothing after the task has finished.
			activity.myTaskCom = null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancellation also clears the reference and resets the progress bar. onPostExecute
			// does not run in that case.
			activity.myTaskCom = null;
			activity.pbLoadedImageComposition.setVisibility(View.GONE);
			activity.pbLoadedImageComposition.setProgress(0);
		}
	}
	
	/**
	 * Requests one image by recipe, language, date, type and number, then saves it as a JPEG at
	 * file. Returns 1 when saved, 2 when offline, 0 or 4 when the request or decode fails (0 only
	 * for type "ingredient"), 6 when the request cannot be built, and 7 when writing fails.
	 */
	private int DownloadImage(String rec_id, String language, String date_add_rec, String type, File file, Integer iNumber){
    	Integer Finet = 0; //1-сохранено, 2-нет Интернета, 0/4-ошибка загрузки, 6-ошибка запроса, 7-ошибка записи
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // The network check is skipped on success and returns 2 when there is no active connected
        // network.
        if (networkInfo != null && networkInfo.isConnected()) {
        	try {
        		//SOAP
        		SoapObject request = new SoapObject(iNAMESPACE, iMETHOD_NAME);
        	    request.addProperty("Password", localResources.getString(R.string.password));
        	    request.addProperty("RecId", rec_id);
        	    request.addProperty("Language", language);
        	    request.addProperty("DateRecipes", date_add_rec);
        	    request.addProperty("Type", type);
        	    request.addProperty("iNumber", iNumber);
        	    //SOAP Envelope
        	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        	    // ksoap2's dotNet flag switches serialization to the conventions of a .NET SOAP
        	    // service.
        	    envelope.dotNet = true;
        	    envelope.setOutputSoapObject(request);
        	    //SOAP Connection
        	    HttpTransportSE httpTransport = new HttpTransportSE(iURL);
        	    Bitmap bp = null;
        	    try {
        	    	httpTransport.call(iSOAP_ACTION, envelope);
        	        SoapObject response = (SoapObject) envelope.getResponse();
        	        // The response's Image property is a Base64 string. It is decoded to bytes and
        	        // then to a Bitmap.
        	        String sImage = response.getPropertyAsString("Image");
        			byte[] decoded = Base64.decode(sImage, Base64.DEFAULT);
        			bp = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                	// Re-encodes the image as JPEG at quality 100. The try-with-resources block
                	// closes the stream even when compress fails.
                	try (FileOutputStream outStream = new FileOutputStream(file)) {
            			bp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            			outStream.flush();
            			if (bp != null) {
            				bp.recycle();
            			}
                	    Finet = 1; 
                	} catch (Exception e) {
                	    // Deleting the partial file matters because later runs skip any file that
                	    // exists, which would otherwise keep a broken image forever.
                	    file.delete();
                    	Finet = 7;
                	}
        	    	
        	     } catch (Exception e) {
                	// A failed ingredient photo returns 0 rather than 4. The caller does not store
                	// that result anyway.
                	if (type.compareTo("ingredient") == 0) {
                	    Finet = 0;
                	} else {
                	    Finet = 4;
                	}
        	     }

        	} catch(Exception e) {
        		Finet = 6;
        	}
        } else {
    	    Finet = 2;
     	}
    	//return
    	return Finet;
    }

	//Download all images of the recipe
	private int DownloadImageMultiple (String rec_id, String language, String dateRecipes, String folder){
    	Integer Finet = 0; //1-сохранено, 8-нет Интернета
		String sNumber = "";
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
        	try {
        		//SOAP
        		SoapObject RequestImage = new SoapObject(iNAMESPACE, MN_GetImageMultiple);
        		RequestImage.addProperty("Password", localResources.getString(R.string.password));
        		RequestImage.addProperty("RecId", rec_id);
        		RequestImage.addProperty("Language", language);
        		RequestImage.addProperty("DateRecipes", dateRecipes);
        	    //SOAP Envelope
        		SoapSerializationEnvelope EnvelopeImage = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        		EnvelopeImage.dotNet = true;
        		EnvelopeImage.setOutputSoapObject(RequestImage);
        	    SoapObject ResultSoap;
        	    Bitmap bp = null;
        	    //SOAP Connection
        	    HttpTransportSE httpTransportImage = new HttpTransportSE(iURL);
				httpTransportImage.call(SA_GetImageMultiple, EnvelopeImage);
				SoapObject response = (SoapObject) EnvelopeImage.getResponse();
				// The response's Image property is a list. Each entry carries Number, Name and a
				// Base64 Image.
				ResultSoap = (SoapObject)response.getProperty("Image"); // Count items   
				for (int i = 0; i < ResultSoap.getPropertyCount(); i++) {   
					SoapObject soapImage = ( SoapObject ) ResultSoap.getProperty(i);
					sNumber = soapImage.getPropertyAsString("Number");
					int iNumber = Integer.valueOf(sNumber);
					File file = null;
		    		// Number 0 is saved as Name.jpg (main, ingredient or chef). Any other number
		    		// is saved as Name_Number.jpg, so Name "prepar" with Number 3 becomes
		    		// prepar_3.jpg, the name LoadDateOfView and onProgressUpdate look for.
		    		if(iNumber == 0) {
		    			// The chef entry is written only for the one package name checked here.
		    			// For all others file stays null and the entry is skipped.
		    			if (soapImage.getPropertyAsString("Name").toString().compareTo("chef") == 0) {
		    				if (localResources.getString(R.string.package_name).toString().compareTo("com.delicious.recipes") == 0) {
								String FullFichero02 = folder + "/" + soapImage.getPropertyAsString("Name") + ".jpg";
								file = new File(FullFichero02);
		    				} else {
		    					file = null;
    						}
		    			} else {
    				    	String FullFichero01 = folder + "/" + soapImage.getPropertyAsString("Name") + ".jpg";
    						file = new File(FullFichero01);
		    			}
				    } else {
						String FullFichero00 = folder + "/" + soapImage.getPropertyAsString("Name") + "_" + sNumber + ".jpg";
						file = new File(FullFichero00);
				    }
					if(file != null) {
						byte[] decoded = Base64.decode(soapImage.getPropertyAsString("Image"), Base64.DEFAULT);
						bp = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
	                	try (FileOutputStream outStream = new FileOutputStream(file)) {
                			bp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                			outStream.flush();
                			if (bp != null) {
                				bp.recycle();
                			}
                    	    // Once any image is saved the result stays 1. Later failures do not
                    	    // lower it.
                    	    Finet = 1; 
	                	} catch (Exception e) {
	                	    // Removes a partial file so the per-slot pass in doInBackground
	                	    // fetches it again.
	                	    file.delete();
	                	}
					}
				}
        	} catch(Exception e) {
        	}
        } else {
    	   Finet = 8;
        }
    	//return
    	return Finet;
    }
	
	//Loading of data and interface elements in location
	@SuppressWarnings("unchecked")
	public void LoadDateOfView() {
        int wrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;
        int matchParent = LinearLayout.LayoutParams.MATCH_PARENT; 
    	// Both calls reset the scroll position, so a rebuild after unlocking starts at the top of
    	// the page.
    	svScrollerComposition.fullScroll(ScrollView.FOCUS_UP);
    	svScrollerComposition.pageScroll(ScrollView.FOCUS_UP);
		
        SharedPreferences sPref = getSharedPreferences(getPackageName() + "_preferences", Activity.MODE_PRIVATE);
        // The chosen language sets the process-wide default locale and the configuration of
        // localResources. The system configuration of the activity's own Resources is not changed.
        isLanguage = sPref.getString("isLanguage", "en");

        Resources resources = getResources();
        Locale locale = new Locale(isLanguage);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        localResources = new Resources(resources.getAssets(), resources.getDisplayMetrics(), configuration);

		tvNameComposition.setText(localResources.getString(R.string.pre_name));
		
        String Fcommaind = "";
        Fcommaind = "SELECT * FROM myshopbasket WHERE rec_id = ?";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Reads the ingredient positions of this recipe that are already in the basket, to set
        // each row's icon.
        Cursor sCursorLock = db.rawQuery(Fcommaind, new String[] { REC_ID.trim() });
	    int max=100;
	    // ar[comp_id] becomes 1 for each basket row. It has 100 slots, indexed by the same
	    // position counter iCompId used below.
	    int[] ar = new int[max];
	    int iCycle;
        for (iCycle = 0; iCycle < max; iCycle++)
        {
        	ar[iCycle] = 0;
        }
		// ставим позицию на первую строку выборки
		// если в выборке нет строк, вернется false
		if (sCursorLock.moveToFirst()) {
		    int compidColIndex = sCursorLock.getColumnIndex("comp_id");
		    do {
	    		ar[sCursorLock.getInt(compidColIndex)] = 1;
		    } while (sCursorLock.moveToNext());
		}
		sCursorLock.close();
		   
    	Fcommaind = " SELECT *"
			+ " FROM myrecipes "
        	+ " WHERE rec_id = ? "
        	+ " AND language like ? ";
        // The language filter here uses the localized "language" string resource, while the intro
        // and preparation queries use isLanguage.
        Cursor sCursor = db.rawQuery(Fcommaind, new String[] { REC_ID.trim(), localResources.getString(R.string.language).trim() });
		// определяем номера столбцов по имени в выборке
	    int nameColIndex;
	    int favoriteColIndex;
	    int viewRecColIndex;
	    int viewPubColIndex;
	    int compositionColIndex;
	    int DateAddColIndex;
	    int InsertDateColIndex;
	    LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(wrapContent, wrapContent);
	    LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(matchParent, wrapContent);
		// ставим позицию на первую строку выборки
		// если в выборке нет строк, вернется false
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		EmailBody = "";
		if (sCursor.moveToFirst()) {
		    String sCompTemp = "";
		    String sLetter = "";
			
		    // определяем номера столбцов по имени в выборке
			nameColIndex = sCursor.getColumnIndex("rec_name");
		    favoriteColIndex = sCursor.getColumnIndex("favorite");
		    viewRecColIndex = sCursor.getColumnIndex("view_rec");
		    viewPubColIndex = sCursor.getColumnIndex("view_pub");
		    compositionColIndex = sCursor.getColumnIndex("composition");
		    DateAddColIndex = sCursor.getColumnIndex("date_add_rec");
		    InsertDateColIndex = sCursor.getColumnIndex("insert_date");
		    
	        do {
		    	// Each recipe row overwrites PUB_ID and DATE_ADD_REC, so the last row decides the
		    	// publisher and the image cache folder.
		    	PUB_ID =  sCursor.getInt(sCursor.getColumnIndex("pub_id"));
				DATE_ADD_REC = sCursor.getString(DateAddColIndex);
	            try {
					tvRecipesNameComposition.setText((sCursor.getString(nameColIndex)));
	            } catch (Exception e) {
					tvRecipesNameComposition.setText("");
				}
				iViewRec = sCursor.getInt(viewRecColIndex);
				iViewPubNewRec = sCursor.getInt(viewPubColIndex);
				iNewRec = 0;
				java.util.Calendar calendar = java.util.Calendar.getInstance();
			    // The cutoff is today minus 90 days, formatted and parsed back as yyyyMMdd so that
			    // the time of day is dropped before comparing.
			    calendar.add(java.util.Calendar.DAY_OF_MONTH, -90);
			    SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyyMMdd");
			    try {
					if (sCursor.getString(DateAddColIndex).length() > 0) {
				    	// A recipe added 30 days ago is on or after the cutoff and counts as new.
				    	// One added 120 days ago is not new, unless the insert_date check below
				    	// finds a recent change.
				    	if (dateformatYYYYMMDD.parse(sCursor.getString(DateAddColIndex)).compareTo(dateformatYYYYMMDD.parse(dateformatYYYYMMDD.format(calendar.getTime()))) >= 0) {  //Сравнить по дате добавления рецепта
							iNewRec = 1;
				    	} else {
							iNewRec = 0;
			    		}
					} else {
						iNewRec = 0;
					}

			    	if (iNewRec == 0) {
						if (sCursor.getString(InsertDateColIndex).length() > 0) {
							if (dateformatYYYYMMDD.parse(sCursor.getString(InsertDateColIndex)).compareTo(dateformatYYYYMMDD.parse(dateformatYYYYMMDD.format(calendar.getTime()))) >= 0) {  //Сравнить по дате последнего изменения рецепта
								iNewRec = 1;
							} else {
								iNewRec = 0;
				    		}
				    	} else {
							iNewRec = 0;
			    	    }
	    		    }
			    } catch (Exception e) {
					iNewRec = 0;
			    }
			    
				iFavorid = sCursor.getInt(favoriteColIndex);				
			    String ICONfavorit;
			    // Chooses the toolbar icon for favourite states 1, 2 and 3. Any other value shows
			    // the "not favourite" icon.
			    if(sCursor.getInt(favoriteColIndex) == 1) {
			    	ICONfavorit = String.valueOf(getResources().getIdentifier("favorit_add2", "drawable", getPackageName()));
			    } else if(sCursor.getInt(favoriteColIndex) == 2) {
			    	ICONfavorit = String.valueOf(getResources().getIdentifier("cook_later", "drawable", getPackageName()));
				} else if(sCursor.getInt(favoriteColIndex) == 3) {
			    	ICONfavorit = String.valueOf(getResources().getIdentifier("already_cooked_white", "drawable", getPackageName()));
			    } else {
			    	ICONfavorit = String.valueOf(getResources().getIdentifier("favorit_delete2", "drawable", getPackageName()));
			    }
				imageLoader.displayImage("drawable://" + ICONfavorit, ibFavoriteComposition);

				// The header is rebuilt from scratch, so calling this method again after an unlock
				// does not duplicate it.
				llComplexityComposition.removeAllViews();
				try {
					// A trailing ";" is added so the last item is flushed too, and ";;" collapses
					// to one when the stored value already ended with ";". "Soups;Dinner" becomes
					// "Soups;Dinner;", giving the lines "* Soups" and "* Dinner".
					String sStrTemp = sCursor.getString(sCursor.getColumnIndex("category")) + ";";
					sStrTemp = sStrTemp.replace(";;", ";");
			        TextView tvTemp = new TextView(this);
			        tvTemp.setTextSize(14);
			        tvTemp.setTextColor(Color.parseColor("#605a5d"));
			        tvTemp.setPadding(10, 0, 10, 0);
			        tvTemp.setText( localResources.getString(R.string.text_info_category)  + ": ");
			        EmailBody = localResources.getString(R.string.text_info_category)  + ": ";
			        llComplexityComposition.addView(tvTemp, wlp);
					sCompTemp = "";
					sLetter = "";
					for(int i = 0; i < sStrTemp.length(); i++)                                      
			        {
						sLetter = sStrTemp.substring(i, i+1);
						if(sLetter.compareTo(";") == 0) {
				            TextView tvTemp2 = new TextView(this);
					        tvTemp2.setTextSize(14);
					        tvTemp2.setTextColor(Color.parseColor("#605a5d"));
					        tvTemp2.setPadding(10, 0, 10, 0);
					        tvTemp2.setText("* " + sCompTemp.trim().replace(";", ""));
					        EmailBody = EmailBody + "\n" + "* " + sCompTemp.trim().replace(";", "");
					        llComplexityComposition.addView(tvTemp2, wlp);
					        sCompTemp = "";
			        	} else {
			        		sCompTemp = sCompTemp + sLetter;
			        	}
			        }
					EmailBody = EmailBody + "\n";
				} catch (Exception e) {
				}

				// Kitchen is split the same way, but only when the column is not empty. An empty
				// category still shows its label with one empty bullet.
				if(sCursor.getString(sCursor.getColumnIndex("kitchen")).length() > 0) {
					try {
						String sStrTemp = sCursor.getString(sCursor.getColumnIndex("kitchen")) + ";";
						sStrTemp = sStrTemp.replace(";;", ";");
				        TextView tvTemp = new TextView(this);
				        tvTemp.setTextSize(14);
				        tvTemp.setTextColor(Color.parseColor("#605a5d"));
				        tvTemp.setPadding(10, 0, 10, 0);
				        tvTemp.setText( localResources.getString(R.string.text_info_kitchen) + ": ");
				        EmailBody = EmailBody + "\n" + localResources.getString(R.string.text_info_kitchen) + ": ";
				        llComplexityComposition.addView(tvTemp, wlp);
						sCompTemp = "";
						sLetter = "";
						for(int i = 0; i < sStrTemp.length(); i++)                                      
				        {
							sLetter = sStrTemp.substring(i, i+1);
				            if(sLetter.compareTo(";") == 0) {				            	
					            TextView tvTemp2 = new TextView(this);
						        tvTemp2.setTextSize(14);
						        tvTemp2.setTextColor(Color.parseColor("#605a5d"));
						        tvTemp2.setPadding(10, 0, 10, 0);
						        tvTemp2.setText("* " + sCompTemp.trim().replace(";", ""));
						        EmailBody = EmailBody + "\n" + "* " + sCompTemp.trim().replace(";", "");
						        llComplexityComposition.addView(tvTemp2, wlp);
						        sCompTemp = "";
				        	} else {
				        		sCompTemp = sCompTemp + sLetter;
				        	}
				        }
						EmailBody = EmailBody + "\n";
					} catch (Exception e) {
					}
				}

				// Complexity, time, servings and calories each add a line only when they have a
				// value. Time and the numbers must be greater than 0.
				if(sCursor.getString(sCursor.getColumnIndex("complexity")).length() > 0) {
			        TextView tvTemp = new TextView(this);
			        tvTemp.setTextSize(14);
			        tvTemp.setTextColor(Color.parseColor("#605a5d"));
			        tvTemp.setPadding(10, 0, 10, 0);
			        tvTemp.setText(localResources.getString(R.string.text_info_full_1) + ": " + sCursor.getString(sCursor.getColumnIndex("complexity")).toUpperCase());
			        EmailBody = EmailBody + "\n" + localResources.getString(R.string.text_info_full_1) + ": " + sCursor.getString(sCursor.getColumnIndex("complexity")).toUpperCase();
			        llComplexityComposition.addView(tvTemp, wlp);
				}
				
				if(sCursor.getInt(sCursor.getColumnIndex("time")) > 0) {
			        TextView tvTemp = new TextView(this);
			        tvTemp.setTextSize(14);
			        tvTemp.setTextColor(Color.parseColor("#605a5d"));
			        tvTemp.setPadding(10, 0, 10, 0);
			        tvTemp.setText(localResources.getString(R.string.text_info_full_2) + ": " + String.valueOf(sCursor.getInt(sCursor.getColumnIndex("time"))) + " " + localResources.getString(R.string.text_info_full_7));
			        EmailBody = EmailBody + "\n" + localResources.getString(R.string.text_info_full_2) + ": " + String.valueOf(sCursor.getInt(sCursor.getColumnIndex("time"))) + " " + localResources.getString(R.string.text_info_full_7);
			        llComplexityComposition.addView(tvTemp, wlp);
				}
				
				if(sCursor.getInt(sCursor.getColumnIndex("servings")) > 0) {
			        TextView tvTemp = new TextView(this);
			        tvTemp.setTextSize(14);
			        tvTemp.setTextColor(Color.parseColor("#605a5d"));
			        tvTemp.setPadding(10, 0, 10, 0);
			        tvTemp.setText(localResources.getString(R.string.text_info_full_3) + ": " + sCursor.getInt(sCursor.getColumnIndex("servings")));
			        EmailBody = EmailBody + "\n" + localResources.getString(R.string.text_info_full_3) + ": " + sCursor.getInt(sCursor.getColumnIndex("servings"));
			        llComplexityComposition.addView(tvTemp, wlp);
				}

				if(sCursor.getInt(sCursor.getColumnIndex("calories")) > 0) {
			        TextView tvTemp = new TextView(this);
			        tvTemp.setTextSize(14);
			        tvTemp.setTextColor(Color.parseColor("#605a5d"));
			        tvTemp.setPadding(10, 0, 10, 0);
			        tvTemp.setText(localResources.getString(R.string.text_info_full_4) + ": " + sCursor.getInt(sCursor.getColumnIndex("calories")));
			        EmailBody = EmailBody + "\n" + localResources.getString(R.string.text_info_full_4) + ": " + sCursor.getInt(sCursor.getColumnIndex("calories"));
			        llComplexityComposition.addView(tvTemp, wlp);
				}

				tvIngredientsNameComposition.setText(localResources.getString(R.string.ingr_name));
				EmailBody = EmailBody + "\n\n" + localResources.getString(R.string.ingr_name);
		        String sDataTemp = "";
		        // The composition column is a ";"-separated list of lines. Each line is an
		        // ingredient or, when it ends with ":", a section header.
		        sDataTemp = sCursor.getString(compositionColIndex).toString();
		
				// номер ингредиента в списке (позиция в адаптере и comp_id в корзине)
				int iCompId = 0;
				// Characters collect in sCompTemp until a ";" closes the line. A line after the
				// last ";" is never flushed.
				sCompTemp = "";
				svScrollerComposition.fullScroll(ScrollView.FOCUS_UP);
				for(int i = 0; i < sDataTemp.length(); i++)
		        {
			        String str = sDataTemp.substring(i, i+1);
		            if(str.compareTo(";") == 0) {
		            	try {
	    					Boolean bColon = false;
	    					Map<String, Object> m;
							// Scans the line from its end for "|", which separates the name from
							// the amount. The first match from the right is used and the loop
							// stops.
							for(int XY = sCompTemp.length()-1; XY > 0; XY--)                                      
		        	        {
		        	            if(sCompTemp.substring(XY, XY+1).compareTo("|") == 0) {
		        	            	bColon = true;
		        	            	m = new HashMap<String, Object>();

		        	        		// Text in parentheses goes to TEXT_ADD. For "-flour (wheat)|
		        	        		// 200 g", "|" is at 14 and "(" at 7, giving name "flour" and
		        	        		// extra "wheat". The first character of the line is dropped.
		        	        		if (sCompTemp.substring(1, XY).indexOf("(") > 0) {
		        	        			Integer iLeft = sCompTemp.substring(1, XY).indexOf("(") + 1;
		        	        			m.put(ATTRIBUTE_NAME_TEXT, sCompTemp.substring(1, iLeft).toLowerCase().replace("(","").replace(")","").trim());
		        	        			m.put(ATTRIBUTE_NAME_TEXT_ADD, sCompTemp.substring(iLeft, XY).toLowerCase().replace("(","").replace(")","").trim());
		        	        			} else {
		        	            		m.put(ATTRIBUTE_NAME_TEXT, sCompTemp.substring(1, XY).toLowerCase().trim());
		        	            		m.put(ATTRIBUTE_NAME_TEXT_ADD, "");
		        	        		}
		        	            	
		        	            	Boolean bDim = false;
		        	            	// The amount starts two characters after "|", which skips the
		        	            	// separator and the space after it, so the example yields "200
		        	            	// g".
		        	            	String sC = sCompTemp.substring(XY+2, sCompTemp.length()).toLowerCase().trim();
		        	            	// The loop does not stop at the first match, so the space
		        	            	// closest to the start (but after index 0) is used last. "200
		        	            	// g" splits into "200" and "g", and "1 1/2 cup" into "1" and
		        	            	// "1/2 cup".
		        	            	for(int i1 = sC.length()-1; i1 > 0; i1--)                                      
		        	    	        {
		        	    	            String str2 = sC.substring(i1, i1+1);
		        	    	            if(str2.compareTo(" ") == 0) {
		        	    	            	bDim = true;
		        	    	            	m.put(ATTRIBUTE_NAME_COUNT, sC.substring(0, i1).toLowerCase().trim());
		        	    	            	m.put(ATTRIBUTE_NAME_TYPE, sC.substring(i1+1, sC.length()).toLowerCase().trim());
		        	    	            }
		        	    	        }
		        	            	// An amount without a space is treated as a unit with count 1,
		        	            	// so "pinch" becomes 1 pinch. An empty amount leaves both keys
		        	            	// unset.
		        	            	if (bDim == false) {
		        	            		if (sC.length() > 0) {
		        	    	            	m.put(ATTRIBUTE_NAME_COUNT, 1);
		        	    	            	m.put(ATTRIBUTE_NAME_TYPE, sC.toLowerCase().trim());
		        	            		}
		        	            	}
		        	            	// A line ending in ":" is a section header. It gets the black
		        	            	// icon and offers no basket toggle.
		        	            	if(sCompTemp.trim().substring(sCompTemp.trim().length()-1, sCompTemp.trim().length()).compareTo(":") == 0) {
		        	    	            m.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.black);
		        	    			} else {
										if (ar[iCompId] == 1) {   //---------------------------- Проврка на голубой значок корзина
		        	    					m.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_del);	
			        	            	} else {
			        	    	            m.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_add);		        
			        	            	}
		        	    			}
		        	    	        data.add(m);
		        	    	    	EmailBody = EmailBody + "\n" + sCompTemp;
		        	    	    	// iCompId increases for every row, headers included, so it
		        	    	    	// equals the adapter position. The item click, the add-all and
		        	    	    	// delete-all buttons and onResume all depend on that.
		        	    	    	iCompId = iCompId + 1;
		        	            	break;
		        	            }
		        	        }

							// A line without "|" has no amount. Its name starts at index 2,
							// dropping the first two characters of the line.
							if (bColon == false ) {
		        	        	if(sCompTemp.length() > 0) {
		        	            	m = new HashMap<String, Object>();
			    					if(sCompTemp.trim().substring(sCompTemp.trim().length()-1, sCompTemp.trim().length()).compareTo(":") == 0) {
			    						if (sCompTemp.indexOf("(") > 0) {
			    							int iLeft = sCompTemp.indexOf("(");
			    							// For a header with parentheses, the ":" is added back
			    							// to the name because the parenthetical is split off
			    							// first. "- Sauce (optional):" becomes "sauce:" with
			    							// extra "optional".
			    							m.put(ATTRIBUTE_NAME_TEXT, sCompTemp.substring(2, iLeft).toLowerCase().replace("(","").replace(")","").trim() + ":");
			    							m.put(ATTRIBUTE_NAME_TEXT_ADD, sCompTemp.substring(iLeft, sCompTemp.length()-1).toLowerCase().replace("(","").replace(")","").trim());
			    						} else {
			    							m.put(ATTRIBUTE_NAME_TEXT, sCompTemp.substring(2, sCompTemp.length()).toLowerCase().trim());
			    							m.put(ATTRIBUTE_NAME_TEXT_ADD, "");
			    						}
		        	    	            m.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.black);
		        	    			} else {
			    						if (sCompTemp.indexOf("(") > 0) {
			    							int iLeft = sCompTemp.indexOf("(");
			    							m.put(ATTRIBUTE_NAME_TEXT, sCompTemp.substring(2, iLeft).toLowerCase().replace("(","").replace(")","").trim());
			    							m.put(ATTRIBUTE_NAME_TEXT_ADD, sCompTemp.substring(iLeft, sCompTemp.length()).toLowerCase().replace("(","").replace(")","").trim());
			    						} else {
			    							m.put(ATTRIBUTE_NAME_TEXT, sCompTemp.substring(2, sCompTemp.length()).toLowerCase().trim());
			    							m.put(ATTRIBUTE_NAME_TEXT_ADD, "");
			    						}
										if (ar[iCompId] == 1) {   //---------------------------- Проврка на голубой значок корзина
		        	    					m.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_del);	
			        	            	} else {
			        	    	            m.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_add);		        
			        	            	}
		        	    			}
		        	    	        data.add(m);
		        	    	    	EmailBody = EmailBody + "\n" + sCompTemp;
		        	    	    	iCompId = iCompId + 1;
		        	        	}
							}
				        } catch (Exception e1)
				        {
				        	// при ошибке разбора добавляем строку целиком
				        	if(sCompTemp.length() > 0) {
				        		// If parsing fails, the line is still added as a row, with
				        		// everything after its first two characters as the name. The
				        		// header and basket icon rules and the iCompId count still apply.
				        		Map<String, Object> mErr = new HashMap<String, Object>();
				        		mErr.put(ATTRIBUTE_NAME_TEXT, sCompTemp.substring(2, sCompTemp.length()).toLowerCase().trim());
				        		if(sCompTemp.trim().substring(sCompTemp.trim().length()-1, sCompTemp.trim().length()).compareTo(":") == 0) {
				        			mErr.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.black);
				        		} else if (ar[iCompId] == 1) {
				        			mErr.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_del);
				        		} else {
				        			mErr.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_add);
				        		}
				        		data.add(mErr);
				        		EmailBody = EmailBody + "\n" + sCompTemp;
				        		iCompId = iCompId + 1;
				        	}
				        }
		            	// Clears the buffer for the next ";"-separated line.
		            	sCompTemp = "";
			        } else
			        {
			        	sCompTemp = sCompTemp + sDataTemp.substring(i, i+1);
			        }
		        }
	        } while (sCursor.moveToNext());
		}
        sCursor.close();
        
        // Создаем адаптер
		String[] from = { ATTRIBUTE_NAME_TEXT, ATTRIBUTE_NAME_TEXT_ADD, ATTRIBUTE_NAME_COUNT, ATTRIBUTE_NAME_TYPE, ATTRIBUTE_NAME_RECYCLE };
		// массив ID View-компонентов, в которые будут вставлять данные
		// порядок ID должен соответствовать порядку в массиве from
		int[] to = { R.id.tvTextNameItem, R.id.tvTextAddDescItem, R.id.tvTextCountItem, R.id.tvTextTypeItem, R.id.ivImgItem};
		
		// создаем адаптер
		SimpleAdapter sAdapter = new SimpleAdapter(this, data, R.layout.item_composition, from, to);        
		// The list view is first looked up here, so lvSimpleComposition stays null until this
		// method has run.
		lvSimpleComposition = (ListView) findViewById(R.id.ilvSimpleComposition);
		// определяем список и присваиваем ему адаптер
		lvSimpleComposition.setAdapter(sAdapter);
  		Utility.setListViewHeightBasedOnChildren(lvSimpleComposition);
  		
  		tvSendRecipesToMailComposition.setText(localResources.getString(R.string.send_to_e_mail));
        
  		tvIntroNameComposition.setText(localResources.getString(R.string.intro_name));
		EmailBody = EmailBody + "\n\n" + localResources.getString(R.string.intro_name);
        // The intro heading stays hidden unless at least one non-empty intro row is added below.
        tvIntroNameComposition.setVisibility(View.GONE);
		llIntroComposition.removeAllViews();
		try {
			Cursor sCursorIntro;
			try {
				// Intro paragraphs are shown in number_intro order and copied into EmailBody after
				// the intro heading.
				sCursorIntro = db.rawQuery("SELECT i.rec_id, i.number_intro, i.intro FROM myintro i WHERE i.rec_id = ? " 
		       				+ "and i.number_intro >= 0 and i.language like ? " 
		       				+ "ORDER BY i.number_intro", new String[] { REC_ID.trim(), isLanguage });
				if (sCursorIntro.moveToFirst()) {
					do {
						if(sCursorIntro.getString(sCursorIntro.getColumnIndex("intro")).length() > 0) {
							TextView tvTemp;
							tvTemp = new TextView(this);
					        tvTemp.setTextSize(16);
					        tvTemp.setTextColor(Color.BLACK);
					        tvTemp.setGravity(Gravity.FILL_HORIZONTAL);
							tvTemp.setPadding(10, 10, 10, 0);
					        tvTemp.setText(sCursorIntro.getString(sCursorIntro.getColumnIndex("intro")));
	    					EmailBody = EmailBody + "\n" + sCursorIntro.getString(sCursorIntro.getColumnIndex("intro"));
					        llIntroComposition.addView(tvTemp, wlp);
					        tvIntroNameComposition.setVisibility(View.VISIBLE);
						}
		        } while (sCursorIntro.moveToNext());
				}
				sCursorIntro.close();
			} catch(Exception e) {
			}
		} catch (Exception e) {
		}
		
        tvPreparationNameComposition.setText(localResources.getString(R.string.pre_name));
		EmailBody = EmailBody + "\n\n" + localResources.getString(R.string.pre_name);
		llPreparationComposition.removeAllViews();
		Cursor sCursorPrepar = null;
		try {
			// Selects one row per step: the line with count_in_prepar = 1 for every number_prepar
			// above 0, in step order.
			sCursorPrepar = db.rawQuery("SELECT p.rec_id, p.number_prepar, p.preparation, p.count_in_prepar " 
	    			+ "FROM mypreparation p " 
	    			+ "WHERE p.rec_id = ? "
					+ "and p.number_prepar > 0 and p.count_in_prepar = 1 " 
	    			+ "and p.language like ? "
	    			+ "ORDER BY p.number_prepar, p.count_in_prepar", new String[] { REC_ID.trim(), isLanguage });
	    // ставим позицию на первую строку выборки
	    // если в выборке нет строк, вернется false
	    if (sCursorPrepar.moveToFirst()) {

			// The local check uses main.jpg as its marker. Only when it exists (LOCAL_IMAGE = 1)
			// are the step photos searched in the cache.
			LOCAL_IMAGE = 0; //-------------------------------------- сравнение с локальным источником, если 0 то идет загрузка с сети
			if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
				String FullFichero = getExternalCacheDir().toString() + "/" + "folder" + "/" + "image" + "/" + DATE_ADD_REC + "/" + REC_ID + "/" + "main.jpg";
				if (new File(FullFichero).exists()){
					LOCAL_IMAGE = 1;
					// Slot 0 marked as shown, so the background task neither downloads nor
					// redisplays the main photo.
					EXIST_IMAGE[0] = 1;
					imageLoader.displayImage("file://" + FullFichero, ivImageMainComposition);
					ivImageMainComposition.setAdjustViewBounds(true);
					ivImageMainComposition.setScaleType(ImageView.ScaleType.FIT_CENTER);
					ivImageMainComposition.setVisibility(View.VISIBLE);
				}
				
				String FullFichero04 = getExternalCacheDir().toString() + "/" + "folder" + "/" + "image" + "/" + DATE_ADD_REC + "/" + REC_ID + "/" + "ingredient.jpg";
				if (new File(FullFichero04).exists()){
					imageLoader.displayImage("file://" + FullFichero04, ivImageIngredientsComposition);
					ivImageIngredientsComposition.setAdjustViewBounds(true);
					ivImageIngredientsComposition.setScaleType(ImageView.ScaleType.FIT_CENTER);
					ivImageIngredientsComposition.setVisibility(View.VISIBLE);
				} else {
					// Without a cached ingredient photo the view is hidden. onProgressUpdate shows
					// it once the download arrives.
					ivImageIngredientsComposition.setVisibility(View.GONE);
				}
			} else {
				LOCAL_IMAGE = 3;
			}
		
	        TextView tvTemp2 = null;
	    	// Steps are numbered here by position, not by number_prepar. Steps numbered 1, 2 and 4
	    	// map to photos prepar_1, prepar_2 and prepar_3.
	    	iCountPrepar = 0;
							    	
		    //добавление в  linearlayout
	      	do {
		        // Loads every line of the current step. The step number comes from the cursor and
		        // is inserted directly into the SQL text.
		        Cursor sCursor2 = db.rawQuery(" SELECT p.rec_id, p.number_prepar, p.preparation, p.count_in_prepar " 
		    			+ " FROM mypreparation p "
		    			+ " WHERE p.rec_id = ? "
		    			+ "   AND p.number_prepar = " + sCursorPrepar.getString(sCursorPrepar.getColumnIndex("number_prepar")) + " "
		    			+ "   AND p.language like ? "
		    			+ " ORDER BY p.number_prepar, p.count_in_prepar", new String[] { REC_ID.trim(), isLanguage });
		        // определяем номера столбцов по имени в выборке
		        if (sCursor2.moveToFirst()) {
			        do {
		            		try {
		            			String sDescPrepar = "";
		            			// The first line of a step is prefixed with "N. " and gets top
		            			// padding. Continuation lines follow without a number.
		            			if(sCursor2.getInt(sCursor2.getColumnIndex("count_in_prepar")) == 1) {
			    			        sDescPrepar = sCursor2.getString(sCursor2.getColumnIndex("number_prepar")) + ". " + sCursor2.getString(sCursor2.getColumnIndex("preparation"));
		            			} else {
			    			        sDescPrepar = sCursor2.getString(sCursor2.getColumnIndex("preparation"));
		            			}
		            			
		            			if(sDescPrepar.length() > 0) {
		            				if(sCursor2.getInt(sCursor2.getColumnIndex("count_in_prepar")) == 1) {
						            	tvTemp2 = new TextView(this);
							            tvTemp2.setTextSize(16);
							            tvTemp2.setTextColor(Color.BLACK);
							            tvTemp2.setGravity(Gravity.FILL_HORIZONTAL);
										tvTemp2.setPadding(10, 10, 10, 0);
							            tvTemp2.setText(sDescPrepar);
								    	EmailBody = EmailBody + "\n" + sDescPrepar + "\n";
							            llPreparationComposition.addView(tvTemp2, wlp);
						        	} else {
						            	tvTemp2 = new TextView(this);
							            tvTemp2.setTextSize(16);
							            tvTemp2.setTextColor(Color.BLACK);
							            tvTemp2.setGravity(Gravity.FILL_HORIZONTAL);
										tvTemp2.setPadding(10, 0, 10, 0);
							            tvTemp2.setText(sDescPrepar);
								    	EmailBody = EmailBody + "\n" + sDescPrepar + "\n";
							            llPreparationComposition.addView(tvTemp2, wlp);
						        	}
						        } 
							} catch (Exception e) {
							}
		            	
						// After the step's last line, the counter advances and one image slot is
						// added below the step's text.
						if (!sCursor2.moveToNext()) {
					    	iCountPrepar = iCountPrepar + 1;

							if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
							} else {
								LOCAL_IMAGE = 3;
							}
							// Each slot starts as missing and is switched to 1 only if its file is
							// found in the cache.
							EXIST_IMAGE[iCountPrepar] = 0;
					    	if (LOCAL_IMAGE == 1) {
								String FullFichero = getExternalCacheDir().toString() + "/" + "folder" + "/" + "image" + "/" + DATE_ADD_REC + "/" + REC_ID + "/" + "prepar_" + iCountPrepar + ".jpg";
								if (new File(FullFichero).exists()){
									ImageView iView = new ImageView(this);
							    	imageLoader.displayImage("file://" + FullFichero, iView);
							    	iView.setAdjustViewBounds(true);
							    	iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
									iView.setPadding(0, 0, 0, 0);
									// The view id equals the slot number. onProgressUpdate finds
									// the placeholder by that id when the download finishes.
									iView.setId(iCountPrepar);
									llPreparationComposition.addView(iView);
							    	LOCAL_IMAGE = 1;
							    	EXIST_IMAGE[iCountPrepar] = 1;
								}
							}
							if (EXIST_IMAGE[iCountPrepar] == 0) {
								ImageView iView = new ImageView(this);
						    	// Missing photos get a black placeholder, shown centered and
						    	// unscaled until the downloaded file replaces it.
						    	imageLoader.displayImage("drawable://" + String.valueOf(getResources().getIdentifier("black", "drawable", getPackageName())), iView);
						    	iView.setScaleType(ImageView.ScaleType.CENTER);
								iView.setPadding(0, 0, 0, 0);
								iView.setId(iCountPrepar);
								llPreparationComposition.addView(iView);
							}
					    	break;
						}
	                } while (true);
	            }	            	
	        	sCursor2.close();

	        } while (sCursorPrepar.moveToNext());
		}
		} catch (Exception e) {
		}
		sCursorPrepar.close();
				
		tvBonAppetitComposition.setText(localResources.getString(R.string.bon_appetit));
		EmailBody = EmailBody + "\n" + localResources.getString(R.string.bon_appetit);
		ivCookWithLoveComposition.setVisibility(View.VISIBLE);
        // The closing image is a drawable named cook_with_love_ followed by the language code.
        imageLoader.displayImage("drawable://" + getResources().getIdentifier("cook_with_love_" + localResources.getString(R.string.language), "drawable", getPackageName()), ivCookWithLoveComposition);
        
        // Shows the sharing button, closing image and preparation unless this is a new recipe not
        // yet unlocked by a reward. Locked recipes show the lock text and the reward button
        // instead.
        if((iNewRec == 1 && iViewPubNewRec == 1) || iNewRec == 0 || iSingleView == 1) {
	        tvSendRecipesToMailComposition.setVisibility(View.VISIBLE);
	        llImageSendRecipesComposition.setVisibility(View.VISIBLE);
			tvBonAppetitComposition.setVisibility(View.VISIBLE);
			llCookWithLoveComposition.setVisibility(View.VISIBLE);
			llPreparationComposition.setVisibility(View.VISIBLE);
			llLockPreparComposition.setVisibility(View.GONE);
	        tvLockPreparDescComposition.setVisibility(View.GONE);
	        tvViewAdsComposition.setVisibility(View.VISIBLE);
			bViewAdsComposition.setVisibility(View.VISIBLE);
			tvViewAdsDescComposition.setVisibility(View.VISIBLE);
			// The first unlocked view sets view_rec to 1 in the database. The preference keyed by
			// rec_id plus language mirrors favorite, view_rec and view_pub as three digits, so
			// favourite 2, viewed 1, not unlocked 0 gives "210".
			if (iViewRec == 0) {
				iViewRec = 1;
				ContentValues cv = new ContentValues();
		        cv.put("view_rec", iViewRec);
		        cv.put("view_pub", iViewPubNewRec);
		        cv.put("favorite", iFavorid);
				db.update("myrecipes", cv, "rec_id = ? and language like ? ", new String[] { REC_ID.trim(), isLanguage });
			    SharedPreferences.Editor ed = sPref.edit();
			    ed.putString(REC_ID.trim() + isLanguage, String.valueOf(iFavorid) + String.valueOf(iViewRec) + String.valueOf(iViewPubNewRec));
			    ed.commit();
    		}
        } else {
    		tvSendRecipesToMailComposition.setVisibility(View.GONE);
    		llImageSendRecipesComposition.setVisibility(View.GONE);
    		tvBonAppetitComposition.setVisibility(View.GONE);
    		llCookWithLoveComposition.setVisibility(View.GONE);
      		llPreparationComposition.setVisibility(View.GONE);
      		llLockPreparComposition.setVisibility(View.VISIBLE);
	        tvLockPreparDescComposition.setVisibility(View.VISIBLE);
	        tvViewAdsComposition.setVisibility(View.GONE);
			bViewAdsComposition.setVisibility(View.VISIBLE);
			tvViewAdsDescComposition.setVisibility(View.VISIBLE);
        }

		String isPackageProgram = "";
		try {
			// Reads this app's own package name, to leave it out of the promotion query below.
			isPackageProgram = localResources.getString(getResources().getIdentifier("package_name", "string", getPackageName()));
		} catch (Exception e) {
		}

        Fcommaind = "";
        // Picks one random app from myappinstall whose install is 0 or 2, excluding this package.
        // The package name is inserted directly into the query text.
        Fcommaind = "SELECT package_name, package_code, install FROM myappinstall " +
        		"WHERE package_name not like '" + isPackageProgram.trim() + "' " +
        		"and (install = 0 or install = 2) ORDER BY RANDOM() LIMIT 1 ";
        sCursorLock = db.rawQuery(Fcommaind, null);
	    // ставим позицию на первую строку выборки
	    // если в выборке нет строк, вернется false
	    int arr = 0;
	    String sPackageCode = "";
	    String sPackageName = "";
	    String sImage = "";
	    if (sCursorLock.moveToFirst()) {
		    int packagecodeColIndex = sCursorLock.getColumnIndex("package_code");
		    int packagenameColIndex = sCursorLock.getColumnIndex("package_name");
		    do {
			    // arr keeps only the first row. With LIMIT 1 there is at most one, and arr = 0
			    // means there is nothing to promote.
			    if (arr == 0) {
			    	sPackageCode = sCursorLock.getString(packagecodeColIndex);
			    	sPackageName = sCursorLock.getString(packagenameColIndex);
			        // English uses the collection_<code>_en drawable. Every other language uses
			        // the _ru variant.
			        if (localResources.getString(R.string.language).compareTo("en") == 0) {
			        	sImage = String.valueOf(getResources().getIdentifier("collection_" + sPackageCode + "_en", "drawable", getPackageName()));
			        } else {
				        sImage = String.valueOf(getResources().getIdentifier("collection_" + sPackageCode + "_ru", "drawable", getPackageName()));
			        }
					arr = 1;
			    }
		    } while (sCursorLock.moveToNext());
	    }
	    sCursorLock.close();
	    db.close();
	    
		    if (arr == 0) {
		    	llPublisherMyAppComposition.setVisibility(View.GONE);
		    } else {
		    	llPublisherMyAppComposition.setVisibility(View.VISIBLE);
		    	if (arr != 0) {
		    		final String FstrPackageName1 = sPackageName.trim();
					imageLoader.displayImage("drawable://" + sImage, ivPublisherMyApp1Composition);
				 	ivPublisherMyApp1Composition.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
							    Intent i = new Intent();
							    i.setAction(Intent.ACTION_VIEW);
							    i.addCategory(Intent.CATEGORY_BROWSABLE);
							    // The samsungapps string resource picks the store: "0" opens the
							    // main store's details page for the package, any other value opens
							    // the alternative store.
							    if (localResources.getString(R.string.samsungapps).compareTo("0") == 0) {
								    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + FstrPackageName1));
							    } else {
								    i.setData(Uri.parse("http://apps.samsung.com/earth/appquery/appDetail.as?appId=" + FstrPackageName1));
							    }
							    startActivity(i);
							} catch (Exception e) {
							}
						}
					});
		    	}
		    }

		    try {
				// The publisher link is the string resource link_<PUB_ID>. When it is missing,
				// getIdentifier returns 0, getString throws, and the catch leaves the text empty
				// and keeps it out of EmailBody.
				String sLinkWebSite = getString(getResources().getIdentifier("link_" + PUB_ID, "string", getPackageName()));
				tvLinkWebsiteComposition.setText(sLinkWebSite);
				tvLinkWebsiteComposition.setVisibility(View.VISIBLE);
				Linkify.addLinks(tvLinkWebsiteComposition, Linkify.WEB_URLS);
				EmailBody = EmailBody + "\n\n" + localResources.getString(R.string.publisher);
				EmailBody = EmailBody + "\n" + sLinkWebSite;    			
	        } catch (Exception e) {
				tvLinkWebsiteComposition.setText("");
				tvLinkWebsiteComposition.setVisibility(View.VISIBLE);
	        }
		    // Ends the email with this app's store page, using the same choice of store as the
		    // promotion tile.
		    if (localResources.getString(R.string.samsungapps).compareTo("0") == 0) {
		    	EmailBody = EmailBody + "\n\n" + "https://play.google.com/store/apps/details?id=" + localResources.getString(R.string.package_name);
		    } else {
		    	EmailBody = EmailBody + "\n\n" + "http://apps.samsung.com/earth/appquery/appDetail.as?appId=" + localResources.getString(R.string.package_name);
		    }
		    
        // The publisher logo is the drawable pub<PUB_ID>. A tap opens link_<PUB_ID> only when that
        // string exists and is not empty.
        imageLoader.displayImage("drawable://" + String.valueOf(getResources().getIdentifier("pub" + PUB_ID, "drawable", getPackageName())), ivPublisherComposition);
	 	ivPublisherComposition.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String sLink = "";
				try {
					sLink = getString(getResources().getIdentifier("link_" + PUB_ID, "string", getPackageName()));
				} catch (Exception e) {
				}
				try {
					if(sLink.length() > 0) {
						Intent i = new Intent();
						i.setAction(Intent.ACTION_VIEW);
						i.addCategory(Intent.CATEGORY_BROWSABLE);
						i.setData(Uri.parse(sLink));
						startActivity(i);
					}
				} catch (Exception e) {
				}
			}
		});
	}
	
	public void onBackPressed() {
		// Cancels the download before finishing, then plays the same slide-out animation as the
		// back button.
		cancelTask();
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	  }
	  
    // Event keystroke toolbar
    public void onClick(View v) {
        // One handler for all buttons that onCreate registers with this activity, told apart by
        // view id.
        switch (v.getId()) {
        case R.id.iibBackComposition:
    		cancelTask();
            finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
            break;
        case R.id.iibFavoriteComposition:
        	ShowDialogFavoritRecipes(REC_ID.trim());
            break;
        // Retrying uses the same take-over-or-start sequence and link call as onCreate.
        case R.id.iibRefreshDownloadImageComposition:
	    	try {
				myTaskCom = (MyTaskCom) getLastNonConfigurationInstance();
			} catch (Exception e) {
				myTaskCom = null;
		        }
			if (myTaskCom != null)
			{
				pbLoadedImageComposition.setVisibility(View.VISIBLE);
			}
			else
			{
				myTaskCom = new MyTaskCom();
				myTaskCom.execute(true);
			}
			myTaskCom.link(this);       	
        	break;
        case R.id.iivImageSendRecipesComposition:
    		// Cancels the download first, then shares EmailBody as it stands. Steps whose photos
    		// have not arrived are still included as text.
    		cancelTask();
    		sendEmail(); 
            break;
        // Adds every ingredient row to the basket and skips header rows, which carry the black
        // icon. Counts are parsed like in the item click: "3/4" gives 0.75, and a non-numeric
        // value gives 0 with an empty unit.
        case R.id.iibAddAllShopBasketComposition:
           	@SuppressWarnings("unchecked")
        	SimpleAdapter sAdapter2 = (SimpleAdapter) lvSimpleComposition.getAdapter();
            final ListAdapter adapter2 = lvSimpleComposition.getAdapter();
	        for( int j = 0; j < adapter2.getCount(); j++){
	        	Map<String, Object> itemMap = (Map<String, Object>) sAdapter2.getItem(j);	
	        	String sIdImage = getResources().getResourceEntryName(Integer.valueOf(itemMap.get(ATTRIBUTE_NAME_RECYCLE).toString()));
	        	String CompName = itemMap.get(ATTRIBUTE_NAME_TEXT).toString();
	        	if(sIdImage.compareTo("shop_basket_del") == 0 || sIdImage.compareTo("shop_basket_add") == 0) {
	        		double iCompCount = 0;
		        	String CompType = "";
	        		try {
		        		String CompCountTemp = "";
			        	CompCountTemp = itemMap.get(ATTRIBUTE_NAME_COUNT).toString();
						Boolean bDim = false;
			        	for(int i = CompCountTemp.length()-1; i > 0; i--)                                      
			        	{
			        		String str = CompCountTemp.substring(i, i+1);
			        		if(str.compareTo("/") == 0) {
			        			bDim = true;
					        	Double fLeft = Double.valueOf(CompCountTemp.substring(0, i).toLowerCase().trim());
					        	Double fPravo = Double.valueOf(CompCountTemp.substring(i+1, CompCountTemp.length()).toLowerCase().trim());
					        	iCompCount = fLeft / fPravo;
			        		}
			        	}
						if (bDim == false) {
							iCompCount = Double.valueOf(itemMap.get(ATTRIBUTE_NAME_COUNT).toString());
						}
	        			CompType = itemMap.get(ATTRIBUTE_NAME_TYPE).toString();
    		    	}
    		    	catch (Exception e) {
    		    		CompType = "";
    		 			iCompCount = 0;
    		    	}
	        		
		        	itemMap.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_del);
					// Position j is passed as comp_id. addProductShotBasket updates an existing
					// row or inserts a new one, so rows already in the basket are rewritten, not
					// duplicated.
					addProductShotBasket(Integer.valueOf(REC_ID), j, CompName, iCompCount, CompType);
	        	}
	        }
	        sAdapter2.notifyDataSetChanged();
            break;
        // Deletes every position, headers included. A header has no basket row, so its delete
        // removes nothing, but its icon is still set to shop_basket_add in the map.
        case R.id.iibDellAllShopBasketComposition:
         	@SuppressWarnings("unchecked")
			SimpleAdapter sAdapter3 = (SimpleAdapter) lvSimpleComposition.getAdapter();
            final ListAdapter adapter3 = lvSimpleComposition.getAdapter();
	         for( int i = 0; i < adapter3.getCount(); i++){ 
		        	Map<String, Object> itemMap = (Map<String, Object>) sAdapter3.getItem(i);	
		        	itemMap.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_add);
		        	delProductShotBasket(Integer.valueOf(REC_ID), i);
	        }
	        sAdapter3.notifyDataSetChanged();
	        break;
        // Plays the rewarded ad if one has loaded. The reward either starts another countdown or
        // unlocks a locked new recipe.
        case R.id.ibViewAdsComposition:
			if (mRewardedAd != null) {
				mRewardedAd.show(this, new OnUserEarnedRewardListener() {
					@Override
					public void onUserEarnedReward(RewardItem rewardItem) {
						SharedPreferences sPref = getSharedPreferences(getPackageName() + "_preferences", Activity.MODE_PRIVATE);
						// For a recipe already unlocked, the reward adds one to today's count and
						// sets a five-minute lock. Watching at 14:30 stores "1435", which
						// VisibleOrGonePub turns into a disabled button for the next 5 minutes.
						if (iNewRec == 1 && iViewPubNewRec == 1 || iNewRec == 0) {
							java.util.Calendar calendar = java.util.Calendar.getInstance();
							calendar.add(Calendar.MINUTE, 5);
							SimpleDateFormat d = new SimpleDateFormat("HHmm");
							String sTime = d.format(calendar.getTime());
							SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyyMMdd");
							String CurDate = dateformatYYYYMMDD.format(calendar.getTime());
							isCountViewPubDay = isCountViewPubDay + 1;
							bViewAdsComposition.setText(localResources.getString(R.string.view_ads) + " ( " + String.valueOf(isCountViewPubDay) + " ) ");
							SharedPreferences.Editor ed3 = sPref.edit();
							ed3.putBoolean("isViewPub", isViewPub);
							ed3.putString("isViewPubDay", CurDate);
							ed3.putString("isViewPubTime", sTime);
							ed3.putInt("isCountViewPubDay", isCountViewPubDay);
							ed3.commit();
						} else {
							// For a locked new recipe, the reward sets view_pub to 1 in the
							// database and in the preference mirror, then rebuilds the page so the
							// preparation appears.
							iViewPubNewRec = 1;
							bViewAdsComposition.setText(localResources.getString(R.string.view_ads));
							ContentValues cv = new ContentValues();
							cv.put("view_rec", iViewRec);
							cv.put("view_pub", iViewPubNewRec);
							cv.put("favorite", iFavorid);
							String where = "rec_id = ? and language like ? ";
							SQLiteDatabase db4 = dbHelper.getWritableDatabase();
							db4.update("myrecipes", cv, where, new String[] { REC_ID.trim(), isLanguage });
							db4.close();
							SharedPreferences.Editor ed4 = sPref.edit();
							ed4.putString(REC_ID.trim() + isLanguage, String.valueOf(iFavorid) + String.valueOf(iViewRec) + String.valueOf(iViewPubNewRec));
							ed4.commit();
							LoadDateOfView();
						}
					}
				});
			} else {
				// No ad has loaded. The same error_001 toast is shown whether or not there is a
				// network connection.
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					Toast.makeText(this, localResources.getString(R.string.error_001), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, localResources.getString(R.string.error_001), Toast.LENGTH_LONG).show();
				}
			}
        	break;
        case R.id.iivPublisherComposition:
    		String sLink = "";
			try {
				// A missing link_<PUB_ID> resource leaves sLink empty and the tap does nothing.
				sLink = getString(getResources().getIdentifier("link_" + PUB_ID, "string", getPackageName()));
			} catch (Exception e) {
			}
    		if(sLink.length() > 0) {
    			Intent i = new Intent();
    			i.setAction(Intent.ACTION_VIEW);
    			i.addCategory(Intent.CATEGORY_BROWSABLE);
    			i.setData(Uri.parse(sLink));
    			startActivity(i);
    		}
    		break;
        }
    }
      
    /**
     * Opens a dialog listing the favourite states other than the current one. Picking one updates
     * the toolbar icon, the favorite column and the preference mirror, then closes the dialog.
     */
    private void ShowDialogFavoritRecipes(String sREC_ID) {
    	try {
    		Dialog dialog;
	    	dialog = new Dialog(this); 
    		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    		Map<String, Object> m;
    		
		    dialog.getWindow().setSoftInputMode(
			        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		    dialog.setContentView(R.layout.favorit);  
    		dialog.setTitle(localResources.getString(R.string.add));
            ListView lvSimpleDialogFavorit = (ListView) dialog.findViewById(R.id.ilvSimpleDialogFavorit);
			//событие нажатия на таблицу для ListView
		    lvSimpleDialogFavorit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("unchecked")
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
	        		String sIdImage = "";
	        		try {
		        		SimpleAdapter sAdapter = (SimpleAdapter) lvSimpleDialogFavorit.getAdapter();
		        		Map<String, Object> itemMap = (Map<String, Object>) sAdapter.getItem(position);	
	              		// The state is read from the entry name of the row's image resource, just
	              		// like the basket icons in the ingredient list.
	              		sIdImage = getResources().getResourceEntryName(Integer.valueOf(itemMap.get(ATTRIBUTE_NAME_IMAGE).toString()));
	        		} catch (Exception e) {
	        		}
	         	   Bitmap bp2 = null;
		    		 if(sIdImage.compareTo("favorit_delete2") == 0) {
	         		   iFavorid = 0;
         			   bp2 = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("favorit_delete2", "drawable", getPackageName()));
    		    	 }
		    		 if(sIdImage.compareTo("favorit_add2") == 0) {
	         		   iFavorid = 1;
         			   bp2 = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("favorit_add2", "drawable", getPackageName()));
    		    	 }
		    		 if(sIdImage.compareTo("cook_later") == 0) {
		    			iFavorid = 2;
         			   bp2 = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("cook_later", "drawable", getPackageName()));
    		    	 }
		    		 // The "already cooked" choice sets state 3 but shows the already_cooked_white
		    		 // icon, the same one LoadDateOfView uses for that state.
		    		 if(sIdImage.compareTo("already_cooked") == 0) {
		    			iFavorid = 3;
         			   bp2 = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("already_cooked_white", "drawable", getPackageName()));
    		    	 }
	              	ibFavoriteComposition.setImageBitmap(bp2);

					ContentValues ccv = new ContentValues();
					SQLiteDatabase dbShop2 = dbHelper.getWritableDatabase();
                    ccv.put("view_rec", iViewRec);
                    ccv.put("view_pub", iViewPubNewRec);
                    ccv.put("favorite", iFavorid);
					String str_table = "rec_id = ? and language like ? ";
					// Writes all three flags, so view_rec and view_pub are written back unchanged
					// next to the new favourite state.
					dbShop2.update("myrecipes", ccv, str_table , new String[] { REC_ID.trim(), isLanguage });
					dbShop2.close();
				    SharedPreferences sPref2 = getSharedPreferences(getPackageName() + "_preferences", Activity.MODE_PRIVATE);
				    SharedPreferences.Editor ed = sPref2.edit();
				    ed.putString(REC_ID.trim() + isLanguage, String.valueOf(iFavorid) + String.valueOf(iViewRec) + String.valueOf(iViewPubNewRec));
				    ed.commit();
                    
                    dialog.dismiss();
				}
			});

     	    // The current state is left out of the list. With iFavorid = 1 the options are remove,
     	    // cook later and already cooked.
     	    if(iFavorid != 0) {
	        	m = new HashMap<String, Object>();
	        	m.clear();
	    		m.put("image", R.drawable.favorit_delete2);
	        	m.put("text", localResources.getString(R.string.delete_favorite));
	        	data.add(m);
	        }
     	    if(iFavorid != 1) {
	    		m = new HashMap<String, Object>();
	    		m.clear();
	    		m.put("image", R.drawable.favorit_add2);
	        	m.put("text", localResources.getString(R.string.add_favorite));
	    		data.add(m);
	        }
     	    if(iFavorid != 2) {
	    		m = new HashMap<String, Object>();
	    		m.clear();
                m.put("image", R.drawable.cook_later);
	    		m.put("text", localResources.getString(R.string.cook_later));
	        	data.add(m);
	        }
     	    if(iFavorid != 3) {
	    		m = new HashMap<String, Object>();
	    		m.clear();
                m.put("image", R.drawable.already_cooked);
	    		m.put("text", localResources.getString(R.string.already_cooked));
	        	data.add(m);
	        }

     	   String[] from = { "image", "text" };
     	   int[] to = { R.id.ivImageItemFavorit, R.id.tvTextItemFavorit };
     	   SimpleAdapter sAdapter = new SimpleAdapter(this, data, R.layout.item_favorit, from, to);        
           lvSimpleDialogFavorit.setAdapter(sAdapter);	
        	dialog.show();
    	} catch (Exception e) {
		}
    }    
 	   
	// Remove product
	public void delProductShotBasket(int dRec_id, int comp_id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
        String str_delete = "";
        str_delete = "rec_id=" + dRec_id + " and comp_id = " + comp_id;
		db.delete("myshopbasket", str_delete, null);
		
		db.close();    
	}   
 	   
	// Add product
	public void addProductShotBasket(int dRec_id, int comp_id, String comp_name, double comp_count, String comp_type) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
  
        cv.clear();
        
		cv.put("rec_id", dRec_id);
		cv.put("comp_id", comp_id);
		cv.put("comp_name", comp_name);
		cv.put("comp_count", comp_count);
		cv.put("comp_type", comp_type);
		// pay is set to 0 on every write, so re-adding an ingredient also clears its paid mark.
		cv.put("pay", 0);
		
		String str_update = "rec_id=" + dRec_id + " and comp_id = " + comp_id;
		int trUpdate = db.update("myshopbasket", cv, str_update, null);
        if(trUpdate == 0) {
			db.insert("myshopbasket", null, cv);
		}
		
	    db.close();    
	}   
		
	/**
	 * Runs each time the screen comes back. It refreshes the ads and re-reads the basket so each
	 * row's icon matches any changes made elsewhere, then calls super.
	 */
	protected void onResume() {
		try {
			VisibleOrGonePub();  //проверка на вывод рекламы

	        String Fcommaind = "";
	        Fcommaind = "SELECT * FROM myshopbasket WHERE rec_id = ?";
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        Cursor sCursor = db.rawQuery(Fcommaind, new String[] { REC_ID.trim() });
		    int max=100;
		    int[] ar = new int[max];
		    int iCycle;
	        for (iCycle = 0; iCycle < max; iCycle++)
	        {
	        	ar[iCycle] = 0;
	        }
			// ставим позицию на первую строку выборки
			// если в выборке нет строк, вернется false
			if (sCursor.moveToFirst()) {
			    int compidColIndex = sCursor.getColumnIndex("comp_id");
			    do {
		    		ar[sCursor.getInt(compidColIndex)] = 1;
			    } while (sCursor.moveToNext());
			}
			sCursor.close();
			db.close();  
		
	        // Reapplies the icons by list position. Header rows, whose text ends in ":", keep the
	        // black icon whatever the basket holds.
	        for(int j = 0; j < lvSimpleComposition.getAdapter().getCount(); j++){ 
	        	@SuppressWarnings("unchecked")
				SimpleAdapter sAdapter2 = (SimpleAdapter) lvSimpleComposition.getAdapter();
 	        	Map<String, Object> itemMap = (Map<String, Object>) sAdapter2.getItem(j);	
	        	String sComposition = itemMap.get("text").toString();
 	        		
	        	if(sComposition.trim().substring(sComposition.length()-1, sComposition.length()).compareTo(":") == 0) {
					itemMap.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.black);
				} else if(ar[j] == 1) {   //---------------------------- Проврка на голубой значок корзина
					itemMap.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_del);	
		        	} else {
					itemMap.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_add);				
		        	}
			}
			SimpleAdapter sAdapter2 = (SimpleAdapter) lvSimpleComposition.getAdapter();
			sAdapter2.notifyDataSetChanged();
		} catch (Exception e) {
		}
	    super.onResume();
	}

	/**
	 * Sets the basket button image to a badge for the number of distinct products. The count runs
	 * over the whole basket, not just this recipe.
	 */
	public void setCountProductBasket(ImageButton ibSetBack) {
		Bitmap bSetBack = null;
		try {
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        // Groups by name and unit, so "flour g" saved from two recipes counts once, while
	        // "flour g" and "flour kg" count as two.
	        Cursor sCursorBasket = db.rawQuery("SELECT COUNT(*) CountProduct FROM (SELECT comp_name, comp_type FROM myshopbasket GROUP BY comp_name, comp_type) Gr ", null);
	    	
	        // The plain basket image is the default for an empty basket (count 0). Counts above 20
	        // use the no-limit badge.
	        bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket", "drawable", getPackageName()));
	    	
			if (sCursorBasket.moveToFirst()) {
			    do {
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 1) {
		 				bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_01", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 2) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_02", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 3) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_03", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 4) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_04", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 5) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_05", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 6) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_06", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 7) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_07", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 8) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_08", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 9) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_09", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 10) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_10", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 11) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_11", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 12) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_12", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 13) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_13", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 14) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_14", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 15) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_15", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 16) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_16", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 17) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_16", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 18) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_17", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 19) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_18", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) == 20) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_20", "drawable", getPackageName()));
					}
					if(sCursorBasket.getInt(sCursorBasket.getColumnIndex("CountProduct")) > 20) {
						bSetBack = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("shop_basket_not_limit", "drawable", getPackageName()));
					}
			    } while (sCursorBasket.moveToNext());
			}
			sCursorBasket.close();
			db.close(); 
	    } catch (OutOfMemoryError e) {
	    	bSetBack = null;
	    }
		ibSetBack.setImageBitmap(bSetBack);
	}

	  /**
	   * Sends the recipe name as subject and EmailBody as plain text through an ACTION_SEND
	   * intent. If no app can handle it, the exception is swallowed.
	   */
	  private void sendEmail() {
		    try {
		        Intent emailIntent = new Intent();
		        emailIntent.setAction(Intent.ACTION_SEND);
		        emailIntent.putExtra(Intent.EXTRA_SUBJECT, REC_NAME.trim());
		        emailIntent.putExtra(Intent.EXTRA_TEXT, EmailBody );
		        emailIntent.setType("text/plain");
		        
		        startActivity(emailIntent);
		    }
		    catch (Exception e) {
		    }
		  }
	  

	  protected void onStop() {
			// Closes the database helper whenever the screen stops. Each method opens its own
			// database again through getWritableDatabase.
			try {dbHelper.close();} catch (Exception e) {}
		  super.onStop();
		}
	  
	protected void onDestroy() { 
			// Destroys both ad views, then clears the image views so their bitmaps can be freed,
			// and requests a garbage collection.
			if (adView != null) {adView.destroy();}
			if (adViewR != null) {adViewR.destroy();}
			try {
					if (ivImageMainComposition.getDrawable() != null) {
						ivImageMainComposition.setImageBitmap(null);
					}
					if (ivImageIngredientsComposition.getDrawable() != null) {
						ivImageIngredientsComposition.setImageBitmap(null);
					}
					if (ivCookWithLoveComposition.getDrawable() != null) {
						ivCookWithLoveComposition.setImageBitmap(null);
					}
					if (ivPublisherMyApp1Composition.getDrawable() != null) {
						ivPublisherMyApp1Composition.setImageBitmap(null);
					}
					if (ivPublisherComposition.getDrawable() != null) {
						ivPublisherComposition.setImageBitmap(null);
					}
			    
					System.gc();
					Runtime.getRuntime().gc();
		    	} catch (Exception e) {
				}
		    super.onDestroy(); 
	}
}
