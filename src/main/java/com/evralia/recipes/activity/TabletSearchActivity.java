/*
 * Runs a landscape tablet screen where the user builds a recipe search from saved criteria and
 * then opens the matching recipes. Each criterion is a pair of a localized label and a lowercased
 * value, stored as a row in the mysearch table. Every change to that table goes through
 * LoadDateSearchView, which redraws the list and recounts matches using the WHERE clause from
 * GetWhereStringRecipes. DropDownlist fills the autocomplete suggestions from myrecipes and
 * mygroups according to the checked radio button. onResume decides whether to show the banner ad,
 * based on flags kept in the app's shared preferences.
 */
package com.evralia.recipes.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evralia.recipes.R;
import com.evralia.recipes.other.DBHelper;
import com.evralia.recipes.other.SearchInfo;
import com.evralia.recipes.other.SearchRecyclerAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Registers itself as the click listener for every button and radio button, so onClick switches on
 * the view id to tell them apart.
 */
public class TabletSearchActivity extends Activity implements View.OnClickListener {

    /**
     * Language code read from preferences in onCreate; it picks the locale for localResources.
     */
    public static String sLanguage = "";
    DBHelper dbHelper;
    /**
     * Last WHERE clause built by GetWhereStringRecipes; it is rewritten on every list reload and
     * every search press.
     */
    public static String sSearchWhere = "";
    /**
     * Resources bound to the preference language, through which every visible string and criterion
     * label in this class is read; labels stored in mysearch are compared against these same
     * strings.
     */
    Resources localResources;

	// admob
	LinearLayout llAdsPubTabSearch;
	AdView adViewMF;
	/**
	 * Ad state mirrored from preferences by VisibleOrGonePub; it is static, so every instance
	 * shares it.
	 */
	public static boolean isViewPub = true;
	/**
	 * Day stamp in yyyyMMdd form; when it equals today and the day count is at least 1, no ad is
	 * shown.
	 */
	public static String isViewPubDay = "";
	public static int isCountViewPubDay = 0;
	
    ImageButton ibBackTabSearch;
    TextView  tvSearchByTabSearch;
    RadioButton rbByAllCriteriaTabSearch, rbByNameTabSearch, rbByCategoryTabSearch, rbByCompositionTabSearch, rbByCuisineTabSearch;
    AutoCompleteTextView actvSearchByTabSearch;
    ImageButton ibSearchButtonOkByTabSearch;
    Button bSearchRecipesTabSearch;
    ArrayAdapter<String> aAdapter;

