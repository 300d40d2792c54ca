/*
 * Shows a calorie table from the local SQLite table mytablecalories as an expandable list, with
 * one group per category holding that category's products. The user can filter the list by a
 * search phrase and tap a product to mark it for the calculator. onCreate wires the views and
 * calls VisibleOrGonePub, which decides from saved preferences whether to load a banner ad. It
 * then calls LoadDateToListView, which picks the UI language, runs a grouped count query and then
 * one product query per non-empty category. That method fills mGroupList, mChildList and
 * mProducts, which the inner ExpListAdapter and the child-click handler both read, so all three
 * are rebuilt together on every load.
 */
package com.evralia.recipes.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evralia.recipes.R;
import com.evralia.recipes.other.DBHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class PhoneProductsActivity extends Activity implements View.OnClickListener {

	/**
	 * Static, so shared by every instance of the activity; isLanguage is reread from preferences
	 * on each list load and the three ad fields are reread on each VisibleOrGonePub call.
	 */
	public static String isLanguage = "";
	public static boolean isViewPub = true;
	public static String isViewPubDay = "";
	public static int isCountViewPubDay = 0;

	DBHelper dbHelper;
	Resources localResources;
	AdView adView;
	LinearLayout llAdsPubProducts;

	TextView tvAppNameProducts;
	ImageButton ibBackProducts, ibSearchProductProducts;
	TextView tvListProducts, tvWaterProducts, tvProteinsProducts, tvFatsProducts, tvCarbohydratesProducts, tvKCalProducts;
	EditText etSearchProducts;
	TextView tvInfoProducts;

	ExpListAdapter sAdapterProducts;
	/**
	 * Filled by LoadDateToListView: mGroupList holds group labels by group index, mChildList holds
	 * each child's tab_id string by [group][row], and mProducts holds product fields by
	 * [tab_id][1..6], so group counts, rows and tab_id values must stay below 300.
	 */
	private String[] mGroupList;
	private String[][] mChildList;
	private String[][] mProducts;

	final String ATTRIBUTE_NAME_TAB_ID = "tab_id";
	final String ATTRIBUTE_NAME_TEXT = "product";
	final String ATTRIBUTE_NAME_WATER = "water";
	final String ATTRIBUTE_NAME_PROTEINS = "proteins";
	final String ATTRIBUTE_NAME_FATS = "fats";
	final String ATTRIBUTE_NAME_CARBO = "cardbo";
	final String ATTRIBUTE_NAME_KCAL = "kcal";
	final String ATTRIBUTE_NAME_NUMBER = "number";
	final String ATTRIBUTE_NAME_IMAGE = "image";

	Map<String, Object> mc;
	ArrayList<Map<String, Object>> datac = new ArrayList<Map<String, Object>>();

	ArrayList<Map<String, Object>> datat = new ArrayList<Map<String, Object>>();
	Map<String, Object> mt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_phone_products);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		dbHelper = new DBHelper(this);

		tvAppNameProducts = (TextView)findViewById(R.id.itvAppNameProducts);

		ibBackProducts = (ImageButton)findViewById(R.id.iibBackProducts);
		ibSearchProductProducts = (ImageButton)findViewById(R.id.iibSearchProducts);

		tvListProducts = (TextView)findViewById(R.id.itvListProducts);
		tvWaterProducts = (TextView)findViewById(R.id.itvWaterProducts);
		tvProteinsProducts = (TextView)findViewById(R.id.itvProteinsProducts);
		tvFatsProducts = (TextView)findViewById(R.id.itvFatsProducts);
		tvCarbohydratesProducts = (TextView)findViewById(R.id.itvCarbohydratesProducts);
		tvKCalProducts = (TextView)findViewById(R.id.itvKCalProducts);
		etSearchProducts = (EditText)findViewById(R.id.ietSearchProducts);
		tvInfoProducts = (TextView)findViewById(R.id.itvInfoProducts);

		llAdsPubProducts = (LinearLayout)findViewById(R.id.illAdsPubProducts);

		ibBackProducts.setOnClickListener(this);
		ibSearchProductProducts.setOnClickListener(this);

		// Hidden until the search button shows it; the watcher below fires on every edit,
		// including the clearing done when the box is hidden again.
		etSearchProducts.setVisibility(View.GONE);

		etSearchProducts.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Rebuilds the whole list from the database, so each keystroke runs one count
				// query plus one query per category with matches.
				LoadDateToListView();
			}
		});

		// onResume calls this again, so on first start the ad decision runs twice.
		VisibleOrGonePub();

		LoadDateToListView();

	}

	public void VisibleOrGonePub() {
		try {

			Calendar c = Calendar.getInstance();
			// Eight-digit day key, so two equal strings mean the same calendar day and compareTo
			// can test equality.
			@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String strDate = sdf.format(c.getTime());

			SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
			isViewPub = prefs.getBoolean("isViewPub", true);
			isViewPubDay = prefs.getString("isViewPubDay", "");
			isCountViewPubDay = prefs.getInt("isCountViewPubDay", 0);

			// Ads are suppressed only when the stored day equals today and that day's stored count
			// is at least 1; an empty stored day skips the check and keeps the saved isViewPub.
			if (isViewPubDay.length() > 0 && strDate.compareTo(isViewPubDay) == 0) {
				if (isCountViewPubDay >= 1) {
					isViewPub = false;
				}
			}

			if (isViewPub) {
				// The container stays hidden until onAdLoaded shows it, so a failed load leaves no
				// empty ad space.
				llAdsPubProducts.setVisibility(View.GONE);

				adView = (AdView) findViewById(R.id.iAdViewProducts);
				AdRequest adRequest = new AdRequest.Builder().build();

				adView.loadAd(adRequest);
				adView.setAdListener(new AdListener() {
					public void onAdLoaded() {
						llAdsPubProducts.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAdClosed() {

						llAdsPubProducts.setVisibility(View.GONE);

						if (adView != null) {
							adView.destroy();
						}

						// Persisted so later calls read false and skip loading ads; only isViewPub
						// is written here, not the day or the count.
						isViewPub = false;

						SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor e = prefs.edit();
						e.putBoolean("isViewPub", isViewPub);
						e.commit();
					}

					public void onAdLeftApplication() { }
				});

			} else {
				llAdsPubProducts.setVisibility(View.GONE);
			}

		} catch (Exception ex) {
		}

	}

	private void LoadDateToListView() {
		
		//Загрузка языка
		Locale locDef;
		locDef = getResources().getConfiguration().locale;
		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// A saved language wins; otherwise the first two letters of the device locale are used,
		// e.g. a locale string en_US gives en.
		isLanguage = prefs.getString("isLanguage", locDef.toString().substring(0, 2).toLowerCase());

		Resources res = this.getResources();
		Locale locale = new Locale(isLanguage);
		// Changes the process-wide default locale, not just this screen; localResources built
		// below is what every label, query branch and toast in this class reads strings from.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		localResources = new Resources(res.getAssets(), res.getDisplayMetrics(), config);

		tvAppNameProducts.setText(localResources.getString(R.string.table_calorii));
		tvListProducts.setText(localResources.getString(R.string.list_products));
		tvWaterProducts.setText(localResources.getString(R.string.water));
		tvProteinsProducts.setText(localResources.getString(R.string.proteins));
		tvFatsProducts.setText(localResources.getString(R.string.fats));
		tvCarbohydratesProducts.setText(localResources.getString(R.string.carbohydrates));
		tvKCalProducts.setText(localResources.getString(R.string.kcal));
		tvInfoProducts.setText(localResources.getString(R.string.info));

		final ExpandableListView elvProducts = (ExpandableListView) findViewById(R.id.ielvProducts);

		final ArrayList groupData = new ArrayList();

		// New arrays on every call, so nothing from a previous search survives into the rebuilt
		// adapter.
		mGroupList = new String[300];
		mChildList = new String[300][300];
		mProducts = new String[300][300];

		String query = "";
		String[] queryArgs = null;

		try {
			
			// The trimmed, lowercased phrase is wrapped for a substring match, e.g. "  Apple "
			// becomes "%apple%"; the Russian branch matches it against product_ru_lower because
			// the pattern is lowercase.
			if (etSearchProducts.getText().toString().trim().length() > 0) {
			queryArgs = new String[]{"%" + etSearchProducts.getText().toString().trim().toLowerCase() + "%"};
			if (localResources.getString(R.string.language).compareTo("en") == 0) {
				// count(case when … then … end) counts only matching rows because count skips
				// NULLs, so every category still comes back, with 0 where none of its products
				// match.
				query = "SELECT " +
						"category_en category, " +
						"count(case when product_en like ? then product_en end) сount_product " +
						"FROM mytablecalories " +
						"WHERE (pay = 0 or pay is null) and length(category_en) > 0 " +
						"GROUP BY category_en " +
						"ORDER BY category_en";
			} else {
				query = "SELECT " +
						"category_ru category, " +
						"count(case when product_ru_lower like ? then product_ru_lower end) сount_product " +
						"FROM mytablecalories " +
						"WHERE (pay = 0 or pay is null) and length(category_ru) > 0 " +
						"GROUP BY category_ru " +
						"ORDER BY category_ru";
			}
			} else {
				// Without a search phrase every row of each category is counted.
				if (localResources.getString(R.string.language).compareTo("en") == 0) {
					query = "SELECT " +
							"category_en category, " +
							"count(*) сount_product " +
							"FROM mytablecalories " +
							"WHERE (pay = 0 or pay is null) and length(category_en) > 0 " +
							"GROUP BY category_en " +
							"ORDER BY category_en";
				} else {
					query = "SELECT " +
							"category_ru category, " +
							"count(*) сount_product " +
							"FROM mytablecalories " +
							"WHERE (pay = 0 or pay is null) and length(category_ru) > 0 " +
							"GROUP BY category_ru " +
							"ORDER BY category_ru";
				}
			}
		} catch (Exception ex) {
		}

		// Opened through the helper; onStop closes the helper and AddProductToCalc closes this
		// database, so each load opens it again here.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = db.rawQuery(query, queryArgs);

		int countColumn;
		// The alias text must match the one in the queries above exactly, character for character,
		// or getColumnIndex returns -1.
		countColumn = c.getColumnIndex("сount_product");

		int row = 0;
		int col = 0;

		int categoryColumn;
		categoryColumn = c.getColumnIndex("category");
		int tabIdColumn;
		String[] childArgs;

		if (c.moveToFirst()) {
			do {
				// Zero-count categories are skipped without advancing col, so col stays equal to
				// the group's index in groupData and therefore to the list's groupPosition.
				if (c.getInt(countColumn) > 0) {
					if (etSearchProducts.getText().toString().trim().length() > 0) {
						childArgs = new String[]{c.getString(categoryColumn), "%" + etSearchProducts.getText().toString().trim().toLowerCase() + "%"};
						if (localResources.getString(R.string.language).compareTo("en") == 0) {
							// The category name is passed as a LIKE pattern with no wildcards
							// added, so it selects rows whose category matches that name.
							query = "SELECT * FROM mytablecalories WHERE category_en like ? and (product_en like ?) and (pay = 0 or pay is null) and length(category_en) > 0 ORDER BY product_en";
						} else {
							query = "SELECT * FROM mytablecalories WHERE category_ru like ? and (product_ru_lower like ?) and (pay = 0 or pay is null) and length(category_ru) > 0 ORDER BY product_ru";
						}
					} else {
						childArgs = new String[]{c.getString(categoryColumn)};
						if (localResources.getString(R.string.language).compareTo("en") == 0) {
							query = "SELECT * FROM mytablecalories WHERE category_en like ? and (pay = 0 or pay is null) and length(category_en) > 0 ORDER BY product_en";
						} else {
							query = "SELECT * FROM mytablecalories WHERE category_ru like ? and (pay = 0 or pay is null) and length(category_ru) > 0 ORDER BY product_ru";
						}
					}

					row = 0;

					// The count is right-aligned to width 3, e.g. count 7 and category Fruit give
					// "(   7 ) Fruit".
					mGroupList[col] = "( " + String.format("%3d", Integer.valueOf(c.getString(countColumn))) + " ) " + c.getString(categoryColumn);

					Cursor tl = db.rawQuery(query, childArgs);
					tabIdColumn = tl.getColumnIndex("tab_id");
					int ID;

					final ArrayList childDataItem = new ArrayList();

					if (tl.moveToFirst()) {
						do {

							// tab_id itself is the row index into mProducts; slot 0 of each row is
							// never written, and slots 1 to 6 hold name, water, proteins, fats,
							// carbohydrates and kCal.
							ID = Integer.valueOf(tl.getString(tabIdColumn));

							if (localResources.getString(R.string.language).compareTo("en") == 0) {
								mProducts[ID][1] = tl.getString(tl.getColumnIndex("product_en"));
							} else {
								mProducts[ID][1] = tl.getString(tl.getColumnIndex("product_ru"));
							}
							mProducts[ID][2] = tl.getString(tl.getColumnIndex("water"));
							mProducts[ID][3] = tl.getString(tl.getColumnIndex("proteins"));
							mProducts[ID][4] = tl.getString(tl.getColumnIndex("fats"));
							mProducts[ID][5] = tl.getString(tl.getColumnIndex("carbohydrates"));
							mProducts[ID][6] = tl.getString(tl.getColumnIndex("kCal"));

							// Stored by the same [group][row] position the list reports on a tap,
							// which is how the click handler finds the tab_id.
							mChildList[col][row] = tl.getString(tabIdColumn);

							childDataItem.add(tl.getString(tabIdColumn));
							row++;

						} while (tl.moveToNext());
					}

					// Added in the same order as mGroupList, so adapter groups and labels line up.
					groupData.add(childDataItem);

					tl.close();
					col++;

				}
			} while (c.moveToNext());
		}
		c.close();
		
		// The adapter holds only groupData; labels and product fields come from the outer arrays
		// filled above.
		sAdapterProducts = new ExpListAdapter(getApplicationContext(), groupData);
		elvProducts.setAdapter(sAdapterProducts);
		
		elvProducts.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                // Returning false leaves the default expand and collapse behaviour in place.
                return false;
            }
        });

		elvProducts.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				// Hands over the tapped row's tab_id string, looked up by the same positions used
				// when the list was built.
				AddProductToCalc(mChildList[groupPosition][childPosition]);

				return false;
			}
		});

	}

	/**
	 * Groups are lists of tab_id strings; each view is built by looking those ids up in the outer
	 * mGroupList and mProducts arrays, so the adapter shows stale text if those arrays are
	 * replaced without a new adapter.
	 */
	public class ExpListAdapter extends BaseExpandableListAdapter {
		private ArrayList<ArrayList<String >> mGroups;
		private Context mContext;

		public ExpListAdapter (Context context, ArrayList<ArrayList<String >> groups) {
			mContext = context;
			mGroups = groups;
		}

		@Override
		public int getGroupCount() { return mGroups.size(); }

		@Override
		public int getChildrenCount(int groupPosition) { return mGroups.get(groupPosition).size(); }

		@Override
		public Object getGroup(int groupPosition) { return mGroups.get(groupPosition); }

		@Override
		public Object getChild(int groupPosition, int childPosition) { return mGroups.get(groupPosition).get(childPosition); }

		@Override
		public long getGroupId(int groupPosition) { return groupPosition; }

		@Override
		public long getChildId(int groupPosition, int childPosition) { return childPosition; }

		@Override
		public boolean hasStableIds() { return true; }

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.group_view, null);
			}

			TextView tvGroupText = (TextView) v.findViewById(R.id.textGroup);
			tvGroupText.setText(mGroupList[groupPosition]);

			return v;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.item_table_calorii, null);
			}

			// The child value is the tab_id string, parsed back to the index used for mProducts
			// and the image name.
			int numRow = Integer.valueOf(mGroups.get(groupPosition).get(childPosition));

			TextView tvTabId = (TextView) v.findViewById(R.id.itvTabIdTableCalorii);
			tvTabId.setText(String.valueOf(numRow));
			// The id is kept on the view but not shown, as is the number field below.
			tvTabId.setVisibility(View.GONE);

			TextView tvNumb = (TextView) v.findViewById(R.id.itvNumberProduct);
			tvNumb.setVisibility(View.GONE);

			TextView tvProduct = (TextView) v.findViewById(R.id.itvNameProduct);
			tvProduct.setText(mProducts[numRow][1]);

			TextView tvWater = (TextView) v.findViewById(R.id.itvWaterTableCalorii);
			tvWater.setText(mProducts[numRow][2]);

			TextView tvProteins = (TextView) v.findViewById(R.id.itvProteinsTableCalorii);
			tvProteins.setText(mProducts[numRow][3]);

			TextView tvFats = (TextView) v.findViewById(R.id.itvFatsTableCalorii);
			tvFats.setText(mProducts[numRow][4]);

			TextView tvCarbohohydrates = (TextView) v.findViewById(R.id.itvCarbohydratesTableCalorii);
			tvCarbohohydrates.setText(mProducts[numRow][5]);

			TextView tvkCal = (TextView) v.findViewById(R.id.itvKCalTableCalorii);
			tvkCal.setText(mProducts[numRow][6]);

			TextView tvWeightProduct = (TextView) v.findViewById(R.id.itvWeightProduct);
			tvWeightProduct.setText("");

			Bitmap icon;
			ImageView ImgProduct = (ImageView) v.findViewById(R.id.iivImgProduct);
			try {
				// The drawable name is tc_ plus the id padded to four digits, e.g. id 42 gives
				// tc_0042; if no such drawable exists, either a null bitmap or an exception leads
				// to the black drawable.
				icon = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("tc_" + String.format("%04d", numRow), "drawable", getPackageName()));
				if (icon == null)
					icon = BitmapFactory.decodeResource(getResources(), R.drawable.black);
			} catch (Exception ex) {
				icon = BitmapFactory.decodeResource(getResources(), R.drawable.black);
			}
			ImgProduct.setImageBitmap(icon);
			return v;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }

	}

	@Override
	public void onBackPressed() {
		finish();
		// Applied after finish so the closing uses the slide-right animation; the back button in
		// onClick does the same.
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	protected void onStop() {
		try {
			// Closing the helper here is undone by the next getWritableDatabase call, which
			// reopens it.
			dbHelper.close();
		} catch (Exception ex) {
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Releases the ad view if one was loaded; adView stays null when ads were suppressed.
		if (adView != null) adView.destroy();
		try {
			System.gc();
		} catch (Exception ex) {
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iibBackProducts:
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				break;

			case R.id.iibSearchProducts:
				// Hiding also clears the text, which fires the watcher and reloads the unfiltered
				// list.
				if (etSearchProducts.getVisibility() == View.VISIBLE) {
					etSearchProducts.setVisibility(View.GONE);
					etSearchProducts.setText("");
				} else {
					etSearchProducts.setVisibility(View.VISIBLE);
				}
				break;

		}
	}

	@Override
	protected void onResume() {
		try {

			// Rechecks the ad decision on every return to the screen, so a day change or a closed
			// ad takes effect without restarting.
			VisibleOrGonePub();

		} catch (Exception ex) {
		}
		super.onResume();
	}

	public void AddProductToCalc(String sID) {
		try {
			// A non-numeric id throws here and the whole update is silently skipped by the catch.
			int ID = Integer.valueOf(sID);

			SQLiteDatabase db = dbHelper.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.clear();
			cv.put("tab_id", ID);
			cv.put("number", 0);
			// Setting pay to 1 moves the row out of every list query, which only take pay 0 or
			// NULL, so the product disappears on the next rebuild.
			cv.put("pay", 1);

			// The where clause is built from the parsed int, so only digits reach the SQL.
			db.update("mytablecalories", cv, "tab_id=" + ID, null);
			db.close();

			Toast mToast;

			// Uses the resources from the last list load, which onCreate has already run before
			// any tap can happen.
			mToast = Toast.makeText(this, localResources.getString(R.string.add_products_to_calc), Toast.LENGTH_LONG);
			mToast.show();

		} catch (Exception ex) {
		}
	}

}
