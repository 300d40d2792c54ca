/*
 * Shows a table of foods from the mytablecalories table as an expandable list grouped by category,
 * and keeps a calculator list of chosen products whose nutrients are scaled by a gram amount. A
 * product's pay column drives everything: rows with pay = 1 are in the calculator, and rows with
 * pay = 0 or null are offered in the category list. onCreate binds the views and calls
 * LoadFirstExecut, which fills both lists. A child click goes to AddProductToCalc, which marks the
 * row and adds it to datab. A calculator row click goes to ShowDialog, where EditDate previews a
 * gram amount and OK saves it through UpdateNumberProduct and refreshes rows through
 * UpdateListView. datab, iPositionTotal, groups, mGroupList and localResources are shared state
 * across these methods.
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
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements OnClickListener so that the five header image buttons all route to the single onClick
 * switch below, keyed by view id.
 */
public class TabletCaloriiActivity extends Activity implements OnClickListener {
	
	/**
	 * Language code read from the preferences key "isLanguage", with "en" as the default. It is
	 * overwritten in both onCreate and LoadFirstExecut.
	 */
	public static String isLanguage = "";
	/**
	 * Text of the search box, captured at the start of each LoadFirstExecut run. A value that is
	 * blank after trimming means no product filter is applied.
	 */
	public static String isSearchWhere = "";
	
	/**
	 * Ad state, reloaded from preferences on every VisibleOrGonePub call. isViewPub false hides
	 * both ad containers.
	 */
	public static boolean isViewPub = true;
	/**
	 * Stored as a yyyyMMdd string and compared with today's date string. Together with
	 * isCountViewPubDay it can suppress ads for the current day.
	 */
	public static String isViewPubDay = "";
	public static int isCountViewPubDay = 0;

    /**
     * Map keys for the SimpleAdapter rows in datab. The from array in LoadFirstExecut binds them
     * to view ids, and every reader and writer goes through these constants.
     */
    final String ATTRIBUTE_NAME_IMAGE = "image";
    final String ATTRIBUTE_NAME_TAB_ID = "tab_id";
    final String ATTRIBUTE_NAME_TEXT = "text";
    final String ATTRIBUTE_NAME_WATER = "water";
    final String ATTRIBUTE_NAME_PROTEINS = "proteins";
    final String ATTRIBUTE_NAME_FATS = "fats";
    final String ATTRIBUTE_NAME_CARBO = "cardbo";
    final String ATTRIBUTE_NAME_KCAL = "kcal";
    final String ATTRIBUTE_NAME_NUMBER = "number";
    final String ATTRIBUTE_NAME_WEIGHT = "weight";
    final String ATTRIBUTE_COLUM_NAME = "colum_name";
    final String ATTRIBUTE_SEARCH_VALUE = "search_value";
    final String ATTRIBUTE_ID_IMAGE = "id_image";

    ArrayList<String> sArrayList = new ArrayList<String>();
    /**
     * Rows of the calculator list. Normally it holds one map per product with pay = 1, followed by
     * a Total row at index iPositionTotal. When nothing is chosen it holds a single "list is
     * empty" placeholder row.
     */
    ArrayList<Map<String, Object>> datab = new ArrayList<Map<String, Object>>();
    /**
     * Scratch field that is reassigned to a new HashMap before each row is built, so rows added to
     * datab never share a map.
     */
    Map<String, Object> itemMap;

    /**
     * Adapter over datab. getItem returns the very maps stored in datab, so UpdateListView can
     * edit a row in place and then notify.
     */
    SimpleAdapter sAdapterB;
    SimpleAdapter sAdapterS;

    ArrayList<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();

    /**
     * Index of the Total row in datab, which is also the number of product rows. For example, with
     * three products the rows are 0..2 and Total sits at 3. A value of 0 tells AddProductToCalc to
     * remove whatever is at index 0.
     */
    int iPositionTotal = 0;

    ArrayAdapter<String> aAdapter;
    Map<String, Object> searchMap;

    /**
     * Resources built from the app's assets with a configuration for isLanguage. All UI strings
     * come from here, so the screen follows the in-app language rather than the device language.
     */
    Resources localResources;
    DBHelper dbHelper;
    TextView tvNameAppTabCalorii;
    ImageButton ibBackTabCalorii, ibOurColectioTabCalorii, ibShopBasketTabCalorii, ibSearchTabCalorii, ibFullTrashTabCalorii;
    ImageView ivCookWithLoveTabCalorii;
    EditText etSearchTabCalorii;
    ListView lvProductTabCalorii;
    ExpandableListView elvTabCalorii;
    /**
     * Header labels for the expandable list, indexed the same as groups. It has room for 300
     * entries, so the group counter in LoadFirstExecut must stay below that.
     */
    private String[] mGroupList;

    ScrollView ScrollViewPrepar;

    AdView adViewMF;
    AdView adViewMFL;
    /**
     * Containers for the two banner ads. They stay hidden until the matching ad reports it has
     * loaded.
     */
    LinearLayout llAdsPubTabCalorii, llAdsPubLeaderBoardTabCalorii;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title feature is requested before setContentView, because Android only accepts
        // window features before content is added.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Locks the screen to landscape; the tablet layout is the only one this screen inflates.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	// do not turn off screen

        // Uses the same preferences file name (package name + "_preferences") as VisibleOrGonePub
        // and LoadFirstExecut, so the language and ad keys are shared.
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        isLanguage = prefs.getString("isLanguage", "en");

        try
        {
            // If the helper cannot be built, a dialog is shown whose only button finishes the
            // activity. The method then returns before setContentView, so no views or listeners
            // exist in that state.
            dbHelper = new DBHelper(TabletCaloriiActivity.this);
        }
        catch (Exception ex)
        {
            try
            {
                // The nested try falls back to literal text if the localized strings themselves
                // cannot be read.
                createAndShowDialog(getString(R.string.sql_lite_exception), getString(R.string.recommendation));
            }
            catch (Exception ex_inner)
            {
                createAndShowDialog("Restart the application", "Updating.");
            }
            return;
        }

        // Must come before the findViewById calls below; otherwise they would return null.
        setContentView(R.layout.tablet_calorii);

        //Name application
        tvNameAppTabCalorii = (TextView) findViewById(R.id.itvNameAppTabCalorii);

        //Back, Our Colectio, Shop Basket
        ibBackTabCalorii = (ImageButton) findViewById(R.id.iibBackTabCalorii);
        ibOurColectioTabCalorii = (ImageButton) findViewById(R.id.iibOurColectioTabCalorii);
        ibShopBasketTabCalorii = (ImageButton) findViewById(R.id.iibShopBasketTabCalorii);

        //EditText, Search image
        etSearchTabCalorii = (EditText) findViewById(R.id.ietSearchTabCalorii);
        ibSearchTabCalorii = (ImageButton) findViewById(R.id.iibSearchTabCalorii);

        ScrollViewPrepar = (ScrollView) findViewById(R.id.isvTabCalorii);

        ibFullTrashTabCalorii = (ImageButton) findViewById(R.id.iibFullTrashTabCalorii);

        lvProductTabCalorii = (ListView) findViewById(R.id.ilvProductTabCalorii);

        ivCookWithLoveTabCalorii = (ImageView) findViewById(R.id.iivCookWithLoveTabCalorii);

        llAdsPubTabCalorii = (LinearLayout) findViewById(R.id.illAdsPubTabCalorii);
        llAdsPubLeaderBoardTabCalorii = (LinearLayout) findViewById(R.id.illAdsPubLeaderBoardTabCalorii);

        //Add Button Click handlers
        ibBackTabCalorii.setOnClickListener(this);
        ibOurColectioTabCalorii.setOnClickListener(this);
        ibShopBasketTabCalorii.setOnClickListener(this);
        ibSearchTabCalorii.setOnClickListener(this);
        ibFullTrashTabCalorii.setOnClickListener(this);

