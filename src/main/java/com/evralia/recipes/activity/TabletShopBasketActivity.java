/*
 * Runs a landscape shopping-basket screen over the myshopbasket table. It shows products still to
 * buy (pay 0) and bought products (pay 1) in two lists. LoadFirstExecut reads both groups from the
 * database into the row lists datasb and datab, which back two SimpleAdapters. Row clicks then
 * move entries between those lists in memory and mirror each move in the table through setTypePay.
 * The add button and the edit mode open ShowDialogAddEditProduct, whose save writes through
 * setTypePay and reloads both lists. An empty list shows one placeholder row with empty ids, which
 * moves and clears remove or add back, while VisibleOrGonePub decides from stored preferences
 * whether the two ad banners load.
 */
package com.evralia.recipes.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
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
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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
 * Handles its own button clicks in onClick, while each of the two lists gets a separate item
 * listener in onCreate.
 */
public class TabletShopBasketActivity extends Activity implements View.OnClickListener {

    /**
     * Keys of every row map. Both adapters bind them to the item_composition views by index, so
     * one map fills one list row. Placeholder rows lack the shop key and hold empty strings as
     * ids.
     */
    final String ATTRIBUTE_NAME_REC_ID = "rec_id";
    final String ATTRIBUTE_NAME_COMP_ID = "comp_id";
    final String ATTRIBUTE_NAME_TYPE = "type";
    final String ATTRIBUTE_NAME_COUNT = "count";
    final String ATTRIBUTE_NAME_TEXT = "text";
    final String ATTRIBUTE_NAME_TEXT_ADD = "text_add";
    final String ATTRIBUTE_NAME_SHOP = "shop";

    TextView tvNameAppTabShopBasket;
    ImageButton ibBackTabShopBasket;
    ImageButton ibOurColectioTabShopBasket;
    ImageButton ibTableTabShopBasket;
    ScrollView ScrollViewPrepar;
    ImageButton ibAddTabShopBasket;
    TextView tvSelectProductTabShopBasket;
    ImageButton ibMinusTabShopBasket;
    ImageButton ibFullTrashTabShopBasket;
    TextView tvNeedBuyTabShopBasket;
    ListView lvNeedBuyTabShopBasket;
    ListView lvBoughtTabShopBasket;
    TextView tvBoughtTabShopBasket;
    Button bClearAllPurchasedTabShopBasket;
    ImageView ivCookWithLoveTabShopBasket;
    LinearLayout llAdsPubTabShopBasket;
    LinearLayout llAdsPubLeaderBoardTabShopBasket;
    AdView adViewMF;
    AdView adViewMFL;
    Resources localResources;
    /**
     * Last row maps built by the loading and clearing code; the item listeners use locals of the
     * same names instead.
     */
    Map<String, Object> msb;
    Map<String, Object> mb;
    /**
     * Backing lists of the two adapters, which keep references to these very objects. Changes are
     * therefore made in place with clear, add and remove, each followed by notifyDataSetChanged;
     * assigning a new list to these fields would leave the shown lists unchanged.
     */
    ArrayList<Map<String, Object>> datasb = new ArrayList<Map<String, Object>>();
    ArrayList<Map<String, Object>> datab = new ArrayList<Map<String, Object>>();
    SimpleAdapter sAdapterSB;
    SimpleAdapter sAdapterB;

    /**
     * Static, so these values last for the whole process and are shared by every instance of the
     * activity. VisibleOrGonePub reloads them from preferences on each call.
     */
    public static String isLanguage = "";
    public static boolean isViewPub = true;
    public static String isViewPubDay = "";
    public static int isCountViewPubDay = 0;
    DBHelper dbHelper;

