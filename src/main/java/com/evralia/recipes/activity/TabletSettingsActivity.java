/*
 * Shows a landscape settings screen where the user picks the recipe language and grouping, sees
 * how many recipes exist in that language, and can watch a rewarded video to drop banner ads for
 * the day. Each choice is kept in the app's private preferences file, and the public static fields
 * mirror the values last read or written. onCreate binds the views, then runs VisibleOrGonePub to
 * decide on and load banners, then LoadFirstExecut to read settings, localize every text, count
 * recipes and preload the rewarded video. A language change or an earned reward writes preferences
 * and reruns LoadFirstExecut, so the screen redraws in the new state.
 */
package com.evralia.recipes.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evralia.recipes.R;
import com.evralia.recipes.other.DBHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Handles its own clicks: onClick dispatches on the view id for the back button, both language
 * buttons, both grouping radio buttons and the ad button.
 */
public class TabletSettingsActivity extends Activity implements View.OnClickListener {

    /**
     * Language code, "en" when nothing was saved; LoadFirstExecut builds the locale from it, and
     * SaveDateOfBase overwrites it before storing it.
     */
    public static String isLanguage = "";
	/**
	 * True means grouping by caption, false by cuisine; it defaults to true when nothing was
	 * saved.
	 */
	public static boolean isRecipesGrouping;
	/**
	 * Whether banners load; set false for the rest of the day once a reward is counted, and stored
	 * false once a banner closes.
	 */
	public static boolean isViewPub = true;
	/**
	 * Date of the last reward as yyyyMMdd, empty until one is earned.
	 */
	public static String isViewPubDay = "";
	/**
	 * HHmm time until which the ad button stays locked; it defaults to "0001", which is not ahead
	 * of any time from 00:01 on.
	 */
	public static String isViewPubTime = "";
	/**
	 * Rewards counted so far, shown in the ad button label.
	 */
	public static int isCountViewPubDay = 0;

	ImageButton ibBackTabSetings;
	TextView tvWellMetTabSetings;
	TextView tvWellMetDescTabSetings;
	TextView tvLangRecTabSetings;
	ImageButton ibMainLanguageEnglishTabSetings;
	ImageButton ibMainLanguageRussianTabSetings;
	TextView tvGroupTabSetings;
	RadioButton rbOptGroupingCaptionTabSetings;
	RadioButton rbOptGroupingKitchenTabSetings;
	TextView tvViewAdsTabSetings;
	Button bViewAdsTabSetings;
	TextView tvViewAdsDescTabSetings;
	TextView tvOptStateListTabSetings;
	TextView tvOptStateDescriptTabSetings;
	ImageView ivCookWithLoveTabSetings;
	TextView tvIconDescTabSetings;
	TextView tvTextIconFavoritTabSetings;
	TextView tvTextIconCookLaterTabSetings;
	TextView tvTextIconAlreadyCookedTabSetings;
	TextView tvTextIconNewRecTabSetings;
	TextView tvTextIconViewedRecipesTabSetings;

	LinearLayout llAdsPubTabSetings;
	LinearLayout llAdsPubLeaderBoardTabSetings;
	AdView adViewMF;
	AdView adViewMFL;

	DBHelper dbHelper;
	/**
	 * Resources bound to the chosen language; every screen text is read from here rather than from
	 * getResources().
	 */
	Resources localResources;