    /**
     * Backing list for the recycler; it is cleared and refilled in place, so the touch listener's
     * lookups by position always read the current rows.
     */
    List<SearchInfo> searchInfoList = new ArrayList<SearchInfo>();
    /**
     * Suggestion strings for the autocomplete field; DropDownlist clears and refills this list
     * before each new adapter is made.
     */
    ArrayList<String> sArrayList = new ArrayList<String>();
    private RecyclerView mRecyclerView;
    private SearchRecyclerAdapter mAdapter;
    /**
     * Set only once, so that each reload of the list does not stack another touch listener on the
     * same RecyclerView.
     */
    private RecyclerTouchListener mTouchListener;
    private RecyclerView.LayoutManager mLayoutManager;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the window raises an
        // error.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // установка ориентации экрана - альбомная
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// установка режима: что бы не гас экран
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);        
        setContentView(R.layout.tablet_search);
 	
        ibBackTabSearch = (ImageButton)findViewById(R.id.iibBackTabSearch);
        tvSearchByTabSearch = (TextView)findViewById(R.id.itvSearchByTabSearch);
        rbByAllCriteriaTabSearch = (RadioButton)findViewById(R.id.irbByAllCriteriaTabSearch);
        rbByNameTabSearch = (RadioButton)findViewById(R.id.irbByNameTabSearch);
        rbByCategoryTabSearch = (RadioButton)findViewById(R.id.irbByCategoryTabSearch);
        rbByCompositionTabSearch = (RadioButton)findViewById(R.id.irbByCompositionTabSearch);
        rbByCuisineTabSearch = (RadioButton)findViewById(R.id.irbByCuisineTabSearch);
        actvSearchByTabSearch = (AutoCompleteTextView)findViewById(R.id.iactvSearchByTabSearch);
        ibSearchButtonOkByTabSearch = (ImageButton)findViewById(R.id.iibSearchButtonOkByTabSearch);
        bSearchRecipesTabSearch = (Button)findViewById(R.id.ibSearchRecipesTabSearch);

        // admob PUB
        llAdsPubTabSearch = (LinearLayout)findViewById(R.id.illAdsPubTabSearch);
        
        ibBackTabSearch.setOnClickListener(this);
        rbByAllCriteriaTabSearch.setOnClickListener(this);
        rbByNameTabSearch.setOnClickListener(this);
        rbByCategoryTabSearch.setOnClickListener(this);
        rbByCompositionTabSearch.setOnClickListener(this);
        rbByCuisineTabSearch.setOnClickListener(this);
        ibSearchButtonOkByTabSearch.setOnClickListener(this);
        bSearchRecipesTabSearch.setOnClickListener(this);

		dbHelper = new DBHelper(this);
		
	       //Считываем файл настроек приложения
		SharedPreferences sPref = getSharedPreferences(getPackageName()+"_preferences",MODE_PRIVATE);
		// Falls back to the current static value when the key is missing.
		sLanguage = sPref.getString("isLanguage", sLanguage);
	     
	   try {
	    	// получим новый ресурс с новыми настройками
	    	Resources currentResources = getResources();
	    	AssetManager assets = currentResources.getAssets();
	    	DisplayMetrics metrics = currentResources.getDisplayMetrics();
	    	// принудительно переинициализируем локаль
	    	java.util.Locale locale = new java.util.Locale(sLanguage);
	    	// Locale.setDefault also changes the locale used by the argument-less toLowerCase
	    	// calls in this class and by SimpleDateFormat.
	    	java.util.Locale.setDefault(locale);
	    	android.content.res.Configuration config = new android.content.res.Configuration();
	    	config.locale = locale;
	    	// A new Resources built from the same assets and metrics but with the chosen locale,
	    	// so strings resolve in the preference language without the activity's own
	    	// configuration being changed.
	    	localResources = new Resources(assets, metrics, config);
	   } catch(Exception e) {	   }		

        //  выставим search - все критерии
        rbByAllCriteriaTabSearch.setChecked(true);
        // The "all criteria" radio starts checked, so the hint and the first suggestion list match
        // that mode.
        actvSearchByTabSearch.setHint(localResources.getString(R.string.hint_by_all_criteria));

        sArrayList.clear();
        aAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, sArrayList);
        // A threshold of 1 makes suggestions appear after the first typed character.
        actvSearchByTabSearch.setThreshold(1);
        actvSearchByTabSearch.setAdapter(aAdapter);

        // The list and the match count must load before the suggestions, since both read the same
        // database through dbHelper.
        LoadDateSearchView();
        DropDownlist();
    }

	// контроль закрытия pub
    public void VisibleOrGonePub (String msg) {
    	// Decides whether to show the banner: the stored flag can be vetoed by the day check, and
    	// a shown ad loads through AdMob, with the container shown only after loading succeeds.
    	// Any exception is swallowed, and the ad area is then left as it was.
    	try {
            // Получить текуший дату
            Calendar cCal = Calendar.getInstance();    	// создать календарь
            // Today's date as yyyyMMdd, so it can be compared as a plain string with the stored
            // day stamp.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            String sDate = formatter.format(cCal.getTime());
    
	        // загружаем данные из настроек
	        SharedPreferences mySettings = getSharedPreferences(getPackageName()+"_preferences",MODE_PRIVATE);
	        isViewPub = mySettings.getBoolean("isViewPub", true);		// признак : isViewPub = true - вывод публичности
	        isViewPubDay = mySettings.getString("isViewPubDay", "");
	        isCountViewPubDay = mySettings.getInt("isCountViewPubDay", 0);
	        
	        if (isViewPubDay.length()>0){
	        	// Example: a stamp of 20240105 on that same day with a count of 1 sets isViewPub
	        	// to false, and the else branch hides the container.
	        	if ((sDate.compareTo(isViewPubDay) == 0)&&(isCountViewPubDay>=1)) {
	    			isViewPub = false;			// нельзя больше одного раза в день выводить публичности
	    		}
	        }
    	
			if (isViewPub) {
				// Hidden while the request is pending, so an empty box never shows if loading
				// fails.
				llAdsPubTabSearch.setVisibility(View.GONE);
				adViewMF = (AdView) findViewById(R.id.iAdViewTabSearch);

				    AdRequest adRequest = new AdRequest.Builder().build();
				    
                    adViewMF.loadAd(adRequest);

				// AdView listener
				adViewMF.setAdListener(new AdListener() {
					// Shows the container only once an ad has actually arrived.
					@Override
					public void onAdLoaded() {
						// Code to be executed when an ad finishes loading.
						llAdsPubTabSearch.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAdClosed() {
						// Closing the ad hides its area, frees the AdView and stores
						// isViewPub=false, so later reads of that key return false until something
						// writes it again.
						llAdsPubTabSearch.setVisibility(View.GONE);
						if (adViewMF != null) {
							adViewMF.destroy();
						}
						isViewPub = false;			// нельзя больше одного раза онитора выводить публичность
						// Сохраняем данные в настройки
						SharedPreferences settings = getSharedPreferences(getPackageName()+"_preferences",MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("isViewPub", isViewPub);
						// commit writes synchronously and returns only after the preference file
						// is updated.
						editor.commit();
					}
					
	                public void onAdLeftApplication() {  
	                }  					
					
				});
			} else {
				llAdsPubTabSearch.setVisibility(View.GONE);
			}
    	} catch (Exception e) {}	
    };
	
    /**
     * Reloads the saved criteria from mysearch into the list, sets a fresh adapter and then
     * recounts matching recipes to update the search button. Callers invoke it after every insert
     * or delete in mysearch.
     */
    public void LoadDateSearchView () {
    	// load date in search_view and recycler_view
        searchInfoList.clear(); 
        // взять данные из mysearch
        SQLiteDatabase db1 = dbHelper.getWritableDatabase();  
        Cursor c1 = db1.rawQuery("SELECT * FROM mysearch", null); 
        if (c1.moveToFirst()) {
        	do {
            		// Every row gets the same minus icon, which marks a tap on the row as removal.
            		SearchInfo searchInfo = new SearchInfo(
            								c1.getString(c1.getColumnIndex("colum_name")), 
            								c1.getString(c1.getColumnIndex("search_value")),
            								R.drawable.minus);
            		searchInfoList.add(searchInfo);
        		} while (c1.moveToNext());
        }  
        c1.close();  
        db1.close();    	

        // ===============
        // recycler_view
        // ===============
        mRecyclerView = (RecyclerView) findViewById(R.id.irvTabSearch);
        // Fixed size lets the RecyclerView skip relayout when the adapter's content changes.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(TabletSearchActivity.this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // A new adapter is made each time, over the same list object that was just refilled.
        mAdapter = new SearchRecyclerAdapter(searchInfoList);
        mRecyclerView.setAdapter(mAdapter);
        // the list is reloaded after each added or deleted criterion: one listener serves every reload
        if (mTouchListener == null) mRecyclerView.addOnItemTouchListener(mTouchListener = new RecyclerTouchListener(TabletSearchActivity.this, mRecyclerView, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
            	
            	// The position comes from the tapped child view and indexes the list filled above.
            	SearchInfo searchEntry = searchInfoList.get(position);
            	String sByName = searchEntry.getSearchBy();
            	String sValue = searchEntry.getValue();
            	// Удалить данный поиск
                SQLiteDatabase db = dbHelper.getWritableDatabase();  
	    		// Deletes every row with that label and value pair, so duplicates would all vanish
	    		// together.
	    		db.delete("mysearch", 
	    							"colum_name = ? and search_value = ?",
	    							new String[]{String.valueOf(sByName), String.valueOf(sValue)});
	            db.close();  
            	
            	// Reloading rebuilds the list, the adapter and the count after the delete.
            	LoadDateSearchView();
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        // ===============
        // END recycler_view
        // ===============
    	
    	sSearchWhere = GetWhereStringRecipes();
    	// An empty clause means no saved criteria, so the count query is skipped and the button
    	// hidden.
    	if (sSearchWhere.trim().length()>0) {
    		// посчитать найденные рецепты
            SQLiteDatabase db = dbHelper.getWritableDatabase();  
            // For example, a clause "( rec_name_lower like '%soup%') and language like 'en'"
            // yields one row with the number of matching recipes in count_search_rec.
            String sSelect = " SELECT count(*) count_search_rec"+
                            " FROM myrecipes"+
                            " WHERE "+sSearchWhere;
            int mycount = 0;
            Cursor c = db.rawQuery(sSelect, null); 
            if (c.moveToFirst()) {
            	do {
            	   // count(*) returns exactly one row, so the loop runs once.
            	   mycount = c.getInt(c.getColumnIndex("count_search_rec"));
                } while (c.moveToNext());
            }
            c.close();         
            db.close();       
    		// нашли рецепты
            bSearchRecipesTabSearch.setText(localResources.getString(R.string.found_recipes)+": "+mycount);
            // The button shows the count even when it is zero, as long as some criteria exist.
            bSearchRecipesTabSearch.setVisibility(View.VISIBLE);
    	} else {
    		// рецептов не нашли
    		bSearchRecipesTabSearch.setText(localResources.getString(R.string.found_recipes));
    		bSearchRecipesTabSearch.setVisibility(View.INVISIBLE);    		
    	}    	
    }

    // экранирует кавычки для вставки значения в SQL-литерал
    private static String sqlEscape(String value) {
        // Doubles single quotes so a value such as o'neil stays inside its SQL literal as o''neil;
        // a null value becomes the text null.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Builds the recipe WHERE clause from the mysearch rows: values under the same criterion are
     * OR-ed in one parenthesized group, groups are AND-ed, and a language filter is appended.
     * Returns an empty string when no row matches a known label.
     */
    public String GetWhereStringRecipes (){
        
        String sAllWhere = "";
        String sRec_nameWhere = "";
        String sCategoryWhere = "";
        String sKitchenWhere = "";
        String sCompositionWhere = "";
           
        // ========= Where criterias select (variations) ============
        // взять данные из mysearch
        SQLiteDatabase db1 = dbHelper.getWritableDatabase();  
        // Each row is tested against all five labels, so rows whose colum_name matches none, such
        // as labels saved in another language, add nothing to the clause.
        Cursor c1 = db1.rawQuery("SELECT * FROM mysearch ORDER BY colum_name", null); 
        if (c1.moveToFirst()) {
        	do {
        		// All criterias
                if (c1.getString(c1.getColumnIndex("colum_name")).compareTo(localResources.getString(R.string.list_all_criteria)) == 0){
                        if (sAllWhere.length()>0) {
                            sAllWhere += " OR ";
                        }
                        // An "all criteria" value adds four LIKE terms, for name, category,
                        // cuisine and composition, to one OR group, so matching any one field is
                        // enough.
                        sAllWhere += " rec_name_lower like '%"+sqlEscape(c1.getString(c1.getColumnIndex("search_value")))+"%'";
                        // ================= Category ======================
                        if (sAllWhere.length()>0) {
                            sAllWhere += " OR ";
                        }
                        sAllWhere += " category_lower like '%"+sqlEscape(c1.getString(c1.getColumnIndex("search_value")))+"%'";
                        // ==================== Cuisine ==================
                        if (sAllWhere.length()>0) {
                            sAllWhere += " OR ";
                        }
                        sAllWhere += " kitchen_lower like '%"+sqlEscape(c1.getString(c1.getColumnIndex("search_value")))+"%'";
                        // ================= Composition ===================
                        if (sAllWhere.length()>0) {
                            sAllWhere += " OR ";
                        }
                        sAllWhere += " composition_lower like '%"+sqlEscape(c1.getString(c1.getColumnIndex("search_value")))+"%'";
                 }
        		
        		// Name
                if (c1.getString(c1.getColumnIndex("colum_name")).compareTo(localResources.getString(R.string.list_name)) == 0){
                        // Example: name values soup and cake give " rec_name_lower like '%soup%'
                        // OR  rec_name_lower like '%cake%'".
                        if (sRec_nameWhere.length()>0) {
                        	sRec_nameWhere += " OR ";
                        }
                        sRec_nameWhere += " rec_name_lower like '%"+sqlEscape(c1.getString(c1.getColumnIndex("search_value")))+"%'";
                }
        		// Category
                if (c1.getString(c1.getColumnIndex("colum_name")).compareTo(localResources.getString(R.string.list_category)) == 0){
                        if (sCategoryWhere.length()>0) {
                        	sCategoryWhere += " OR ";
                        }
                        sCategoryWhere += " category_lower like '%"+sqlEscape(c1.getString(c1.getColumnIndex("search_value")))+"%'";
                }
        		// Cuisine
                if (c1.getString(c1.getColumnIndex("colum_name")).compareTo(localResources.getString(R.string.list_cuisine)) == 0){
                        if (sKitchenWhere.length()>0) {
                        	sKitchenWhere += " OR ";
                        }
                        sKitchenWhere += " kitchen_lower like '%"+sqlEscape(c1.getString(c1.getColumnIndex("search_value")))+"%'";
                }
        		// Composition
                if (c1.getString(c1.getColumnIndex("colum_name")).compareTo(localResources.getString(R.string.list_composition)) == 0){
                        if (sCompositionWhere.length()>0) {
                        	sCompositionWhere += " OR ";
                        }
                        sCompositionWhere += " composition_lower like '%"+sqlEscape(c1.getString(c1.getColumnIndex("search_value")))+"%'";
                }        		
        	} while (c1.moveToNext());
        }  
        c1.close();  
        db1.close();    	
        // ========= END Where criterias select (variations) ============  
	   
        String sSearchWhere = "";
        // Groups are joined in a fixed order (all, name, category, cuisine, composition), no
        // matter how the rows were ordered.
        if (sAllWhere.length()>0){
        	   sSearchWhere = sSearchWhere.trim() + " ("+sAllWhere+") ";
        }

        if (sRec_nameWhere.length()>0){
        	if (sSearchWhere.length()>0){
        		// Trimming before and after appending " AND " keeps single spaces. Example: name
        		// group then category group give "( ...soup... OR ...cake...) AND ( category_lower
        		// like '%dessert%') ".
        		sSearchWhere = sSearchWhere.trim() + " AND ";
        	}
        	   sSearchWhere = sSearchWhere.trim() + " ("+sRec_nameWhere+") ";
        }
        
        if (sCategoryWhere.length()>0){
        	if (sSearchWhere.length()>0){
        		sSearchWhere = sSearchWhere.trim() + " AND ";
        	}
        	   sSearchWhere = sSearchWhere.trim() + " ("+sCategoryWhere+") ";
        }
        
        if (sKitchenWhere.length()>0){
        	if (sSearchWhere.length()>0){
        		sSearchWhere = sSearchWhere.trim() + " AND ";
        	}
        	   sSearchWhere = sSearchWhere.trim() + " ("+sKitchenWhere+") ";
        }
        
        if (sCompositionWhere.length()>0){
        	if (sSearchWhere.length()>0){
        		sSearchWhere = sSearchWhere.trim() + " AND ";
        	}
        	   sSearchWhere = sSearchWhere.trim() + " ("+sCompositionWhere+") ";
        }
        
        // ++ language
        if (sSearchWhere.length()>0){
    	   // The language filter is added only when some criterion exists, so an empty result
    	   // still means no search.
    	   sSearchWhere = sSearchWhere.trim() + " AND language like '"+localResources.getString(R.string.language).trim()+"' ";
        }
        // The whole clause is lowercased, keywords and the language value included; the stored
        // values were already lowercased on insert.
        return sSearchWhere.toLowerCase();
    }    
    
    /**
     * Rebuilds the autocomplete suggestions for the checked criterion: recipe names for name,
     * category values for category, cuisine values for cuisine, and all three sources together for
     * all criteria. Composition matches none of the branches, so it leaves the list empty.
     */
    public void DropDownlist () {
        // заполним drop down список
    	sArrayList.clear();
        if (rbByNameTabSearch.isChecked()||rbByAllCriteriaTabSearch.isChecked()) {
        	// GROUP BY rec_name removes duplicate names, and rows whose category matches the fixed
        	// pattern are skipped.
        	String sSelect = 
        		"SELECT rec_name"+
        		"        FROM   myrecipes"+
        		"        WHERE  category_lower not like '%повторяющий рецепт%'"+
        		"          AND  language like '"+localResources.getString(R.string.language).trim()+"'"+
        		"        GROUP BY rec_name"+
        		"";
            if (sSelect.length()>0) {
	            SQLiteDatabase db = dbHelper.getWritableDatabase();  
	            Cursor c = db.rawQuery(sSelect, null); 
	            if (c.moveToFirst()) {
	            	do {
	            		sArrayList.add(c.getString(c.getColumnIndex("rec_name")));
	                } while (c.moveToNext());
	            }
	            c.close();  
	            db.close();  
            }
        }
        // Only categories with at least one recipe in the current language are offered.
        if (rbByCategoryTabSearch.isChecked()||rbByAllCriteriaTabSearch.isChecked()) {
        	String sSelect = 
        		"SELECT value FROM mygroups WHERE Type like 'Category' AND count_recipes > 0"+
        		" AND language like '"+localResources.getString(R.string.language).trim()+"' "+
        		"";
            if (sSelect.length()>0) {
	            SQLiteDatabase db = dbHelper.getWritableDatabase();  
	            Cursor c = db.rawQuery(sSelect, null); 
	            if (c.moveToFirst()) {
	            	do {
	            		sArrayList.add(c.getString(c.getColumnIndex("value")));
	                } while (c.moveToNext());
	            }
	            c.close();  
	            db.close();  
            }
        }      
        // Same filter as for categories, applied to cuisine groups.
        if (rbByCuisineTabSearch.isChecked()||rbByAllCriteriaTabSearch.isChecked()) {
        	String sSelect = 
            		"SELECT value FROM mygroups WHERE Type like 'Cuisine' AND count_recipes > 0"+
            		" AND language like '"+localResources.getString(R.string.language).trim()+"' "+
            		"";        	
            if (sSelect.length()>0) {
	            SQLiteDatabase db = dbHelper.getWritableDatabase();  
	            Cursor c = db.rawQuery(sSelect, null); 
	            if (c.moveToFirst()) {
	            	do {
	            		sArrayList.add(c.getString(c.getColumnIndex("value")));
	                } while (c.moveToNext());
	            }
            	c.close();
                db.close();  
            }
        }        
        // initialize the adapter
        aAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, sArrayList);
        // Set the adapter
        actvSearchByTabSearch.setAdapter(aAdapter);
    }
    
	@Override
	public void onBackPressed()  {
		// The slide-right animation must be set right after finish to replace the default exit
		// transition.
		finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
    
    @Override
	public void onClick(View v) {
    	/*-----------
    	 * Buttons
    	 *----------*/
		switch (v.getId()) {
		// Each radio case unchecks the other four so only one criterion stays selected, then
		// updates the hint and reloads the suggestions.
		case R.id.irbByAllCriteriaTabSearch:		
			rbByNameTabSearch.setChecked(false);
			rbByCompositionTabSearch.setChecked(false);
			rbByCategoryTabSearch.setChecked(false);
			rbByCuisineTabSearch.setChecked(false);
			actvSearchByTabSearch.setHint(localResources.getString(R.string.hint_by_all_criteria));
            DropDownlist();
			break;
		case R.id.irbByNameTabSearch:		
			rbByAllCriteriaTabSearch.setChecked(false);
			rbByCompositionTabSearch.setChecked(false);
			rbByCategoryTabSearch.setChecked(false);
			rbByCuisineTabSearch.setChecked(false);
			actvSearchByTabSearch.setHint(localResources.getString(R.string.hint_by_name));
            DropDownlist();
			break;
		case R.id.irbByCategoryTabSearch:		
			rbByAllCriteriaTabSearch.setChecked(false);
			rbByNameTabSearch.setChecked(false);
			rbByCompositionTabSearch.setChecked(false);
			rbByCuisineTabSearch.setChecked(false);
			actvSearchByTabSearch.setHint(localResources.getString(R.string.hint_by_category));
            DropDownlist();
			break;
		case R.id.irbByCompositionTabSearch:		
			rbByAllCriteriaTabSearch.setChecked(false);
			rbByNameTabSearch.setChecked(false);
			rbByCategoryTabSearch.setChecked(false);
			rbByCuisineTabSearch.setChecked(false);
			actvSearchByTabSearch.setHint(localResources.getString(R.string.hint_by_composition));
            DropDownlist();
			break;
		case R.id.irbByCuisineTabSearch:		
			rbByAllCriteriaTabSearch.setChecked(false);
			rbByNameTabSearch.setChecked(false);
			rbByCompositionTabSearch.setChecked(false);
			rbByCategoryTabSearch.setChecked(false);
			actvSearchByTabSearch.setHint(localResources.getString(R.string.hint_by_cuisine));
            DropDownlist();
			break;
			
		case R.id.iibBackTabSearch:		
	        finish();
	        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			break;
		
		case R.id.iibSearchButtonOkByTabSearch:
				// Empty input stores nothing and instead toasts the hint for the checked
				// criterion.
				if (actvSearchByTabSearch.getText().length()>0){
			        SQLiteDatabase db = dbHelper.getWritableDatabase();
			        String sColum_name = "";
			        
			        // The label saved here is the same localized string that GetWhereStringRecipes
			        // compares against later.
			        if (rbByAllCriteriaTabSearch.isChecked()){sColum_name = localResources.getString(R.string.list_all_criteria);}
			        if (rbByNameTabSearch.isChecked()){sColum_name = localResources.getString(R.string.list_name);}
			        if (rbByCompositionTabSearch.isChecked()){sColum_name = localResources.getString(R.string.list_composition);}
			        if (rbByCategoryTabSearch.isChecked()){sColum_name = localResources.getString(R.string.list_category);}
			        if (rbByCuisineTabSearch.isChecked()){sColum_name = localResources.getString(R.string.list_cuisine);}
        
			        ContentValues cv = new ContentValues();
			        cv.clear();
			        cv.put("colum_name", sColum_name);
			        // Values are stored lowercased because the WHERE clause matches them against
			        // the *_lower columns.
			        cv.put("search_value", actvSearchByTabSearch.getText().toString().toLowerCase());
			        
			        // обновляем существующую запись, иначе вставляем новую
			        int updCount = db.update("mysearch", cv, 
										     "colum_name = ? and search_value = ?",
										     new String[]{sColum_name, actvSearchByTabSearch.getText().toString().toLowerCase()});
					// The update matches the same label and value it writes, so it changes nothing
					// but counts existing rows; an insert happens only when none exist, which
					// avoids duplicate criteria.
					if (updCount == 0) {
						  db.insert("mysearch", null, cv);
	    			  }
				    db.close();  
				    // recipes_view and recycler_view
				    LoadDateSearchView();
				    
				    actvSearchByTabSearch.setText("");
				}
				else {
					if (rbByAllCriteriaTabSearch.isChecked()){
						Toast.makeText(this, localResources.getString(R.string.hint_by_all_criteria), Toast.LENGTH_LONG).show();
						}
					if (rbByNameTabSearch.isChecked()){
						Toast.makeText(this, localResources.getString(R.string.hint_by_name), Toast.LENGTH_LONG).show();
						}
					if (rbByCompositionTabSearch.isChecked()){
						Toast.makeText(this, localResources.getString(R.string.hint_by_composition), Toast.LENGTH_LONG).show();
						}
					if (rbByCategoryTabSearch.isChecked()){
						Toast.makeText(this, localResources.getString(R.string.hint_by_category), Toast.LENGTH_LONG).show();
						}
					if (rbByCuisineTabSearch.isChecked()){
						Toast.makeText(this, localResources.getString(R.string.hint_by_cuisine), Toast.LENGTH_LONG).show();
						}					
				}
			break;
			
		case R.id.ibSearchRecipesTabSearch:
			// The clause is rebuilt here rather than reused, so it reflects the table at the
			// moment of the press.
			sSearchWhere = GetWhereStringRecipes();
	    	if (sSearchWhere.trim().length()>0) {
		    	Intent intentSearch = new Intent();
		        intentSearch.setClass(this, TabletCategoryActivity.class);
		        // The receiving activity gets the ready WHERE clause under search_text and an
		        // empty name_category.
		        intentSearch.putExtra("search_text", sSearchWhere);
		        intentSearch.putExtra("name_category", "");
		        startActivity(intentSearch);
		        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);	    	
	    	}
	    	else {
	    		Toast.makeText(this, localResources.getString(R.string.search_is_null), Toast.LENGTH_LONG).show();
	    	}
			break;			
		}
	}

    @Override
    protected void onResume() {
    	// The ad check runs on every resume, so a day change or a closed ad takes effect when the
    	// user comes back.
    	try {
    		// Вкл/выкл публичность
    		VisibleOrGonePub(""); 
    	} catch (Exception e) {}    	
        super.onResume();
    } 

	@Override
	protected void onStop() {
		try {
			// Closes the helper's connection when the screen leaves view; later
			// getWritableDatabase calls reopen it.
			dbHelper.close();
		} catch (Exception e) {}
		
		super.onStop();
	}
    
	@Override
	protected void onDestroy() {
		// Frees the AdView if it was ever created by VisibleOrGonePub.
		if (adViewMF != null) adViewMF.destroy();
		try {
			System.gc();
		} catch (Exception e) {}
		
		super.onDestroy();
	}

    /**
     * Turns raw touches on the RecyclerView into per-row click and long-click callbacks through a
     * GestureDetector.
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private ClickListener clicklistener;
        private GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView, final ClickListener clicklistener) {

            this.clicklistener = clicklistener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes onTouchEvent report the tap's up event, which is what
                    // triggers onClick below.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses are resolved to the child under the finger and passed on with
                    // its adapter position.
                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clicklistener != null) {
                        clicklistener.onLongClick(child, recycleView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Each intercepted event goes to the detector; only a tap-up finished over a child
            // fires onClick.
            if (child != null && clicklistener != null && gestureDetector.onTouchEvent(e)) {
                clicklistener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false never takes over the touch stream, so scrolling and child views
            // still get the events.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }    
    
    /**
     * Callbacks through which a tapped or long-pressed row reaches the activity.
     */
    public interface ClickListener {

        void onClick(View view, int position);
        void onLongClick(View view, int position);

    }    

}