    /**
     * Sets up the window, opens the database helper, binds views and listeners, then settles the
     * ads and fills both lists. requestWindowFeature must come before setContentView, as the
     * platform requires.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences SPref = this.getSharedPreferences(this.getPackageName() + "_preferences", MODE_PRIVATE);
        isLanguage = SPref.getString("isLanguage", "en");

        // If the helper cannot be built, only an alert appears and onCreate returns before
        // setContentView, so no view field is bound. The alert's button finishes the activity.
        try {
            dbHelper = new DBHelper(this);
        } catch (Exception er) {
            // Localized strings are tried first; the plain-text alert is the fallback when that
            // lookup or dialog throws.
            try {
                createAndShowDialog(this.getString(R.string.sql_lite_exception), this.getString(R.string.recommendation));
            } catch (Exception e) {
                createAndShowDialog("Restart the application", "Updating.");
            }
            return;
        }

        setContentView(R.layout.tablet_shop_basket);
        tvNameAppTabShopBasket = (TextView) findViewById(R.id.itvNameAppTabShopBasket);
        ibBackTabShopBasket = (ImageButton) findViewById(R.id.iibBackTabShopBasket);
        ibOurColectioTabShopBasket = (ImageButton) findViewById(R.id.iibOurColectioTabShopBasket);
        ibTableTabShopBasket = (ImageButton) findViewById(R.id.iibTableTabShopBasket);
        ScrollViewPrepar = (ScrollView) findViewById(R.id.isvTabShopBasket);
        ibAddTabShopBasket = (ImageButton) findViewById(R.id.iibAddTabShopBasket);
        ibMinusTabShopBasket = (ImageButton) findViewById(R.id.iibMinusTabShopBasket);
        ibFullTrashTabShopBasket = (ImageButton) findViewById(R.id.iibFullTrashTabShopBasket);
        tvSelectProductTabShopBasket = (TextView) findViewById(R.id.itvSelectProductTabShopBasket);
        tvNeedBuyTabShopBasket = (TextView) findViewById(R.id.itvNeedBuyTabShopBasket);
        lvNeedBuyTabShopBasket = (ListView) findViewById(R.id.ilvNeedBuyTabShopBasket);
        tvBoughtTabShopBasket = (TextView) findViewById(R.id.itvBoughtTabShopBasket);
        lvBoughtTabShopBasket = (ListView) findViewById(R.id.ilvBoughtTabShopBasket);
        bClearAllPurchasedTabShopBasket = (Button) findViewById(R.id.ibClearAllPurchasedTabShopBasket);
        ivCookWithLoveTabShopBasket = (ImageView) findViewById(R.id.iivCookWithLoveTabShopBasket);
        llAdsPubTabShopBasket = (LinearLayout) findViewById(R.id.illAdsPubTabShopBasket);
        llAdsPubLeaderBoardTabShopBasket = (LinearLayout) findViewById(R.id.illAdsPubLeaderBoardTabShopBasket);

        ibBackTabShopBasket.setOnClickListener(this);
        ibOurColectioTabShopBasket.setOnClickListener(this);
        ibTableTabShopBasket.setOnClickListener(this);
        ibAddTabShopBasket.setOnClickListener(this);
        ibMinusTabShopBasket.setOnClickListener(this);
        ibFullTrashTabShopBasket.setOnClickListener(this);
        bClearAllPurchasedTabShopBasket.setOnClickListener(this);

        // A click on a to-buy row either moves it to the bought list or, in edit mode, opens the
        // product editor. The row's icon decides which.
        lvNeedBuyTabShopBasket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                try {
                    Map<String, Object> msb;
                    msb = (Map<String, Object>) sAdapterSB.getItem(arg2);
                    String rec_id = msb.get(ATTRIBUTE_NAME_REC_ID).toString();
                    String comp_id = msb.get(ATTRIBUTE_NAME_COMP_ID).toString();
                    String name = msb.get(ATTRIBUTE_NAME_TEXT).toString();
                    String quantity = msb.get(ATTRIBUTE_NAME_COUNT).toString();
                    String measure = msb.get(ATTRIBUTE_NAME_TYPE).toString();

                    // The shop value holds a drawable id, and its resource entry name gives the
                    // mode: shop_basket_add rows move to bought, while edit rows, set by the minus
                    // button, open the editor. The placeholder has no shop value, so a click on it
                    // throws here, and the empty catch leaves both lists as they were.
                    String shop = TabletShopBasketActivity.this.getResources().getResourceEntryName(Integer.valueOf(msb.get(ATTRIBUTE_NAME_SHOP).toString()));
                    Map<String, Object> mb;
                    // Only the first bought row is read, to learn whether that list holds just the
                    // placeholder, whose ids are empty strings.
                    mb = (Map<String, Object>) sAdapterB.getItem(0);
                    String rec_id_b = mb.get(ATTRIBUTE_NAME_REC_ID).toString();
                    String comp_id_b = mb.get(ATTRIBUTE_NAME_COMP_ID).toString();

                    if (rec_id.length() > 0 && comp_id.length() > 0) {
                        if (shop.compareTo("shop_basket_add") == 0) {
                            //don't edit
                            datasb.remove(arg2);
                            if (lvNeedBuyTabShopBasket.getAdapter().getCount() == 0) {
                                msb = new HashMap<String, Object>();
                                msb.clear();
                                msb.put(ATTRIBUTE_NAME_TEXT, "");
                                msb.put(ATTRIBUTE_NAME_TEXT_ADD, "");
                                msb.put(ATTRIBUTE_NAME_REC_ID, "");
                                msb.put(ATTRIBUTE_NAME_COMP_ID, "");
                                msb.put(ATTRIBUTE_NAME_COUNT, localResources.getString(R.string.the_list_is_empty));
                                msb.put(ATTRIBUTE_NAME_TYPE, "");
                                datasb.add(msb);
                            }
                            sAdapterSB.notifyDataSetChanged();
                            Utility.setListViewHeightBasedOnChildren((ListView) TabletShopBasketActivity.this.findViewById(R.id.ilvNeedBuyTabShopBasket));

                            // The moved row gets the refresh icon that bought rows carry. Its
                            // count is the summed string from the list, such as 1.5.
                            mb = new HashMap<String, Object>();
                            mb.put(ATTRIBUTE_NAME_REC_ID, rec_id);
                            mb.put(ATTRIBUTE_NAME_COMP_ID, comp_id);
                            mb.put(ATTRIBUTE_NAME_TEXT, name);
                            mb.put(ATTRIBUTE_NAME_TEXT_ADD, "");
                            mb.put(ATTRIBUTE_NAME_COUNT, quantity);
                            mb.put(ATTRIBUTE_NAME_TYPE, measure);
                            mb.put(ATTRIBUTE_NAME_SHOP, R.drawable.refresh);

                            // If the bought list showed only the placeholder, that row is dropped
                            // before the real one is appended.
                            if (rec_id_b.length() == 0 && comp_id_b.length() == 0) {
                                datab.remove(0);
                            }
                            datab.add(mb);
                            sAdapterB.notifyDataSetChanged();
                            Utility.setListViewHeightBasedOnChildren((ListView) TabletShopBasketActivity.this.findViewById(R.id.ilvBoughtTabShopBasket));
                            // With pay 1 and add false, every stored row of this name and measure
                            // that is still unbought becomes bought, matching the grouped row just
                            // moved. A count or id that does not parse throws here, and the catch
                            // swallows it after the lists have already changed.
                            setTypePay(Integer.valueOf(rec_id), Integer.valueOf(comp_id), name, Double.valueOf(quantity), measure, 1, false);
                        } else {
                            //edit product
                            ShowDialogAddEditProduct(false, rec_id, comp_id, name, quantity, measure);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        // A click on a bought row moves it back to the to-buy list. This list has no edit mode.
        lvBoughtTabShopBasket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Map<String, Object> msb;
                    // First to-buy row, read only to learn whether that list is just the
                    // placeholder.
                    msb = (Map<String, Object>) sAdapterSB.getItem(0);
                    String rec_id_sb = msb.get(ATTRIBUTE_NAME_REC_ID).toString();
                    String comp_id_sb = msb.get(ATTRIBUTE_NAME_COMP_ID).toString();

                    Map<String, Object> mb;
                    mb = (Map<String, Object>) sAdapterB.getItem(position);
                    String rec_id = mb.get(ATTRIBUTE_NAME_REC_ID).toString();
                    String comp_id = mb.get(ATTRIBUTE_NAME_COMP_ID).toString();
                    String name = mb.get(ATTRIBUTE_NAME_TEXT).toString();
                    String quantity = mb.get(ATTRIBUTE_NAME_COUNT).toString();
                    String measure = mb.get(ATTRIBUTE_NAME_TYPE).toString();
                    // The bought placeholder carries empty ids, so clicking it fails this test and
                    // nothing happens.
                    if (rec_id.length() > 0 && comp_id.length() > 0) {

                        // Same order as in the other listener: remove the row, count what is left,
                        // then add the placeholder back if the list is now empty.
                        datab.remove(position);
                        if (lvBoughtTabShopBasket.getAdapter().getCount() == 0) {
                            mb = new HashMap<String, Object>();
                            mb.clear();
                            mb.put(ATTRIBUTE_NAME_TEXT, "");
                            mb.put(ATTRIBUTE_NAME_TEXT_ADD, "");
                            mb.put(ATTRIBUTE_NAME_REC_ID, "");
                            mb.put(ATTRIBUTE_NAME_COMP_ID, "");
                            mb.put(ATTRIBUTE_NAME_COUNT, localResources.getString(R.string.the_list_is_empty));
                            mb.put(ATTRIBUTE_NAME_TYPE, "");
                            datab.add(mb);
                        }
                        sAdapterB.notifyDataSetChanged();
                        Utility.setListViewHeightBasedOnChildren((ListView) TabletShopBasketActivity.this.findViewById(R.id.ilvBoughtTabShopBasket));

                        msb = new HashMap<String, Object>();
                        msb.put(ATTRIBUTE_NAME_REC_ID, rec_id);
                        msb.put(ATTRIBUTE_NAME_COMP_ID, comp_id);
                        msb.put(ATTRIBUTE_NAME_TEXT, name);
                        msb.put(ATTRIBUTE_NAME_TEXT_ADD, "");
                        msb.put(ATTRIBUTE_NAME_COUNT, quantity);
                        msb.put(ATTRIBUTE_NAME_TYPE, measure);
                        // The returned row takes the icon of the current mode so it behaves like
                        // its neighbours. That is edit while the select-product label is visible,
                        // and shop_basket_add otherwise.
                        if (tvSelectProductTabShopBasket.getVisibility() == View.VISIBLE) {
                            msb.put(ATTRIBUTE_NAME_SHOP, R.drawable.edit);
                        } else {
                            msb.put(ATTRIBUTE_NAME_SHOP, R.drawable.shop_basket_add);
                        }
                        if (rec_id_sb.length() == 0 && comp_id_sb.length() == 0) {
                            datasb.remove(0);
                        }
                        datasb.add(msb);
                        sAdapterSB.notifyDataSetChanged();
                        Utility.setListViewHeightBasedOnChildren((ListView) TabletShopBasketActivity.this.findViewById(R.id.ilvNeedBuyTabShopBasket));
                        // pay 0 turns every bought row of this name and measure back to unbought.
                        setTypePay(Integer.valueOf(rec_id), Integer.valueOf(comp_id), name, Double.valueOf(quantity), measure, 0, false);
                    }
                } catch (Exception e) {
                }
            }
        });

        //Visible or Gone PUB
        VisibleOrGonePub("");
        // LoadFirstExecut also runs again after each save in the product dialog.
        LoadFirstExecut();
    }

    /**
     * Rebuilds the screen state from the database: language, labels, both row lists and new
     * adapters. It can run more than once, because it clears datasb and datab before refilling
     * them. The item listeners read the adapter fields, so they pick up the new adapters.
     */
    private void LoadFirstExecut() {
        // Brings the scroll view back to the top, since a reload can change the list heights.
        ScrollViewPrepar.clearFocus();
        ScrollViewPrepar.pageScroll(View.FOCUS_UP);
        ScrollViewPrepar.fullScroll(ScrollView.FOCUS_UP);

        SharedPreferences SPref = this.getSharedPreferences(this.getPackageName() + "_preferences", MODE_PRIVATE);
        isLanguage = SPref.getString("isLanguage", "en");

        //Set Language
        Resources res = getResources();
        // Builds a Resources object for the saved language over the app's own assets. Every label
        // on this screen and in the product dialog comes from localResources. Locale.setDefault
        // changes the default locale for the whole process, not just this screen.
        Locale locale = new Locale(isLanguage);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        localResources = new Resources(res.getAssets(), res.getDisplayMetrics(), config);
        tvNameAppTabShopBasket.setText(localResources.getString(R.string.shop_basket));

        try {
            ivCookWithLoveTabShopBasket.setVisibility(View.VISIBLE);
            // The image is found by name, cook_with_love_ followed by the language string of the
            // chosen locale. If the lookup or the decoding throws, the image is hidden instead.
            int resICook = getResources().getIdentifier("cook_with_love_" + localResources.getString(R.string.language), "drawable", getPackageName());
            Bitmap icon_icook = BitmapFactory.decodeResource(getResources(), resICook);
            ivCookWithLoveTabShopBasket.setImageBitmap(icon_icook);
        } catch (Exception e) {
            ivCookWithLoveTabShopBasket.setVisibility(View.GONE);
        }

        SQLiteDatabase dbMain = dbHelper.getWritableDatabase();

        // Every load starts outside edit mode, with the label hidden and each to-buy row given the
        // shop_basket_add icon.
        tvSelectProductTabShopBasket.setVisibility(View.GONE);
        tvSelectProductTabShopBasket.setText(localResources.getString(R.string.select_product_shop_basket));
        tvNeedBuyTabShopBasket.setText(localResources.getString(R.string.need_buy));
        tvBoughtTabShopBasket.setText(localResources.getString(R.string.bought));
        bClearAllPurchasedTabShopBasket.setText(localResources.getString(R.string.clear_all_purchased));

        //Need to buy
        int irec = 0;
        // Rows are grouped by name and measure: counts are summed, and rec_id and comp_id are each
        // the group maximum, taken separately. For example, unbought rows (rec 5, comp 2, Milk, 1,
        // l) and (rec 7, comp 3, Milk, 0.5, l) show as one row with rec 7, comp 3 and count 1.5.
        // Grouping and ordering by comp_name sort the list by name.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        //Load products not yet bought
        Cursor c = db.rawQuery(" SELECT max(rec_id) rec_id, max(comp_id) comp_id, comp_name, sum(comp_count) comp_count, comp_type FROM myshopbasket WHERE pay = 0 GROUP BY comp_name, comp_type ORDER BY comp_name ", null);
        datasb.clear();
        if (c.moveToFirst()) {
            do {
                irec++;

                msb = new HashMap<String, Object>();
                msb.clear();
                msb.put(ATTRIBUTE_NAME_REC_ID, c.getInt(c.getColumnIndex("rec_id")));
                msb.put(ATTRIBUTE_NAME_COMP_ID, c.getInt(c.getColumnIndex("comp_id")));
                msb.put(ATTRIBUTE_NAME_TEXT, c.getString(c.getColumnIndex("comp_name")));
                msb.put(ATTRIBUTE_NAME_TEXT_ADD, "");
                msb.put(ATTRIBUTE_NAME_COUNT, c.getString(c.getColumnIndex("comp_count")));
                msb.put(ATTRIBUTE_NAME_TYPE, c.getString(c.getColumnIndex("comp_type")));
                msb.put(ATTRIBUTE_NAME_SHOP, R.drawable.shop_basket_add);
                datasb.add(msb);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        // irec counts the grouped rows read. Zero means there are no unbought rows, so one
        // placeholder row carrying the empty-list text is shown instead.
        if (irec == 0) {
            msb = new HashMap<String, Object>();
            msb.clear();
            msb.put(ATTRIBUTE_NAME_TEXT, "");
            msb.put(ATTRIBUTE_NAME_TEXT_ADD, "");
            msb.put(ATTRIBUTE_NAME_REC_ID, "");
            msb.put(ATTRIBUTE_NAME_COMP_ID, "");
            msb.put(ATTRIBUTE_NAME_COUNT, localResources.getString(R.string.the_list_is_empty));
            msb.put(ATTRIBUTE_NAME_TYPE, "");
            datasb.add(msb);
        }
        // From-keys and to-ids pair up by index, so the name, extra text, count, measure, icon and
        // both ids each land in their own item view.
        String[] sFromMain = {
                ATTRIBUTE_NAME_TEXT,
                ATTRIBUTE_NAME_TEXT_ADD,
                ATTRIBUTE_NAME_COUNT,
                ATTRIBUTE_NAME_TYPE,
                ATTRIBUTE_NAME_SHOP,
                ATTRIBUTE_NAME_REC_ID,
                ATTRIBUTE_NAME_COMP_ID};
        // A new adapter replaces the one from any earlier load. The listeners read sAdapterSB when
        // clicked, so they see this one.
        sAdapterSB = new SimpleAdapter(this, datasb, R.layout.item_composition, sFromMain,
                new int[]{
                        R.id.tvTextNameItem,
                        R.id.tvTextAddDescItem,
                        R.id.tvTextCountItem,
                        R.id.tvTextTypeItem,
                        R.id.ivImgItem,
                        R.id.itvRecId,
                        R.id.itvCompId});
        lvNeedBuyTabShopBasket = (ListView) findViewById(R.id.ilvNeedBuyTabShopBasket);
        lvNeedBuyTabShopBasket.setAdapter(sAdapterSB);

        Utility.setListViewHeightBasedOnChildren(lvNeedBuyTabShopBasket);

        //Bought
        irec = 0;
        // Same grouping and placeholder rule for bought rows (pay 1), each shown with the refresh
        // icon.
        db = dbHelper.getWritableDatabase();
        //Load bought products
        Cursor cb = db.rawQuery(" SELECT max(rec_id) rec_id, max(comp_id) comp_id, comp_name, sum(comp_count) comp_count, comp_type FROM myshopbasket WHERE pay = 1 GROUP BY comp_name, comp_type ORDER BY comp_name ", null);
        datab.clear();
        if (cb.moveToFirst()) {
            do {
                irec++;

                mb = new HashMap<String, Object>();
                mb.put(ATTRIBUTE_NAME_REC_ID, cb.getInt(cb.getColumnIndex("rec_id")));
                mb.put(ATTRIBUTE_NAME_COMP_ID, cb.getInt(cb.getColumnIndex("comp_id")));
                mb.put(ATTRIBUTE_NAME_TEXT, cb.getString(cb.getColumnIndex("comp_name")));
                mb.put(ATTRIBUTE_NAME_TEXT_ADD, "");
                mb.put(ATTRIBUTE_NAME_COUNT, cb.getString(cb.getColumnIndex("comp_count")));
                mb.put(ATTRIBUTE_NAME_TYPE, cb.getString(cb.getColumnIndex("comp_type")));
                mb.put(ATTRIBUTE_NAME_SHOP, R.drawable.refresh);
                datab.add(mb);
            } while (cb.moveToNext());
        }
        cb.close();
        db.close();
        if (irec == 0) {
            mb = new HashMap<String, Object>();
            mb.clear();
            mb.put(ATTRIBUTE_NAME_TEXT, "");
            mb.put(ATTRIBUTE_NAME_TEXT_ADD, "");
            mb.put(ATTRIBUTE_NAME_REC_ID, "");
            mb.put(ATTRIBUTE_NAME_COMP_ID, "");
            mb.put(ATTRIBUTE_NAME_COUNT, localResources.getString(R.string.the_list_is_empty));
            mb.put(ATTRIBUTE_NAME_TYPE, "");
            datab.add(mb);
        }
        String[] sFromMainb = {
                ATTRIBUTE_NAME_TEXT,
                ATTRIBUTE_NAME_TEXT_ADD,
                ATTRIBUTE_NAME_COUNT,
                ATTRIBUTE_NAME_TYPE,
                ATTRIBUTE_NAME_SHOP,
                ATTRIBUTE_NAME_REC_ID,
                ATTRIBUTE_NAME_COMP_ID};
        sAdapterB = new SimpleAdapter(this, datab, R.layout.item_composition, sFromMainb,
                new int[]{
                        R.id.tvTextNameItem,
                        R.id.tvTextAddDescItem,
                        R.id.tvTextCountItem,
                        R.id.tvTextTypeItem,
                        R.id.ivImgItem,
                        R.id.itvRecId,
                        R.id.itvCompId});
        lvBoughtTabShopBasket = (ListView) findViewById(R.id.ilvBoughtTabShopBasket);
        lvBoughtTabShopBasket.setAdapter(sAdapterB);

        Utility.setListViewHeightBasedOnChildren(lvBoughtTabShopBasket);

        // dbMain has stayed open through both queries and is closed last.
        dbMain.close();
    }

    //Visible or Gone PUB
    public void VisibleOrGonePub(String sPos) {
        // Ads load unless the isViewPub preference is false, or unless the stored day string
        // equals today's date as yyyyMMdd and the stored count for the day is 1 or more. Any
        // exception leaves the banners as they were.
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormatday = new SimpleDateFormat("yyyyMMdd");
            String str_isday = dateFormatday.format(calendar.getTime());

            SharedPreferences CSPref = this.getSharedPreferences(this.getPackageName() + "_preferences", MODE_PRIVATE);
            isViewPub = CSPref.getBoolean("isViewPub", true);
            isViewPubDay = CSPref.getString("isViewPubDay", "");
            isCountViewPubDay = CSPref.getInt("isCountViewPubDay", 0);

            if (isViewPubDay.length() > 0) {
                if (str_isday.compareTo(isViewPubDay) == 0) {
                    if (isCountViewPubDay >= 1) {
                        isViewPub = false;
                    }
                }
            }
            // Each banner's container is hidden first and becomes visible only when its own ad
            // reports onAdLoaded.
            if (isViewPub) {
                llAdsPubTabShopBasket.setVisibility(View.GONE);
                adViewMF = (AdView) this.findViewById(R.id.iAdViewTabShopBasket);
                AdRequest adRequest = new AdRequest.Builder().build();
                adViewMF.loadAd(adRequest);
                adViewMF.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        llAdsPubTabShopBasket.setVisibility(View.VISIBLE);
                    }

                    public void onAdLeftApplication() {
                    }

                    // Closing either ad hides and destroys both banners and commits isViewPub as
                    // false. From then on, every call of this method takes the branch that keeps
                    // the banners hidden.
                    public void onAdClosed() {
                        llAdsPubTabShopBasket.setVisibility(View.GONE);
                        llAdsPubLeaderBoardTabShopBasket.setVisibility(View.GONE);
                        if (adViewMF != null) {
                            adViewMF.destroy();
                        }
                        if (adViewMFL != null) {
                            adViewMFL.destroy();
                        }
                        isViewPub = false;

                        SharedPreferences SPref = TabletShopBasketActivity.this.getSharedPreferences(TabletShopBasketActivity.this.getPackageName() + "_preferences", MODE_PRIVATE);
                        SharedPreferences.Editor ed = SPref.edit();
                        ed.putBoolean("isViewPub", isViewPub);
                        ed.commit();
                    }
                });

                // The second banner follows the same pattern with its own container and listener.
                llAdsPubLeaderBoardTabShopBasket.setVisibility(View.GONE);
                adViewMFL = (AdView) findViewById(R.id.iAdViewLeaderBoardSecondTabShopBasket);
                AdRequest adRequestL = new AdRequest.Builder().build();
                adViewMFL.loadAd(adRequestL);
                adViewMFL.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        llAdsPubLeaderBoardTabShopBasket.setVisibility(View.VISIBLE);
                    }