    /**
     * Preloaded rewarded video; null while loading, after a failed load and once shown.
     */
    RewardedAd mRewardedAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the window rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.tablet_settings);

		ibBackTabSetings = (ImageButton) findViewById(R.id.iibBackTabSetings);
		tvWellMetTabSetings = (TextView) findViewById(R.id.itvWellMetTabSetings);
		tvWellMetDescTabSetings = (TextView) findViewById(R.id.itvWellMetDescTabSetings);
		tvLangRecTabSetings = (TextView) findViewById(R.id.itvLangRecTabSetings);
		ibMainLanguageEnglishTabSetings = (ImageButton) findViewById(R.id.iibMainLanguageEnglishTabSetings);
		ibMainLanguageRussianTabSetings = (ImageButton) findViewById(R.id.iibMainLanguageRussianTabSetings);
		tvGroupTabSetings = (TextView) findViewById(R.id.itvGroupTabSetings);
	    rbOptGroupingCaptionTabSetings = (RadioButton) findViewById(R.id.irbOptGroupingCaptionTabSetings);
	    rbOptGroupingKitchenTabSetings = (RadioButton) findViewById(R.id.irbOptGroupingKitchenTabSetings);
		tvViewAdsTabSetings = (TextView) findViewById(R.id.itvViewAdsTabSetings);
		bViewAdsTabSetings = (Button) findViewById(R.id.ibViewAdsTabSetings);
		tvViewAdsDescTabSetings = (TextView) findViewById(R.id.itvViewAdsDescTabSetings);
		tvOptStateListTabSetings = (TextView) findViewById(R.id.itvOptStateListTabSetings);
		tvOptStateDescriptTabSetings = (TextView) findViewById(R.id.itvOptStateDescriptTabSetings);
		ivCookWithLoveTabSetings = (ImageView) findViewById(R.id.iivCookWithLoveTabSetings);
		tvIconDescTabSetings = (TextView) findViewById(R.id.itvIconDescTabSetings);
		tvTextIconFavoritTabSetings = (TextView) findViewById(R.id.itvTextIconFavoritTabSetings);
		tvTextIconCookLaterTabSetings = (TextView) findViewById(R.id.itvTextIconCookLaterTabSetings);
		tvTextIconAlreadyCookedTabSetings = (TextView) findViewById(R.id.itvTextIconAlreadyCookedTabSetings);
		tvTextIconNewRecTabSetings = (TextView) findViewById(R.id.itvTextIconNewRecTabSetings);
		tvTextIconViewedRecipesTabSetings = (TextView) findViewById(R.id.itvTextIconViewedRecipesTabSetings);
		llAdsPubTabSetings = (LinearLayout) findViewById(R.id.illAdsPubTabSetings);
		llAdsPubLeaderBoardTabSetings = (LinearLayout) findViewById(R.id.illAdsPubLeaderBoardTabSetings);

		ibBackTabSetings.setOnClickListener(this);
		ibMainLanguageEnglishTabSetings.setOnClickListener(this);
		ibMainLanguageRussianTabSetings.setOnClickListener(this);
	    rbOptGroupingCaptionTabSetings.setOnClickListener(this);
	    rbOptGroupingKitchenTabSetings.setOnClickListener(this);
		bViewAdsTabSetings.setOnClickListener(this);

		// Created before LoadFirstExecut, which queries the database through it.
		dbHelper = new DBHelper(this);

        // Needs the ad containers found above; the argument is never read.
        VisibleOrGonePub("");
		
		LoadFirstExecut();
	}//onCreate
	
    /**
     * Decides whether banners show and, if so, loads both. The flag starts from preferences and is
     * cleared for this run when the saved reward day equals today's yyyyMMdd string and at least
     * one reward is counted. Any exception, such as a missing view, is swallowed and leaves the
     * banners as they were.
     */
    public void VisibleOrGonePub(String unused) {
    	try {
		    Calendar c = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String cDate = sdf.format(c.getTime());
    	    // Each getSharedPreferences call names the same file, so the three reads come from one
    	    // store.
    	    SharedPreferences savedValues = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
    		isViewPub = savedValues.getBoolean("isViewPub", true);
    	    savedValues = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
    		isViewPubDay = savedValues.getString("isViewPubDay", "");
      	    savedValues = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
    		isCountViewPubDay = savedValues.getInt("isCountViewPubDay", 0);
    		
    		// a rewarded ad watched today hides the banners
    		if(isViewPubDay.length() > 0){
    			if(cDate.compareTo(isViewPubDay) == 0){
	    			if(isCountViewPubDay >= 1){
	    				isViewPub = false;
	    			}
    			}
    		}

        	// Each container stays hidden until its banner reports a load, so a failed request
        	// leaves no blank space.
        	if(isViewPub){
        		llAdsPubTabSetings.setVisibility(View.GONE);	
        		
		        adViewMF = (AdView) findViewById(R.id.iAdViewTabSetings);
		        AdRequest adMF = new AdRequest.Builder().build();
		        adViewMF.loadAd(adMF);
		        adViewMF.setAdListener(new AdListener() {

					@Override
					public void onAdLoaded() {
						llAdsPubTabSetings.setVisibility(View.VISIBLE);
					}

					// Closing either banner hides and destroys both and stores false, so later
					// runs of this method read false and load nothing.
					@Override
					public void onAdClosed() {
						llAdsPubTabSetings.setVisibility(View.GONE);
						llAdsPubLeaderBoardTabSetings.setVisibility(View.GONE);
						
				        if (adViewMF != null) {
				        	adViewMF.destroy();
				        }

				        if (adViewMFL != null) {
				        	adViewMFL.destroy();
				        }

				        isViewPub = false;
				  	      SharedPreferences savedValues = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
				      	 SharedPreferences.Editor e = savedValues.edit();
				  		e.putBoolean("isViewPub", isViewPub);
				  		e.commit();
					}
	
			        public void onAdLeftApplication() {
			        }
			    });
		        
        		// The leaderboard banner follows the same pattern with its own container, and its
        		// close handler matches the first one.
        		llAdsPubLeaderBoardTabSetings.setVisibility(View.GONE);	
		        adViewMFL = (AdView) findViewById(R.id.iAdViewLeaderBoardSecondTabSetings);
		        AdRequest adWM = new AdRequest.Builder().build();
		        adViewMFL.loadAd(adWM);
		        adViewMFL.setAdListener(new AdListener() {

					@Override
					public void onAdLoaded() {
						llAdsPubLeaderBoardTabSetings.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAdClosed() {
						llAdsPubTabSetings.setVisibility(View.GONE);
						llAdsPubLeaderBoardTabSetings.setVisibility(View.GONE);
						
				        if (adViewMF != null) {
				        	adViewMF.destroy();
				        }

				        if (adViewMFL != null) {
				        	adViewMFL.destroy();
				        }

				        isViewPub = false;
				  	    SharedPreferences savedValues = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
				      	 SharedPreferences.Editor e = savedValues.edit();
				  		e.putBoolean("isViewPub", isViewPub);
				  		e.commit();
					}
	
			        public void onAdLeftApplication() {
			        }
			    });
        	}else{
        		// No banners this time: both containers are hidden and no ad is requested.
        		llAdsPubTabSetings.setVisibility(View.GONE);
        		llAdsPubLeaderBoardTabSetings.setVisibility(View.GONE);
        	}
    	}
    	catch (Exception e) {}
    }
	
    /**
     * Reloads every setting from preferences, rebuilds localResources for the chosen language, and
     * redraws each text, the grouping radio, the ad button state, the recipe count and the
     * localized image, then starts a new rewarded video load. It is called from onCreate, after a
     * language change and after a reward.
     */
    private void LoadFirstExecut() {
    	SQLiteDatabase db;
    	Cursor rs;

	    Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat stf = new SimpleDateFormat("HHmm");
		String cDate = sdf.format(c.getTime());
		String cTime = stf.format(c.getTime());

	    SharedPreferences savedValues = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		isLanguage = savedValues.getString("isLanguage", "en");
	    savedValues = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		isRecipesGrouping = savedValues.getBoolean("isRecipesGrouping", true);
	    savedValues = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		isViewPubTime = savedValues.getString("isViewPubTime", "0001");
	    savedValues = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		isViewPubDay = savedValues.getString("isViewPubDay", "");
	    savedValues = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		isCountViewPubDay = savedValues.getInt("isCountViewPubDay", 0);
		

	    Resources resources = this.getResources();
	    // Locale.setDefault changes the default for the whole process, not only for this screen's
	    // texts.
	    Locale locale = new Locale(isLanguage);
	    Locale.setDefault(locale);
	    // The fresh Configuration carries only the locale; strings resolve against it together
	    // with the real assets and display metrics.
	    Configuration configuration = new Configuration();
	    configuration.locale = locale;
	    localResources = new Resources(resources.getAssets(), resources.getDisplayMetrics(), configuration);
		
		int count_recep = 0;
		db = dbHelper.getWritableDatabase();
		// Counts recipes per language, leaving out rows whose category_lower contains the literal
		// pattern in the WHERE clause.
		rs = db.rawQuery
			    (" SELECT language, count(*) count_rec " +
			    		" FROM myrecipes " +
			    		" WHERE category_lower not like '%повторяющий рецепт%'" +
			    		" GROUP BY language "
			    ,null);
		if (rs.moveToFirst()) {
        	int COLUMN_COUNT = rs.getColumnIndex("count_rec");
        	int COLUMN_LANGUAG = rs.getColumnIndex("language");
            do {
        		// Keeps only the count of the row whose language equals the chosen locale's
        		// language string; if no row matches, count_recep stays 0.
        		switch (rs.getString(COLUMN_LANGUAG).compareTo(localResources.getString(R.string.language))) {
        		case 0:
        			count_recep = rs.getInt(COLUMN_COUNT);
	            	break;
	            default:
	            	break;
	            }
            }while (rs.moveToNext());
        }
        rs.close();
        db.close();
        
    	tvWellMetTabSetings.setText(localResources.getString(R.string.well_met));
    	
    	tvWellMetDescTabSetings.setText(localResources.getString(R.string.well_met_desc));
    	tvWellMetDescTabSetings.setGravity(Gravity.CENTER);
    	
    	tvLangRecTabSetings.setText(localResources.getString(R.string.recipes_lang));
    	tvGroupTabSetings.setText(localResources.getString(R.string.recipes_group));
        rbOptGroupingCaptionTabSetings.setText(localResources.getString(R.string.grouping_caption));
        rbOptGroupingKitchenTabSetings.setText(localResources.getString(R.string.grouping_cuisine));
        // Only the matching button is checked here; the stored choice changes only through
        // onClick.
        if(isRecipesGrouping){
        	rbOptGroupingCaptionTabSetings.setChecked(true);
        }else{
        	rbOptGroupingKitchenTabSetings.setChecked(true);
        }
    	tvViewAdsTabSetings.setText(localResources.getString(R.string.disable_view_ads));

    	// a time saved on another day holds nothing back today
    	if(isViewPubTime.length() == 0 || cDate.compareTo(isViewPubDay) != 0){
    		isViewPubTime = "0001";
    	}
        try{
    		// minutes left until the next rewarded ad may be watched
    		int minutes  = 0;
    		SimpleDateFormat sdfH = new SimpleDateFormat("HHmm");

    		Date date1 = sdfH.parse(cTime);
    		Date date2 = sdfH.parse(isViewPubTime);
    		// Both strings parse as times on the same epoch day, so the difference is plain
    		// minutes: now "1458" and locked until "1503" gives 5, while "0001" gives zero or less
    		// from 00:01 on.
    		long diff = (date2.getTime() - date1.getTime()) / (60 * 1000);
    		minutes = (int)diff;
    		
    		// A positive wait locks the button and looks up a string named after the count, such
    		// as view_ads_desc_activ_5_minuts; if none exists, getIdentifier returns 0, getString
    		// throws, and the catch below re-enables the button.
    		if(minutes > 0){
                bViewAdsTabSetings.setEnabled(false);
        		// The label carries the stored reward count in both branches.
        		bViewAdsTabSetings.setText(localResources.getString(R.string.view_ads) + " ( " + isCountViewPubDay + " ) ");
        		bViewAdsTabSetings.setBackgroundResource(R.drawable.button_gray_selector);

    			String strTime = localResources.getString(getResources().getIdentifier("view_ads_desc_activ_" + minutes + "_minuts","string",getPackageName()));
    			tvViewAdsDescTabSetings.setText(localResources.getString(R.string.view_ads_desc) + strTime);
    		}else{
                bViewAdsTabSetings.setEnabled(true);
        		bViewAdsTabSetings.setText(localResources.getString(R.string.view_ads) + " ( " + isCountViewPubDay + " ) ");
        		bViewAdsTabSetings.setBackgroundResource(R.drawable.button_green_selector);
            	
    			tvViewAdsDescTabSetings.setText(localResources.getString(R.string.view_ads_desc));
    		}
        }catch (Exception e) {
            bViewAdsTabSetings.setEnabled(true);
    		bViewAdsTabSetings.setText(localResources.getString(R.string.view_ads) + " ( " + isCountViewPubDay + " ) ");
    		bViewAdsTabSetings.setBackgroundResource(R.drawable.button_green_selector);
        	
			tvViewAdsDescTabSetings.setText(localResources.getString(R.string.view_ads_desc));
		}  
        
		// No recipes in this language yet, so the internet-connection text is appended instead of
		// a count.
		if(count_recep == 0){
        	tvOptStateListTabSetings.setText(localResources.getString(R.string.state_list));
        	tvOptStateDescriptTabSetings.setText(localResources.getString(R.string.state_descript) + "\n" + localResources.getString(R.string.internet_conect));
		}else{
			tvOptStateListTabSetings.setText(localResources.getString(R.string.state_list));
			tvOptStateDescriptTabSetings.setText(localResources.getString(R.string.count_recipe_list) + " " + count_recep);
		}

    	
		ivCookWithLoveTabSetings.setVisibility(ImageView.VISIBLE);
		int imageResourceCookWithLove = getResources().getIdentifier("cook_with_love_" + localResources.getString(R.string.language), "drawable", getPackageName());
		ImageLoader.getInstance().displayImage("drawable://" + imageResourceCookWithLove, ivCookWithLoveTabSetings);

    	tvIconDescTabSetings.setText(localResources.getString(R.string.icon_desc));
    	tvTextIconFavoritTabSetings.setText(localResources.getString(R.string.s_favorite));
    	tvTextIconCookLaterTabSetings.setText(localResources.getString(R.string.s_cook_later));
    	tvTextIconAlreadyCookedTabSetings.setText(localResources.getString(R.string.s_already_cooked));
    	tvTextIconNewRecTabSetings.setText(localResources.getString(R.string.s_new_rec));
    	tvTextIconViewedRecipesTabSetings.setText(localResources.getString(R.string.s_viewed_recipes));


        AdRequest adRequestMF = new AdRequest.Builder().build();
        // The callback stores the loaded video for the ad button, or null on failure; the unit id
        // is read from the language-bound resources.
        RewardedAd.load(this, localResources.getString(R.string.UnitId1DayNoAds).toString(), adRequestMF, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mRewardedAd = null;
            }
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;
            }
        });
    }

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iibBackTabSetings:
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			break;
			
		case R.id.iibMainLanguageRussianTabSetings:
			try {
			    // Clears the main screen's list flag, then saves the language and redraws this
			    // screen in it.
			    TabletMainActivity.isListLoadRecipes = false;
				SaveDateOfBase("ru");
				LoadFirstExecut();
			}
			catch (Exception e) {}
			break;

		case R.id.iibMainLanguageEnglishTabSetings:
			try {
			    TabletMainActivity.isListLoadRecipes = false;
				SaveDateOfBase("en");
				LoadFirstExecut();
			}
			catch (Exception e) {}
			break;

		// The grouping choice is only stored; the radio buttons already show it, so
		// LoadFirstExecut is not rerun.
		case R.id.irbOptGroupingCaptionTabSetings:
			try {
			    SharedPreferences savedValues = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		        SharedPreferences.Editor e = savedValues.edit();
		        e.putBoolean("isRecipesGrouping", true);
		        e.commit();
			    TabletMainActivity.isListLoadRecipes = false;
			}
			catch (Exception e) {}
			break;

		case R.id.irbOptGroupingKitchenTabSetings:
			try {
			    SharedPreferences savedValues = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
	            SharedPreferences.Editor e = savedValues.edit();
	            e.putBoolean("isRecipesGrouping", false);
	            e.commit();
			    TabletMainActivity.isListLoadRecipes = false;
			}
			catch (Exception e) {}
			break;

		case R.id.ibViewAdsTabSetings:
			try {
		        // A preloaded video is shown, and the reward callback sets the lock and the count.
		        if (mRewardedAd != null) {
		            mRewardedAd.show(this, new OnUserEarnedRewardListener() {
		                @Override
		                public void onUserEarnedReward(RewardItem rewardItem) {
		        		    // The lock ends five minutes after the reward, and the date comes from
		        		    // the same shifted moment: a reward at 14:58 stores "1503" with
		        		    // today's date, so the next redraw computes 5 and locks the button.
		        		    Calendar c = Calendar.getInstance();
		        		    c.add(Calendar.MINUTE, 5);
		        			SimpleDateFormat stf = new SimpleDateFormat("HHmm");
		        			String pTime = stf.format(c.getTime());

		        			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		        			String pDate = sdf.format(c.getTime());

		        		    isCountViewPubDay ++;
		        		    
		        		    SharedPreferences savedValues = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
				        	SharedPreferences.Editor e = savedValues.edit();
				    		// isViewPub is written back unchanged; the banners drop out on the
				    		// next VisibleOrGonePub, which onResume runs when this screen returns,
				    		// because the day and count now match.
				    		e.putBoolean("isViewPub", isViewPub);
				    		e.putString("isViewPubDay", pDate);
				    		e.putString("isViewPubTime", pTime);
						    e.putInt("isCountViewPubDay", isCountViewPubDay);
						    e.commit();
						    // the button waits out the new time, and the next video loads
						    LoadFirstExecut();
		                }
		            });
		            mRewardedAd = null; // a shown video is not shown again
		        } else {
	                ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	                NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
	                if (netInfo == null || !netInfo.isConnected()) {
	        			Toast.makeText(this, localResources.getString(R.string.error_001), Toast.LENGTH_LONG).show();
	                    return;
	                }
		        }
			}
			catch (Exception e) {}
			break;
		}
	}

	/**
	 * Sets the static language and commits at once, so the LoadFirstExecut call that follows reads
	 * the new code.
	 */
	private void SaveDateOfBase(String language) {
	    isLanguage = language;
	    SharedPreferences savedValues = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = savedValues.edit();
        e.putString("isLanguage", isLanguage);
        e.commit();
	}
	
	@Override
	protected void onResume() {
		try {
	        VisibleOrGonePub("");
		}
		catch (Exception e) {}
	    super.onResume();
	}

	@Override
	protected void onStop() {
		try {
			// Closes the helper when the screen stops; any error is ignored.
			dbHelper.close();
		}
		catch (Exception e) {}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Both banners are released; either may be null if banners were skipped.
		if (adViewMF != null) adViewMF.destroy();
		if (adViewMFL != null) adViewMFL.destroy();
		try {
			// Only a request to the garbage collector; the activity is destroyed either way.
			System.gc();
		}
		catch (Exception e) {}
		super.onDestroy();
	}
	
}//TabletSettingsActivity