        //View details product
        lvProductTabCalorii.setOnItemClickListener(new OnItemClickListener(){
            // Handles a tap on a calculator row. The placeholder row and the Total row store an
            // empty TAB_ID, so the length check only opens the gram dialog for real products.
            // toString covers both the Integer ids set in LoadFirstExecut and the String ids set
            // in AddProductToCalc. Any failure is swallowed.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> itemMap =
                            (Map<String, Object>) sAdapterB.getItem(position);

                    String TabId = itemMap.get(ATTRIBUTE_NAME_TAB_ID).toString();
                    String ProductName = itemMap.get(ATTRIBUTE_NAME_TEXT).toString();
                    String Number = itemMap.get(ATTRIBUTE_NAME_NUMBER).toString();

                    if (TabId.length() > 0) ShowDialog(position, TabId, ProductName, Number);
                }
                catch(Exception e){}
            }});

        // The basket icon and the ads are set before LoadFirstExecut, which needs dbHelper and
        // every view bound above.
        setCountProductBasket(ibShopBasketTabCalorii);

        VisibleOrGonePub("");

        LoadFirstExecut();
    }
    //****************************************************************************
    //***     For this application show a ads
    //****************************************************************************
    public void VisibleOrGonePub(String mCommands)
    {
    	// Shows or hides the two banner ads. Ads are suppressed when the stored flag is false, or
    	// when the stored day equals today and the stored count is 1 or more. The mCommands
    	// argument is not read. All errors are swallowed, leaving the containers as they were.
    	try
    	{
    		Calendar now = Calendar.getInstance();  
    	
    		// Formats today as yyyyMMdd, so the equality test below is a plain string comparison
    		// against the stored day string.
    		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");  
    		String curent_day = formatter.format(now.getTime());

            SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
            // Re-read on every call, including from onResume, so a change made on another screen
            // takes effect when the user returns here.
            isViewPub = prefs.getBoolean("isViewPub", true);
            isViewPubDay = prefs.getString("isViewPubDay", "");
            isCountViewPubDay = prefs.getInt("isCountViewPubDay", 0);
            
    		if(isViewPubDay.length() > 0)
    		{
    			// The count is only checked when a day has been stored; with an empty stored day,
    			// this rule never suppresses ads.
    			if(curent_day.compareTo(isViewPubDay) == 0 && isCountViewPubDay >= 1) isViewPub = false;
    		}
    		
             
            if(isViewPub == true)
            {
            	// The container stays hidden until onAdLoaded makes it visible, so a failed load
            	// leaves no empty space.
            	llAdsPubTabCalorii.setVisibility(View.GONE);
            	
            	adViewMF = (AdView)this.findViewById(R.id.iAdViewTabCalorii);
        		AdRequest adReMF = new AdRequest.Builder().build();
        		adViewMF.loadAd(adReMF);
        		adViewMF.setAdListener(new AdListener() 
        		{
        			public void onAdLoaded()
        			{
        				llAdsPubTabCalorii.setVisibility(View.VISIBLE);
        			}
        			
        			// Closing this ad hides both containers, destroys both ad views and saves
        			// isViewPub = false with a synchronous commit. Every later call then takes the
        			// else branch and keeps ads hidden.
        			public void onAdClosed() 
        			{
        				llAdsPubTabCalorii.setVisibility(View.GONE);
        				llAdsPubLeaderBoardTabCalorii.setVisibility(View.GONE);
        				
        				if(adViewMF != null) adViewMF.destroy();
        				if(adViewMFL != null) adViewMFL.destroy();
        				
        				isViewPub = false;

                        SharedPreferences prefs =
                                getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putBoolean("isViewPub", isViewPub);
                        ed.commit();
        			}
        			
        			public void onAdLeftApplication() 
        			{
        			}
        		});
        		
        		// Same pattern for the second, leaderboard-style container: hidden first, then
        		// shown by its own onAdLoaded.
        		llAdsPubLeaderBoardTabCalorii.setVisibility(View.GONE);
        		
        		adViewMFL = (AdView)this.findViewById(R.id.iAdViewLeaderBoardSecondTabCalorii);
        		AdRequest adReMFL = new AdRequest.Builder().build();
        		adViewMFL.loadAd(adReMFL);
        		adViewMFL.setAdListener(new AdListener() 
        		{
        			public void onAdLoaded()
        			{
        				llAdsPubLeaderBoardTabCalorii.setVisibility(View.VISIBLE);
        			}
        			
        			// Mirrors the first ad's close handler, so closing either ad turns off both
        			// ads and stores the same flag.
        			public void onAdClosed() 
        			{
        				llAdsPubTabCalorii.setVisibility(View.GONE);
        				llAdsPubLeaderBoardTabCalorii.setVisibility(View.GONE);

        				if(adViewMF != null) adViewMF.destroy();
        				if(adViewMFL != null) adViewMFL.destroy();
        				
        				isViewPub = false;

                        SharedPreferences prefs =
                                getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putBoolean("isViewPub", isViewPub);
                        ed.commit();
        			}
        			
        			public void onAdLeftApplication() 
        			{
        			}
        		});
            }
            else
            {
            	// With ads disabled, both containers are hidden and no ad request is made.
            	llAdsPubTabCalorii.setVisibility(View.GONE);
            	llAdsPubLeaderBoardTabCalorii.setVisibility(View.GONE);
            }
    	}
    	catch(Exception ex){}
    }
    //****************************************************************************
    //***     For this menu create AlertDialog.Builder & show
    //****************************************************************************
    private void createAndShowDialog(String message, String title)
    {
        // Builds a two-text alert whose only button finishes the activity. onCreate uses it when
        // the database helper cannot be created.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setTitle(title);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });

        builder.create().show();
    }
    //****************************************************************************
    //***     First execute load code
    //****************************************************************************		
    private void LoadFirstExecut()
    {
	    // Scrolls the outer ScrollView back to the top before the lists are rebuilt, so a new
	    // search result is seen from its start.
	    ScrollViewPrepar.pageScroll(View.FOCUS_UP);
        ScrollViewPrepar.fullScroll(View.FOCUS_UP);

        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        isLanguage = prefs.getString("isLanguage", "en");
        Resources res = getResources();
        // Locale.setDefault changes the process-wide default, for example for later date
        // formatting. The Configuration only applies to localResources; getResources() keeps the
        // device configuration.
        Locale locale = new Locale(isLanguage);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        localResources = new Resources(res.getAssets(), res.getDisplayMetrics(), config);
        
        tvNameAppTabCalorii.setText(localResources.getString(R.string.table_calorii));
        
        try
        {
        	ivCookWithLoveTabCalorii.setVisibility(View.VISIBLE);
        	// The drawable name is picked from the localized "language" string, so each language
        	// can have its own image. If loading throws, the image view is hidden instead.
        	String cook_with_love = "cook_with_love_" + localResources.getString(R.string.language);
        	Bitmap bmp = BitmapFactory.decodeResource(getResources(),
        			getResources().getIdentifier(cook_with_love, "drawable", getPackageName()));
        	ivCookWithLoveTabCalorii.setImageBitmap(bmp);
        }
        catch(Exception ex)
        {
        	ivCookWithLoveTabCalorii.setVisibility(View.GONE);
        }
        
        // Opens, or creates, the database before any query. Each later step opens it again through
        // the helper.
        dbHelper.getWritableDatabase();
        
        elvTabCalorii = (ExpandableListView) findViewById(R.id.ielvTabCalorii);

        // A new list replaces groups on every call. The adapter built at the end is given this new
        // list, so the old groups are dropped.
        groups = new ArrayList<ArrayList<RecDescription>>();

        mGroupList = new String[300];
        
        // The search text is read once here and used both for the category counts and for the
        // per-category product queries.
        isSearchWhere = etSearchTabCalorii.getText().toString();
        String sql_query = "";
        // the search text is passed as a bound argument
        String[] sql_args = null;
        try
        {
        	// The test uses the trimmed text, but the pattern on 371 uses the text as typed. For
        	// example, "egg" becomes the LIKE argument "%egg%".
        	if(isSearchWhere.toString().trim().length() > 0)
        	{
        		if(localResources.getString(R.string.language).compareTo("en") == 0)
                {
        			// count(case ...) counts only the products that match in each category.
        			// Categories with no match still return a row with 0, which the loop skips at
        			// 397. Rows with pay = 1 are left out, so products already in the calculator
        			// are not offered again.
        			sql_query = "SELECT category_en category, count(case when product_en like ? then product_en end) \u0441ount_product FROM mytablecalories WHERE (pay = 0 or pay is null) and length(category_en) > 0 GROUP BY category_en ORDER BY category_en";
                }
                else
                {
                	sql_query = "SELECT category_ru category, count(case when product_ru_lower like ? then product_en end) \u0441ount_product FROM mytablecalories WHERE (pay = 0 or pay is null) and length(category_ru) > 0 GROUP BY category_ru ORDER BY category_ru";
                }
        		sql_args = new String[] { "%" + isSearchWhere + "%" };
        	}
        	else
        	{
        		if(localResources.getString(R.string.language).compareTo("en") == 0)
                {
        			// Without a search, every category with a non-empty name is listed with its
        			// full count of products that are not yet chosen.
        			sql_query = "SELECT category_en category, count(*) \u0441ount_product FROM mytablecalories WHERE (pay = 0 or pay is null) and length(category_en) > 0 GROUP BY category_en ORDER BY category_en";
                }
                else
                {
                	sql_query = "SELECT category_ru category, count(*) \u0441ount_product FROM mytablecalories WHERE (pay = 0 or pay is null) and length(category_ru) > 0 GROUP BY category_ru ORDER BY category_ru";
                }
        	}
        }
        catch(Exception ex){}
        
        SQLiteDatabase sql_lite_myrecipe = dbHelper.getWritableDatabase();
        Cursor cursor_c = sql_lite_myrecipe.rawQuery(sql_query, sql_args); 
        
        if(cursor_c.moveToFirst())
		{
        	// The count column is looked up with the same escaped alias that the queries use, so
        	// the two spellings must stay identical.
        	int spr_col_count_product = cursor_c.getColumnIndex("\u0441ount_product");
        	int spr_col_category = cursor_c.getColumnIndex("category");
        	// Counts only the categories actually added. It is both the index into mGroupList and
        	// the position at which groups.add places the list, which keeps the two aligned.
        	int Group = 0;
	        do 
	        {
	        	// Categories with a zero count get neither a header nor a child list.
	        	if(cursor_c.getInt(spr_col_count_product) > 0)
			    {
	        		String sql_query_category = "";
	        		String[] sql_args_category;
	        		if(isSearchWhere.toString().trim().length() > 0)
	            	{
			    		if(localResources.getString(R.string.language).compareTo("en") == 0)
	                    {
	                    	// LIKE with the plain category name acts as a case-insensitive
	                    	// equality test for ASCII letters. A % or _ inside a category name
	                    	// would act as a wildcard.
	                    	sql_query_category = "SELECT * FROM mytablecalories WHERE category_en like ? and product_en like ? and (pay = 0 or pay is null) and length(category_en) > 0 ORDER BY product_en";
	                    }
	                    else
	                    {
	                    	sql_query_category = "SELECT * FROM mytablecalories WHERE category_ru like ? and product_ru_lower like ? and (pay = 0 or pay is null) and length(category_ru) > 0 ORDER BY product_ru";
	                    }
			    		sql_args_category = new String[] { cursor_c.getString(spr_col_category), "%" + isSearchWhere + "%" };
	            	}
			    	else
			    	{
			    		if(localResources.getString(R.string.language).compareTo("en") == 0)
	                    {
	                    	sql_query_category = "SELECT * FROM mytablecalories WHERE category_en like ? and (pay = 0 or pay is null) and length(category_en) > 0 ORDER BY product_en";
	                    }
	                    else
	                    {
	                    	sql_query_category = "SELECT * FROM mytablecalories WHERE category_ru like ? and (pay = 0 or pay is null) and length(category_ru) > 0 ORDER BY product_ru";
	                    }
			    		sql_args_category = new String[] { cursor_c.getString(spr_col_category) };
			    	}
			    	
			    	// Builds the header label. The count is right-aligned to three characters, so
			    	// a count of 7 in category Fruit becomes "(   7 ) Fruit".
			    	mGroupList[Group] = "( " + String.format("%3d", Integer.valueOf(cursor_c.getString(spr_col_count_product))) + " ) " + cursor_c.getString(spr_col_category);
			    	
				    Cursor cursor_product = sql_lite_myrecipe.rawQuery(sql_query_category, sql_args_category);
		
			        ArrayList<RecDescription> recipes = new ArrayList<RecDescription>();
			        
			        if(cursor_product.moveToFirst())
					{
						do 
				        {
							// The name and description columns are chosen by the localized
							// "language" string. A missing description column is caught and leaves
							// the description empty.
							String ProductNameRecipes = "";
							if(localResources.getString(R.string.language).compareTo("en") == 0)
			                {
								ProductNameRecipes = cursor_product.getString(cursor_product.getColumnIndex("product_en"));
			                }
			                else
			                {
			                	ProductNameRecipes = cursor_product.getString(cursor_product.getColumnIndex("product_ru"));
			                }
							
							String DescriptionRecipes = "";
							try
							{
								if(localResources.getString(R.string.language).compareTo("en") == 0)
				                {
					        		DescriptionRecipes = cursor_product.getString(cursor_product.getColumnIndex("description_en"));
				                }
				                else
				                {
				                	DescriptionRecipes = cursor_product.getString(cursor_product.getColumnIndex("description_ru"));
				                }
							}
							catch(Exception ex){}

							// Children keep the raw per-row values as strings. Unlike the
							// calculator list, they are not scaled by a gram amount.
							recipes.add(new RecDescription(cursor_product.getString(cursor_product.getColumnIndex("tab_id")),
									ProductNameRecipes,
									cursor_product.getString(cursor_product.getColumnIndex("water")),
									cursor_product.getString(cursor_product.getColumnIndex("proteins")),
									cursor_product.getString(cursor_product.getColumnIndex("fats")),
									cursor_product.getString(cursor_product.getColumnIndex("carbohydrates")),
									cursor_product.getString(cursor_product.getColumnIndex("kCal")),
									DescriptionRecipes));
				        }
				        while (cursor_product.moveToNext());
				        
				    } 
			
			        // The list is added even if the product query returned no rows, so groups and
			        // mGroupList keep the same indexes.
			        groups.add(recipes);
			        cursor_product.close();
			        Group++;
			    }
	        } 
		    while (cursor_c.moveToNext());
	    }
		cursor_c.close();
	
		// The adapter keeps a reference to groups, and onChildClick reads the same list, so both
		// see the rows built here.
		sAdapterFull = new ExpListAdapter(getApplicationContext(), groups);
	    elvTabCalorii.setAdapter(sAdapterFull);
	    
	    elvTabCalorii.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning false lets the list expand and collapse the group itself.
				return false;
			}
		});
	    
	    //On child click add product to calc
	    elvTabCalorii.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Reads the tapped product from groups by position, then passes it to
				// AddProductToCalc. Returning false leaves the default click handling in place.
				RecDescription element = groups.get(groupPosition).get(childPosition);

                AddProductToCalc(element);

				return false;
			}
		});
	    
	    //basket
	    Cursor cursor_b = sql_lite_myrecipe.rawQuery
        	(localResources.getString(R.string.language).compareTo("en") == 0 ?
	    			" SELECT tab_id, product_en, product_ru, water * Number / 100.0 AS water, proteins * Number / 100.0 AS proteins, " +
		    		"fats * Number / 100.0 AS fats, carbohydrates * Number / 100.0 AS carbohydrates, kCal * Number / 100.0 as kCal, number " +
		    		"FROM mytablecalories WHERE pay = 1 ORDER BY product_en "
	    			:
		    		" SELECT tab_id, product_en, product_ru, water * Number / 100.0 AS water, proteins * Number / 100.0 AS proteins, " +
		    		"fats * Number / 100.0 AS fats, carbohydrates * Number / 100.0 AS carbohydrates, kCal * Number / 100.0 as kCal, number " + 
		    		"FROM mytablecalories WHERE pay = 1 ORDER BY product_ru ", null);
        
        // The query above returns the chosen products (pay = 1) with each nutrient scaled as value
        // × grams / 100. For example, kCal 52 with number 150 gives 78.0. datab is cleared before
        // it is refilled from those rows.
        datab.clear();
        
        // Counts the product rows added; after the loop it becomes iPositionTotal.
        int id_row = 0;
	    if(cursor_b.moveToFirst()) 
	    {
	    	do
	    	{
	    		id_row++;

                itemMap = new HashMap<String, Object>();
                itemMap.clear();
      	  
    	  		int IconId = 0;
		    	try
		    	{
		    		// The icon name is "tc_" plus the tab_id padded to four digits, so 42 gives
		    		// tc_0042. getIdentifier returns 0 rather than throwing when no such drawable
		    		// exists; the catch covers errors from reading or formatting the column.
		    		IconId = getResources().getIdentifier("tc_" + String.format("%04d", cursor_b.getInt(cursor_b.getColumnIndex("tab_id"))), "drawable", getPackageName());
    	  		}
		    	catch(Exception ex)
    	  		{
		    		IconId = R.drawable.black;
    	  		}
    	
    	  		itemMap.put(ATTRIBUTE_NAME_IMAGE, IconId);
    	  		// Stored as an Integer here, while AddProductToCalc stores the id as a String.
    	  		// Readers call toString so both kinds work.
    	  		itemMap.put(ATTRIBUTE_NAME_TAB_ID, cursor_b.getInt(cursor_b.getColumnIndex("tab_id")));
    	  		
    	  		if(localResources.getString(R.string.language).compareTo("en") == 0)
                {
    	  			itemMap.put(ATTRIBUTE_NAME_TEXT, cursor_b.getString(cursor_b.getColumnIndex("product_en")));
                }
                else
                {
                	itemMap.put(ATTRIBUTE_NAME_TEXT, cursor_b.getString(cursor_b.getColumnIndex("product_ru")));
                }
    	  		
    	  		itemMap.put(ATTRIBUTE_NAME_WATER, cursor_b.getString(cursor_b.getColumnIndex("water")));
    	  		itemMap.put(ATTRIBUTE_NAME_PROTEINS, cursor_b.getString(cursor_b.getColumnIndex("proteins")));
    	  		itemMap.put(ATTRIBUTE_NAME_FATS, cursor_b.getString(cursor_b.getColumnIndex("fats")));
    	  		itemMap.put(ATTRIBUTE_NAME_CARBO, cursor_b.getString(cursor_b.getColumnIndex("carbohydrates")));
    	  		itemMap.put(ATTRIBUTE_NAME_KCAL, cursor_b.getString(cursor_b.getColumnIndex("kCal")));
    	  		itemMap.put(ATTRIBUTE_NAME_NUMBER, cursor_b.getString(cursor_b.getColumnIndex("number")));
    	  		// Every product row carries the localized weight label shown next to the gram
    	  		// count.
    	  		itemMap.put(ATTRIBUTE_NAME_WEIGHT, localResources.getString(R.string.weight));
    	  				
    	  		datab.add(itemMap);
	    	}
	      	while (cursor_b.moveToNext());
	    }
	    
	    cursor_b.close();
	    
	    // Closes this connection. UpdateListView below opens its own connection through the
	    // helper.
	    sql_lite_myrecipe.close();
	    
	    // With no chosen products, one placeholder row is shown. Its empty TAB_ID makes row clicks
	    // ignore it.
	    if(id_row == 0)
	    {
    		itemMap = new HashMap<String, Object>();
            itemMap.clear();
	    	itemMap.put(ATTRIBUTE_NAME_IMAGE, R.drawable.black);
            itemMap.put(ATTRIBUTE_NAME_TAB_ID, "");
            itemMap.put(ATTRIBUTE_NAME_TEXT, localResources.getString(R.string.the_list_is_empty));
	    	itemMap.put(ATTRIBUTE_NAME_WATER, "");
	    	itemMap.put(ATTRIBUTE_NAME_PROTEINS, "");
	    	itemMap.put(ATTRIBUTE_NAME_FATS, "");
	    	itemMap.put(ATTRIBUTE_NAME_CARBO, "");
	    	itemMap.put(ATTRIBUTE_NAME_KCAL, "");
	    	itemMap.put(ATTRIBUTE_NAME_NUMBER, "");
    		itemMap.put(ATTRIBUTE_NAME_WEIGHT, "");
    		datab.add(itemMap);
        }
	    else
	    {
	    	// "Total" appends a summary row at index id_row, just after the products, and
	    	// iPositionTotal records that index.
	    	UpdateListView("Total", 0, 0);
	    	iPositionTotal = id_row;
	    }
	    
	    // from and to are parallel arrays. Each key is shown in the view at the same index, so an
	    // entry must be added to both at the same position.
	    String[] from = {ATTRIBUTE_NAME_IMAGE, ATTRIBUTE_NAME_TAB_ID, ATTRIBUTE_NAME_TEXT, 
	    		ATTRIBUTE_NAME_NUMBER, 
				ATTRIBUTE_NAME_WATER, 
	    		ATTRIBUTE_NAME_PROTEINS, 
	    		ATTRIBUTE_NAME_FATS, 
	    		ATTRIBUTE_NAME_CARBO, 
	    		ATTRIBUTE_NAME_KCAL, 
	    		ATTRIBUTE_NAME_WEIGHT
	          };
	    
	    int[] to = 
	    	{
	    	R.id.iivImgProduct, 
	    	R.id.itvTabIdTableCalorii, 
	    	R.id.itvNameProduct, 
	    	R.id.itvNumberProduct, 
	    	R.id.itvWaterTableCalorii, 
	    	R.id.itvProteinsTableCalorii, 
	    	R.id.itvFatsTableCalorii, 
	    	R.id.itvCarbohydratesTableCalorii, 
	    	R.id.itvKCalTableCalorii, 
	    	R.id.itvWeightProduct};
	      
    	// A new adapter is created over the same datab list on each call. Later edits to datab
    	// followed by notifyDataSetChanged reach this adapter.
    	sAdapterB = new SimpleAdapter(this, datab, R.layout.item_table_calorii, from, to);    
	      
		lvProductTabCalorii = (ListView) findViewById(R.id.ilvProductTabCalorii);
		lvProductTabCalorii.setAdapter(sAdapterB);
		// Called after each change to the calculator rows, here and in the other methods that
		// change datab.
		Utility.setListViewHeightBasedOnChildren(lvProductTabCalorii);
    }
    //****************************************************************************
    //***     Implementation Back key
    //****************************************************************************
	@Override
	public void onBackPressed() 
	{
		// finish() is called directly instead of super.onBackPressed, so that the right-slide
		// animation can be set for this exit.
		finish();

        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	//****************************************************************************
    //***     action performed when the button is pressed
    //****************************************************************************
    public void onClick(View v)
    {
    	// Routes clicks from the five header buttons by view id; ids not listed fall to default
    	// and do nothing.
    	switch (v.getId()) 
        {
        	case R.id.iibOurColectioTabCalorii:
        		Intent intentOurColectio = new Intent();
        		intentOurColectio.setClass(TabletCaloriiActivity.this, TabletOurCollectionsActivity.class);
        		startActivity(intentOurColectio);

                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                break;

        	case R.id.iibShopBasketTabCalorii:

        		Intent intentShopBasketTabCalorii = new Intent();
        		intentShopBasketTabCalorii.setClass(TabletCaloriiActivity.this, TabletShopBasketActivity.class);
        		startActivity(intentShopBasketTabCalorii);

                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                break;
               
        	case R.id.iibSearchTabCalorii:

                // Search reruns the whole load, which rebuilds the category list with the new
                // filter and also the calculator list.
                LoadFirstExecut();

                break;

        	case R.id.iibFullTrashTabCalorii:
        		
        		// The update has no where clause, so pay = 0 is written to every row of
        		// mytablecalories. This empties the calculator. The number column is left as it
        		// was.
        		SQLiteDatabase dbTabCalorii_Delete = dbHelper.getWritableDatabase();

        		ContentValues cvTabCalorii_Delete = new ContentValues();            
        		cvTabCalorii_Delete.put("pay", 0);
            
        		dbTabCalorii_Delete.update("mytablecalories", cvTabCalorii_Delete, null, null);
        		dbTabCalorii_Delete.close();
	    	
    			// The list is rebuilt to match the emptied table: only the placeholder row
    			// remains.
    			datab.clear();
    			itemMap = new HashMap<String, Object>();
                itemMap.clear();        

    			itemMap.clear();
                itemMap.put(ATTRIBUTE_NAME_IMAGE, R.drawable.black);
                itemMap.put(ATTRIBUTE_NAME_TAB_ID, "");
                itemMap.put(ATTRIBUTE_NAME_TEXT, localResources.getString(R.string.the_list_is_empty));
                itemMap.put(ATTRIBUTE_NAME_WATER, "");
                itemMap.put(ATTRIBUTE_NAME_PROTEINS, "");
                itemMap.put(ATTRIBUTE_NAME_FATS, "");
                itemMap.put(ATTRIBUTE_NAME_CARBO, "");
                itemMap.put(ATTRIBUTE_NAME_KCAL, "");
                itemMap.put(ATTRIBUTE_NAME_NUMBER, "");
                itemMap.put(ATTRIBUTE_NAME_WEIGHT, "");
                datab.add( itemMap);
            
    			sAdapterB.notifyDataSetChanged();
    			Utility.setListViewHeightBasedOnChildren(lvProductTabCalorii);
            
    			// Back to 0, so the next AddProductToCalc removes the placeholder at index 0.
    			iPositionTotal = 0;
            
    			break;

        	case R.id.iibBackTabCalorii:

        		finish();

                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);

                break;

            default:
                break;
        }    	
    }
    //****************************************************************************
    //***     Return activity
    //****************************************************************************
	@Override
	protected void onResume() 
	{
		try
		{
			// Returning from another screen refreshes the basket icon and the ad state, since
			// either can change while this screen is in the background. Errors are swallowed so
			// that super.onResume still runs.
			setCountProductBasket(ibShopBasketTabCalorii);
			
			VisibleOrGonePub("");
		}
		catch(Exception ex){}

		super.onResume();
	}
	//****************************************************************************
    //***     Run activity in backgound rough or finish
    //****************************************************************************
	@Override
	protected void onStop() 
	{
		try
		{
			// Closes the helper's connection when the screen stops. Every method here calls
			// getWritableDatabase before it queries, which opens a connection again.
			dbHelper.close();
		}
		catch(Exception ex){}

		super.onStop();
	}
	//****************************************************************************
    //***     Close activity in backgound rough or finish
    //****************************************************************************
	@Override
	protected void onDestroy() {
		// Releases the ad views if they were created; they stay null when ads were never
		// requested.
		if(adViewMF != null) adViewMF.destroy();
		if(adViewMFL != null) adViewMFL.destroy();
		try
		{
			System.gc();
		}
		catch(Exception ex){}
		
		super.onDestroy();
	}
    //****************************************************************************
    //***     When click list view to calc product
    //****************************************************************************
	public void AddProductToCalc(RecDescription element)
    {
		// Adds a product to the calculator list and marks it in the table. A product already
		// marked pay = 1 only gets the update on 809, which does nothing for it. For a new
		// product, its row shows zeros, the placeholder or old Total row is removed, the product
		// is appended, and a new Total is appended. Example: with iPositionTotal 2, row 2 (the
		// Total) is removed, the product goes to 2, iPositionTotal becomes 3, and the new Total
		// lands at 3.
		try
		{
		    if(ExistListViewTableCalorii(Integer.valueOf(element.getTabId())) == false)
		    {
                itemMap = new HashMap<String, Object>();
                itemMap.clear();

	      	  	int IconId = 0;
	      	  	try
	      	  	{
	      	  		IconId = getResources().getIdentifier("tc_" + String.format("%04d", Integer.valueOf(element.getTabId())), "drawable", getPackageName());
                }
	      	  	catch(Exception ex)
                {
                	IconId = R.drawable.black;
                }

	      	    itemMap.put(ATTRIBUTE_NAME_IMAGE, IconId);
	      	    itemMap.put(ATTRIBUTE_NAME_TAB_ID, element.getTabId());
	      	    itemMap.put(ATTRIBUTE_NAME_TEXT, element.getProductName());
	      	    itemMap.put(ATTRIBUTE_NAME_WATER, "0");
	      	    itemMap.put(ATTRIBUTE_NAME_PROTEINS, "0");
	      	    itemMap.put(ATTRIBUTE_NAME_FATS, "0");
	      	    itemMap.put(ATTRIBUTE_NAME_CARBO, "0");
	      	    itemMap.put(ATTRIBUTE_NAME_KCAL, "0");
	      	    itemMap.put(ATTRIBUTE_NAME_NUMBER, "0");
	      	    itemMap.put(ATTRIBUTE_NAME_WEIGHT, localResources.getString(R.string.weight));

		    	// When iPositionTotal is 0, index 0 holds the placeholder; otherwise it is the
		    	// Total row's index. Either way, the removed row is the one the new product and
		    	// Total replace.
		    	if(iPositionTotal == 0) 
	    	  	{
	    	  		datab.remove(0);
	    	  	}
	    	  	else 
	    	  	{
	    	  		datab.remove(iPositionTotal);
	    	  	}
	    	  	datab.add(itemMap);    	  	
	    	  	iPositionTotal++;
	    	  	// The Total is computed before the update on 809 marks the product. This still
	    	  	// gives the right sum, because the new product enters with a gram amount of 0.
	    	  	UpdateListView("Total", 0, 0);
		    
	    	  	sAdapterB.notifyDataSetChanged();
	    	  	Utility.setListViewHeightBasedOnChildren(lvProductTabCalorii);
		    	
	    	  	// The toast only shows when a row was actually added, not when the product was
	    	  	// already present.
	    	  	Toast.makeText(TabletCaloriiActivity.this, localResources.getString(R.string.add_products_to_calc), Toast.LENGTH_LONG).show();		    	 
		    }
		    
	    	SQLiteDatabase db_ShopBasket = dbHelper.getWritableDatabase();
	    	ContentValues cvShopBasket = new ContentValues();
	    	cvShopBasket.clear(); 
		    
    		cvShopBasket.put("tab_id", element.getTabId());
    		cvShopBasket.put("number", 0);
    		cvShopBasket.put("pay", 1);
		    
    		// The pay condition means a product that is already chosen keeps its stored grams.
    		// Only a product that is not yet chosen is reset to 0 grams and marked pay = 1.
    		db_ShopBasket.update("mytablecalories", cvShopBasket, "tab_id = " + element.getTabId() + " and (pay = 0 or pay is null)", null);

    		db_ShopBasket.close();
		}
		catch(Exception ex){}
	}
    //****************************************************************************
    //***     Check whether the product is already in the calc list
    //****************************************************************************
	private boolean ExistListViewTableCalorii(int TabId)
	{
		// Returns true when any row with this tab_id has pay = 1. The loop only walks the cursor
		// to its end; the flag is set once a first row exists.
		boolean ExistListView = false;
		
		SQLiteDatabase sql_table_calorii = dbHelper.getWritableDatabase();
		Cursor cursor_c = sql_table_calorii.rawQuery(" SELECT * FROM mytablecalories WHERE tab_id like '" + TabId + "' and pay = 1 ", null);	
	    if(cursor_c.moveToFirst()) 
	      {
	        do 
	        { 
	        	ExistListView = true;
		        continue;
	        }
	        while (cursor_c.moveToNext());
	      }
	    cursor_c.close();
        
	    sql_table_calorii.close();
	    
	    return ExistListView;
	}
    //****************************************************************************
    //***     Under the product shows the window, to add the number gram
    //****************************************************************************
	private void ShowDialog(final int position, final String TabId, String ProductName, String Number)
    {
    	try
    	{
	    	// Builds the gram editor for one chosen product. Its values come from the row's stored
	    	// grams: water 80 with number 150 shows 120.0. kCal is rounded to whole numbers; the
	    	// other values are rounded to one decimal place.
	    	final Dialog dialog = new Dialog(this);
	    	dialog.setContentView(R.layout.tablet_dialog);
	    	dialog.setTitle(localResources.getString(R.string.products));
	    	
	    	SQLiteDatabase sql_table_calorii = dbHelper.getWritableDatabase();
	    	Cursor cursorCalorii = sql_table_calorii.rawQuery(" SELECT round(water * number / 100.0, 1) AS water_f, water, round(proteins * number / 100.0, 1) AS proteins_f, proteins, " +
	    												   	  "round(fats * number / 100.0, 1) AS fats_f, fats, round(carbohydrates * number / 100.0, 1) AS carbohydrates_f, carbohydrates, " +
	    												   	  "round(kCal * number / 100.0, 0) AS kCal_f, kCal, number, description_ru, description_en " +
	    												   	  "FROM mytablecalories WHERE (pay = 1) and tab_id like '" + TabId.trim() + "'", null);
	    	if(cursorCalorii.moveToFirst()) 
		    {
		        do 
		        {
		        	try
		        	{
		        		((TextView) dialog.findViewById(R.id.itvWaterDialogCount)).setText(cursorCalorii.getString(cursorCalorii.getColumnIndex("water")));
		        		((TextView) dialog.findViewById(R.id.itvProteinsDialogCount)).setText(cursorCalorii.getString(cursorCalorii.getColumnIndex("proteins")));
		        		((TextView) dialog.findViewById(R.id.itvFatsDialogCount)).setText(cursorCalorii.getString(cursorCalorii.getColumnIndex("fats")));
		        		((TextView) dialog.findViewById(R.id.itvCarbohydratesDialogCount)).setText(cursorCalorii.getString(cursorCalorii.getColumnIndex("carbohydrates")));
		        		((TextView) dialog.findViewById(R.id.itvKCalDialogCount)).setText(cursorCalorii.getString(cursorCalorii.getColumnIndex("kCal")));
		        	
		        		// The description column is chosen by the localized language string, like
		        		// the product name in LoadFirstExecut.
		        		TextView DescrCalorii = (TextView) dialog.findViewById(R.id.itvDescriptionDialogFull);
		        		if(localResources.getString(R.string.language).compareTo("en") == 0)
		                {
		        			DescrCalorii.setText(cursorCalorii.getString(cursorCalorii.getColumnIndex("description_en")));
		                }
		                else
		                {
		                	DescrCalorii.setText(cursorCalorii.getString(cursorCalorii.getColumnIndex("description_ru")));
		                }
		        	
			        	((TextView) dialog.findViewById(R.id.itvWaterDialogNumber)).setText(cursorCalorii.getString(cursorCalorii.getColumnIndex("water_f")));
			        	((TextView) dialog.findViewById(R.id.itvProteinsDialogNumber)).setText(cursorCalorii.getString(cursorCalorii.getColumnIndex("proteins_f")));
			        	((TextView) dialog.findViewById(R.id.itvFatsDialogNumber)).setText(cursorCalorii.getString(cursorCalorii.getColumnIndex("fats_f")));
			        	((TextView) dialog.findViewById(R.id.itvCarbohydratesDialogNumber)).setText(cursorCalorii.getString(cursorCalorii.getColumnIndex("carbohydrates_f")));
			        	((TextView) dialog.findViewById(R.id.itvKCalDialogNumber)).setText(cursorCalorii.getString(cursorCalorii.getColumnIndex("kCal_f")));
			        	((TextView) dialog.findViewById(R.id.itvNumberDialogNumber)).setText(cursorCalorii.getString(cursorCalorii.getColumnIndex("number")));
		        	}
		        	catch(Exception ex){}
		        }
		        while (cursorCalorii.moveToNext());
		    }
	    	cursorCalorii.close();
	    	
	    	sql_table_calorii.close();
	    	
	    	try
	    	{
	    		// The image uses the same "tc_" plus four-digit id pattern as the lists. If
	    		// decoding by that name throws, it falls back to the black drawable.
	    		ImageView iivTabCaloriiDialog = (ImageView) dialog.findViewById(R.id.iivTabCaloriiDialog);
	    		Bitmap bmp_TabCaloriiDialog = null;
	    		try
	    		{
	    			bmp_TabCaloriiDialog = BitmapFactory.decodeResource(getResources(),
	    	   					getResources().getIdentifier("tc_" + String.format("%04d", Integer.valueOf(TabId)), "drawable", getPackageName()));
	    		}
	    		catch(Exception ex)
	    		{
	    			bmp_TabCaloriiDialog = BitmapFactory.decodeResource(getResources(), R.drawable.black);
	    		}
	    		iivTabCaloriiDialog.setImageBitmap(bmp_TabCaloriiDialog);
	    	}
	    	catch(Exception ex){}
	    	
	    	((TextView) dialog.findViewById(R.id.itvProductsDialog)).setText(ProductName);

	    	// The grams are padded to four digits and split across four single-digit boxes. For
	    	// example, 150 becomes "0150", shown as 0, 1, 5, 0. If the text does not parse, "0000"
	    	// is kept.
	    	String TableCaloriiDialogNumber = "0000";
	    	try
	    	{
	    		TableCaloriiDialogNumber = String.format("%04d", Integer.valueOf(Number));
	    	} 
	    	catch(Exception ex){}
	
		    final EditText ietNumber1 = (EditText) dialog.findViewById(R.id.ietNumber1);
		    try
		    {
		    	// Each box falls back to "0" if its substring cannot be taken.
		    	ietNumber1.setText(TableCaloriiDialogNumber.substring(0, 1));
		    }
		    catch(Exception ex)
		    {
		    	ietNumber1.setText("0");
		    }
		    final EditText ietNumber2 = (EditText) dialog.findViewById(R.id.ietNumber2);
		    try
		    {
		    	ietNumber2.setText(TableCaloriiDialogNumber.substring(1, 2));
		    }
		    catch(Exception ex)
		    {
		    	ietNumber2.setText("0");
		    }
		    final EditText ietNumber3 = (EditText) dialog.findViewById(R.id.ietNumber3);
		    try
		    {
		    	ietNumber3.setText(TableCaloriiDialogNumber.substring(2, 3));
		    }
		    catch(Exception ex)
		    {
		    	ietNumber3.setText("0");
		    }
		    final EditText ietNumber4 = (EditText) dialog.findViewById(R.id.ietNumber4);
		    try
		    {
		    	ietNumber4.setText(TableCaloriiDialogNumber.substring(3, 4));
		    }
		    catch(Exception ex)
		    {
		    	ietNumber4.setText("0");
		    }
	
		    // ietNumber1 is the thousands digit. Up raises it by one but stops at 9, with no carry
		    // into the next digit. The four boxes are then joined and parsed, so "0","2","5","0"
		    // previews 250 grams. The database is not changed here.
		    Button ibUpNumber1 = (Button) dialog.findViewById(R.id.ibUpNumber1);
		    ibUpNumber1.setOnClickListener(new OnClickListener() 
		    {
				@Override
				public void onClick(View v) 
				{
					try
					{
						int DetaleDialogNumber = Integer.valueOf(ietNumber1.getText().toString());
					    int MaxValue = 9;  
					    if(DetaleDialogNumber < MaxValue) DetaleDialogNumber++;
						ietNumber1.setText(String.valueOf(DetaleDialogNumber));
						EditDate(Integer.valueOf(ietNumber1.getText().toString() + ietNumber2.getText().toString() + ietNumber3.getText().toString() + ietNumber4.getText().toString()), 
								dialog, TabId);
					}
					catch(Exception ex){}
				}
			});
		    // Same as the first up button but for the hundreds digit; it also stops at 9 and then
		    // previews the joined value.
		    Button ibUpNumber2 = (Button) dialog.findViewById(R.id.ibUpNumber2);
		    ibUpNumber2.setOnClickListener(new OnClickListener() 
		    {
				@Override
				public void onClick(View v) 
				{
					try
					{
						int DetaleDialogNumber = Integer.valueOf(ietNumber2.getText().toString());
					    int MaxValue = 9;  
					    if(DetaleDialogNumber < MaxValue) DetaleDialogNumber++;
						ietNumber2.setText(String.valueOf(DetaleDialogNumber));
						EditDate(Integer.valueOf(ietNumber1.getText().toString() + ietNumber2.getText().toString() + ietNumber3.getText().toString() + ietNumber4.getText().toString()),
								dialog, TabId);
					}
					catch(Exception ex){}
				}
			});
		    // Same for the tens digit, capped at 9, then previews the joined value.
		    Button ibUpNumber3 = (Button) dialog.findViewById(R.id.ibUpNumber3);
		    ibUpNumber3.setOnClickListener(new OnClickListener() 
		    {
				@Override
				public void onClick(View v) 
				{
					try
					{
						int DetaleDialogNumber = Integer.valueOf(ietNumber3.getText().toString());
					    int MaxValue = 9;  
					    if(DetaleDialogNumber < MaxValue) DetaleDialogNumber++;
						ietNumber3.setText(String.valueOf(DetaleDialogNumber));
						EditDate(Integer.valueOf(ietNumber1.getText().toString() + ietNumber2.getText().toString() + ietNumber3.getText().toString() + ietNumber4.getText().toString()),
								dialog, TabId);
					}
					catch(Exception ex){}
				}
			});
		    // Same for the units digit, capped at 9, then previews the joined value.
		    Button ibUpNumber4 = (Button) dialog.findViewById(R.id.ibUpNumber4);
		    ibUpNumber4.setOnClickListener(new OnClickListener() 
		    {
				@Override
				public void onClick(View v) 
				{
					try
					{
						int DetaleDialogNumber = Integer.valueOf(ietNumber4.getText().toString());
					    int MaxValue = 9;  
					    if(DetaleDialogNumber < MaxValue) DetaleDialogNumber++;
						ietNumber4.setText(String.valueOf(DetaleDialogNumber));
						EditDate(Integer.valueOf(ietNumber1.getText().toString() + ietNumber2.getText().toString() + ietNumber3.getText().toString() + ietNumber4.getText().toString()),
								dialog, TabId);
					}
					catch(Exception ex){}
				}
			});
		    // Down lowers the thousands digit by one and stops at 0, so no digit ever goes
		    // negative. It then previews the joined value.
		    Button ibDownNumber1 = (Button) dialog.findViewById(R.id.ibDownNumber1);
		    ibDownNumber1.setOnClickListener(new OnClickListener() 
		    {
				@Override
				public void onClick(View v) 
				{
					try
					{
						int DetaleDialogNumber = Integer.valueOf(ietNumber1.getText().toString());
					    int MinValue = 0;  
					    if(DetaleDialogNumber > MinValue) DetaleDialogNumber--;
						ietNumber1.setText(String.valueOf(DetaleDialogNumber));
						EditDate(Integer.valueOf(ietNumber1.getText().toString() + ietNumber2.getText().toString() + ietNumber3.getText().toString() + ietNumber4.getText().toString()),
								dialog, TabId);
					}
					catch(Exception ex){}
				}
			});
		    // Same as the first down button for the hundreds digit, floored at 0.
		    Button ibDownNumber2 = (Button) dialog.findViewById(R.id.ibDownNumber2);
		    ibDownNumber2.setOnClickListener(new OnClickListener() 
		    {
				@Override
				public void onClick(View v) 
				{
					try
					{
						int DetaleDialogNumber = Integer.valueOf(ietNumber2.getText().toString());
					    int MinValue = 0;  
					    if(DetaleDialogNumber > MinValue) DetaleDialogNumber--;
						ietNumber2.setText(String.valueOf(DetaleDialogNumber));
						EditDate(Integer.valueOf(ietNumber1.getText().toString() + ietNumber2.getText().toString() + ietNumber3.getText().toString() + ietNumber4.getText().toString()),
								dialog, TabId);
					}
					catch(Exception ex){}
				}
			});
		    // Same for the tens digit, floored at 0.
		    Button ibDownNumber3 = (Button) dialog.findViewById(R.id.ibDownNumber3);
		    ibDownNumber3.setOnClickListener(new OnClickListener() 
		    {
				@Override
				public void onClick(View v) 
				{
					try
					{
						int DetaleDialogNumber = Integer.valueOf(ietNumber3.getText().toString());
					    int MinValue = 0;  
					    if(DetaleDialogNumber > MinValue) DetaleDialogNumber--;
						ietNumber3.setText(String.valueOf(DetaleDialogNumber));
						EditDate(Integer.valueOf(ietNumber1.getText().toString() + ietNumber2.getText().toString() + ietNumber3.getText().toString() + ietNumber4.getText().toString()),
								dialog, TabId);
					}
					catch(Exception ex){}
				}
			});
		    // Same for the units digit, floored at 0.
		    Button ibDownNumber4 = (Button) dialog.findViewById(R.id.ibDownNumber4);
		    ibDownNumber4.setOnClickListener(new OnClickListener() 
		    {
				@Override
				public void onClick(View v) 
				{
					try
					{
						int DetaleDialogNumber = Integer.valueOf(ietNumber4.getText().toString());
					    int MinValue = 0;  
					    if(DetaleDialogNumber > MinValue) DetaleDialogNumber--;
						ietNumber4.setText(String.valueOf(DetaleDialogNumber));
						EditDate(Integer.valueOf(ietNumber1.getText().toString() + ietNumber2.getText().toString() + ietNumber3.getText().toString() + ietNumber4.getText().toString()),
								dialog, TabId);
					}
					catch(Exception ex){}
				}
			});
		    
		    // Only OK saves. It writes the joined four digits as the product's grams, recomputes
		    // that product's row at its list position, then recomputes the Total row in place at
		    // iPositionTotal. Closing the dialog any other way leaves the stored grams unchanged,
		    // because EditDate only reads.
		    Button ibOkProductsDialog = (Button) dialog.findViewById(R.id.ibOkProductsDialog);
		    ibOkProductsDialog.setOnClickListener(new OnClickListener() 
		    {
				@Override
				public void onClick(View v) 
				{
				    int Item = Integer.valueOf(TabId);
				    String Number = ietNumber1.getText().toString() + ietNumber2.getText().toString() + ietNumber3.getText().toString() + ietNumber4.getText().toString();
				    UpdateNumberProduct(TabId, Number);
				    UpdateListView("Update", position, Item);
				    UpdateListView("UpdateTotal", iPositionTotal, 0);
			    
				    dialog.dismiss();
				}
			});	    	    	    
	    	dialog.show();
    	}
    	catch(Exception ex){}
    }
    private void EditDate(int iDate, Dialog dialog, String TabId)
    {
    	// Previews a candidate gram amount without saving it. It shows the amount, then recomputes
    	// the scaled values from iDate instead of the stored number. For example, proteins 12 with
    	// iDate 250 gives 30.0.
    	try
    	{
    		((TextView) dialog.findViewById(R.id.itvNumberDialogNumber)).setText(String.valueOf(iDate));
				        
	    	SQLiteDatabase sql_table_calorii = dbHelper.getWritableDatabase();
	    	Cursor cursorCalorii = 	
			   	 sql_table_calorii.rawQuery(" SELECT round(water * " + iDate + " / 100.0, 1) AS water_f, " + 
			   			 					   "round(proteins * " + iDate + " / 100.0, 1) AS proteins_f, " + 
			   			 					   "round(fats * " + iDate + " / 100.0, 1) AS fats_f, " + 
			   			 					   "round(carbohydrates * " + iDate + " / 100.0, 1) AS carbohydrates_f, " + 
			   			 					   "round(kCal * " + iDate + " / 100.0, 0) AS kCal_f " + 
			   			  "FROM mytablecalories WHERE (pay = 1) and tab_id like '" + TabId.trim() + "'" 
			   			 , null);
	    	if(cursorCalorii.moveToFirst()) 
		    {
		        do 
		        {
		        	try
		        	{
		        		((TextView) dialog.findViewById(R.id.itvWaterDialogNumber)).setText(cursorCalorii.getString(cursorCalorii.getColumnIndex("water_f")));
		        		((TextView) dialog.findViewById(R.id.itvProteinsDialogNumber)).setText(cursorCalorii.getString(cursorCalorii.getColumnIndex("proteins_f")));
		        		((TextView) dialog.findViewById(R.id.itvFatsDialogNumber)).setText(cursorCalorii.getString(cursorCalorii.getColumnIndex("fats_f")));
		        		((TextView) dialog.findViewById(R.id.itvCarbohydratesDialogNumber)).setText(cursorCalorii.getString(cursorCalorii.getColumnIndex("carbohydrates_f")));
		        		((TextView) dialog.findViewById(R.id.itvKCalDialogNumber)).setText(cursorCalorii.getString(cursorCalorii.getColumnIndex("kCal_f")));
		        	}
		        	catch(Exception ex){}
		        }
		        while (cursorCalorii.moveToNext());
		    }
	    	cursorCalorii.close();
	    	
	    	sql_table_calorii.close();	
    	}
    	catch(Exception ex){}
    }
    //****************************************************************************
    //***     UpdateListView(when calculated the value)
    //****************************************************************************
    private void UpdateListView(String Action, int Position, int Item)
    {
    	// Three actions share this method. "Total" appends a new summary row over every pay = 1
    	// row. "UpdateTotal" rewrites the row at Position with that same sum. "Update" rewrites
    	// the row at Position with the sums for the one tab_id in Item. When no row has pay = 1,
    	// SUM returns a single row of nulls.
    	SQLiteDatabase sql_table_calorii = dbHelper.getWritableDatabase();
    	String sql_query = "";
    	if (Action.compareTo("Total") == 0 || Action.compareTo("UpdateTotal") == 0) 
	    {
		    sql_query = " SELECT SUM(water * number / 100.0) AS water, SUM(proteins * number / 100.0) AS proteins, SUM(fats * number / 100.0) AS fats, " +
					    "SUM(carbohydrates * number) / 100.0 AS carbohydrates, SUM(kCal * number / 100.0) AS kCal, SUM(number) number FROM mytablecalories " +
					    "WHERE (pay = 1) ";
	    }
	    else
	    {
	    	// For "Update", an Item of 0 or less leaves the query empty, so nothing is read or
	    	// changed.
	    	if(Item > 0)
	    	{
	    		sql_query = " SELECT SUM(water * number / 100.0) AS water, SUM(proteins * number / 100.0) AS proteins, SUM(fats * number / 100.0) AS fats, " +
			    			"SUM(carbohydrates * number) / 100.0 AS carbohydrates, SUM(kCal * number / 100.0) AS kCal, SUM(number) number FROM mytablecalories " +
	    				  	"WHERE (pay = 1) and tab_id like '" + Item + "'";
	    	}
	    }
    	if(sql_query.length() > 0)
	    {
	    	Cursor cursor_b = sql_table_calorii.rawQuery(sql_query, null);
		    if(cursor_b.moveToFirst()) 
		    {
		    	do
		        {
		    		// Only "Total" adds a row. The other actions edit the map that sAdapterB
		    		// already holds, which is the same map stored in datab.
		    		if(Action.compareTo("Total") == 0) 
		    		{
		    			itemMap = new HashMap<String, Object>();
				        itemMap.clear();
				        		                
		    	  		itemMap.put(ATTRIBUTE_NAME_IMAGE, R.drawable.black);
		    	  		itemMap.put(ATTRIBUTE_NAME_TAB_ID, "");
		    	  		itemMap.put(ATTRIBUTE_NAME_TEXT, localResources.getString(R.string.total));
		    	  		itemMap.put(ATTRIBUTE_NAME_WATER, cursor_b.getString(cursor_b.getColumnIndex("water")));
		    	  		itemMap.put(ATTRIBUTE_NAME_PROTEINS, cursor_b.getString(cursor_b.getColumnIndex("proteins")));
		    	  		itemMap.put(ATTRIBUTE_NAME_FATS, cursor_b.getString(cursor_b.getColumnIndex("fats")));
		    	  		itemMap.put(ATTRIBUTE_NAME_CARBO, cursor_b.getString(cursor_b.getColumnIndex("carbohydrates")));
		    	  		itemMap.put(ATTRIBUTE_NAME_KCAL, cursor_b.getString(cursor_b.getColumnIndex("kCal")));
		    	  		itemMap.put(ATTRIBUTE_NAME_NUMBER, cursor_b.getString(cursor_b.getColumnIndex("number")));
		    	  		itemMap.put(ATTRIBUTE_NAME_WEIGHT, localResources.getString(R.string.weight));
		    	  		
		    	  		datab.add( itemMap);
		    	}
		    	else
		    	{ 
		    		try
		    		{
		    			// This local itemMap hides the field of the same name, so the field is
		    			// left untouched by updates.
		    			@SuppressWarnings("unchecked")
		    			Map<String, Object> itemMap =
		    			(Map<String, Object>) sAdapterB.getItem(Position);
		    	  	
		    			itemMap.put(ATTRIBUTE_NAME_WATER, cursor_b.getString(cursor_b.getColumnIndex("water")));
		    			itemMap.put(ATTRIBUTE_NAME_PROTEINS, cursor_b.getString(cursor_b.getColumnIndex("proteins")));
		    			itemMap.put(ATTRIBUTE_NAME_FATS, cursor_b.getString(cursor_b.getColumnIndex("fats")));
		    			itemMap.put(ATTRIBUTE_NAME_CARBO, cursor_b.getString(cursor_b.getColumnIndex("carbohydrates")));
		    			itemMap.put(ATTRIBUTE_NAME_KCAL, cursor_b.getString(cursor_b.getColumnIndex("kCal")));
		    			itemMap.put(ATTRIBUTE_NAME_NUMBER, cursor_b.getString(cursor_b.getColumnIndex("number")));
		    	  	
		    			sAdapterB.notifyDataSetChanged();
		    		}
		    		catch(Exception ex){}
		    	}
		      }
		      while (cursor_b.moveToNext());
		    }
		    
		    cursor_b.close();
	    }
	    // Closed whether or not a query ran.
	    sql_table_calorii.close();
    }
    //****************************************************************************
    //***     Changes in the database the number of grams
    //****************************************************************************
    private void UpdateNumberProduct(String Item, String Number)
    {
    	// Parses both strings and writes the grams, for example "0150" as 150, keeping pay = 1 for
    	// that tab_id. If either string does not parse, the exception is caught and nothing is
    	// written.
    	try
    	{
    		int it_tab_id = Integer.valueOf(Item);
    		int it_number = Integer.valueOf(Number);
    	
	    	SQLiteDatabase dbTabCalorii_update = dbHelper.getWritableDatabase();
			ContentValues cvTabCalorii_update = new ContentValues();
			
			cvTabCalorii_update.clear(); 
			cvTabCalorii_update.put("tab_id", it_tab_id);
			cvTabCalorii_update.put("number", it_number);
			cvTabCalorii_update.put("pay", 1);
			      	    
			dbTabCalorii_update.update("mytablecalories", cvTabCalorii_update, "tab_id=" + it_tab_id, null);
			dbTabCalorii_update.close();
    	} 
		catch(Exception ex){}
    }
    //****************************************************************************
    //***     Set count product basket button
    //****************************************************************************
    private void setCountProductBasket(ImageButton ibShopBasket)
    {
    	try
    	{
    		// Counts the distinct comp_name and comp_type pairs in myshopbasket and picks the
    		// basket icon from that count. A count of 0 keeps the plain "shop_basket" image,
    		// counts from 1 to 20 use the numbered drawables named below, and anything above 20
    		// uses "shop_basket_not_limit". For example, 3 gives shop_basket_03.
    		SQLiteDatabase sql_shop_basket = dbHelper.getWritableDatabase();
    		Cursor cursorCountProduct= sql_shop_basket.rawQuery("SELECT COUNT(*) CountProduct FROM (SELECT comp_name, comp_type FROM myshopbasket " +
				"GROUP BY comp_name, comp_type) Gr ", null);
    	
    		Bitmap bmpShopBasket = BitmapFactory.decodeResource(getResources(),
    				getResources().getIdentifier("shop_basket", "drawable", getPackageName()));

    		if(cursorCountProduct.moveToFirst()) 
    		{
    			do 
    			{
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 1)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_01", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 2)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_02", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 3)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_03", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 4)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_04", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 5)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_05", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 6)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_06", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 7)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_07", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 8)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_08", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 9)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_09", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 10)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_10", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 11)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_11", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 12)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_12", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 13)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_13", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 14)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_14", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 15)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_15", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 16)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_16", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 17)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_16", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 18)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_17", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 19)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_18", "drawable", getPackageName()));
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) == 20)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_20", "drawable", getPackageName()));
    			
    				if(cursorCountProduct.getInt(cursorCountProduct.getColumnIndex("CountProduct")) > 20)
    					bmpShopBasket = BitmapFactory.decodeResource(getResources(), 
    						getResources().getIdentifier("shop_basket_not_limit", "drawable", getPackageName()));
	    		}
	    		while (cursorCountProduct.moveToNext());
	    	}
    		cursorCountProduct.close();
	    
	    	sql_shop_basket.close();
	    		
			// The icon is set only after the cursor and database are closed. Any earlier exception
			// skips this and leaves the old icon.
			ibShopBasket.setImageBitmap(bmpShopBasket);
    	}
    	catch(Exception ex){}
    }
    //****************************************************************************
    //***     Expandable list
    //****************************************************************************
	ArrayList<ArrayList<RecDescription>> groups;
	/**
	 * Recreated on each LoadFirstExecut over the new groups list.
	 */
	ExpListAdapter sAdapterFull;

    /**
     * One product in the category list, with every value kept as the string read from the cursor:
     * the id and the nutrient values as stored in the row, unscaled.
     */
    public class RecDescription 
    {
    	private String TabId = "";
        private String ProductName = "";
        private String Water = "";
        private String Proteins = "";
        private String Fats = "";
        private String Carbohydrates = "";
        private String KCal = "";
        private String Description = "";
        
        public String getTabId() 
        {
        	return TabId;
        }

        public void setTabId(String value) 
        {
        	TabId = value;
        }
        
        public String getProductName() 
        {
        	return ProductName;
        }

        public void setProductName(String value) 
        {
        	ProductName = value;
        }
        
        public String getWater()
        {
           return Water;
        }

        public void setWater(String value) 
        {
        	Water = value;
        }
        
        public String getProteins()
        {
           return Proteins;
        }

        public void setProteins(String value) 
        {
        	Proteins = value;
        }
        
        public String getFats()
        {
           return Fats;
        }

        public void setFats(String value) 
        {
        	Fats = value;
        }
        
        public String getCarbohydrates()
        {
           return Carbohydrates;
        }

        public void setCarbohydrates(String value) 
        {
        	Carbohydrates = value;
        }
        
        public String getKCal()
        {
           return KCal;
        }

        public void setKCal(String value) 
        {
        	KCal = value;
        }
        
        public String getDescription()
        {
           return Description;
        }

        public void setDescription(String value) 
        {
        	Description = value;
        }
        
        /**
         * Arguments are taken in the order id, name, water, proteins, fats, carbohydrates, kCal,
         * description. That is the order LoadFirstExecut passes them in.
         */
        public RecDescription(String TabIdRecipes, String ProductNameRecipes, String WaterRecipes, String ProteinsRecipes, String FatsRecipes, String CarbohydratesRecipes, String KCalRecipes, String DescriptionRecipes)
        {
        	TabId = TabIdRecipes;
        	ProductName = ProductNameRecipes;
        	Water = WaterRecipes;
        	Proteins = ProteinsRecipes;
        	Fats = FatsRecipes;
        	Carbohydrates = CarbohydratesRecipes;
        	KCal = KCalRecipes;
        	Description = DescriptionRecipes;
        }
    }

    /**
     * Serves the category lists to the ExpandableListView. Children come from the groups list it
     * was given; headers come from the activity's mGroupList, so both must be rebuilt together.
     */
    public class ExpListAdapter extends BaseExpandableListAdapter 
    {
		private Context mContext;
		private ArrayList<ArrayList<RecDescription>> mGroups;
		DBHelper dbHelper;

		/**
		 * Stores the list reference passed in, so it reads whatever groups held when
		 * LoadFirstExecut built it.
		 */
		public ExpListAdapter(Context context, ArrayList<ArrayList<RecDescription>> groups) {
			mContext = context;
			mGroups = groups;
		}

		@Override
		public int getGroupCount() {
			return mGroups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mGroups.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mGroups.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mGroups.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions. They only identify rows within the current data, which is
			// replaced as a whole on each load.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Inflates a header view only when no recycled view is offered.
			if (convertView == null) {
				LayoutInflater inflater =
		            (LayoutInflater) mContext
		               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.group_view, null);
			}
			TextView textGroup = (TextView) convertView.findViewById(R.id.textGroup);
			// The label is taken from the activity's array at the same index as the group list.
			textGroup.setText(mGroupList[groupPosition]);

			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) 
		{
				if (convertView == null) 
				{
					LayoutInflater inflater =
						(LayoutInflater) mContext
					   	.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Children reuse the calculator row layout. The gram count and weight label
					// are hidden below, since category rows are not scaled.
					convertView = inflater.inflate(R.layout.item_table_calorii, null);
				}
				RecDescription element = mGroups.get(groupPosition).get(childPosition);
			
				final String TabId = element.getTabId();
			
				LinearLayout illTableCaloriiV = (LinearLayout) convertView.findViewById(R.id.illTableCaloriiV);
				// Clears any background on the row container; views can be recycled, so each bind
				// sets the row's look again.
				illTableCaloriiV.setBackgroundDrawable(null);

				TextView itvNameProduct = (TextView) convertView.findViewById(R.id.itvNameProduct);
				itvNameProduct.setText(element.getProductName());
			
				TextView itvNumberProduct = (TextView) convertView.findViewById(R.id.itvNumberProduct);
				itvNumberProduct.setVisibility(View.GONE);
				TextView itvWeightProduct = (TextView) convertView.findViewById(R.id.itvWeightProduct);
				itvWeightProduct.setVisibility(View.GONE);
			
				TextView itvTabIdTableCalorii = (TextView) convertView.findViewById(R.id.itvTabIdTableCalorii);
				itvTabIdTableCalorii.setText(element.getTabId());
				TextView itvWaterTableCalorii = (TextView) convertView.findViewById(R.id.itvWaterTableCalorii);
				itvWaterTableCalorii.setText(element.getWater());
				TextView itvProteinsTableCalorii = (TextView) convertView.findViewById(R.id.itvProteinsTableCalorii);
				itvProteinsTableCalorii.setText(element.getProteins());
				TextView itvFatsTableCalorii = (TextView) convertView.findViewById(R.id.itvFatsTableCalorii);
				itvFatsTableCalorii.setText(element.getFats());
				TextView itvCarbohydratesTableCalorii = (TextView) convertView.findViewById(R.id.itvCarbohydratesTableCalorii);
				itvCarbohydratesTableCalorii.setText(element.getCarbohydrates());
				TextView itvKCalTableCalorii = (TextView) convertView.findViewById(R.id.itvKCalTableCalorii);
				itvKCalTableCalorii.setText(element.getKCal());

				ImageView iivImgProduct = (ImageView) convertView.findViewById(R.id.iivImgProduct);
				Bitmap bmpProduct = null;
				try
				{
					// Same "tc_" plus four-digit id icon lookup as the calculator list. If
					// decoding by that name throws, it falls back to the black drawable.
					bmpProduct = BitmapFactory.decodeResource(getResources(),
				   		getResources().getIdentifier("tc_" + String.format("%04d", Integer.valueOf(element.getTabId())), "drawable", getPackageName()));
				}
				catch(Exception ex)
				{
					bmpProduct = BitmapFactory.decodeResource(getResources(), R.drawable.black);
				}
				iivImgProduct.setImageBitmap(bmpProduct);
			
			return convertView;			
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable, or the onChildClick handler that adds products would
			// not fire.
			return true;
		}
	}
}