                    public void onAdLeftApplication() {
                    }

                    public void onAdClosed() {
                        llAdsPubTabShopBasket.setVisibility(View.GONE);
                        llAdsPubLeaderBoardTabShopBasket.setVisibility(View.GONE);
                        if (adViewMF != null) {
                            adViewMF.destroy();
                        }
                        if (adViewMFL != null) {
                            adViewMFL.destroy();
                        }
                        isViewPub = false;

                        SharedPreferences SPref = TabletShopBasketActivity.this.getSharedPreferences(TabletShopBasketActivity.this.getPackageName() + "_preferences", MODE_PRIVATE);
                        SharedPreferences.Editor ed = SPref.edit();
                        ed.putBoolean("isViewPub", isViewPub);
                        ed.commit();
                    }
                });
            } else {
                // With ads turned off, both containers are hidden and no request is made.
                llAdsPubTabShopBasket.setVisibility(View.GONE);
                llAdsPubLeaderBoardTabShopBasket.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds an alert whose only button finishes the activity. It is used when the database helper
     * cannot be created.
     */
    private void createAndShowDialog(String messageExit, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageExit);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Leaving this screen slides out to the right, while the buttons that open other screens slide
     * to the left.
     */
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    public void onClick(View v) {
        // Dispatches on the clicked view's id to navigation, the two clear actions, adding a
        // product, or the edit-mode toggle.
        switch (v.getId()) {

            case R.id.iibBackTabShopBasket:
                finish();
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                break;

            // Opens another screen and keeps this activity on the stack.
            case R.id.iibOurColectioTabShopBasket:
                Intent intentOurCollection = new Intent();
                intentOurCollection.setClass(this, TabletOurCollectionsActivity.class);
                startActivity(intentOurCollection);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                break;

            case R.id.iibTableTabShopBasket:
                Intent intentTable = new Intent();
                intentTable.setClass(this, TabletCaloriiActivity.class);
                startActivity(intentTable);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                break;

            // Deletes only bought rows from the table and resets the bought list to its
            // placeholder. The to-buy list stays as it is.
            case R.id.ibClearAllPurchasedTabShopBasket:
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.delete("myshopbasket", "pay = 1", null);
                db.close();
                datab.clear();
                mb = new HashMap<String, Object>();
                mb.clear();
                mb.put(ATTRIBUTE_NAME_TEXT, "");
                mb.put(ATTRIBUTE_NAME_TEXT_ADD, "");
                mb.put(ATTRIBUTE_NAME_REC_ID, "");
                mb.put(ATTRIBUTE_NAME_COMP_ID, "");
                mb.put(ATTRIBUTE_NAME_COUNT, localResources.getString(R.string.the_list_is_empty));
                mb.put(ATTRIBUTE_NAME_TYPE, "");
                datab.add(mb);
                sAdapterB.notifyDataSetChanged();
                Utility.setListViewHeightBasedOnChildren((ListView) TabletShopBasketActivity.this.findViewById(R.id.ilvBoughtTabShopBasket));
                break;

            // Deletes every row in the table and resets both lists to their placeholders.
            case R.id.iibFullTrashTabShopBasket:
                db = dbHelper.getWritableDatabase();
                db.delete("myshopbasket", null, null);
                db.close();
                datasb.clear();
                msb = new HashMap<String, Object>();
                msb.clear();
                msb.put(ATTRIBUTE_NAME_TEXT, "");
                msb.put(ATTRIBUTE_NAME_TEXT_ADD, "");
                msb.put(ATTRIBUTE_NAME_REC_ID, "");
                msb.put(ATTRIBUTE_NAME_COMP_ID, "");
                msb.put(ATTRIBUTE_NAME_COUNT, localResources.getString(R.string.the_list_is_empty));
                msb.put(ATTRIBUTE_NAME_TYPE, "");
                datasb.add(msb);
                sAdapterSB.notifyDataSetChanged();
                Utility.setListViewHeightBasedOnChildren((ListView) TabletShopBasketActivity.this.findViewById(R.id.ilvNeedBuyTabShopBasket));

                datab.clear();
                mb = new HashMap<String, Object>();
                mb.clear();
                mb.put(ATTRIBUTE_NAME_TEXT, "");
                mb.put(ATTRIBUTE_NAME_TEXT_ADD, "");
                mb.put(ATTRIBUTE_NAME_REC_ID, "");
                mb.put(ATTRIBUTE_NAME_COMP_ID, "");
                mb.put(ATTRIBUTE_NAME_COUNT, localResources.getString(R.string.the_list_is_empty));
                mb.put(ATTRIBUTE_NAME_TYPE, "");
                datab.add(mb);
                sAdapterB.notifyDataSetChanged();
                Utility.setListViewHeightBasedOnChildren((ListView) TabletShopBasketActivity.this.findViewById(R.id.ilvBoughtTabShopBasket));
                break;

            case R.id.iibAddTabShopBasket:
                db = dbHelper.getWritableDatabase();
                // The new product's rec_id is one more than the largest stored rec_id whose
                // decimal text starts with 9, since LIKE compares the number as text. For example,
                // the largest such id 900004 gives 900005. A result below 900001, such as 96 from
                // a stored 95, is raised to 900001 at the check below.
                Cursor cMax = db.rawQuery("SELECT max(rec_id) mrec_id FROM myshopbasket WHERE rec_id like '9%' ", null);
                String mrec_id = "";
                if (cMax.moveToFirst()) {
                    do {
                        mrec_id = String.valueOf(cMax.getInt(cMax.getColumnIndex("mrec_id")) + 1);
                    } while (cMax.moveToNext());
                } else {
                    mrec_id = "900001";
                }
                cMax.close();
                db.close();
                if (Integer.valueOf(mrec_id) < 900001) {
                    mrec_id = "900001";
                }
                // New products start with comp_id 0 and empty fields; saving inserts them as
                // unbought.
                ShowDialogAddEditProduct(true, mrec_id, "0", "", "", "");
                break;

            case R.id.iibMinusTabShopBasket:
                // Toggles edit mode for the to-buy list. Leaving the mode gives every real row the
                // shop_basket_add icon again. Entering it gives real rows the edit icon and shows
                // the label only when at least one real row exists, so a list holding only the
                // placeholder stays out of edit mode.
                if (tvSelectProductTabShopBasket.getVisibility() == View.VISIBLE) {
                    tvSelectProductTabShopBasket.setVisibility(View.GONE);
                    SimpleAdapter sAdapter = (SimpleAdapter) lvNeedBuyTabShopBasket.getAdapter();
                    ListAdapter sListAdapter = lvNeedBuyTabShopBasket.getAdapter();
                    // The maps inside datasb are changed in place, so notifyDataSetChanged alone
                    // redraws them. The placeholder, with its empty rec_id, is skipped.
                    for (int j = 0; j < sListAdapter.getCount(); j++) {
                        msb = (Map<String, Object>) sAdapter.getItem(j);
                        if (msb.get(ATTRIBUTE_NAME_REC_ID).toString().length() > 0) {
                            msb.put(ATTRIBUTE_NAME_SHOP, R.drawable.shop_basket_add);
                        }
                    }
                    sAdapter.notifyDataSetChanged();
                } else {
                    SimpleAdapter sAdapter = (SimpleAdapter) lvNeedBuyTabShopBasket.getAdapter();
                    ListAdapter sListAdapter = lvNeedBuyTabShopBasket.getAdapter();
                    for (int j = 0; j < sListAdapter.getCount(); j++) {
                        msb = (Map<String, Object>) sAdapter.getItem(j);
                        if (msb.get(ATTRIBUTE_NAME_REC_ID).toString().length() > 0) {
                            msb.put(ATTRIBUTE_NAME_SHOP, R.drawable.edit);
                            tvSelectProductTabShopBasket.setVisibility(View.VISIBLE);
                        }
                    }
                    sAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        // Re-checks the ad rules each time the screen comes back to the front.
        try {
            VisibleOrGonePub("");
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        try {
            // Closes the helper whenever the screen stops. Later database work asks dbHelper for a
            // writable database again.
            dbHelper.close();
        } catch (Exception e) {
        }
        super.onStop();
    }

    @Override
    protected void onDestroy ()
    {
        // Releases both banners when the activity ends.
        if (adViewMF != null) adViewMF.destroy();
        if (adViewMFL != null) adViewMFL.destroy();
        try
        {
            System.gc();
        } catch (Exception e)
        {};
        super.onDestroy();
    }

    /**
     * Opens the add or edit form; flagAdd picks the title and whether the fields start empty or
     * filled with the row's name, quantity and measure. The ids given here are kept for the save,
     * which calls setTypePay with pay 0 and add true. Any exception while building the dialog is
     * swallowed, and then no dialog appears.
     */
    private void ShowDialogAddEditProduct(boolean flagAdd, final String FsRecId, final String FsComId, String nameIn, String quantityIn, String measureIn) {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.tablet_add_edit_product);

            if (flagAdd) {
                dialog.setTitle(localResources.getString(R.string.add_new_product));
            } else {
                dialog.setTitle(localResources.getString(R.string.edit_product));
            }

            final TextView tvAddNameTabAddEditProduct = (TextView) dialog.findViewById(R.id.itvAddNameTabAddEditProduct);
            final EditText etAddNameTabAddEditProduct = (EditText) dialog.findViewById(R.id.ietAddNameTabAddEditProduct);
            final TextView tvAddQuantityTabAddEditProduct = (TextView) dialog.findViewById(R.id.itvAddQuantityTabAddEditProduct);
            final EditText etAddQuantityTabAddEditProduct = (EditText) dialog.findViewById(R.id.ietAddQuantityTabAddEditProduct);
            final TextView tvAddMeasureTabAddEditProduct = (TextView) dialog.findViewById(R.id.itvAddMeasureTabAddEditProduct);
            final EditText etAddMeasureTabAddEditProduct = (EditText) dialog.findViewById(R.id.ietAddMeasureTabAddEditProduct);
            final Button bSaveProductTabAddEditProduct = (Button) dialog.findViewById(R.id.ibSaveProductTabAddEditProduct);

            tvAddNameTabAddEditProduct.setText(localResources.getString(R.string.name_shop_basket));
            tvAddNameTabAddEditProduct.setTextColor(Color.parseColor("#605a5d"));
            tvAddQuantityTabAddEditProduct.setText(localResources.getString(R.string.quantity_shop_basket));
            tvAddQuantityTabAddEditProduct.setTextColor(Color.parseColor("#605a5d"));
            tvAddMeasureTabAddEditProduct.setText(localResources.getString(R.string.measure_shop_basket));
            tvAddMeasureTabAddEditProduct.setTextColor(Color.parseColor("#605a5d"));

            if (flagAdd) {
                etAddNameTabAddEditProduct.setText("");
                etAddQuantityTabAddEditProduct.setText("");
                etAddMeasureTabAddEditProduct.setText("");
            } else {
                etAddNameTabAddEditProduct.setText(nameIn);
                etAddQuantityTabAddEditProduct.setText(quantityIn);
                etAddMeasureTabAddEditProduct.setText(measureIn);
            }

            bSaveProductTabAddEditProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving needs all three fields non-blank after trimming. Otherwise each label
                    // either turns red with its empty message or returns to its normal text and
                    // colour.
                    if (etAddNameTabAddEditProduct.getText().toString().trim().length() > 0 &&
                            etAddQuantityTabAddEditProduct.getText().toString().trim().length() > 0 &&
                            etAddMeasureTabAddEditProduct.getText().toString().trim().length() > 0) {

                        try {
                            // Double.valueOf accepts forms such as 2, 0.5 or 1e3. A quantity it
                            // rejects goes to the catch below, and the dialog stays open.
                            setTypePay(Integer.valueOf(FsRecId), Integer.valueOf(FsComId),
                                    etAddNameTabAddEditProduct.getText().toString().trim(),
                                    Double.valueOf(etAddQuantityTabAddEditProduct.getText().toString().trim()),
                                    etAddMeasureTabAddEditProduct.getText().toString().trim(),
                                    0, true);
                            // The lists are reloaded before dismissing, because an edit can merge,
                            // rename or regroup stored rows.
                            LoadFirstExecut();
                            dialog.dismiss();
                        } catch (NumberFormatException e) {
                            //a quantity that is no number (e.g. with a decimal comma) is refused like an empty one
                            tvAddQuantityTabAddEditProduct.setTextColor(Color.RED);
                            tvAddQuantityTabAddEditProduct.setText(localResources.getString(R.string.quantity_empty));
                        }
                    } else {
                        if (etAddNameTabAddEditProduct.getText().toString().trim().length() == 0) {
                            tvAddNameTabAddEditProduct.setTextColor(Color.RED);
                            tvAddNameTabAddEditProduct.setText(localResources.getString(R.string.name_empty));
                        } else {
                            tvAddNameTabAddEditProduct.setTextColor(Color.parseColor("#605a5d"));
                            tvAddNameTabAddEditProduct.setText(localResources.getString(R.string.name_shop_basket));
                        }
                        if (etAddQuantityTabAddEditProduct.getText().toString().trim().length() == 0) {
                            tvAddQuantityTabAddEditProduct.setTextColor(Color.RED);
                            tvAddQuantityTabAddEditProduct.setText(localResources.getString(R.string.quantity_empty));
                        } else {
                            tvAddQuantityTabAddEditProduct.setTextColor(Color.parseColor("#605a5d"));
                            tvAddQuantityTabAddEditProduct.setText(localResources.getString(R.string.quantity_shop_basket));
                        }
                        if (etAddMeasureTabAddEditProduct.getText().toString().trim().length() == 0) {
                            tvAddMeasureTabAddEditProduct.setTextColor(Color.RED);
                            tvAddMeasureTabAddEditProduct.setText(localResources.getString(R.string.measure_empty));
                        } else {
                            tvAddMeasureTabAddEditProduct.setTextColor(Color.parseColor("#605a5d"));
                            tvAddMeasureTabAddEditProduct.setText(localResources.getString(R.string.measure_shop_basket));
                        }
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Writes one change to myshopbasket. With add false it only flips pay for a whole
     * name-and-measure group. With add true it saves one product row, found by rec_id and comp_id,
     * in place of the group that row stood for.
     */
    private void setTypePay(int rec_id, int comp_id, String comp_name, double comp_count, String comp_type, int pay, boolean add) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        int updCount = 0;
        cv.clear();
        if (!add) {
            //a row of the list sums all rows of its product and measure: they are bought (or not) together
            cv.put("pay", pay);
            // For example, pay 1 updates rows that have pay 0, and pay 0 updates rows that have
            // pay 1. Rows already in the target state are left alone.
            db.update("myshopbasket", cv, "comp_name = ? and comp_type = ? and pay = ?", new String[]{comp_name, comp_type, String.valueOf(1 - pay)});
            db.close();
            return;
        }
        //an edited row takes the place of the other rows that the list summed into it
        db.delete("myshopbasket", "pay = 0 and not (rec_id = ? and comp_id = ?) and exists (SELECT 1 FROM myshopbasket s WHERE s.rec_id = ? and s.comp_id = ? and s.pay = 0 and s.comp_name = myshopbasket.comp_name and s.comp_type = myshopbasket.comp_type)",
                new String[]{String.valueOf(rec_id), String.valueOf(comp_id), String.valueOf(rec_id), String.valueOf(comp_id)});
        // The delete above must run before this update, because its subquery compares against the
        // row's stored name and measure. After a rename, the reverse order would match the new
        // name's group instead. Example: rows A (rec 5, comp 2, Milk, 1, l) and B (rec 7, comp 3,
        // Milk, 0.5, l) show as B. Editing B to 2 l deletes A, and B then holds count 2.
        cv.put("rec_id", rec_id);
        cv.put("comp_id", comp_id);
        cv.put("comp_name", comp_name);
        cv.put("comp_count", comp_count);
        cv.put("comp_type", comp_type);
        cv.put("pay", pay);
        // The int ids go straight into the where clause. When no row has this id pair, as for a
        // new product from the add button, the values are inserted instead.
        updCount = db.update("myshopbasket", cv, "rec_id = " + String.valueOf(rec_id) + " and comp_id = " + String.valueOf(comp_id), null);
        if (updCount == 0) {
            db.insert("myshopbasket", null, cv);
        }
        db.close();
    }
}
