/*
 * Shows one recipe on a landscape tablet screen. LoadFirstExecut reads the recipe, its basket
 * entries, intro and preparation steps from local SQLite through DBHelper, builds the views and
 * collects the same text into EmailBody. MyTask then runs in the background and downloads any
 * missing pictures from a SOAP service into the external cache directory. Its progress callbacks
 * swap those pictures into step placeholders whose view ids are the step numbers. LoadFirstExecut
 * must run first, because the task reads EXIST_IMAGE, iCountPrepar, sDateAddRec and sRecId. Banner
 * and rewarded-ad state lives in SharedPreferences: VisibleOrGonePub reads it, and the reward
 * callback in onClick writes it.
 */
package com.evralia.recipes.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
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
 * Acts as the single click listener for every button registered in onCreate; onClick dispatches on
 * the view id.
 */
public class TabletCompositionActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Intent extra key for the recipe id. The id is put unquoted into SQL, so callers must start
	 * the activity with a numeric id under this key.
	 */
	public static final String EXT_REC_ID = "rec_id";
	
	/**
	 * Language code read from the "isLanguage" preference, with "en" as the default. It filters
	 * the intro and preparation queries, goes into every SOAP request, and is part of the
	 * preference key that stores favourite and view flags.
	 */
	public static String isLanguage = "";
    /**
     * View references bound in onCreate after setContentView; every other method assumes onCreate
     * got that far.
     */
    TextView tvErrorMessageTabComposition, tvProgressBarTextTabComposition, tvNotesInstallAppTabComposition, 
    tvNameRecipesTabComposition, tvCompositonNameTabComposition, 
    tvIntroNameTabComposition, tvPreparationNameTabComposition, tvBonAppetitTabComposition,
    tvNameAppTabComposition, tvLockPreparDescTabComposition, tvViewAdsDescTabComposition,
    tvPublisherTabComposition, tvLinkWebsiteTabComposition, tvViewAdsTabComposition, 
    tvPublisherMyAppTabComposition;
    ImageButton ibBackTabComposition, ibFavoritTabComposition, ibShopBasketTabComposition, ibEMailTabComposition, 
    ibOurColectioTabComposition, ibAddAllShopBasketTabComposition, ibDellAllShopBasketTabComposition,
    ibRefreshDownloadImageTabComposition, ibTableTabComposition;
    Button bViewAdsTabComposition;
    LinearLayout llInstallAppTabComposition, llIntroTabComposition, llPreparationTabComposition,
    llProgresTabComposition, llCookWithLoveTabComposition, llComplexityTabComposition, llPublisherMyAppTabComposition,
    llAdsPubTabComposition, llLockPreparTabComposition, llAdsPubLeaderBoardFirstTabComposition,
    llAdsPubLeaderBoardSecondTabComposition;
    ScrollView ScrollViewPrepar;
    ListView lvSimpleTabComposition;
    ImageView ivImageIndexTabComposition, ivImageIngredientsTabComposition, ivCookWithLoveTabComposition,
    ivPublisherTabComposition;
    
    /**
     * Filled with the screen metrics in onCreate; getDPI uses it to size step pictures and app
     * tiles in pixels.
     */
    DisplayMetrics metrics;	
	/**
	 * Created in onCreate and closed in onStop. Each method gets its own database from it and
	 * closes that database when done.
	 */
	DBHelper dbHelper;
    Bitmap bitmap;
    /**
     * The download task now linked to this activity, or null. It is cleared by onPostExecute, by
     * cancelTask, and when starting it in onCreate throws.
     */
    MyTask myTaskTabComposition;
    SimpleAdapter sAdapterS;
    ArrayAdapter<String> aAdapter;
    Map<String, Object> ms;
    /**
     * Set by the RewardedAd load callback in VisibleOrGonePub. It is null until an ad loads and
     * after a load fails, and onClick only shows it when it is non-null.
     */
    RewardedAd mRewardedAd;
    
    /**
     * Namespace, endpoint and SOAP action/method used by DownloadImage, which fetches one picture
     * per request.
     */
    private final String iNAMESPACE    = "http://recipes-service.example/";
 	private final String iURL          = "http://recipes-service.example/deliciousrecipes.asmx?wsdl";
 	private final String iSOAP_ACTION  = "http://recipes-service.example/GetImage";
 	private final String iMETHOD_NAME  = "GetImage";
 	
 	/**
 	 * Action and method name for the batch request in DownloadImageMultiple; it uses the same
 	 * namespace and endpoint as the single-image call.
 	 */
 	private final String SA_GetImageMultiple = "http://recipes-service.example/GetImageMultiple";
 	private final String MN_GetImageMultiple = "GetImageMultiple";
 	
 	/**
 	 * Keys of the row maps given to SimpleAdapter. The RECYCLE value is a drawable id, and its
 	 * resource entry name (shop_basket_add, shop_basket_del or black) is the only record of a
 	 * row's basket state.
 	 */
 	final String ATTRIBUTE_NAME_TEXT = "text";
 	final String ATTRIBUTE_NAME_TEXT_ADD = "text_add";
 	final String ATTRIBUTE_NAME_COUNT = "count";
 	final String ATTRIBUTE_NAME_TYPE = "type";
 	final String ATTRIBUTE_NAME_RECYCLE = "recycle";
 	final String ATTRIBUTE_NAME_IMAGE = "image";
	
 	/**
 	 * Recipe id from the intent. Besides the SQL it is the last directory segment of the image
 	 * cache path and part of the favourite preference key.
 	 */
 	String sRecId = "";
 	/**
 	 * Recipe name from the rec_name column. It becomes the email subject, and the favourite and
 	 * view updates match on it with LIKE name%.
 	 */
 	String sRecName = "";
 	/**
 	 * Value of date_add_rec, parsed as yyyyMMdd to decide iNewRec. It is also a directory segment,
 	 * so a recipe's pictures live under folder/image/<date>/<id>/ in the external cache.
 	 */
 	String sDateAddRec = "";
 	/**
 	 * Current list state of the recipe, mirrored in the favorite column. 0 shows favorit_delete2,
 	 * 1 favorit_add2, 2 cook_later and 3 already_cooked_white on the favourite button.
 	 */
 	int iFavorit = 0;
	/**
	 * view_rec column. LoadFirstExecut sets it to 1 and stores it the first time the steps are
	 * shown unlocked.
	 */
	int iViewRec = 0;
 	/**
 	 * view_pub column. The reward callback sets it to 1 for a locked new recipe, which unlocks its
 	 * steps from then on.
 	 */
 	int iViewPubNewRec = 0;
 	int iSingleView = 0;
 	/**
 	 * 1 when date_add_rec is on or after today minus 90 days. Such a recipe stays locked until
 	 * iViewPubNewRec is 1.
 	 */
 	int iNewRec = 0;
 	/**
 	 * Selects the publisher drawable pub<id> and the link string link_<id>.
 	 */
 	int iPubId = 0;
 	/**
 	 * Number of numbered preparation steps (count_in_prepar equal to 1) in the last load. The task
 	 * walks indexes 0..iCountPrepar, where index 0 stands for the main and ingredient pictures.
 	 */
 	int iCountPrepar = 0;
    AdView adViewMF, adViewMFLF, adViewMFLS ;
    /**
     * Whether banners may be shown. It is reloaded from preferences on each VisibleOrGonePub call,
     * and false is stored once any banner reports onAdClosed.
     */
    public static boolean isViewPub = true;
	/**
	 * Day, as yyyyMMdd, of the moment five minutes after the last earned reward; VisibleOrGonePub
	 * compares it with today.
	 */
	public static String isViewPubDay = "";
	/**
	 * HHmm of the moment five minutes after the last earned reward. Until the clock passes it, the
	 * reward button stays disabled.
	 */
	public static String isViewPubTime = "";
	/**
	 * Count of earned rewards, shown in brackets on the button. When it is at least 1 and
	 * isViewPubDay is today, banners are not loaded.
	 */
	public static int isCountViewPubDay = 0;
	public static boolean isDownloadAllImageToRecipes = false;
	
	/**
	 * Plain-text copy of the page, rebuilt by LoadFirstExecut and sent by sendEmail.
	 */
	String EmailBody = "";
	/**
	 * Per-slot flag set to 1 when the picture was already on disk during LoadFirstExecut; slot 0
	 * is main.jpg and slot n is prepar_n.jpg. The task downloads only slots at 0, and
	 * onProgressUpdate only redraws slots still at 0.
	 */
	int[] EXIST_IMAGE = new int[50];
	/**
	 * Per-step flag: 1 when the step picture just looked up was found on disk; otherwise a
	 * placeholder is added.
	 */
	int LOAD_IMAGE = 0;
	/**
	 * Image lookup mode: 0 when main.jpg is absent, 1 when present, 3 when storage is not mounted,
	 * and 4 after an OutOfMemoryError. Step pictures are read from disk only in mode 1.
	 */
	int LOCAL_IMAGE = 0;
	
	ArrayList<String> sArrayList = new ArrayList<String>();
	ArrayList<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
	int wrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;
	int matchParent = LinearLayout.LayoutParams.MATCH_PARENT;
	/**
	 * One shared wrap_content params object, reused for every text row and placeholder added in
	 * code.
	 */
	LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(wrapContent, wrapContent);
	
	/**
	 * Resources built in LoadFirstExecut with the chosen language as locale. All localized strings
	 * on this screen, in the task and in the email come from it.
	 */
	Resources localResources;
    
	/**
	 * Prepares the window, opens the database, binds views, reads the recipe id, wires the
	 * ingredient list, applies ad state, fills the page, and finally starts or re-links the image
	 * task.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/** Без заголовка, горизонтальная ориентация, экран не гаснет */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Cached once and used for dp-to-pixel sizes of views created later.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        SharedPreferences sPref = this.getSharedPreferences(this.getPackageName()+"_preferences", Context.MODE_PRIVATE);
        isLanguage = sPref.getString("isLanguage", "en");
       
        
        // When DBHelper cannot be built, a dialog whose button finishes the activity is shown and
        // onCreate returns before any view is bound. The inner fallback uses fixed text in case
        // the string lookup also throws.
        try{
        	dbHelper = new DBHelper(this);
        }catch (Exception e)
        {
        	try{
        		/** Выводим сообщение */        		
	    		createAndShowDialog(getString(R.string.sql_lite_exception), getString(R.string.recommendation));	    		
	    		return;
        	}catch (Exception ee){
        		createAndShowDialog("Restart the application", "Updating.");        		
        		return;}        	
        }
        
        setContentView(R.layout.tablet_composition);				
		tvNameAppTabComposition = (TextView)findViewById(R.id.itvNameAppTabComposition);
		ibBackTabComposition = (ImageButton)findViewById(R.id.iibBackTabComposition);
		ibFavoritTabComposition = (ImageButton)findViewById(R.id.iibFavoritTabComposition);
		ibOurColectioTabComposition = (ImageButton)findViewById(R.id.iibOurColectioTabComposition);
		ibShopBasketTabComposition = (ImageButton)findViewById(R.id.iibShopBasketTabComposition);
		ibTableTabComposition = (ImageButton)findViewById(R.id.iibTableTabComposition);
		ibEMailTabComposition = (ImageButton)findViewById(R.id.iibEMailTabComposition);
		tvErrorMessageTabComposition = (TextView)findViewById(R.id.itvErrorMessageTabComposition);
		llProgresTabComposition = (LinearLayout)findViewById(R.id.illProgresVTabComposition);
		tvProgressBarTextTabComposition = (TextView)findViewById(R.id.itvProgressBarTextTabComposition);
		llInstallAppTabComposition = (LinearLayout)findViewById(R.id.illInstallAppTabComposition);
		tvNotesInstallAppTabComposition = (TextView)findViewById(R.id.itvNotesInstallAppTabComposition);
		ibRefreshDownloadImageTabComposition = (ImageButton)findViewById(R.id.iibRefreshDownloadImageTabComposition);
		ScrollViewPrepar = (ScrollView)findViewById(R.id.isvTabComposition);		
		llComplexityTabComposition = (LinearLayout)findViewById(R.id.illComplexityTabComposition);
		tvNameRecipesTabComposition = (TextView)findViewById(R.id.itvNameRecipesTabComposition);
		ivImageIndexTabComposition = (ImageView)findViewById(R.id.iivImageIndexTabComposition);
		tvCompositonNameTabComposition = (TextView)findViewById(R.id.itvCompositonNameTabComposition);
		lvSimpleTabComposition = (ListView)findViewById(R.id.ilvSimpleTabComposition);
		ivImageIngredientsTabComposition = (ImageView)findViewById(R.id.iivImageIngredientsTabComposition);
		ibAddAllShopBasketTabComposition = (ImageButton)findViewById(R.id.iibAddAllShopBasketTabComposition);
		ibDellAllShopBasketTabComposition = (ImageButton)findViewById(R.id.iibDellAllShopBasketTabComposition);
		tvIntroNameTabComposition = (TextView)findViewById(R.id.itvIntroNameTabComposition);
		llIntroTabComposition = (LinearLayout)findViewById(R.id.illIntroTabComposition);
		tvPreparationNameTabComposition = (TextView)findViewById(R.id.itvPreparationNameTabComposition);
		llPreparationTabComposition = (LinearLayout)findViewById(R.id.illPreparationTabComposition);
		tvBonAppetitTabComposition = (TextView)findViewById(R.id.itvBonAppetitTabComposition);
		llCookWithLoveTabComposition = (LinearLayout)findViewById(R.id.illCookWithLoveTabComposition);
		ivCookWithLoveTabComposition = (ImageView)findViewById(R.id.iivCookWithLoveTabComposition);
		llLockPreparTabComposition = (LinearLayout)findViewById(R.id.illLockPreparTabComposition);
		tvLockPreparDescTabComposition = (TextView)findViewById(R.id.itvLockPreparDescTabComposition);
		tvViewAdsTabComposition = (TextView)findViewById(R.id.itvViewAdsTabComposition);
		bViewAdsTabComposition = (Button)findViewById(R.id.ibViewAdsTabComposition);
		tvViewAdsDescTabComposition = (TextView)findViewById(R.id.itvViewAdsDescTabComposition);
		tvPublisherMyAppTabComposition = (TextView)findViewById(R.id.itvPublisherMyAppTabComposition);
		llPublisherMyAppTabComposition = (LinearLayout)findViewById(R.id.illPublisherMyAppTabComposition);
		tvPublisherTabComposition = (TextView)findViewById(R.id.itvPublisherTabComposition);
		tvLinkWebsiteTabComposition = (TextView)findViewById(R.id.itvLinkWebsiteTabComposition);
		ivPublisherTabComposition = (ImageView)findViewById(R.id.iivPublisherTabComposition);
		llAdsPubTabComposition = (LinearLayout)findViewById(R.id.illAdsPubTabComposition);
		llAdsPubLeaderBoardFirstTabComposition = (LinearLayout)findViewById(R.id.illAdsPubLeaderBoardFirstTabComposition);
		llAdsPubLeaderBoardSecondTabComposition = (LinearLayout)findViewById(R.id.illAdsPubLeaderBoardSecondTabComposition);
		
		
		
		// All buttons share this activity as listener, so onClick tells them apart by id.
		ibBackTabComposition.setOnClickListener(this);
		ibFavoritTabComposition.setOnClickListener(this);
		ibOurColectioTabComposition.setOnClickListener(this);
		ibShopBasketTabComposition.setOnClickListener(this);
		ibTableTabComposition.setOnClickListener(this);
		ibEMailTabComposition.setOnClickListener(this);
		ibRefreshDownloadImageTabComposition.setOnClickListener(this);
		ibAddAllShopBasketTabComposition.setOnClickListener(this);
		ibDellAllShopBasketTabComposition.setOnClickListener(this);
		bViewAdsTabComposition.setOnClickListener(this);
		
		// Kept hidden until MyTask.link shows it.
		llProgresTabComposition.setVisibility(View.GONE);
		
		// getExtras returns null when the intent has no extras at all, so launchers must always
		// put EXT_REC_ID.
		Bundle extras = getIntent().getExtras();
		sRecId = extras.getString(EXT_REC_ID);
		
		// Draws the basket button badge from the current basket contents before the page is built.
		setCountProductBasket(ibShopBasketTabComposition);
		
		// Tapping an ingredient toggles its basket entry. The icon's entry name is the state:
		// shop_basket_del means the row is in the basket and is removed, shop_basket_add means it
		// is added, and header rows with black change nothing.
		lvSimpleTabComposition.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				String sIdImage = "";
				int iResRecycle = 0;
				String sText = "";
				double dCount = 0;
				String sType = "";
				String sCount = "";
				SimpleAdapter sAdapter = null;
				Map<String, Object> ms;
				
				try{
				
					sAdapter = (SimpleAdapter) lvSimpleTabComposition.getAdapter();
					
					ms = (Map<String, Object>) sAdapter.getItem(position);
					// The stored value is a drawable id; its entry name is compared below instead
					// of the raw id.
					iResRecycle = Integer.valueOf(ms.get(ATTRIBUTE_NAME_RECYCLE).toString());
					sIdImage = getResources().getResourceEntryName(iResRecycle);
														
					///Разбираем сообщение
					sText = ms.get(ATTRIBUTE_NAME_TEXT).toString();
					// Turns the count text into a number. For "1/2" the scan from the end finds
					// '/' at index 1, giving 1/2 = 0.5; for "3" there is no '/', so Double.valueOf
					// gives 3.0. Any parse failure or missing key gives 0, and sType then stays
					// empty because it is read after the count.
					try{
						sCount = ms.get(ATTRIBUTE_NAME_COUNT).toString();
						
						boolean flag = false;
						// The scan stops before index 0, so a leading '/' never counts as a
						// fraction bar.
						for (int inn = sCount.length()-1; inn >0; inn = inn-1){
							if(sCount.substring(inn, inn+1).compareTo("/") == 0){
								Double d1, d2;
								d1 = Double.valueOf(sCount.substring(0, inn ).toLowerCase().trim());
								d2 = Double.valueOf(sCount.substring(inn+1, sCount.length()).toLowerCase().trim());
								dCount = d1/d2;
								flag = true;
							}
						}
						if(!flag) dCount = Double.valueOf(ms.get(ATTRIBUTE_NAME_COUNT).toString());
						sType = ms.get(ATTRIBUTE_NAME_TYPE).toString();
	        		}catch (Exception eee){dCount = 0;}
										
					// The list position is used as comp_id. This works because LoadFirstExecut
					// numbers rows with Comp_Id in the same order they are added, header rows
					// included.
					if(sIdImage.compareTo("shop_basket_del") == 0){
						ms.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_add);
						delProductShotBasket(Integer.valueOf(sRecId), position);
						setCountProductBasket(ibShopBasketTabComposition);					
					
					}else
						if(sIdImage.compareTo("shop_basket_add") == 0){
							ms.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_del);						
							addProductShotBasket(Integer.valueOf(sRecId), position, sText, dCount, sType);
							setCountProductBasket(ibShopBasketTabComposition);						
						}					
					// The map was changed in place, so the adapter only needs a redraw for the new
					// icon to show.
					sAdapter.notifyDataSetChanged();
				}catch (Exception e){
				}
			}
		});
		
		
		/** Включаем или выключаем рекламу */
		try{
			// Any failure while applying ad state is ignored, so the page still loads.
			VisibleOrGonePub("");
        }catch (Exception e){}
		
		
		/** Отображаем основную информацию */
		LoadFirstExecut();	  
		
		/** Дозагружаем недостающие изображения */		
		try{
			// With a task already held, only the progress text is set; otherwise a new task is
			// started.
			if(myTaskTabComposition != null){
				llProgresTabComposition.setVisibility(View.VISIBLE);
				tvProgressBarTextTabComposition.setText(localResources.getString(R.string.load_image));			
			}else{
				myTaskTabComposition = new MyTask();
				myTaskTabComposition.execute();
			}			
			// link runs right after execute. Progress and result callbacks are posted to the main
			// thread, which is still inside onCreate, so activity is set before any callback reads
			// it.
			myTaskTabComposition.link(this);			
        }catch (Exception e){
        	// When starting or linking throws, the reference is dropped so the refresh button can
        	// start a fresh task.
        	myTaskTabComposition = null;}	
		
	}
	
	/**
     * Перевести dp в пиксели
     */
    public static int getDPI(int dp, DisplayMetrics dm){
        // dp times densityDpi over DENSITY_DEFAULT (160), truncated by integer division. For
        // example, 420 dp at 240 dpi gives 420*240/160 = 630 px.
        return (dp * dm.densityDpi)/DisplayMetrics.DENSITY_DEFAULT;
    }
	
	
	/**
	 * Called from onCreate and onResume. It reloads ad state from preferences, shows or hides the
	 * three banners, sets the reward button's text and state, and starts loading a rewarded ad.
	 */
	private void VisibleOrGonePub(String isSetView)
	{
		try{
			// Today's date (yyyyMMdd) and time (HHmm) are taken from one Calendar instant so they
			// agree.
			Calendar d =  Calendar.getInstance();		
			SimpleDateFormat formatter1 = new SimpleDateFormat("yyyyMMdd");
			String datePubEnd = formatter1.format(d.getTime());
			
			/** Текущее время */
			SimpleDateFormat formatter2 = new SimpleDateFormat("HHmm");
			String timePubEnd = formatter2.format(d.getTime());
			
			SharedPreferences sPref = this.getSharedPreferences(this.getPackageName()+"_preferences", Context.MODE_PRIVATE);
	        isViewPub = sPref.getBoolean("isViewPub", true);
	        isViewPubDay = sPref.getString("isViewPubDay", "");
			// An empty stored time is also replaced by "0001" two lines down.
			isViewPubTime = sPref.getString("isViewPubTime", "0001");
			isCountViewPubDay = sPref.getInt("isCountViewPubDay", 0);
	        if(isViewPubTime.length() == 0) isViewPubTime = "0001";
	        
		    // Banners stay off for the rest of a day on which a reward was already counted.
		    if(isViewPubDay.length()>0){
		    	if((datePubEnd.compareTo(isViewPubDay) == 0) && isCountViewPubDay >= 1) isViewPub = false;
		    }
			
		    /** Загружаем баннеры */
	        
	        if(isViewPub){	        	
	        	 llAdsPubTabComposition.setVisibility(View.GONE);
	        	 adViewMF = (AdView)findViewById(R.id.iAdViewTabComposition);
	 	         AdRequest adRequestMF = new AdRequest.Builder().build();
	 	         adViewMF.loadAd(adRequestMF);
	 	         adViewMF.setAdListener(new AdListener(){ 
	 	        	       	 	          
	 	            public void onAdLoaded(){ 
	 	            	//Make ad unit visible when the ad is loaded 	            	
	 	            	llAdsPubTabComposition.setVisibility(View.VISIBLE); 
	 	            } 
	 	 	          
	 	            public void onAdClosed() {
	 	            	//Make Ad Unit GONE when an Ad is closed	 	            	
	 	            	llAdsPubTabComposition.setVisibility(View.GONE);
	 	            	llAdsPubLeaderBoardFirstTabComposition.setVisibility(View.GONE);
	 	            	llAdsPubLeaderBoardSecondTabComposition.setVisibility(View.GONE);
	 	            	if(adViewMF != null) adViewMF.destroy();
	 	            	if(adViewMFLF != null) adViewMFLF.destroy();
	 	            	if(adViewMFLS != null) adViewMFLS.destroy();
		     	    	isViewPub = false;
		     	    	SharedPreferences sPref = getSharedPreferences(getPackageName()+"_preferences", Context.MODE_PRIVATE);
		     			SharedPreferences.Editor edPref = sPref.edit();
		     			edPref.putBoolean("isViewPub", isViewPub);
		     			edPref.commit();
	 	            } 
	 	            
	 	            public void onAdLeftApplication(){ 
	 	              // Code to be executed when the user has left the app. 
	 	            } 
	 	         }); 	 	       
	 	        
	 	        llAdsPubLeaderBoardFirstTabComposition.setVisibility(View.GONE);
	 	        adViewMFLF = (AdView)findViewById(R.id.iAdViewLeaderBoardFirstTabComposition);
	 	        AdRequest adRequestMFLF = new AdRequest.Builder().build();
	 	        adViewMFLF.loadAd(adRequestMFLF);
	 	        adViewMFLF.setAdListener(new AdListener(){ 
	 	        	       	 	          
	 	            public void onAdLoaded(){ 
	 	            	//Make ad unit visible when the ad is loaded 	            	
	 	            	llAdsPubLeaderBoardFirstTabComposition.setVisibility(View.VISIBLE); 
	 	            } 
	 	 	          
	 	            public void onAdClosed() {
	 	            	//Make Ad Unit GONE when an Ad is closed
	 	            	llAdsPubTabComposition.setVisibility(View.GONE);
	 	            	llAdsPubLeaderBoardFirstTabComposition.setVisibility(View.GONE);
	 	            	llAdsPubLeaderBoardSecondTabComposition.setVisibility(View.GONE);
	 	            	if(adViewMF != null) adViewMF.destroy();
	 	            	if(adViewMFLF != null) adViewMFLF.destroy();
	 	            	if(adViewMFLS != null) adViewMFLS.destroy();
		     	    	isViewPub = false;
		     	    	SharedPreferences sPref = getSharedPreferences(getPackageName()+"_preferences", Context.MODE_PRIVATE);
		     			SharedPreferences.Editor edPref = sPref.edit();
		     			edPref.putBoolean("isViewPub", isViewPub);
		     			edPref.commit();
	 	            } 
	 	            
	 	            public void onAdLeftApplication(){ 
	 	              // Code to be executed when the user has left the app. 
	 	            } 
	 	         }); 	 	       
	 	        
	 	        llAdsPubLeaderBoardSecondTabComposition.setVisibility(View.GONE);
	 	        adViewMFLS = (AdView)findViewById(R.id.iAdViewLeaderBoardSecondTabComposition);
	 	        AdRequest adRequestMFLS = new AdRequest.Builder().build();
	 	        adViewMFLS.loadAd(adRequestMFLS);
	 	        adViewMFLS.setAdListener(new AdListener(){ 
	 	        	       	 	          
	 	            public void onAdLoaded(){ 
	 	            	//Make ad unit visible when the ad is loaded 
	 	            	llAdsPubLeaderBoardSecondTabComposition.setVisibility(View.VISIBLE); 	            	 
	 	            } 
	 	 	          
	 	            public void onAdClosed() {
	 	            	//Make Ad Unit GONE when an Ad is closed
	 	            	llAdsPubTabComposition.setVisibility(View.GONE);
	 	            	llAdsPubLeaderBoardFirstTabComposition.setVisibility(View.GONE);
	 	            	llAdsPubLeaderBoardSecondTabComposition.setVisibility(View.GONE);
	 	            	if(adViewMF != null) adViewMF.destroy();
	 	            	if(adViewMFLF != null) adViewMFLF.destroy();
	 	            	if(adViewMFLS != null) adViewMFLS.destroy();
		     	    	isViewPub = false;
		     	    	SharedPreferences sPref = getSharedPreferences(getPackageName()+"_preferences", Context.MODE_PRIVATE);
		     			SharedPreferences.Editor edPref = sPref.edit();
		     			edPref.putBoolean("isViewPub", isViewPub);
		     			edPref.commit();	 	            	
	 	            } 
	 	            
	 	            public void onAdLeftApplication(){ 
	 	              // Code to be executed when the user has left the app. 
	 	            } 
	 	         });
	        }else{
	        	llAdsPubTabComposition.setVisibility(View.GONE);
	        	llAdsPubLeaderBoardFirstTabComposition.setVisibility(View.GONE);
	        	llAdsPubLeaderBoardSecondTabComposition.setVisibility(View.GONE);	
	        }   	        
	        
	        try{	        		        
		        // && binds tighter than ||. The recipe counts as unlocked when it is older than 90
		        // days, when it is new but already unlocked by a reward, or when iSingleView is 1.
		        // The same rule is used in LoadFirstExecut and, without iSingleView, in the reward
		        // callback.
		        if((iNewRec == 1) && (iViewPubNewRec == 1) || (iNewRec == 0) || (iSingleView == 1)){
		        	SimpleDateFormat hhmm = new SimpleDateFormat("HHmm");
			 		// Both times are parsed as HHmm on the same base day, so the difference is the
			 		// number of minutes until the stored time. For example, stored 1405 and now
			 		// 1402 give 3, so the button is disabled for three more minutes.
			 		Date h3 = hhmm.parse(timePubEnd);
			 		Date h4 = hhmm.parse(isViewPubTime);
			 		int minuts = (int) ((h4.getTime() - h3.getTime())/(60*1000L));
			 		
			 		// Zero or negative means the stored time has passed, for example now 1410
			 		// against 1405. The button is then enabled and shows the reward count.
			 		if(minuts<=0){
			 			bViewAdsTabComposition.setEnabled(true); 
			 			bViewAdsTabComposition.setText(localResources.getString(R.string.view_ads)+" ( "+isCountViewPubDay+" ) ");
		        		bViewAdsTabComposition.setBackgroundResource(R.drawable.button_green_selector);
		        		tvViewAdsDescTabComposition.setText(localResources.getString(R.string.view_ads_desc));			 			
			 		}else{
			 			bViewAdsTabComposition.setEnabled(false);		        			
			 			bViewAdsTabComposition.setText(localResources.getString(R.string.view_ads)+" ( "+isCountViewPubDay+" ) ");
		        		bViewAdsTabComposition.setBackgroundResource(R.drawable.button_gray_selector);
		        		// The wait text comes from a string named after the minute count, e.g.
		        		// view_ads_desc_activ_3_minuts. The reward sets the time five minutes
		        		// ahead, so 1 to 5 are the expected values. When no such resource exists,
		        		// getString throws and the catch below shows the enabled button.
		        		int resId = getResources().getIdentifier("view_ads_desc_activ"+"_"+minuts+"_minuts", "string", this.getPackageName());
		        		String sText = this.getString(resId);
		        		tvViewAdsDescTabComposition.setText(localResources.getString(R.string.view_ads_desc)+sText);
			 		}		        		
		        }else{
		        	bViewAdsTabComposition.setEnabled(true);
		        	bViewAdsTabComposition.setText(localResources.getString(R.string.view_ads));
	        		bViewAdsTabComposition.setBackgroundResource(R.drawable.button_green_selector);
	        		tvViewAdsDescTabComposition.setText("");		        		
		        }
	        }catch (Exception e){
	        	bViewAdsTabComposition.setEnabled(true); 
	        	bViewAdsTabComposition.setText(localResources.getString(R.string.view_ads)+" ( "+isCountViewPubDay+" ) ");
        		bViewAdsTabComposition.setBackgroundResource(R.drawable.button_green_selector);
        		tvViewAdsDescTabComposition.setText(localResources.getString(R.string.view_ads_desc));
	        }	        
	        
	        /** Загружаем видео рекламу за вознаграждение */
	        AdRequest adRequest = new AdRequest.Builder().build();
	        // A new rewarded ad is requested on every call, so returning to the screen after one
	        // was shown loads another. The ad unit id comes from a string resource.
	        RewardedAd.load(this, localResources.getString(R.string.UnitId1DayNoAds).toString(), adRequest, new RewardedAdLoadCallback() {
	        	@Override
	        	public void onAdFailedToLoad(LoadAdError loadAdError) {
	        		mRewardedAd = null;
	        	}
	        	
	        	@Override
	        	public void onAdLoaded(RewardedAd rewardedAd) {
	        		mRewardedAd = rewardedAd;
	        	}
	        });
		}catch (Exception e){}
	}
					
	
	/**
	 * Builds a dialog whose only button finishes the activity; onCreate uses it when the database
	 * cannot be opened.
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
	 * Rebuilds the whole page in this order: localized resources, basket marks, recipe facts,
	 * ingredient list, intro, preparation steps with local pictures, lock state, other-app tiles
	 * and publisher link. It also rebuilds EmailBody in the same order. It runs from onCreate and
	 * again after a reward unlocks a recipe.
	 */
	private void LoadFirstExecut(){
		
		
		String sSql = "", sCategory = "", sKitchen = "", sComplexity = "";		
		String sTimeCook = "", sServings = "";
		String sCalories = "";
		String sComposition = "";

		tvErrorMessageTabComposition.setVisibility(View.GONE);
    	llInstallAppTabComposition.setVisibility(View.GONE);
    	
    	/** Листаем в самое начало страницы */
    	ScrollViewPrepar.pageScroll(ScrollView.FOCUS_UP);
		ScrollViewPrepar.fullScroll(ScrollView.FOCUS_UP);
		
		SharedPreferences sPref = this.getSharedPreferences(this.getPackageName()+"_preferences", Context.MODE_PRIVATE);
    	isLanguage = sPref.getString("isLanguage", "en");
    	
    	Resources res = getResources();
    	// Locale.setDefault changes the process-wide default, so the SimpleDateFormat instances
    	// created after this use it too. localResources is a Resources object over the same assets
    	// with that locale.
    	Locale locale = new Locale(isLanguage);
	    Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    localResources = new Resources(res.getAssets(), res.getDisplayMetrics(), config);		       	   	
	    
    	tvNameAppTabComposition.setText(localResources.getString(R.string.pre_name));	
		tvNotesInstallAppTabComposition.setText(localResources.getString(R.string.notes_install_app));
				
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		/** Отмечаем ингредиенты рецепта, которые уже есть в корзине */		
		String sSqlShopBasket = "SELECT * FROM myshopbasket WHERE rec_id = "+sRecId.trim();		
		Cursor cursorShopBasket = db.rawQuery(sSqlShopBasket, null);
		
		// whatList[comp_id] is 1 when that ingredient row is already in the basket. The ingredient
		// parser below reads it by Comp_Id to pick the add or delete icon.
		int whatList[] = new int[100]; 
		for (int i = 0; i < 100; i++){ 
			whatList[i] = 0;
		}	
		
		int iComp_Id;
		if (cursorShopBasket.moveToFirst()){
			do {
				iComp_Id = cursorShopBasket.getInt(cursorShopBasket.getColumnIndex("comp_id"));
				whatList[iComp_Id] = 1;
			} 
			while (cursorShopBasket.moveToNext());
		}
		cursorShopBasket.close();
		
		// The recipe row is matched on the language code from the localized string resource, while
		// the intro and step queries below use isLanguage.
		sSql = "SELECT * FROM myrecipes WHERE rec_id = "+sRecId.trim()+" and language like '"+localResources.getString(R.string.language).trim()+"'  ";
		
		llComplexityTabComposition.removeAllViews();

		EmailBody = "";
		
		Cursor cursor = db.rawQuery(sSql, null);
		// Normally one row. If several match, each later row overwrites the fields and adds its
		// own info lines.
		if (cursor.moveToFirst()) {
			do {
				try{
					sRecName = cursor.getString(cursor.getColumnIndex("rec_name"));									
					tvNameRecipesTabComposition.setText(cursor.getString(cursor.getColumnIndex("rec_name")));
				}catch(Exception e){tvNameRecipesTabComposition.setText("");}
				
				iViewRec = cursor.getInt(cursor.getColumnIndex("view_rec"));
			 	iViewPubNewRec = cursor.getInt(cursor.getColumnIndex("view_pub"));
			 	sDateAddRec = cursor.getString(cursor.getColumnIndex("date_add_rec"));								
				iPubId = cursor.getInt(cursor.getColumnIndex("pub_id"));				
				iFavorit = cursor.getInt(cursor.getColumnIndex("favorite"));
				sComposition = cursor.getString(cursor.getColumnIndex("composition"));  
				iNewRec = 0;
				// The cut-off is today minus 90 days. Formatting and then parsing it drops the
				// time of day, so the comparison is by date only. An empty or unparsable date
				// counts as not new.
				Calendar dd2 =  Calendar.getInstance();
				dd2.add(Calendar.DATE, -90);
				SimpleDateFormat formatter3 = new SimpleDateFormat("yyyyMMdd");
				
				try{
					Date d2;
					Date d4;
					if(cursor.getString(cursor.getColumnIndex("date_add_rec")).length() > 0){													
						d2 = formatter3.parse(cursor.getString(cursor.getColumnIndex("date_add_rec")));
						d4 = formatter3.parse(formatter3.format(dd2.getTime()));
						if(d2.compareTo(d4) >= 0){
							iNewRec = 1;
						}else{
							iNewRec = 0;
						}
					}else iNewRec = 0;
								
				}catch (Exception e){iNewRec = 0;}				
				

				try{
					
					// Categories are ';'-separated. A ';' is appended so the last item is closed,
					// and ";;" is collapsed for text that already ended in ';'. For example,
					// "Soup;Dinner" becomes "Soup;Dinner;" and yields the lines "* Soup" and "*
					// Dinner".
					sCategory = cursor.getString(cursor.getColumnIndex("category"));
					sCategory = sCategory+";";
					sCategory = sCategory.replace(";;", ";");
					
					TextView rowTextView = new TextView(this);
					rowTextView.setTextSize(14);
					rowTextView.setTextColor(Color.parseColor("#605a5d"));
					rowTextView.setPadding(10, 0, 10, 0);
					rowTextView.setText(localResources.getString(R.string.text_info_category)+": ");

					// Assigned rather than appended, so the email starts with the category header.
					// This also clears any text left from an earlier call.
					EmailBody = localResources.getString(R.string.text_info_category)+": ";
					
					llComplexityTabComposition.addView(rowTextView, lParams);
					
					String sNewCategory = "";		
					for (int inn = 0; inn < sCategory.length(); inn ++){
						if(sCategory.substring(inn, inn+1).compareTo(";") == 0){												
							TextView rowTextView1 = new TextView(this);
							rowTextView1.setTextSize(14);
							rowTextView1.setTextColor(Color.parseColor("#605a5d"));
							rowTextView1.setPadding(10, 0, 10, 0);
							rowTextView1.setText("* "+sNewCategory.trim().replace(";", ""));
							EmailBody = EmailBody + "\n* "+sNewCategory.trim().replace(";", "");							
							llComplexityTabComposition.addView(rowTextView1, lParams);							
							sNewCategory = "";			
						}else{
							sNewCategory = sNewCategory + sCategory.substring(inn, inn+1);
						}
					}
				}catch (Exception e){}
				
				try{
					// Kitchens use the same ';' splitting as categories but are shown only when
					// the column is non-empty. Any failure omits the whole block.
					if(cursor.getString(cursor.getColumnIndex("kitchen")).length() > 0){						
						sKitchen = cursor.getString(cursor.getColumnIndex("kitchen"));					
						sKitchen = sKitchen+";";
						sKitchen = sKitchen.replace(";;", ";");
						
						TextView rowTextView = new TextView(this);
						rowTextView.setTextSize(14);
						rowTextView.setTextColor(Color.parseColor("#605a5d"));
						rowTextView.setPadding(10, 0, 10, 0);
						rowTextView.setText(localResources.getString(R.string.text_info_kitchen)+": ");					

						EmailBody = EmailBody + "\n"+localResources.getString(R.string.text_info_kitchen)+": ";
						
						llComplexityTabComposition.addView(rowTextView, lParams);
						String sNewKitchen = "";		
						for (int inn = 0; inn < sKitchen.length(); inn ++){
							if(sKitchen.substring(inn, inn+1).compareTo(";") == 0){												
								TextView rowTextView1 = new TextView(this);
								rowTextView1.setTextSize(14);
								rowTextView1.setTextColor(Color.parseColor("#605a5d"));
								rowTextView1.setPadding(10, 0, 10, 0);
								rowTextView1.setText("* "+sNewKitchen.trim().replace(";", ""));
								EmailBody = EmailBody + "\n* "+sNewKitchen.trim().replace(";", "");								
								llComplexityTabComposition.addView(rowTextView1, lParams);							
								sNewKitchen = "";			
							}else{
								sNewKitchen = sNewKitchen + sKitchen.substring(inn, inn+1);
							}
						}
						
					}
				}catch (Exception e){					
				}
				
				// Complexity is shown uppercased, with no splitting.
				if(cursor.getString(cursor.getColumnIndex("complexity")).length() > 0){					

					sComplexity = cursor.getString(cursor.getColumnIndex("complexity"));	
					sComplexity = sComplexity.toUpperCase();
					
					TextView rowTextView = new TextView(this);
					rowTextView.setTextSize(14);
					rowTextView.setTextColor(Color.parseColor("#605a5d"));
					rowTextView.setPadding(10, 0, 10, 0);
					rowTextView.setText(localResources.getString(R.string.text_info_full_1)+": "+ sComplexity);
					
					EmailBody = EmailBody + "\n"+localResources.getString(R.string.text_info_full_1)+": "+ sComplexity;
					
					llComplexityTabComposition.addView(rowTextView, lParams);
							
				}
				
				// Time, servings and calories are each shown only when positive; the time is
				// followed by the unit string text_info_full_7.
				if(cursor.getInt(cursor.getColumnIndex("time")) > 0){							
					sTimeCook = String.valueOf(cursor.getInt(cursor.getColumnIndex("time")));
					
					TextView rowTextView = new TextView(this);
					rowTextView.setTextSize(14);
					rowTextView.setTextColor(Color.parseColor("#605a5d"));
					rowTextView.setPadding(10, 0, 10, 0);
					rowTextView.setText(localResources.getString(R.string.text_info_full_2)+": "+ sTimeCook+" "+localResources.getString(R.string.text_info_full_7));										
					EmailBody = EmailBody + "\n"+localResources.getString(R.string.text_info_full_2)+": "+ sTimeCook+" "+localResources.getString(R.string.text_info_full_7);					
					llComplexityTabComposition.addView(rowTextView, lParams);
				}
				
				if(cursor.getInt(cursor.getColumnIndex("servings")) > 0){												
					sServings = String.valueOf(cursor.getInt(cursor.getColumnIndex("servings")));
					
					TextView rowTextView = new TextView(this);
					rowTextView.setTextSize(14);
					rowTextView.setTextColor(Color.parseColor("#605a5d"));
					rowTextView.setPadding(10, 0, 10, 0);
					rowTextView.setText(localResources.getString(R.string.text_info_full_3)+": "+ sServings);
					
					EmailBody = EmailBody + "\n"+localResources.getString(R.string.text_info_full_3)+": "+ sServings;
					
					llComplexityTabComposition.addView(rowTextView, lParams);
				}
				
				if(cursor.getInt(cursor.getColumnIndex("calories")) > 0){			
					sCalories = String.valueOf(cursor.getInt(cursor.getColumnIndex("calories")));
					
					TextView rowTextView = new TextView(this);
					rowTextView.setTextSize(14);
					rowTextView.setTextColor(Color.parseColor("#605a5d"));
					rowTextView.setPadding(10, 0, 10, 0);
					rowTextView.setText(localResources.getString(R.string.text_info_full_4)+": "+ sCalories);															

					EmailBody = EmailBody + "\n"+localResources.getString(R.string.text_info_full_4)+": "+ sCalories;															
					
					llComplexityTabComposition.addView(rowTextView, lParams);
					
				}
	    	
			} 
			while (cursor.moveToNext());
		}    	
		cursor.close();    	
    	    	
		String sIdIcoFavorit = String.valueOf(this.getResources().getIdentifier("favorit_delete2", "drawable", this.getPackageName()));
    	if(iFavorit==1) sIdIcoFavorit = String.valueOf(this.getResources().getIdentifier("favorit_add2", "drawable", this.getPackageName()));
		if(iFavorit==2) sIdIcoFavorit = String.valueOf(this.getResources().getIdentifier("cook_later", "drawable", this.getPackageName()));
		if(iFavorit==3) sIdIcoFavorit = String.valueOf(this.getResources().getIdentifier("already_cooked_white", "drawable", this.getPackageName()));
           	
    	ImageLoader imageLoaderIcoFavorit = ImageLoader.getInstance(); 								
		imageLoaderIcoFavorit.init(ImageLoaderConfiguration.createDefault(TabletCompositionActivity.this));
		imageLoaderIcoFavorit.displayImage("drawable://"+ sIdIcoFavorit, ibFavoritTabComposition);
    	    	
    	tvCompositonNameTabComposition.setText(localResources.getString(R.string.ingr_name));
    	EmailBody = EmailBody + "\n\n"+localResources.getString(R.string.ingr_name);
    	
    	// Ingredients are ';'-separated. A '|' near the end of an item splits the name from "count
    	// unit". Name text starts at index 1, the count text starts two characters after the '|',
    	// and names may hold a "(...)" addition. Only text followed by a ';' becomes a row, so
    	// anything after the last ';' produces none.
    	try{	    		
	    	/**
	    	 * Разбираем состав: ингредиенты разделены ";",
	    	 * количество с единицей измерения отделено "|"
	    	 */
    		
	    	ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();    		    		
			Map<String, Object> itemMap;
    		
			String sCompTemp = "";
    		int Comp_Id = 0;
    		int counter = 0;
    		String sCountType = "";
    		
    		
    		// Characters are collected until a ';'. The collected item is then parsed and the
    		// buffer is cleared at the end of the step.
    		for(int i = 0; i<sComposition.length(); i++){
    			if(sComposition.substring(i, i+1).compareTo(";") != 0){
    				sCompTemp = sCompTemp+sComposition.substring(i, i+1);
    				continue;
    			}
    			
    			try{
    				counter = sCompTemp.length()-1;
    				
    				boolean flagQuantity = false;
    				
    				// Searches from the end for the last '|'; index 0 is never checked. Example "
    				// flour (wheat)| 2 cup": '|' is at 14, the name becomes "flour", the addition
    				// "wheat", the count "2" and the unit "cup".
    				while (counter > 0){
							
							/** Ищем "|" с конца строки */
    						if (sCompTemp.substring(counter, counter+1).compareTo("|") == 0) {
    						
	    						flagQuantity = true;
	    						
	    						itemMap = new HashMap<String, Object>();
	    					
	    						// The "(" index is relative to substring(1, counter), hence the +1
	    						// to map it back into sCompTemp. The brackets themselves are
	    						// stripped from both parts.
	    						if(sCompTemp.substring(1, counter).indexOf("(")>0){
	    							/** Нашли дополнение в строке */
	    							itemMap.put(ATTRIBUTE_NAME_TEXT, sCompTemp.substring(1, sCompTemp.substring(1,counter).indexOf("(") + 1).toLowerCase().replace("(", "").replace(")", "").trim());
	    							itemMap.put(ATTRIBUTE_NAME_TEXT_ADD, sCompTemp.substring(sCompTemp.substring(1,counter).indexOf("(") + 1, counter).toLowerCase().replace("(", "").replace(")", "").trim());								    							
	    						}else{
	    							/** Дополнение в строке отсутствует */
	    							itemMap.put(ATTRIBUTE_NAME_TEXT, sCompTemp.substring(1, counter).toLowerCase().trim());
									itemMap.put(ATTRIBUTE_NAME_TEXT_ADD, "");								
	    						}							
							
								/** Получаем текст для количества */
								sCountType = sCompTemp.substring(counter+2, sCompTemp.length()).toLowerCase().trim();
								
								/** Флаг если не было пробелов */
								boolean flag = false;
								
								/** Ищем пробел: до него количество, после него единица измерения */								
								for (int inn = sCountType.length()-1; inn >0; inn = inn-1){
									if(sCountType.substring(inn, inn+1).compareTo(" ") == 0){
										flag = true;
										itemMap.put(ATTRIBUTE_NAME_COUNT, sCountType.substring(0, inn ).toLowerCase().trim());
										itemMap.put(ATTRIBUTE_NAME_TYPE, sCountType.substring(inn+1, sCountType.length()).toLowerCase().trim());								
									}									
								}
								
								// Without any space, the count is the Integer 1 and the whole text
								// is the unit. An empty count text sets neither key, and the click
								// handlers then fall back to 0.
								if(!flag) {
									/** Пробелов нет: количество 1, вся строка - единица измерения */
									if(sCountType.length()>0){
										itemMap.put(ATTRIBUTE_NAME_COUNT, 1);
										itemMap.put(ATTRIBUTE_NAME_TYPE, sCountType.toLowerCase().trim());
									}									
									
								}
							
							/** Иконка корзины, для заголовков ":" - пустая */
							if(sCompTemp.trim().substring(sCompTemp.length()-1, sCompTemp.length()).compareTo(":") == 0){
		    					itemMap.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.black);
		    				}else{
			    				if(whatList[Comp_Id] == 1){
			    					itemMap.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_del);
			    				}else{
			    					itemMap.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_add);
			    				}
		    				}
							
							data.add(itemMap);

							EmailBody = EmailBody + "\n" + sCompTemp;							
		    				
		    				// Comp_Id is incremented for every row added, headers included. It
		    				// therefore always equals the row's ListView position, which the click
		    				// handlers pass as comp_id.
		    				Comp_Id++;
		    				break;
    					}
    					counter = counter - 1;		    						
    				}
    				// Items without '|' take their text from index 2 and get no count or unit.
    				// Headers among them keep the ':' and the black icon.
    				if(!flagQuantity){
    					if(sCompTemp.length()>0){
    	    				itemMap = new HashMap<String, Object>();

    	    				if(sCompTemp.trim().substring(sCompTemp.length()-1, sCompTemp.length()).compareTo(":") == 0){
    	    					if(sCompTemp.indexOf("(")>0){
	    							/** Нашли дополнение в строке */
    	    						itemMap.put(ATTRIBUTE_NAME_TEXT, sCompTemp.substring(2, sCompTemp.indexOf("(")).toLowerCase().replace("(", "").replace(")", "").trim()+":");
    	    						itemMap.put(ATTRIBUTE_NAME_TEXT_ADD, sCompTemp.substring(sCompTemp.indexOf("("), sCompTemp.length()-1).toLowerCase().replace("(", "").replace(")", "").trim());								    							
    	    					}else{
    	    						itemMap.put(ATTRIBUTE_NAME_TEXT, sCompTemp.substring(2, sCompTemp.length()).toLowerCase().trim());
    	    						itemMap.put(ATTRIBUTE_NAME_TEXT_ADD, "");    						
    	    					}
    	    					itemMap.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.black);
    	    				}else{	    					
    	    					if(sCompTemp.indexOf("(")>0){
	    							/** Нашли дополнение в строке */
    	    						itemMap.put(ATTRIBUTE_NAME_TEXT, sCompTemp.substring(2, sCompTemp.indexOf("(")).toLowerCase().replace("(", "").replace(")", "").trim());
    	    						itemMap.put(ATTRIBUTE_NAME_TEXT_ADD, sCompTemp.substring(sCompTemp.indexOf("("), sCompTemp.length()).toLowerCase().replace("(", "").replace(")", "").trim());								    							
    	    					}else{
    	    						itemMap.put(ATTRIBUTE_NAME_TEXT, sCompTemp.substring(2, sCompTemp.length()).toLowerCase().trim());
    	    						itemMap.put(ATTRIBUTE_NAME_TEXT_ADD, "");    						
    	    					}
    	    						
    	    					if(whatList[Comp_Id] == 1){
        	    					itemMap.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_del);
        	    				}else{
        	    					itemMap.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_add);    					
        	    				}
    	    				}
        					
        					data.add(itemMap);

        					EmailBody = EmailBody + "\n" + sCompTemp;        					
    	    				
    	    				Comp_Id++;
    	    			}
    				}
    			}catch (Exception e){
    				/** Строку не удалось разобрать, добавляем ее как есть */
    				if(sCompTemp.length()>0){
    					itemMap = new HashMap<String, Object>();
    					
    					itemMap.put(ATTRIBUTE_NAME_TEXT, sCompTemp.substring(2, sCompTemp.length()).toLowerCase().trim());
    					
    					if(whatList[Comp_Id] == 1){
    						itemMap.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_del);
    					}else{
    						itemMap.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_add);
    					}
    					
    					data.add(itemMap);
    					
    					EmailBody = EmailBody + "\n" + sCompTemp;
    					
    					Comp_Id++;
    				}
    			}
    			sCompTemp = "";
    		} 
    		
    		/**
    		 * массив имен атрибутов, из которых будут читаться данные
    		 */
    		String[] from = {ATTRIBUTE_NAME_TEXT, ATTRIBUTE_NAME_TEXT_ADD, ATTRIBUTE_NAME_COUNT, ATTRIBUTE_NAME_TYPE, ATTRIBUTE_NAME_RECYCLE};
    				
    		/**
    	     * массив ID View-компонентов, в которые будут вставлять данные
    	     */
    		int[] to = {R.id.tvTextNameItem, R.id.tvTextAddDescItem, R.id.tvTextCountItem, R.id.tvTextTypeItem, R.id.ivImgItem}; 
    		
    		// The adapter keeps a reference to data, so the click handlers change row icons by
    		// editing these maps and calling notifyDataSetChanged.
    		SimpleAdapter sAdapterS =  new SimpleAdapter(this, data, R.layout.item_composition, from, to);
    		
    		lvSimpleTabComposition = (ListView)findViewById(R.id.ilvSimpleTabComposition);
    		
    		lvSimpleTabComposition.setAdapter(sAdapterS); 	      
    		Utility.setListViewHeightBasedOnChildren(lvSimpleTabComposition);
    		    	    			        		
        }catch (Exception e4)
        {
        }
    	    	    	
    	ScrollViewPrepar.pageScroll(ScrollView.FOCUS_UP);
		ScrollViewPrepar.fullScroll(ScrollView.FOCUS_UP);
    	
		/** Начало ИНТРО */		
		
		boolean flgIntro = false;
		
		tvIntroNameTabComposition.setText(localResources.getString(R.string.intro_name));
		EmailBody = EmailBody + "\n\n"+localResources.getString(R.string.intro_name);
		
		llIntroTabComposition.removeAllViews();				
		try{
			
			// Intro paragraphs are ordered by number_intro, and empty ones are skipped. The
			// section stays visible only if at least one paragraph was added.
			sSql = "SELECT i.rec_id, i.number_intro, i.intro FROM myintro i"+ 
					" WHERE i.rec_id = '"+sRecId.trim()+"' and i.number_intro >= 0 and i.language like '"+isLanguage+"'"+
			  		" ORDER BY i.number_intro";				
			
			cursor = db.rawQuery(sSql, null);
			
			if (cursor.moveToFirst()) {
				do {				
					if(cursor.getString(cursor.getColumnIndex("intro")).length()>0){
						TextView rowTextView = new TextView(this);
						rowTextView.setTextSize(16);
						rowTextView.setTextColor(Color.BLACK);
						rowTextView.setGravity(Gravity.FILL_HORIZONTAL);
						rowTextView.setPadding(10, 10, 10, 0);
						rowTextView.setText(cursor.getString(cursor.getColumnIndex("intro")));
						
						EmailBody = EmailBody + "\n" + cursor.getString(cursor.getColumnIndex("intro"));
						
						llIntroTabComposition.addView(rowTextView, lParams);
						flgIntro = true;
						tvIntroNameTabComposition.setVisibility(View.VISIBLE);
						llIntroTabComposition.setVisibility(View.VISIBLE);
					}
					
				} 
				while (cursor.moveToNext());
						
			}
			cursor.close();
			
		}catch (Exception e){
			// A query failure hides the section; the check after the catch also hides it when
			// nothing was added.
			tvIntroNameTabComposition.setVisibility(View.GONE);
			llIntroTabComposition.setVisibility(View.GONE);
		}				
    	if(!flgIntro){
    		tvIntroNameTabComposition.setVisibility(View.GONE);
			llIntroTabComposition.setVisibility(View.GONE);
    	}
    	/*
    	 * Конец ИНТРО
    	 */
    	
    	
    	
    	tvPreparationNameTabComposition.setText(localResources.getString(R.string.pre_name));
    	EmailBody = EmailBody + "\n\n"+localResources.getString(R.string.pre_name);
    	ScrollViewPrepar.pageScroll(ScrollView.FOCUS_UP);
		ScrollViewPrepar.fullScroll(ScrollView.FOCUS_UP);
    	llPreparationTabComposition.removeAllViews(); 
    	llPreparationTabComposition.setGravity(Gravity.LEFT);
    	cursor = null;
    	try
    	{	    		    	    	
    		// Steps with number_prepar above 0, in order. A step with count_in_prepar 1 is printed
    		// as "N. text" and gets a picture slot. Any other step is a plain paragraph with no
    		// picture and no slot number.
    		sSql = "SELECT p.rec_id, p.number_prepar, p.preparation, p.count_in_prepar FROM mypreparation p "+ 
					" WHERE p.rec_id = '"+sRecId.trim()+"' and p.number_prepar > 0 and p.language like '"+isLanguage+"' "+
					" ORDER BY p.number_prepar";
						
			cursor = db.rawQuery(sSql, null);
    		
    		LOAD_IMAGE = 0;
    		LOCAL_IMAGE = 0;
    		ivImageIndexTabComposition.setVisibility(View.GONE);
    		ivImageIngredientsTabComposition.setVisibility(View.GONE);
    		// Local pictures are looked up only when the recipe has at least one step row.
    		if (cursor.moveToFirst()){
    			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
    				LOCAL_IMAGE = 3;					
				}else{		
					// Cache layout shared with MyTask: <external
					// cache>/folder/image/<date_add_rec>/<rec_id>/ holding main.jpg,
					// ingredient.jpg and prepar_N.jpg.
					String sDirImage = this.getExternalCacheDir().toString()+"/folder/image/"+sDateAddRec+"/"+sRecId+"/";
	        		
	    			String imageMain = sDirImage+"main.jpg";        			
	    			
	        		File file = new File(imageMain);		        		
	        		EXIST_IMAGE[0] = 0;
	        		// Finding main.jpg sets LOCAL_IMAGE to 1, which is the only mode in which step
	        		// pictures are read from disk. With main.jpg missing, every step gets a
	        		// placeholder, and the task's progress updates show any step files that exist.
	        		if(file.exists()){
	        			LOAD_IMAGE = 1;
	        			LOCAL_IMAGE = 1;
	        			EXIST_IMAGE[0] = 1;        			
	        			ImageLoader imageLoaderIndex = ImageLoader.getInstance();								
						imageLoaderIndex.init(ImageLoaderConfiguration.createDefault(this));
						imageLoaderIndex.displayImage("file://"+ imageMain, ivImageIndexTabComposition);					
		        		ivImageIndexTabComposition.setAdjustViewBounds(true);
		        		ivImageIndexTabComposition.setScaleType(ImageView.ScaleType.FIT_START);
		        		ivImageIndexTabComposition.setVisibility(View.VISIBLE);
	        		}

	    			String imageIngredient = sDirImage+"ingredient.jpg";
	    			
	        		File file2 = new File(imageIngredient);
	        		Log.d("Resolution", imageIngredient);
	        		if(file2.exists()){   	        			
	        			ImageLoader imageLoaderIngredient = ImageLoader.getInstance();								
						imageLoaderIngredient.init(ImageLoaderConfiguration.createDefault(this));
						imageLoaderIngredient.displayImage("file://"+ imageIngredient, ivImageIngredientsTabComposition);					
						ivImageIngredientsTabComposition.setAdjustViewBounds(true);
		        		ivImageIngredientsTabComposition.setScaleType(ImageView.ScaleType.FIT_END);		        		
		        		ivImageIngredientsTabComposition.setVisibility(View.VISIBLE);	        		  
	        		}
				} 
    			if(LOAD_IMAGE == 0) ivImageIndexTabComposition.setVisibility(View.GONE);
    			iCountPrepar = 0;
    			// Each step becomes a horizontal row: a picture or placeholder for numbered steps,
    			// then the text.
    			do {
    				try{
	    				final LinearLayout ll = new LinearLayout(this);
	    				ll.setOrientation(LinearLayout.HORIZONTAL);
	    				ll.setLayoutParams(new LinearLayout.LayoutParams(
	    						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
	    				    				
	    				String sPreparation;
	    				if(cursor.getInt(cursor.getColumnIndex("count_in_prepar"))==1){
	    					sPreparation = cursor.getString(cursor.getColumnIndex("number_prepar"))+
			    				". "+cursor.getString(cursor.getColumnIndex("preparation"));
	    				}else{
	    					sPreparation = cursor.getString(cursor.getColumnIndex("preparation"));
	    				}
	    				if(sPreparation.length() > 0){
	    					if(cursor.getInt(cursor.getColumnIndex("count_in_prepar"))==1){    						
					    		    // Slots are numbered by this running count, not by
					    		    // number_prepar. The third numbered step uses prepar_3.jpg and
					    		    // EXIST_IMAGE[3] even if plain paragraphs come between the
					    		    // numbered steps.
					    		    iCountPrepar++;
					    		    LOAD_IMAGE = 0;				    		    
					    		    EXIST_IMAGE[iCountPrepar] = 0;
					    			if(LOCAL_IMAGE == 1){
					        			try{
					        				String sDirImage = this.getExternalCacheDir().toString()+"/folder/image/"+sDateAddRec+"/"+sRecId+"/";
					            			String imageN = sDirImage+"prepar_"+iCountPrepar+".jpg";				            			
							        		
							        		File file = new File(imageN);
							        		if(file.exists()){							        			
							        			ImageView img = new ImageView(this); 
							        			ImageLoader imageLoaderPrepar = ImageLoader.getInstance();				        						        			
							        			imageLoaderPrepar.init(ImageLoaderConfiguration.createDefault(this));
							        			imageLoaderPrepar.displayImage("file://"+ imageN, img);	
							        			
							        			img.setScaleType(ImageView.ScaleType.FIT_START);
							        			img.setPadding(10, 10, 10, 0);
							        			// The view id is the slot number, so
							        			// onProgressUpdate can find this ImageView with
							        			// findViewById(slot) and load the downloaded file
							        			// into it.
							        			img.setId(iCountPrepar);			        								        		
									        	// Step pictures are 420 by 315 dp, converted with
									        	// getDPI.
									        	img.setLayoutParams(new LinearLayout.LayoutParams(getDPI(420, metrics), getDPI(315, metrics)));
									        	ll.addView(img);
									        	
									        	LOCAL_IMAGE = 1;
							        			LOAD_IMAGE = 1;
							        			EXIST_IMAGE[iCountPrepar] = 1;
							        		}			        			
					        			}catch (OutOfMemoryError e){
					        	    		System.gc();				        	    		
					        	    		LOCAL_IMAGE = 4;
					        	    	}			        			
					        		}

					    			// A placeholder carries the same slot id but only wrap_content
					    			// size; onProgressUpdate gives it the 420 by 315 dp size when
					    			// its picture arrives.
					    			if(LOAD_IMAGE == 0){	        			
					                	ImageView img = new ImageView(this); 
					                	ImageLoader imageLoaderLoading = ImageLoader.getInstance();				        						        			
					                	imageLoaderLoading.init(ImageLoaderConfiguration.createDefault(this));
					                	imageLoaderLoading.displayImage("drawable://"+ String.valueOf(this.getResources().getIdentifier("black", "drawable", this.getPackageName())), img);
					        			        			
					                	img.setScaleType(ImageView.ScaleType.FIT_START);
					                	img.setPadding(10, 10, 10, 0);
					                	img.setId(iCountPrepar);			        								        		
							        	
							        	ll.addView(img, lParams);
					            	}			    			
	    					}	    				
	    					
				    		final TextView rowTextView = new TextView(this);
					    	rowTextView.setTextSize(16);
					    	rowTextView.setTextColor(Color.BLACK);
					    	rowTextView.setGravity(Gravity.FILL_HORIZONTAL);
					    	rowTextView.setPadding(30, 10, 10, 0);
					    	rowTextView.setText(sPreparation); 
					    	
					    	EmailBody = EmailBody + "\n" + sPreparation+"\n";				    					    	
					    	
					    	ll.addView(rowTextView, lParams);												
							
	    				}					
						// The row is added even when the step text is empty, in which case it
						// stays empty.
						llPreparationTabComposition.addView(ll, lParams);
    				}catch (Exception e){}
    			} while (cursor.moveToNext());				
    		}
    		
    	}catch (Exception e4)
        {
        }     	
    	cursor.close();
    	
    	tvBonAppetitTabComposition.setText(localResources.getString(R.string.bon_appetit)); 
    	EmailBody = EmailBody + "\n" + localResources.getString(R.string.bon_appetit);  	    	
    	ivCookWithLoveTabComposition.setVisibility(View.VISIBLE);
    	ImageLoader imageLoaderCookWithLove = ImageLoader.getInstance();								
		imageLoaderCookWithLove.init(ImageLoaderConfiguration.createDefault(TabletCompositionActivity.this));
		// The closing picture is chosen per language through the resource name
		// cook_with_love_<language>.
		imageLoaderCookWithLove.displayImage("drawable://"+ String.valueOf(this.getResources().getIdentifier("cook_with_love_"+localResources.getString(R.string.language), "drawable", TabletCompositionActivity.this.getPackageName())), ivCookWithLoveTabComposition);
    	
        // Unlocked recipes show the steps, closing block and email button. Locked ones show the
        // lock panel instead, and the reward button is visible in both cases.
        if((iNewRec == 1) && (iViewPubNewRec == 1) || (iNewRec == 0) || (iSingleView == 1)){
			ibEMailTabComposition.setVisibility(View.VISIBLE);
			((View) ibEMailTabComposition.getParent()).setVisibility(View.VISIBLE); // with its word
			tvBonAppetitTabComposition.setVisibility(View.VISIBLE);
			llCookWithLoveTabComposition.setVisibility(View.VISIBLE);
			llPreparationTabComposition.setVisibility(View.VISIBLE);			
			llLockPreparTabComposition.setVisibility(View.GONE);
    		tvLockPreparDescTabComposition.setVisibility(View.GONE);
    		tvViewAdsTabComposition.setVisibility(View.VISIBLE);
    		bViewAdsTabComposition.setVisibility(View.VISIBLE);
    		tvViewAdsDescTabComposition.setVisibility(View.VISIBLE);
    		
			// Records the first unlocked view in the table and in preferences. The preference
			// value is three digits, favourite, viewed and rewarded; for example, favourite 1,
			// viewed 1, not rewarded gives "110".
			if(iViewRec == 0) {
				iViewRec = 1;
				ContentValues cv = new ContentValues();
		    	cv.put("view_rec", iViewRec);			    	
		    	cv.put("view_pub", iViewPubNewRec);
		    	cv.put("favorite", iFavorit);
				db.update("myrecipes", cv, "rec_id = "+sRecId.trim()+" and rec_name like ? ", new String[]{sRecName.trim()+"%"});
				
				SharedPreferences.Editor edPref = sPref.edit(); 				
				edPref.putString(sRecId.trim()+isLanguage, String.valueOf(iFavorit)+String.valueOf(iViewRec)+String.valueOf(iViewPubNewRec));							
				edPref.commit();	
			}			
    	}else{
    		ibEMailTabComposition.setVisibility(View.GONE);
    		((View) ibEMailTabComposition.getParent()).setVisibility(View.GONE); // with its word
    		tvBonAppetitTabComposition.setVisibility(View.GONE);
    		llCookWithLoveTabComposition.setVisibility(View.GONE);
    		llPreparationTabComposition.setVisibility(View.GONE);
    		llLockPreparTabComposition.setVisibility(View.VISIBLE);
    		tvLockPreparDescTabComposition.setVisibility(View.VISIBLE);
    		tvViewAdsTabComposition.setVisibility(View.GONE);
    		bViewAdsTabComposition.setVisibility(View.VISIBLE);
    		tvViewAdsDescTabComposition.setVisibility(View.VISIBLE);
    	}
        
        llPublisherMyAppTabComposition.removeAllViews();
		
        String sPackageName = "";
		try{
			// This app's own package name, from a string resource, is left out of the tiles below.
			// It stays empty if the lookup fails.
			sPackageName = localResources.getString(this.getResources().getIdentifier("package_name", "string", this.getPackageName()));		
		}catch(Exception e){}
		sPackageName = sPackageName.trim();
			
		LinearLayout llHor = new LinearLayout(this);
			
		// Up to six random apps whose install state is 0 or 2. The install value picks the icon,
		// the word under it and what a tap does.
		sSql = "SELECT package_name, package_code, install FROM myappinstall WHERE package_name not like '"+sPackageName+"' "+
				" and (install = 0 or install = 2) "+
				" ORDER BY RANDOM() LIMIT 6 ";
		
		cursor = db.rawQuery(sSql, null );
		
		if (cursor.moveToFirst()) {
					
			int inn = 0;				
			
			do {					
				String package_name =  cursor.getString(cursor.getColumnIndex("package_name"));
				final int InstallProgramm =  cursor.getInt(cursor.getColumnIndex("install"));
				final String PackageName = package_name;
				
				if(inn == 0){						
					llHor = new LinearLayout(this);
					llHor.setOrientation(LinearLayout.HORIZONTAL);
					llHor.setGravity(Gravity.CENTER);
					llHor.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				
				LinearLayout llInstall = new LinearLayout(this);
				llInstall.setOrientation(LinearLayout.HORIZONTAL);
				llInstall.setGravity(Gravity.CENTER);
				llInstall.setLayoutParams(new LinearLayout.LayoutParams(getDPI(378, metrics), LinearLayout.LayoutParams.WRAP_CONTENT));
				
				final ImageView OurCollektion = new ImageView(this);
				// Each tile picture is found by name, collection_<package_code>_<language>.
				String sIdIco = String.valueOf(this.getResources().getIdentifier("collection_"+cursor.getString(cursor.getColumnIndex("package_code"))+"_"+localResources.getString(R.string.language), "drawable", this.getPackageName()));
				ImageLoader imageLoaderOurCollektion = ImageLoader.getInstance(); 						
				imageLoaderOurCollektion.init(ImageLoaderConfiguration.createDefault(TabletCompositionActivity.this));
				imageLoaderOurCollektion.displayImage("drawable://"+ sIdIco , OurCollektion);
									
				OurCollektion.setPadding(10, 10, 0, 0);
				OurCollektion.setScaleType(ImageView.ScaleType.FIT_CENTER);					
				OurCollektion.setLayoutParams(new LinearLayout.LayoutParams(getDPI(325, metrics), getDPI(100, metrics)));
				OurCollektion.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {                               
						try{
							// States 0 and 2 open the app's store page. A string resource equal to
							// "0" picks the first of the two store URLs.
							if(InstallProgramm == 0 || InstallProgramm == 2){					                		 
								
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.addCategory(Intent.CATEGORY_BROWSABLE);
								
								if(localResources.getString(R.string.samsungapps).compareTo("0") == 0){
									/** Это GP */
									intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+ PackageName));
								}else{
									/** Это SA */
									intent.setData(Uri.parse("http://apps.samsung.com/earth/appquery/appDetail.as?appId="+ PackageName));
								}										
								startActivity(intent);										
								
							}else{
								// Any other state launches the installed app and then ends this
								// process with System.exit.
								Intent intent = getPackageManager().getLaunchIntentForPackage(PackageName);
                					
					    		startActivity(intent);
					    		
					    		System.runFinalizersOnExit(true);
        						System.exit(0);
							}																	
							
                		}catch (Exception e){
                			
                		}
					}
				});


				final ImageView Install = new ImageView(this);
				String sIdIco1 = String.valueOf(this.getResources().getIdentifier("black", "drawable", this.getPackageName()));										
				
				if(cursor.getInt(cursor.getColumnIndex("install"))==0){
					sIdIco1 = String.valueOf(this.getResources().getIdentifier("our_install_"+localResources.getString(R.string.language), "drawable", this.getPackageName()));					
			    }
				if(cursor.getInt(cursor.getColumnIndex("install"))==1){
					sIdIco1 = String.valueOf(this.getResources().getIdentifier("our_open_"+localResources.getString(R.string.language), "drawable", this.getPackageName()));	
				}
				if(cursor.getInt(cursor.getColumnIndex("install"))==2){
					sIdIco1 = String.valueOf(this.getResources().getIdentifier("our_update_"+localResources.getString(R.string.language), "drawable", this.getPackageName()));
				}
				
				ImageLoader imageLoaderInstall = ImageLoader.getInstance(); 						
				imageLoaderInstall.init(ImageLoaderConfiguration.createDefault(TabletCompositionActivity.this));
				imageLoaderInstall.displayImage("drawable://"+ sIdIco1, Install);

				Install.setPadding(0, 10, 10, 0);
				Install.setScaleType(ImageView.ScaleType.FIT_CENTER);					
				Install.setLayoutParams(new LinearLayout.LayoutParams(getDPI(26, metrics), getDPI(100, metrics)));

							
				llInstall.addView(OurCollektion);                						
				llInstall.addView(Install);
				// the mark's word: what a tap on the picture does
				TextView tvInstallWord = new TextView(this);
				if(InstallProgramm == 0) tvInstallWord.setText(localResources.getString(R.string.my_app_install));
				if(InstallProgramm == 1) tvInstallWord.setText(localResources.getString(R.string.my_app_open));
				if(InstallProgramm == 2) tvInstallWord.setText(localResources.getString(R.string.my_app_update));
				llHor.addView(llInstall);
				llHor.addView(tvInstallWord);
																				
                inn++;
                                                           
                // Every three tiles make one horizontal row, and the counter starts again.
                if(inn == 3){
    				llPublisherMyAppTabComposition.addView(llHor);
    				inn = 0;
    			}
			} 
			while (cursor.moveToNext());
					
			 // After the loop the counter is 0, 1 or 2, so this adds a last row only when it holds
			 // one or two tiles. With five apps, for example, the rows hold three and two tiles.
			 if(inn > 0 && inn < 5){
                llPublisherMyAppTabComposition.addView(llHor);
			}						
		}  
			
        cursor.close();
    	// Later helpers get a new database from dbHelper.
    	db.close();
    	
    	try{
			// The publisher link comes from string link_<iPubId> and is linkified. If it is
			// missing, the field is empty and the email has no publisher lines.
			String sUrl = getString(this.getResources().getIdentifier("link_"+iPubId, "string", this.getPackageName()));
			tvLinkWebsiteTabComposition.setText(sUrl);
	    	tvLinkWebsiteTabComposition.setVisibility(View.VISIBLE);
	    	Linkify.addLinks(tvLinkWebsiteTabComposition, Linkify.WEB_URLS);
	    	
	    	EmailBody = EmailBody + "\n\n"+localResources.getString(R.string.publisher);
	    	
	    	EmailBody = EmailBody + "\n"+sUrl;	    	
		}catch (Exception e){
			tvLinkWebsiteTabComposition.setText("");
	    	tvLinkWebsiteTabComposition.setVisibility(View.VISIBLE);
		}   	
		
		// The email always ends with a store link to this app, picked by the same "0" resource
		// test as the app tiles.
		if(localResources.getString(R.string.samsungapps).compareTo("0") == 0)
		{
			EmailBody = EmailBody + "\n\n"+"https://play.google.com/store/apps/details?id="+localResources.getString(R.string.package_name);
		}else
		{
			EmailBody = EmailBody + "\n\n"+"http://apps.samsung.com/earth/appquery/appDetail.as?appId="+localResources.getString(R.string.package_name);
		}							
    	ImageLoader imageLoaderPublisher = ImageLoader.getInstance();								
		imageLoaderPublisher.init(ImageLoaderConfiguration.createDefault(TabletCompositionActivity.this));
		imageLoaderPublisher.displayImage("drawable://"+ String.valueOf(this.getResources().getIdentifier("pub"+iPubId, "drawable", this.getPackageName())), ivPublisherTabComposition);
		
		final int FiPubId = iPubId;
		
		// Tapping the publisher picture opens link_<iPubId> in a browser; a missing or empty link
		// does nothing.
		ivPublisherTabComposition.setOnClickListener(new View.OnClickListener() {			

			@Override
			public void onClick(View v) {
				String sUrl = "";
				try{
					sUrl = getString(getResources().getIdentifier("link_"+FiPubId, "string", getPackageName()));			
				}catch (Exception e){};
				try{
					if(sUrl.length()>0){
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);													
						intent.setData(Uri.parse(sUrl));							
						startActivity(intent);
				    	
					}
				}catch(Exception eA){}						
			}
		});
		
		
	}
	
	
	
	
	/** *******************************************************************
	 *                                                                  *
	 *    Загрузка изображений рецепта                                  *
	 *                                                                  *
	 ******************************************************************* */
    
    class MyTask extends AsyncTask<Boolean, Integer, Integer> {

    	/**
    	 * Set by link. Because the class is an inner class, it also reads outer fields directly:
    	 * EXIST_IMAGE, iCountPrepar, sRecId, sDateAddRec, localResources and metrics.
    	 */
    	TabletCompositionActivity activity;
    	
    	/**
    	 * Binds the task to the screen, hides old error panels and shows the progress text. It
    	 * must run on the main thread before any callback fires.
    	 */
    	void link(TabletCompositionActivity activity) {
			this.activity = activity;
			activity.tvErrorMessageTabComposition.setVisibility(View.GONE);
			activity.llInstallAppTabComposition.setVisibility(View.GONE);						
			activity.llProgresTabComposition.setVisibility(View.VISIBLE);
			activity.tvProgressBarTextTabComposition.setText(localResources.getString(R.string.loading_image));
		}
    	
    	protected void onPreExecute() {
            super.onPreExecute();
		}
    	
    	void unLink() {
			activity = null;
		}
        
		/**
		 * Returns a status code: 1 saved, 2 offline, 3 storage not mounted, 4 exception or failed
		 * picture request, 6 or 7 other request or write failure, 8 offline in the batch call, 0
		 * nothing saved. iT keeps only the code of the last download attempted, so a later success
		 * hides an earlier failure.
		 */
		protected Integer doInBackground(Boolean... params) {
			
			int iT = 0;
	    	
	    	try
	    	{	    		
	    		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){		    		
	    			
	    			int iGetImage = 0;
	    			
	    			// Counts missing slots among 0..iCountPrepar, which is iCountPrepar+1 slots.
	    			// When at most one slot is present, a single batch request is tried first.
	    			// With 4 steps and only main.jpg present, 4 of 5 are missing, so the batch
	    			// runs; with two present, 3 < 4, so only single requests run.
	    			for(int i=0; i<=iCountPrepar; i++){
	    				if(EXIST_IMAGE[i] == 0) iGetImage = iGetImage + 1;
	    			}
	    			
	    			if(iGetImage >= iCountPrepar){
	    				String sDirImage = getExternalCacheDir().toString()+"/folder/image/"+sDateAddRec+"/"+sRecId;       				
	    				
	    				File newFile = new File(sDirImage);			
	    	    		newFile.mkdirs();
	    				
	    				iT = DownloadImageMultiple(sRecId, isLanguage, sDateAddRec, sDirImage);
	        		}
	    		

	    			// Then every slot missing at load time is checked on disk again, so files
	    			// saved by the batch call are not fetched twice.
	    			for (int i = 0; i <= iCountPrepar; i++){
	    				if(EXIST_IMAGE[i] == 0){
	        			
			        		String sDirImage = getExternalCacheDir().toString()+"/folder/image/"+sDateAddRec+"/"+sRecId;       				
		    				
		    				File newFile = new File(sDirImage);			
		    	    		newFile.mkdirs();
			    	    		
			        		// Slot 0 covers main.jpg and ingredient.jpg, plus chef.jpg when the
			        		// package name resource has one particular value.
			        		if(i==0){
			        			if(localResources.getString(R.string.package_name).toString().compareTo("com.delicious.recipes")==0){
				        			String imageChef =  sDirImage+"/"+"chef"+".jpg";
				        				
				        			File fileChef = new File(imageChef);
						        		if(!fileChef.exists()){			        			
						        			/** Загружаем файл хефа */
						        			iT = DownloadImage(sRecId, isLanguage, sDateAddRec, "chef", fileChef, i);
						        		}
			        			}
				        			
			        			String imageMain =  sDirImage+"/"+"main"+".jpg";

				        		File fileMain = new File(imageMain);
				        			
				        		if(!fileMain.exists()){			        			
				        			/** Загружаем файл целевой картинки */
				        			iT = DownloadImage(sRecId, isLanguage, sDateAddRec, "main", fileMain, i);
				        		}
				        			
				        		String imageIngredient =  sDirImage+"/"+"ingredient"+".jpg";

				        		File fileIngredient = new File(imageIngredient);
				        			
				        		if(!fileIngredient.exists()){			        			
				        			/** Загружаем файл картинки ингредиентов */
				        			iT = DownloadImage(sRecId, isLanguage, sDateAddRec, "ingredient", fileIngredient, i);
				        		}			        			
				        		
			        		}else{
				        			String imageN =  sDirImage+"/"+"prepar_"+String.valueOf(i)+".jpg";
				        			
					        		File file = new File(imageN);
					        		
					        			
					        		if(!file.exists()){			        			
					        			/** Загружаем файл */        				
					        			iT = DownloadImage(sRecId, isLanguage, sDateAddRec, "prepar", file, i);
			        				}
			        		}
	    				}
		        		
		        		// Progress is published for every slot, including ones already present;
		        		// onProgressUpdate skips those because their flag is 1.
		        		publishProgress(i);	                	
	                	// Cancellation is checked only between slots, so a download in progress
	                	// finishes first.
	                	if (isCancelled()) return iT;
                	}
	    		}else{
	    			iT = 3;					
				}	    		
	    		
	    	}catch (Exception e)
	        {        	
	    		iT = 4;
	        }
	    	
			return iT;
		}
		
		protected void onProgressUpdate(Integer... values) {
        	super.onProgressUpdate(values);
        	// Shows "loading text: slot / iCountPrepar", for example "…: 2 / 5".
        	activity.tvProgressBarTextTabComposition.setText(activity.localResources.getString(R.string.loading_image)+": "+values[0]+" / "+String.valueOf(iCountPrepar));
	    		
    		// For slot 0, main.jpg and ingredient.jpg are each shown if they now exist. Both tests
    		// use EXIST_IMAGE[0], which tracks main.jpg only.
    		if(values[0] == 0){
    			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){		    		
            		
        			String imageMain = this.activity.getExternalCacheDir().toString()+"/folder/image/"+activity.sDateAddRec+"/"+activity.sRecId+"/main.jpg";        			
        			      					        		
        			File file = new File(imageMain);		        		
        			if(file.exists()&& EXIST_IMAGE[values[0]]==0){
        				ImageLoader imageLoaderIndex = ImageLoader.getInstance();								
        				imageLoaderIndex.init(ImageLoaderConfiguration.createDefault(this.activity));
        				imageLoaderIndex.displayImage("file://"+ imageMain, activity.ivImageIndexTabComposition);					
        				activity.ivImageIndexTabComposition.setAdjustViewBounds(true);
        				activity.ivImageIndexTabComposition.setScaleType(ImageView.ScaleType.FIT_START);
        				activity.ivImageIndexTabComposition.setVisibility(View.VISIBLE);	       					        			
        			} 
        			
        			String imageIngredient = this.activity.getExternalCacheDir().toString()+"/folder/image/"+activity.sDateAddRec+"/"+activity.sRecId+"/ingredient.jpg";
        			
	        		File file2 = new File(imageIngredient);
	        			
	        		if(file2.exists()&& EXIST_IMAGE[values[0]]==0){	        			
	        			ImageLoader imageLoaderIngredient = ImageLoader.getInstance();								
	        			imageLoaderIngredient.init(ImageLoaderConfiguration.createDefault(this.activity));
	        			imageLoaderIngredient.displayImage("file://"+ imageIngredient, activity.ivImageIngredientsTabComposition);					
	        			activity.ivImageIngredientsTabComposition.setAdjustViewBounds(true);
		        		activity.ivImageIngredientsTabComposition.setScaleType(ImageView.ScaleType.FIT_END);		        			
		        		activity.ivImageIngredientsTabComposition.setVisibility(View.VISIBLE);	        				  
	        		}
	        		
    	    	}	
    			
    		}else if(values[0] > 0){	    			
    			try{
    				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){		    		
        				
        				String imageIndex = this.activity.getExternalCacheDir().toString()+"/folder/image/"+activity.sDateAddRec+"/"+activity.sRecId+"/prepar_"+values[0]+".jpg";        			
        					        		
        				File file = new File(imageIndex);
        				if(file.exists()&& EXIST_IMAGE[values[0]]==0){
        		            // Finds the placeholder by the slot id set in LoadFirstExecut, loads
        		            // the file into it and gives it the step picture size.
        		            ImageView rowView = (ImageView)activity.findViewById(values[0]);
        		            ImageLoader imageLoaderIndexP = ImageLoader.getInstance();								
        		            imageLoaderIndexP.init(ImageLoaderConfiguration.createDefault(this.activity));
        		            imageLoaderIndexP.displayImage("file://"+ imageIndex, rowView);		
        		            rowView.setPadding(10, 10, 10, 0);
        		            rowView.setAdjustViewBounds(true);
        		            rowView.setScaleType(ImageView.ScaleType.FIT_START);				            				           
        		            rowView.setLayoutParams(new LinearLayout.LayoutParams(getDPI(420, metrics), getDPI(315, metrics)));
        		        }		                      				                        		        
    				}
        			
        		}catch (Exception e){}
    		}
        	
        }

    	/**
    	 * Hides the progress bar. Codes 2, 3 and 4 show a message, the refresh button and the
    	 * panel; any other code shows nothing. Clearing the field lets the refresh button start a
    	 * new task.
    	 */
    	protected void onPostExecute(Integer result) {
    		super.onPostExecute(result);
    		activity.llProgresTabComposition.setVisibility(View.GONE);
    		if(result == 2){
    			activity.tvErrorMessageTabComposition.setText(localResources.getString(R.string.error_010));
    			activity.tvErrorMessageTabComposition.setVisibility(View.VISIBLE);
    			activity.ibRefreshDownloadImageTabComposition.setVisibility(View.VISIBLE);
    			activity.llInstallAppTabComposition.setVisibility(View.VISIBLE);    			
    		}	
    		if(result == 3){
    			activity.tvErrorMessageTabComposition.setText(localResources.getString(R.string.error_006));
    			activity.tvErrorMessageTabComposition.setVisibility(View.VISIBLE);
    			activity.ibRefreshDownloadImageTabComposition.setVisibility(View.VISIBLE);
    			activity.llInstallAppTabComposition.setVisibility(View.VISIBLE);    			
    		}    		
    		if(result == 4){
    			activity.tvErrorMessageTabComposition.setText(localResources.getString(R.string.error_003));
    			activity.tvErrorMessageTabComposition.setVisibility(View.VISIBLE);
    			activity.ibRefreshDownloadImageTabComposition.setVisibility(View.VISIBLE);
    			activity.llInstallAppTabComposition.setVisibility(View.VISIBLE);    			
    		}
    		activity.myTaskTabComposition = null;
    		    		
    	}

    	@Override
		protected void onCancelled() {
			super.onCancelled();
		}    	
    }
    
	/**
	 * cancel(false) does not interrupt a running request. After cancel, AsyncTask calls
	 * onCancelled instead of onPostExecute, so no error panel appears.
	 */
	private void cancelTask(){
		if(myTaskTabComposition == null) return;
		myTaskTabComposition.cancel(false);
		myTaskTabComposition = null;
	}
	
	
	/**
	 * Fetches one picture and writes it to file as a JPEG. Returns 1 saved, 2 offline, 4 request
	 * or decode failure (0 instead for the ingredient picture, so its absence is not treated as an
	 * error), 7 write failure and 6 any other failure.
	 */
	private int DownloadImage(String RecId, String isLanguage, String sDateAddRec, String typeImage, File file, Integer index){
		Integer iResaultDownload = 0;
		/** Проверяем подключение к интернету,
    	 * загружаем изображение с сервера
    	 * и сохраняем его в файл
    	 */
    	ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
    	if ((activeNetInfo != null) && (activeNetInfo.isConnected())){
    		try{    			    			
				SoapObject objectResult = null;

				SoapObject request = new SoapObject(iNAMESPACE, iMETHOD_NAME);
				request.addProperty("Password", localResources.getString(R.string.password));
				request.addProperty("RecId", RecId);
				request.addProperty("Language", isLanguage);
				request.addProperty("DateRecipes", sDateAddRec);
				request.addProperty("Type", typeImage);
				request.addProperty("iNumber", index);				

				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
				// Switches ksoap2 to .NET-style serialization for this service.
				soapEnvelope.dotNet = true;
				soapEnvelope.setOutputSoapObject(request);
				
				HttpTransportSE androidHttpTransport = new HttpTransportSE(iURL);
				Bitmap bitmap = null;
				boolean flagLoaded = false;
				try {

					androidHttpTransport.call(iSOAP_ACTION, soapEnvelope);
					objectResult = (SoapObject) soapEnvelope.getResponse();

					// The response property "Image" is a Base64 string holding the encoded picture
					// bytes.
					byte[] decodedString = Base64.decode(objectResult
								.getPropertyAsString("Image"), Base64.DEFAULT);
					bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
					flagLoaded = true;
						
				}catch (Exception e){
					if(typeImage.compareTo("ingredient") == 0) iResaultDownload = 0;
					else iResaultDownload = 4;
				}    					
					
				// The file is opened only after a successful response. If decodeByteArray gave no
				// bitmap, compress throws and the file is deleted with code 7, so no partial file
				// remains.
				if(flagLoaded){
					try(FileOutputStream fos = new FileOutputStream(file)){
							
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						    				            
						fos.flush();
							
						iResaultDownload = 1;
					}catch (Exception e){file.delete(); iResaultDownload = 7;}
				}
    				
			}catch(Exception e){
				iResaultDownload = 6;
			}    		    		    		
    	}else{
    		/** Проблема с интернетом */
    		iResaultDownload = 2;
    	}
    	
    	return iResaultDownload;
	}
	
	/**
	 * Fetches all pictures of the recipe in one call. Each entry of the "Image" list carries
	 * Number, Name and a Base64 Image. Returns 1 if any file was saved, 8 when offline, and 0
	 * otherwise; any other failure is ignored.
	 */
	private int DownloadImageMultiple(String RecId, String isLanguage, String sDateAddRec, String sDirImage){
		Integer iResaultDownload = 0;
		/** Проверяем подключение к интернету,
    	 * загружаем все изображения рецепта
    	 * и сохраняем их в директорию
    	 */
    	ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
    	if ((activeNetInfo != null) && (activeNetInfo.isConnected())){
    		try{    			    			
				SoapObject objectResult = null;

				SoapObject request = new SoapObject(iNAMESPACE, MN_GetImageMultiple);
				request.addProperty("Password", localResources.getString(R.string.password));
				request.addProperty("RecId", RecId);
				request.addProperty("Language", isLanguage);
				request.addProperty("DateRecipes", sDateAddRec);			

				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
				soapEnvelope.dotNet = true;
				soapEnvelope.setOutputSoapObject(request);
				
				HttpTransportSE androidHttpTransport = new HttpTransportSE(iURL);
				Bitmap bitmap = null;
				try {

					androidHttpTransport.call(SA_GetImageMultiple, soapEnvelope);
					objectResult = (SoapObject) soapEnvelope.getResponse();
					
					SoapObject Tables = (SoapObject) objectResult.getProperty("Image");
					for (int ih = 0; ih < Tables.getPropertyCount(); ih++) {
						SoapObject pl = (SoapObject) Tables.getProperty(ih);
						
						File file;
						// Number 0 gives <Name>.jpg, and chef is kept only for one package name.
						// Other numbers give <Name>_<Number>.jpg, so "prepar" with 3 becomes
						// prepar_3.jpg, the same name the single-picture path uses.
						if(Integer.valueOf(pl.getPropertyAsString("Number")) == 0){
							/** Основная картинка */
							if(pl.getPropertyAsString("Name").toString().compareTo("chef") == 0){
								if(localResources.getString(R.string.package_name).toString().compareTo("com.delicious.recipes")==0){
									file = new File(sDirImage + "/"+ pl.getPropertyAsString("Name") + ".jpg");
								}else{
									file = null;
								}
							}else
								file = new File(sDirImage + "/"+ pl.getPropertyAsString("Name") + ".jpg");
						}else{
							file = new File(sDirImage + "/"+ pl.getPropertyAsString("Name") +"_"+pl.getPropertyAsString("Number")+ ".jpg");
						}
										
						if(file != null){
							
							byte[] decodedString = Base64.decode(pl.getPropertyAsString("Image"), Base64.DEFAULT);
							bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);							
							
							try(FileOutputStream fos = new FileOutputStream(file)){
									
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
								    				            
								fos.flush();
							    				            
								iResaultDownload = 1;
							}catch (Exception e){file.delete();};
						}					
					}
										
				}catch (Exception e){};    					
					
			}catch(Exception e){};    		    		    		
    	}else{
    		/** Проблема с интернетом */
    		iResaultDownload = 8;
    	}
    	
    	return iResaultDownload;
	}
	
	/** ***********************************************************************************
	 * Обработчик нажатия кнопок
	 *********************************************************************************** */
	
	@Override
	public void onBackPressed() {
		// Stops the image task before leaving, with the same slide-out animation as the back
		// button.
		cancelTask();				
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	
	
	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iibBackTabComposition:
				cancelTask();				
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);				
				break;
			case R.id.iibFavoritTabComposition:
				ShowDialogFavoritRecipes(sRecId.trim(), sRecName.trim());
				break;				
			case R.id.iibOurColectioTabComposition:
				Intent intent01 = new Intent();
   	    		intent01.setClass(this, TabletOurCollectionsActivity.class);
   	    		startActivity(intent01);
   	    		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				break;
			// Opens the basket screen; onResume redraws the badge on return.
			case R.id.iibShopBasketTabComposition:
				Intent intent4 = new Intent();
   	    		intent4.setClass(this, TabletShopBasketActivity.class);
   	    		startActivity(intent4);
   	    		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				break;
			case R.id.iibTableTabComposition:
				Intent intent6 = new Intent();
   	    		intent6.setClass(this, TabletCaloriiActivity.class);
   	    		startActivity(intent6);
   	    		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				break;			
			case R.id.iibEMailTabComposition:
				sendEmail();
				break;
			// Adds every non-header row to the basket with its parsed count and unit. Rows already
			// in the basket are written again, which updates them and resets pay to 0.
			case R.id.iibAddAllShopBasketTabComposition:
				SimpleAdapter sAdapterS =  (SimpleAdapter) lvSimpleTabComposition.getAdapter();
				ListAdapter lAdapterS = lvSimpleTabComposition.getAdapter();				

				int iResRecycle = 0;
				String sIdImage = "";
				String sText = "";
				double dCount = 0;
				String sType = "";
				String sCount = "";
				
				for ( int i=0; i<lAdapterS.getCount(); i++ ) {				
					final Map<String, Object> ms = (Map<String, Object>) sAdapterS.getItem(i);
					iResRecycle = Integer.valueOf(ms.get(ATTRIBUTE_NAME_RECYCLE).toString());
					sIdImage = getResources().getResourceEntryName(iResRecycle);
					
					///Разбираем сообщение
					sText = ms.get(ATTRIBUTE_NAME_TEXT).toString();
					
					// Only rows with the add or delete icon are ingredients; header rows are
					// skipped.
					if(sIdImage.compareTo("shop_basket_del") != 0){							
						if(sIdImage.compareTo("shop_basket_add") != 0){
							continue;
						}
					}							
					
					// The unit is reset for each row, and a failed parse sets the count to 0, so
					// values do not carry over from the row before.
					sType = "";
					try{
						sCount = ms.get(ATTRIBUTE_NAME_COUNT).toString();
						
						
						boolean flag = false;
						for (int inn = sCount.length()-1; inn >0; inn = inn-1){
							if(sCount.substring(inn, inn+1).compareTo("/") == 0){
								Double d1, d2;
								d1 = Double.valueOf(sCount.substring(0, inn ).toLowerCase().trim());
								d2 = Double.valueOf(sCount.substring(inn+1, sCount.length()).toLowerCase().trim());
								dCount = d1/d2;
								flag = true;
							}
						}
						if(!flag) dCount = Double.valueOf(ms.get(ATTRIBUTE_NAME_COUNT).toString());
						sType = ms.get(ATTRIBUTE_NAME_TYPE).toString();
	        		}catch (Exception eee){dCount = 0;}
					
					ms.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_del);						
					addProductShotBasket(Integer.valueOf(sRecId), i, sText, dCount, sType);																
				}
				sAdapterS.notifyDataSetChanged();				
				setCountProductBasket(ibShopBasketTabComposition);				
				break;
			// Deletes the basket row for every position of this recipe and shows the add icon on
			// every row.
			case R.id.iibDellAllShopBasketTabComposition:
				sAdapterS =  (SimpleAdapter) lvSimpleTabComposition.getAdapter();
				lAdapterS = lvSimpleTabComposition.getAdapter();				
				
				for ( int i=0; i<lAdapterS.getCount(); i++ ) {				
					final Map<String, Object> ms = (Map<String, Object>) sAdapterS.getItem(i);
					
					ms.put(ATTRIBUTE_NAME_RECYCLE, R.drawable.shop_basket_add);
					delProductShotBasket(Integer.valueOf(sRecId), i);																							
				}
				
				sAdapterS.notifyDataSetChanged();				
				setCountProductBasket(ibShopBasketTabComposition);						
				break;				
			// Starts a fresh download, e.g. after the error panel offered a retry; the old task,
			// if any, is cancelled first.
			case R.id.iibRefreshDownloadImageTabComposition:
				cancelTask();
				myTaskTabComposition = new MyTask();
				myTaskTabComposition.execute();
				myTaskTabComposition.link(this);					       		
				break;
				
			case R.id.ibViewAdsTabComposition:
				if (mRewardedAd != null) {
			        mRewardedAd.show(this, new OnUserEarnedRewardListener() {
			          @Override
			          public void onUserEarnedReward(RewardItem rewardItem) {
			            // Handle the reward.
			        	  SharedPreferences sPref = getSharedPreferences(getPackageName()+"_preferences", Context.MODE_PRIVATE);
			        	  // Unlocked recipe: the reward counts as a view. Now plus five minutes is
			        	  // stored as day and time, and the counter is incremented, so
			        	  // VisibleOrGonePub keeps the button disabled until then and skips
			        	  // banners for that day.
			        	  if((iNewRec == 1) && (iViewPubNewRec == 1) || (iNewRec == 0)){
			        		  Calendar d =  Calendar.getInstance();				
								d.add(Calendar.MINUTE, 5);
								/** Время через 5 минут */
								SimpleDateFormat formatter2 = new SimpleDateFormat("HHmm");
								String timeViews = formatter2.format(d.getTime());
								/** Дата через 5 минут */
								SimpleDateFormat formatterV2 = new SimpleDateFormat("yyyyMMdd");
								String dateViews = formatterV2.format(d.getTime());
			        		  isCountViewPubDay = isCountViewPubDay + 1;
			        		  bViewAdsTabComposition.setText(localResources.getString(R.string.view_ads)+" ( "+isCountViewPubDay+" ) ");
			        		  SharedPreferences.Editor edPref = sPref.edit();
				        	  edPref.putBoolean("isViewPub", isViewPub);				        	  
				        	  edPref.putString("isViewPubDay", dateViews);
				        	  edPref.putString("isViewPubTime", timeViews);
				        	  edPref.putInt("isCountViewPubDay", isCountViewPubDay);
				        	  edPref.commit();
			        	  }else{
			        		  iViewPubNewRec = 1;
			        		  bViewAdsTabComposition.setText(localResources.getString(R.string.view_ads));
			        		  ContentValues cv = new ContentValues();
			        		  cv.put("view_rec", iViewRec);
			        		  cv.put("view_pub", iViewPubNewRec);
			      		  	  cv.put("favorite", iFavorit);
			      		  
			      		  String whereClauseR = "rec_id = "+sRecId.trim()+" and rec_name like ? ";
			      		  SQLiteDatabase dbR = dbHelper.getWritableDatabase();
			      		  dbR.update("myrecipes", cv, whereClauseR, new String[]{sRecName.trim()+"%"});
			      		  dbR.close();
			      		  
			      		  	SharedPreferences.Editor edPref = sPref.edit(); 				
			      		  	edPref.putString(sRecId.trim()+isLanguage, String.valueOf(iFavorit)+String.valueOf(iViewRec)+String.valueOf(iViewPubNewRec));							
			      		  	edPref.commit();
			      		  	
			      		  	LoadFirstExecut();
			        	  }			        	  			        	  
			          }
			        });
			      } else {
			    	  // With no ad loaded, error_001 is shown in a toast.
			    	  ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
					  NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
					  if ((activeNetInfo != null) && (activeNetInfo.isConnected())){
						  Toast.makeText(this, localResources.getString(R.string.error_001), Toast.LENGTH_LONG).show();
					  }else{
						  Toast.makeText(this, localResources.getString(R.string.error_001), Toast.LENGTH_LONG).show();
					  }		        	  
			    		    	  
			      }
				break;

			default:
				break;
		}			
	}
	
	
	/**
	 * Показать выбор
	 */
	private void ShowDialogFavoritRecipes(String RecId, String RecName){
		// Offers the three list states other than the current one. A choice updates iFavorit, the
		// button icon, the favorite column and the preference.
		try{			
			final String fRecId = RecId.trim();
			final String fRecName = RecName.trim();
			
			final Dialog dialog = new Dialog(this); 
			ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();    		    		
			Map<String, Object> m;
			
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			dialog.setContentView(R.layout.favorit);
			dialog.setTitle(localResources.getString(R.string.add));

			final ListView lvSimpleDialogFavorit = (ListView)dialog.findViewById(R.id.ilvSimpleDialogFavorit);

			lvSimpleDialogFavorit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {					
					int iResDelFavorit = 0;
					String sIdImage = "";
					
					try{
						SimpleAdapter sAdapter =  (SimpleAdapter) lvSimpleDialogFavorit.getAdapter();
						Map<String, Object> ms = (Map<String, Object>) sAdapter.getItem(position);
						iResDelFavorit = Integer.valueOf(ms.get(ATTRIBUTE_NAME_IMAGE).toString());
						sIdImage = getResources().getResourceEntryName(iResDelFavorit);
					}catch(Exception b){}
					
					Bitmap myBitmap = null;
					try {
						// The entry name of the tapped row's icon maps to the state:
						// favorit_delete2 → 0, favorit_add2 → 1, cook_later → 2, already_cooked →
						// 3. If none match, iFavorit keeps its value and the button image is
						// cleared.
						if(sIdImage.compareTo("favorit_delete2") == 0) {
							iFavorit = 0;
							myBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("favorit_delete2", "drawable", getPackageName()));	
						}
						if(sIdImage.compareTo("favorit_add2") == 0) {
							iFavorit = 1;
							myBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("favorit_add2", "drawable", getPackageName()));	
						}
						if(sIdImage.compareTo("cook_later") == 0) {
							iFavorit = 2;
							myBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("cook_later", "drawable", getPackageName()));	
						}
						if(sIdImage.compareTo("already_cooked") == 0) {
							iFavorit = 3;
							/** На кнопке используется белый вариант иконки */
							myBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("already_cooked_white", "drawable", getPackageName()));	
						}
										
					}catch (OutOfMemoryError e){myBitmap = null;}		
					ibFavoritTabComposition.setImageBitmap(myBitmap);	
					
					ContentValues cv = new ContentValues();
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					cv.put("favorite", iFavorit);
					db.update("myrecipes", cv, "rec_id = "+fRecId+" and rec_name like ? ", new String[]{fRecName+"%"});
					db.close();
					SharedPreferences.Editor edPref; 
					SharedPreferences sPref = getSharedPreferences(getPackageName()+"_preferences", Context.MODE_PRIVATE);
					edPref = sPref.edit(); 				
					// Writes only the favourite digit under the same key that LoadFirstExecut and
					// the reward handler fill with three digits.
					edPref.putString(fRecId+isLanguage, String.valueOf(iFavorit));							
					edPref.commit();
				dialog.dismiss();
				}
			});
			
			if(iFavorit!=0){
				m = new HashMap<String, Object>();
				m.clear();
				m.put(ATTRIBUTE_NAME_IMAGE, R.drawable.favorit_delete2);
				m.put(ATTRIBUTE_NAME_TEXT, localResources.getString(R.string.delete_favorite));
				data.add(m);					
			}
			if(iFavorit!=1){
				m = new HashMap<String, Object>();
				m.clear();
				m.put(ATTRIBUTE_NAME_IMAGE, R.drawable.favorit_add2);
				m.put(ATTRIBUTE_NAME_TEXT, localResources.getString(R.string.add_favorite));
				data.add(m);
			}
			if(iFavorit!=2){
				m = new HashMap<String, Object>();
				m.clear();
				m.put(ATTRIBUTE_NAME_IMAGE, R.drawable.cook_later);
				m.put(ATTRIBUTE_NAME_TEXT, localResources.getString(R.string.cook_later));
				data.add(m);					
			}
			if(iFavorit!=3){
				m = new HashMap<String, Object>();
				m.clear();
				m.put(ATTRIBUTE_NAME_IMAGE, R.drawable.already_cooked);
				m.put(ATTRIBUTE_NAME_TEXT, localResources.getString(R.string.already_cooked));
				data.add(m);					
			}
						
			String[] from = { ATTRIBUTE_NAME_IMAGE, ATTRIBUTE_NAME_TEXT };
			int[] to = { R.id.ivImageItemFavorit, R.id.tvTextItemFavorit };
			SimpleAdapter sAdapter =  new SimpleAdapter(this, data, R.layout.item_favorit, from, to);
			lvSimpleDialogFavorit.setAdapter(sAdapter);
			dialog.show();
		}
		catch(Exception b){
			
		}
	}
	
	private void sendEmail(){

		String protocol = "mailto";
        // A mailto intent with no address, the recipe name as subject and EmailBody as text.
        Intent intent = new Intent(Intent.ACTION_SENDTO)
            .setData(new Uri.Builder().scheme(protocol).build())
            .putExtra(Intent.EXTRA_EMAIL, "")
            .putExtra(Intent.EXTRA_SUBJECT, sRecName)            
            .putExtra(Intent.EXTRA_TEXT, EmailBody);

        // When no activity resolves, or only the platform fallback does, a toast is shown instead
        // of the chooser.
        ComponentName cn = intent.resolveActivity(getPackageManager());
        ComponentName fallbackActivity = ComponentName.unflattenFromString(
            "com.android.fallback/.Fallback");
        if (cn != null && !cn.equals(fallbackActivity)) {
          try {
            startActivity(Intent.createChooser(intent, "Send email with"));
            return;
          } catch (ActivityNotFoundException e) {
          }
        }
        Toast.makeText(this, localResources.getString(R.string.could_not_find_an_email), Toast.LENGTH_LONG).show();
    }
	
	
	
	/**
	 * Redraws the badge and reapplies ad state on every return, e.g. after the basket screen or
	 * after a rewarded ad has run.
	 */
	@Override
	protected void onResume() {    	
		try{
			setCountProductBasket(ibShopBasketTabComposition);			
			VisibleOrGonePub("");
        }catch (Exception e){}
    	
    	super.onResume();
    }
	
	@Override
	protected void onStop() {
		try{
			// Later calls in this class get a database from dbHelper again.
			dbHelper.close();
        }catch (Exception e){}    		 	    		
		super.onStop();
	}
	
	@Override
    protected void onDestroy() {
		// Destroys whichever banners were created; all three fields stay null when banners were
		// not loaded.
		if(adViewMF != null) adViewMF.destroy();
		if(adViewMFLF != null) adViewMFLF.destroy();
		if(adViewMFLS != null) adViewMFLS.destroy();
		try{			
			System.gc();
        }catch (Exception e){}
    	super.onDestroy();
    }
	
	/**
	 * Устанавливаем кол-во продуктов с изображением корзины
	 */
	private void setCountProductBasket(ImageButton ivShopBasket){
		try{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Grouping merges the same ingredient from several recipes: two recipes both adding
			// flour in g count as 1.
			String sql = "SELECT COUNT(*) CountProduct FROM (SELECT comp_name, comp_type FROM myshopbasket GROUP BY comp_name, comp_type) Gr ";
			
			Cursor cursor = db.rawQuery(sql, null);
			Bitmap myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket", "drawable", getPackageName()));
			
			if (cursor.moveToFirst()) {
				do {
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 1) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_01", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 2) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_02", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 3) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_03", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 4) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_04", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 5) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_05", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 6) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_06", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 7) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_07", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 8) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_08", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 9) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_09", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 10) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_10", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 11) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_11", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 12) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_12", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 13) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_13", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 14) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_14", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 15) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_15", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 16) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_16", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 17) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_16", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 18) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_17", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 19) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_18", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) == 20) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_20", "drawable", getPackageName()));
					if(cursor.getInt(cursor.getColumnIndex("CountProduct")) > 20) myBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("shop_basket_not_limit", "drawable", getPackageName()));
				} 
				while (cursor.moveToNext());
			}
			
			cursor.close();
			db.close();
			ivShopBasket.setImageBitmap(myBitmap);
		}catch (OutOfMemoryError e){
			ivShopBasket.setImageBitmap(null);
		}
		
	}
	
	
	/**
	 * тип оплаты
	 */
	private void setTypePay(int recId, int comp_id, String CompName, double CompCount,
			String CompType, int pay, boolean allPay) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();		    				
		ContentValues cv = new ContentValues();

		cv.clear();
		cv.put("rec_id", recId);
	 	cv.put("comp_id", comp_id);
	 	cv.put("comp_name", CompName);
	 	cv.put("comp_count", CompCount);
	 	cv.put("comp_type", CompType);
	 	cv.put("pay", pay);
	 	
	 	int updCount = db.update("myshopbasket", cv, "rec_id="+recId+" and comp_id = "+comp_id, null);
	 	if(updCount == 0){
	 		db.insert("myshopbasket", null, cv); 			
	 	}	 	
	 	db.close();
	}
	
	/**
	 * Запись новых записей в Корзину для конкретного рецепта
	 */
	private void addProductShotBasket(int recId, int comp_id, String CompName, double CompCount, String CompType) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();		    				
		ContentValues cv = new ContentValues();

		cv.clear();
		cv.put("rec_id", recId);
	 	cv.put("comp_id", comp_id);
	 	cv.put("comp_name", CompName);
	 	cv.put("comp_count", CompCount);
	 	cv.put("comp_type", CompType);
	 	cv.put("pay", 0);
	 	
	 	int updCount = db.update("myshopbasket", cv, "rec_id="+recId+" and comp_id = "+comp_id, null);
	 	if(updCount == 0){
	 		db.insert("myshopbasket", null, cv); 			
	 	}	 	
	 	db.close();
	}
	
	/**
	 * Удаление строки из Корзины для конкретного рецепта
	 */
	private void delProductShotBasket(int recId, int comp_id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();		    				

	 	db.delete("myshopbasket", "rec_id="+recId+" and comp_id = "+comp_id, null);
	 	db.close();
	}
}
