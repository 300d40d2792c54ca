/*
 * Shows a shopping basket as two lists, items still to buy and items bought, read from the
 * myshopbasket table with rows of the same name and measure merged into one line whose counts are
 * summed. Tapping a line moves it between the lists in memory and rewrites the pay flag of its
 * rows through setTypePay. Public static EXT_ fields carry the product being edited or added to
 * PhoneAddEditProductActivity, and onResume applies them to the list and the table according to
 * EXT_ADD_EDIT. An empty list holds one placeholder line with empty ids, which every handler
 * detects and skips or replaces. A banner ad is shown or hidden from stored preferences.
 */
package com.evralia.recipes.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evralia.recipes.R;
import com.evralia.recipes.activity.PhoneAddEditProductActivity;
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
 * The fragment is the click listener for its own four buttons, and onClick tells them apart by
 * view id.
 */
public class ShoppingListFragment extends Fragment implements View.OnClickListener{

    ImageButton ibAddShopBasket;
    ImageButton ibMinusShopBasket;
    ImageButton ibFullTrashShopBasket;
    TextView tvSelectProductShopBasket;
    TextView tvNeedBuy;
    ListView lvNeedBuy;
    TextView tvBought;
    ListView lvBought;
    Button bClearAllPurchasedShopBasket;
    LinearLayout llAdsPubShopBasket;
    Resources localResources;

    /**
     * These statics are shared with the add/edit screen and outlive any one instance of the
     * fragment. They are read back in onResume after that screen closes.
     */
    public static int EXT_REC_ID;
    public static int EXT_COMP_ID;
    public static String EXT_TEXT = "TEXT";
    public static double EXT_COUNT;
    public static String EXT_TYPE = "type";
    /**
     * onResume acts only on 1 and 2 and sets the field back to 0, so each pending edit or add is
     * applied once.
     */
    public static int EXT_ADD_EDIT; //0 - default; 1 - edit; 2 - add;

    /**
     * These hold copies of values read from the preferences file, refreshed on each call of
     * VisibleOrGonePub and LoadingData.
     */
    public static String isLanguage = "";
    public static boolean isViewPub = true;
    public static String isViewPubDay = "";
    public static int isCountViewPubDay;

    /**
     * These are the keys of each row map and also the SimpleAdapter "from" names that bind a map
     * to the views of a list item.
     */
    final String ATTRIBUTE_NAME_REC_ID = "rec_id";
    final String ATTRIBUTE_NAME_COMP_ID = "comp_id";
    final String ATTRIBUTE_NAME_TEXT = "text";
    final String ATTRIBUTE_NAME_TEXT_ADD = "text_add";
    final String ATTRIBUTE_NAME_COUNT = "count";
    final String ATTRIBUTE_NAME_TYPE = "type";
    /**
     * This key holds a drawable id that doubles as row state. shop_basket_add means a tap marks
     * the item bought, edit means a tap opens the editor, and refresh marks rows of the bought
     * list.
     */
    final String ATTRIBUTE_NAME_SHOP = "shop";
    SimpleAdapter sAdapterB;
    SimpleAdapter sAdapterSB;
    /**
     * This is the index in datasb of the row sent to the editor. onResume uses it to find the map
     * to overwrite.
     */
    private int POSITION_NEED_BUY=0;

    DBHelper dbHelper;

    /**
     * datasb backs lvNeedBuy and datab backs lvBought. The adapters hold these same list objects,
     * so changing a list and calling notifyDataSetChanged refreshes the view.
     */
    ArrayList<Map<String, Object>> datasb = new ArrayList<>();
    ArrayList<Map<String, Object>> datab = new ArrayList<>();
    /**
     * These are scratch references reused by every method that builds a row. Each build assigns a
     * new map before filling it.
     */
    Map<String, Object> msb;
    Map<String, Object> mb;

    AdView adView; //Реклама banner

    public ShoppingListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_shopping_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Найти представления по идентификаторам в разметке
        ibAddShopBasket = (ImageButton) getView().findViewById(R.id.iibAddShopBasket);
        ibMinusShopBasket = (ImageButton) getView().findViewById(R.id.iibMinusShopBasket);
        ibFullTrashShopBasket = (ImageButton) getView().findViewById(R.id.iibFullTrashShopBasket);
        tvSelectProductShopBasket = (TextView) getView().findViewById(R.id.itvSelectProductShopBasket);
        tvNeedBuy = (TextView) getView().findViewById(R.id.itvNeedBuy);
        lvNeedBuy = (ListView) getView().findViewById(R.id.ilvNeedBuy);
        tvBought = (TextView) getView().findViewById(R.id.itvBought);
        lvBought = (ListView) getView().findViewById(R.id.ilvBought);
        bClearAllPurchasedShopBasket = (Button) getView().findViewById(R.id.ibClearAllPurchasedShopBasket);
        llAdsPubShopBasket = (LinearLayout) getView().findViewById(R.id.illAdsPubShopBasket);

        // Присвоить слушатель кнопкам
        ibAddShopBasket.setOnClickListener(this);
        ibMinusShopBasket.setOnClickListener(this);
        ibFullTrashShopBasket.setOnClickListener(this);
        bClearAllPurchasedShopBasket.setOnClickListener(this);

        // The hint starts hidden. Its visibility is also the edit-mode flag: the minus button
        // toggles it, and the bought-list handler reads it.
        tvSelectProductShopBasket.setVisibility(View.GONE);

        // The helper must exist before LoadingData, which queries the table straight away.
        dbHelper = new DBHelper(getContext());
        // Проверяем нужно ли показать рекламу
        VisibleOrGonePub();
        // Clearing the mode means the first onResume after this view is built replays no stale add
        // or edit against the freshly loaded rows.
        EXT_ADD_EDIT=0;

        // Заполняем данные
        LoadingData();
    }

    // Функция проверки открывать ли рекалу или отключать
    public void VisibleOrGonePub() {
        // Any exception in this method is caught and ignored, which leaves the banner container as
        // it was.
        try {
            // Реклама - настройки и проверка показа дневного лимита
            Calendar cal = Calendar.getInstance();
            // The day string has a fixed width and starts with the year, so equal strings mean the
            // same calendar day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String day_cur = sdf.format(cal.getTime());

            // This same preferences file is read in LoadingData and written in onAdClosed.
            SharedPreferences save_setting = getActivity().getSharedPreferences(getActivity().getPackageName() +"_preferences", Context.MODE_PRIVATE);
            isViewPub = save_setting.getBoolean("isViewPub", true);
            isViewPubDay = save_setting.getString("isViewPubDay", "");
            isCountViewPubDay = save_setting.getInt("isCountViewPubDay", 0);

            // Ads are hidden for the day when the stored day equals today and the stored count is
            // at least 1. The length check skips the case where no day was ever stored. The count
            // is only read here, never written.
            if(isViewPubDay.length()>0 && day_cur.compareTo(isViewPubDay)==0 && isCountViewPubDay>=1) {
                isViewPub = false;
            }

            if(isViewPub){
                // The container stays hidden until onAdLoaded runs, so no empty slot shows while
                // the ad loads or if it never loads.
                llAdsPubShopBasket.setVisibility(View.GONE);

                adView = (AdView) getView().findViewById(R.id.iAdViewShopBasket);

                // Create an ad request.
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        llAdsPubShopBasket.setVisibility(View.VISIBLE);
                    }

                    // Closing the ad hides it for good. isViewPub=false is saved, so later calls
                    // read false from preferences and skip loading.
                    @Override
                    public void onAdClosed() {
                        llAdsPubShopBasket.setVisibility(View.GONE);

                        if(adView!=null){
                            adView.destroy();
                        }
                        isViewPub = false;

                        // Записываем признак не показывать рекламу
                        SharedPreferences save_setting = getActivity().getSharedPreferences(getActivity().getPackageName() +"_preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = save_setting.edit();
                        ed.putBoolean("isViewPub", isViewPub);
                        // commit writes synchronously, so the flag is stored before the method
                        // returns.
                        ed.commit();

                    }

                    public void onAdLeftApplication() {
                    }
                });

            }else{
                // With ads off, the banner container is only hidden and no request is made.
                llAdsPubShopBasket.setVisibility(View.GONE);
            }

        } catch (Exception e) {

        }

    }

    /**
     * Sets localized captions, rebuilds both lists from the table, binds their adapters and
     * installs the item click handlers. It relies on onViewCreated having found the views and
     * created dbHelper first.
     */
    private void LoadingData() {

        // Определим язык при запуске приложения:
        Locale locale = getResources().getConfiguration().locale;

        // When no language is stored, the default is the first two letters of the device locale,
        // lowercased; for example "en_US" gives "en".
        isLanguage = getActivity().getSharedPreferences(getActivity().getPackageName() +"_preferences", Context.MODE_PRIVATE).getString("isLanguage", locale.toString().substring(0, 2).toLowerCase());

        //Локализация
        Resources resources = getResources();
        // Локаль в зависимости от выбранного языка
        Locale locale1 = new Locale(isLanguage);
        // Locale.setDefault changes the default locale of the whole process, not just this screen.
        Locale.setDefault(locale1);
        Configuration configuration = new Configuration();
        configuration.locale = locale1;
        // This separate Resources object resolves strings in the chosen language without changing
        // the activity's configuration. The placeholder text later comes from it as well.
        localResources = new Resources(resources.getAssets(), resources.getDisplayMetrics(), configuration);
        // Меняем заголовки и прочее
        tvSelectProductShopBasket.setText(localResources.getString(R.string.select_product_shop_basket));
        tvNeedBuy.setText(localResources.getString(R.string.need_buy));
        tvBought.setText(localResources.getString(R.string.bought));
        bClearAllPurchasedShopBasket.setText(localResources.getString(R.string.clear_all_purchased));

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Grouping by name and measure merges several unpaid rows into one line. For example,
        // "Milk"/"l" rows with counts 1 and 0.5 give one line with count 1.5. rec_id and comp_id
        // are each the maximum over the group, taken separately.
        Cursor cursor_myshopbasket = db.rawQuery(" SELECT max(rec_id) rec_id, max(comp_id) comp_id, comp_name, sum(comp_count) comp_count, comp_type FROM myshopbasket WHERE pay = 0 GROUP BY comp_name, comp_type ORDER BY comp_name ", null);

        // The list is cleared rather than replaced because the adapter is bound to this same
        // object.
        datasb.clear();
        int item_i = 0;
        if (cursor_myshopbasket.moveToFirst()) {
            do {
                // The counter only serves to detect an empty result, which gets a placeholder line
                // below.
                item_i += 1;

                // создаем новый HashMap
                msb = new HashMap<String, Object>();

                msb.clear();
                msb.put(ATTRIBUTE_NAME_REC_ID, cursor_myshopbasket.getInt(cursor_myshopbasket.getColumnIndex("rec_id")));
                msb.put(ATTRIBUTE_NAME_COMP_ID, cursor_myshopbasket.getInt(cursor_myshopbasket.getColumnIndex("comp_id")));
                msb.put(ATTRIBUTE_NAME_TEXT, cursor_myshopbasket.getString(cursor_myshopbasket.getColumnIndex("comp_name")));
                msb.put(ATTRIBUTE_NAME_TEXT_ADD, "");
                // The summed count is kept as text. A tap later parses it with Double.valueOf, for
                // example "1.5" becomes 1.5.
                msb.put(ATTRIBUTE_NAME_COUNT, cursor_myshopbasket.getString(cursor_myshopbasket.getColumnIndex("comp_count")));
                msb.put(ATTRIBUTE_NAME_TYPE, cursor_myshopbasket.getString(cursor_myshopbasket.getColumnIndex("comp_type")));
                // New unpaid lines get the basket icon, so a tap marks them bought.
                msb.put(ATTRIBUTE_NAME_SHOP, R.drawable.shop_basket_add);
                datasb.add(msb);
            } while (cursor_myshopbasket.moveToNext());
        }
        cursor_myshopbasket.close();
        // Each database use opens and closes its own connection. No connection is kept between
        // methods.
        db.close();

        // Если список пустой - добавим в него сообщение
        if(item_i==0){
            // Заполняем пустые данные для наглядности пустого списка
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

        // массив имен атрибутов, из которых будут читаться данные
        String[] from = {ATTRIBUTE_NAME_TEXT, ATTRIBUTE_NAME_TEXT_ADD,  ATTRIBUTE_NAME_COUNT, ATTRIBUTE_NAME_TYPE, ATTRIBUTE_NAME_SHOP, ATTRIBUTE_NAME_REC_ID, ATTRIBUTE_NAME_COMP_ID};
        // массив ID View-компонентов, в которые будут вставлять данные
        int[] to = {R.id.tvTextNameItem, R.id.tvTextAddDescItem, R.id.tvTextCountItem, R.id.tvTextTypeItem, R.id.ivImgItem, R.id.itvRecId, R.id.itvCompId};

        // создаем адаптер SimpleAdapter need_buy
        sAdapterSB = new SimpleAdapter(getContext(), datasb, R.layout.item_composition, from, to);

        // Заполняем список данными
        lvNeedBuy = (ListView) getView().findViewById(R.id.ilvNeedBuy);
        lvNeedBuy.setAdapter(sAdapterSB);

        // This is called after every change to a list's rows in this class.
        Utility.setListViewHeightBasedOnChildren(lvNeedBuy);

        SQLiteDatabase db1 = dbHelper.getWritableDatabase();
        // Same grouping as above, for rows already paid (pay = 1).
        Cursor cursor_myshopbasket1 = db1.rawQuery(" SELECT max(rec_id) rec_id, max(comp_id) comp_id, comp_name, sum(comp_count) comp_count, comp_type FROM myshopbasket WHERE pay = 1 GROUP BY comp_name, comp_type ORDER BY comp_name ", null);

        datab.clear();
        int item_i1 = 0;
        if (cursor_myshopbasket1.moveToFirst()) {
            do {
                item_i1 += 1;

                // создаем новый HashMap
                mb = new HashMap<String, Object>();

                mb.put(ATTRIBUTE_NAME_REC_ID, cursor_myshopbasket1.getInt(cursor_myshopbasket1.getColumnIndex("rec_id")));
                mb.put(ATTRIBUTE_NAME_COMP_ID, cursor_myshopbasket1.getInt(cursor_myshopbasket1.getColumnIndex("comp_id")));
                mb.put(ATTRIBUTE_NAME_TEXT, cursor_myshopbasket1.getString(cursor_myshopbasket1.getColumnIndex("comp_name")));
                mb.put(ATTRIBUTE_NAME_TEXT_ADD, "");
                mb.put(ATTRIBUTE_NAME_COUNT, cursor_myshopbasket1.getString(cursor_myshopbasket1.getColumnIndex("comp_count")));
                mb.put(ATTRIBUTE_NAME_TYPE, cursor_myshopbasket1.getString(cursor_myshopbasket1.getColumnIndex("comp_type")));
                // Bought lines carry the refresh icon. Their tap handler does not check the icon.
                mb.put(ATTRIBUTE_NAME_SHOP, R.drawable.refresh);
                datab.add(mb);
            } while (cursor_myshopbasket1.moveToNext());
        }
        cursor_myshopbasket1.close();
        db1.close();

        // This gives the bought list the same placeholder rule as the list above.
        if(item_i1==0){
            // Заполняем пустые данные для наглядности пустого списка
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

        // массив имен атрибутов, из которых будут читаться данные
        String[] from1 = {ATTRIBUTE_NAME_TEXT, ATTRIBUTE_NAME_TEXT_ADD,  ATTRIBUTE_NAME_COUNT, ATTRIBUTE_NAME_TYPE, ATTRIBUTE_NAME_SHOP, ATTRIBUTE_NAME_REC_ID, ATTRIBUTE_NAME_COMP_ID};

        // создаем адаптер SimpleAdapter bought
        sAdapterB = new SimpleAdapter(getContext(), datab, R.layout.item_composition, from1, to);

        // Заполняем список данными
        lvBought = (ListView) getView().findViewById(R.id.ilvBought);
        lvBought.setAdapter(sAdapterB);

        Utility.setListViewHeightBasedOnChildren(lvBought);

        // обработка нажатия элемента списка need_buy
        lvNeedBuy.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // getItem returns the map held in datasb at index i, so changes to it affect
                    // the list directly.
                    Map<String, Object> cur_item_sadapterc = (Map<String, Object>) sAdapterSB.getItem(i);
                    String item_rec_id = cur_item_sadapterc.get(ATTRIBUTE_NAME_REC_ID).toString();
                    String item_comp_id = cur_item_sadapterc.get(ATTRIBUTE_NAME_COMP_ID).toString();
                    String item_name = cur_item_sadapterc.get(ATTRIBUTE_NAME_TEXT).toString();
                    String item_count = cur_item_sadapterc.get(ATTRIBUTE_NAME_COUNT).toString();
                    String item_type = cur_item_sadapterc.get(ATTRIBUTE_NAME_TYPE).toString();

                    // The icon's drawable id is turned back into its resource name to pick the
                    // action. On the placeholder the icon key is absent, so this line throws and
                    // the catch below ends the tap with no change.
                    String item_shop_img = getResources().getResourceEntryName(Integer.valueOf(cur_item_sadapterc.get(ATTRIBUTE_NAME_SHOP).toString()));

                    // получим текущие данные в bought
                    Map<String, Object> cur_item_sadapterb = (Map<String, Object>) sAdapterB.getItem(0);
                    String item_rec_idb = cur_item_sadapterb.get(ATTRIBUTE_NAME_REC_ID).toString();
                    String item_comp_idb = cur_item_sadapterb.get(ATTRIBUTE_NAME_COMP_ID).toString();

                    // This guard skips rows without ids, which only the placeholder has.
                    if(item_rec_id.length()>0 && item_comp_id.length()>0){
                        if(item_shop_img.compareTo("shop_basket_add")==0){
                            // Перемнщаем продукт в bought и ставим признак оплачено =1
                            datasb.remove(i);
                            // The adapter count is the size of datasb, so it is 0 after the last
                            // real line is removed and a placeholder is put back.
                            if(lvNeedBuy.getAdapter().getCount()==0){
                                // Заполняем пустые данные для наглядности пустого списка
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

                            Utility.setListViewHeightBasedOnChildren(lvNeedBuy);

                            // Переносим в bought
                            mb = new HashMap<String, Object>();

                            mb.put(ATTRIBUTE_NAME_REC_ID, item_rec_id);
                            mb.put(ATTRIBUTE_NAME_COMP_ID, item_comp_id);
                            mb.put(ATTRIBUTE_NAME_TEXT, item_name);
                            mb.put(ATTRIBUTE_NAME_TEXT_ADD, "");
                            mb.put(ATTRIBUTE_NAME_COUNT, item_count);
                            mb.put(ATTRIBUTE_NAME_TYPE, item_type);
                            mb.put(ATTRIBUTE_NAME_SHOP, R.drawable.refresh);
                            // если в фейковом - пустой bought
                            if(item_rec_idb.length()==0 && item_comp_idb.length()==0) {
                                datab.remove(0);
                            }
                            datab.add(mb);

                            sAdapterB.notifyDataSetChanged();

                            Utility.setListViewHeightBasedOnChildren(lvBought);

                            // сформируем признак оплаты (купил) в БД
                            setTypePay(Integer.valueOf(item_rec_id), Integer.valueOf(item_comp_id), item_name, Double.valueOf(item_count), item_type, 1, false);

                        }else{

                            // Edit mode: the position and the line's values go into the statics,
                            // and mode 1 makes onResume overwrite this row once the editor
                            // returns.
                            POSITION_NEED_BUY = i;

                            EXT_REC_ID = Integer.valueOf(item_rec_id);
                            EXT_COMP_ID = Integer.valueOf(item_comp_id);
                            EXT_TEXT = item_name;
                            EXT_COUNT = Double.valueOf(item_count);
                            EXT_TYPE = item_type;
                            EXT_ADD_EDIT=1;

                            Intent intent = new Intent();
                            intent.setClass(getContext(), PhoneAddEditProductActivity.class);
                            startActivity(intent);
                            // This applies the slide-left animation to the switch to the editor.
                            getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        }
                    }

                }catch (Exception ex){

                }

            }
        });

        // обработка нажатия элемента списка bought
        lvBought.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {

                    // получим текущие данные в need_buy
                    Map<String, Object> cur_item_sadapterc = (Map<String, Object>) sAdapterSB.getItem(0);
                    String item_rec_idc = cur_item_sadapterc.get(ATTRIBUTE_NAME_REC_ID).toString();
                    String item_comp_idc = cur_item_sadapterc.get(ATTRIBUTE_NAME_COMP_ID).toString();

                    // Получим текущие данные куп.
                    Map<String, Object> cur_item_sadapterb = (Map<String, Object>) sAdapterB.getItem(i);
                    String item_rec_id = cur_item_sadapterb.get(ATTRIBUTE_NAME_REC_ID).toString();
                    String item_comp_id = cur_item_sadapterb.get(ATTRIBUTE_NAME_COMP_ID).toString();
                    String item_name = cur_item_sadapterb.get(ATTRIBUTE_NAME_TEXT).toString();
                    String item_count = cur_item_sadapterb.get(ATTRIBUTE_NAME_COUNT).toString();
                    String item_type = cur_item_sadapterb.get(ATTRIBUTE_NAME_TYPE).toString();

                    // Tapping the bought placeholder has empty ids, so nothing happens.
                    if(item_rec_id.length()>0 && item_comp_id.length()>0){

                        // Перемнщаем продукт в need_buy и ставим признак оплачено =0
                        datab.remove(i);
                        if(lvBought.getAdapter().getCount()==0){
                            // Заполняем пустые данные для наглядности пустого списка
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

                        Utility.setListViewHeightBasedOnChildren(lvBought);

                        // Переносим в need_buy
                        msb = new HashMap<String, Object>();

                        msb.put(ATTRIBUTE_NAME_REC_ID, item_rec_id);
                        msb.put(ATTRIBUTE_NAME_COMP_ID, item_comp_id);
                        msb.put(ATTRIBUTE_NAME_TEXT, item_name);
                        msb.put(ATTRIBUTE_NAME_TEXT_ADD, "");
                        msb.put(ATTRIBUTE_NAME_COUNT, item_count);
                        msb.put(ATTRIBUTE_NAME_TYPE, item_type);

                        // The returned line takes the icon of the current mode, so it behaves like
                        // its neighbours: edit while the hint is shown, basket otherwise.
                        if(tvSelectProductShopBasket.getVisibility()==View.VISIBLE){
                            msb.put(ATTRIBUTE_NAME_SHOP, R.drawable.edit);
                        }else {
                            msb.put(ATTRIBUTE_NAME_SHOP, R.drawable.shop_basket_add);
                        }
                        // если в фейковом - пустой need_buy
                        if (item_rec_idc.length() == 0 && item_comp_idc.length() == 0) {
                            datasb.remove(0);
                        }
                        datasb.add(msb);

                        sAdapterSB.notifyDataSetChanged();

                        Utility.setListViewHeightBasedOnChildren(lvNeedBuy);

                        // сформируем признак оплаты (не купил) в БД
                        setTypePay(Integer.valueOf(item_rec_id), Integer.valueOf(item_comp_id), item_name, Double.valueOf(item_count), item_type, 0, false);

                    }

                }catch (Exception ex){

                }

            }
        });

    }

    // функция формирования признака покупки (оплаты) и соответственно помещение или удаление из списка BOUGHT
    public void setTypePay(int rec_id, int comp_id, String comp_name, double comp_count, String comp_type, int pay, boolean is_edit){
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.clear();

        cv.put("rec_id", rec_id);
        cv.put("comp_id", comp_id);
        cv.put("comp_name", comp_name);
        cv.put("comp_count", comp_count);
        cv.put("comp_type", comp_type);
        cv.put("pay", pay);

        int cnt_update;
        if (is_edit) {
            cnt_update = db.update("myshopbasket", cv, "rec_id="+rec_id+" and comp_id = "+comp_id+"", null);
        } else {
            // a row of the lists stands for every row of its product and measure (LoadingData sums them): move them all
            ContentValues cvPay = new ContentValues();
            cvPay.put("pay", pay);
            cnt_update = db.update("myshopbasket", cvPay, "comp_name = ? and comp_type = ?", new String[]{comp_name, comp_type});
        }
        // A new id from the add flow matches no row, so the update changes 0 rows and this insert
        // creates it. The same happens when no rows share the name and measure.
        if (cnt_update == 0) {
            db.insert("myshopbasket", null, cv);
        }

        db.close();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        SQLiteDatabase db;
        switch (id) {
            // Clears the whole table, then sets both lists to a single placeholder each.
            case R.id.iibFullTrashShopBasket:
                // FULL TRASH

                db = dbHelper.getWritableDatabase();
                // A null where clause deletes every row of the table.
                db.delete("myshopbasket", null, null);
                db.close();

                datasb.clear();
                // need_buy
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
                Utility.setListViewHeightBasedOnChildren(lvNeedBuy);

                // bought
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
                Utility.setListViewHeightBasedOnChildren(lvBought);

                break;

            // Toggles edit mode, whose flag is the hint's visibility. Turning it off restores
            // basket icons, and turning it on gives real lines the edit icon. The maps are changed
            // in place, then the adapter is notified.
            case R.id.iibMinusShopBasket:

                // Получим текущие данные и переберем их, проставляя (удаляя у нужных) картинку edit
                if(tvSelectProductShopBasket.getVisibility()==View.VISIBLE){
                    tvSelectProductShopBasket.setVisibility(View.GONE);
                    // устанавливаем текущие данные - перебор is_select
                    SimpleAdapter sAdapterC = (SimpleAdapter) lvNeedBuy.getAdapter();
                    Map<String, Object> cur_item_sadapterc = null;
                    for(int i = 0; i < lvNeedBuy.getAdapter().getCount(); i++) {
                        // получим текущие данные
                        cur_item_sadapterc = (Map<String, Object>) sAdapterC.getItem(i);
                        // The placeholder has empty ids, so it keeps its missing icon.
                        if (cur_item_sadapterc.get(ATTRIBUTE_NAME_REC_ID).toString().length()>0 && cur_item_sadapterc.get(ATTRIBUTE_NAME_COMP_ID).toString().length()>0) {
                            cur_item_sadapterc.put(ATTRIBUTE_NAME_SHOP, R.drawable.shop_basket_add);
                        }
                    }
                    sAdapterC.notifyDataSetChanged();
                }else {
                    tvSelectProductShopBasket.setVisibility(View.VISIBLE);
                    // устанавливаем текущие данные - перебор is_select
                    SimpleAdapter sAdapterC = (SimpleAdapter) lvNeedBuy.getAdapter();
                    Map<String, Object> cur_item_sadapterc = null;
                    for(int i = 0; i < lvNeedBuy.getAdapter().getCount(); i++) {
                        // получим текущие данные
                        cur_item_sadapterc = (Map<String, Object>) sAdapterC.getItem(i);
                        if (cur_item_sadapterc.get(ATTRIBUTE_NAME_REC_ID).toString().length()>0 && cur_item_sadapterc.get(ATTRIBUTE_NAME_COMP_ID).toString().length()>0) {
                            cur_item_sadapterc.put(ATTRIBUTE_NAME_SHOP, R.drawable.edit);
                        }
                    }
                    sAdapterC.notifyDataSetChanged();
                }

                break;
            // Picks the next rec_id for a new product, then opens the editor in add mode.
            case R.id.iibAddShopBasket:
                // ADD INTO LIST
                // Генерирум рекорд для нового элемента
                EXT_REC_ID = 900001;
                db = dbHelper.getWritableDatabase();
                // The like test matches ids whose text starts with 9, and the next id is the
                // largest of them plus one. For example, a maximum of 900005 gives 900006. An
                // aggregate with no match returns one row with NULL, which reads as 0, giving 1.
                Cursor cursor_myshopbasket = db.rawQuery("SELECT max(rec_id) mrec_id FROM myshopbasket WHERE rec_id like '9%' ", null);

                if (cursor_myshopbasket.moveToFirst()) {
                    do {
                        EXT_REC_ID = cursor_myshopbasket.getInt(cursor_myshopbasket.getColumnIndex("mrec_id"))+1;
                    } while (cursor_myshopbasket.moveToNext());
                }
                cursor_myshopbasket.close();
                db.close();

                // This floor keeps new ids at 900001 or above. For example, the NULL case (1) and
                // a lone match of 95 (giving 96) both become 900001.
                if(EXT_REC_ID<900001){
                    EXT_REC_ID = 900001;
                }

                // Проставим картинки select всем активным и сделаем эран всех
                tvSelectProductShopBasket.setVisibility(View.GONE);

                POSITION_NEED_BUY=0;
                EXT_COMP_ID=0;
                EXT_TEXT = "";
                EXT_COUNT=0;
                EXT_TYPE="";
                // Mode 2 makes onResume append the returned product to the unpaid list and insert
                // it in the table.
                EXT_ADD_EDIT=2;

                SimpleAdapter sAdapterC = (SimpleAdapter) lvNeedBuy.getAdapter();
                Map<String, Object> cur_item_sadapterc = null;
                for(int i = 0; i < lvNeedBuy.getAdapter().getCount(); i++) {
                    // получим текущие данные
                    cur_item_sadapterc = (Map<String, Object>) sAdapterC.getItem(i);
                    if(cur_item_sadapterc.get(ATTRIBUTE_NAME_REC_ID).toString().length()>0 && cur_item_sadapterc.get(ATTRIBUTE_NAME_COMP_ID).toString().length()>0){
                        cur_item_sadapterc.put(ATTRIBUTE_NAME_SHOP, R.drawable.shop_basket_add);
                    }
                }
                sAdapterC.notifyDataSetChanged();


                Intent intent = new Intent();
                intent.setClass(getContext(), PhoneAddEditProductActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

                break;
            // Removes only paid rows. The unpaid list and its rows stay as they are.
            case R.id.ibClearAllPurchasedShopBasket:
                // Clear all purchase

                db = dbHelper.getWritableDatabase();
                db.delete("myshopbasket", "pay = 1", null);
                db.close();

                datab.clear();
                // bought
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
                Utility.setListViewHeightBasedOnChildren(lvBought);

                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        try {
            VisibleOrGonePub();

            // Если при помощи редактирования - заменяем в NeedBuy
            if(EXT_ADD_EDIT==1){

                SimpleAdapter sAdapterCadd = (SimpleAdapter) lvNeedBuy.getAdapter();
                // Заменяем данные
                Map<String, Object> cur_item_sadapterc = (Map<String, Object>) sAdapterCadd.getItem(POSITION_NEED_BUY);
                // the row stood for every unpaid row of its product and measure: the edited one replaces them
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // The line stood for all unpaid rows of its old name and measure. Those other than
                // the edited row (EXT_REC_ID, EXT_COMP_ID) are deleted so its new count stands
                // alone. The old name and measure must be read before the map is overwritten
                // below.
                db.delete("myshopbasket", "pay = 0 and comp_name = ? and comp_type = ? and not (rec_id = " + EXT_REC_ID + " and comp_id = " + EXT_COMP_ID + ")",
                        new String[]{cur_item_sadapterc.get(ATTRIBUTE_NAME_TEXT).toString(), cur_item_sadapterc.get(ATTRIBUTE_NAME_TYPE).toString()});
                db.close();
                // The map is overwritten in place, keeping the edit icon because edit mode is
                // still on.
                cur_item_sadapterc.put(ATTRIBUTE_NAME_TEXT, EXT_TEXT);
                cur_item_sadapterc.put(ATTRIBUTE_NAME_TEXT_ADD, "");
                cur_item_sadapterc.put(ATTRIBUTE_NAME_REC_ID, EXT_REC_ID);
                cur_item_sadapterc.put(ATTRIBUTE_NAME_COMP_ID, EXT_COMP_ID);
                cur_item_sadapterc.put(ATTRIBUTE_NAME_COUNT, EXT_COUNT);
                cur_item_sadapterc.put(ATTRIBUTE_NAME_TYPE, EXT_TYPE);
                cur_item_sadapterc.put(ATTRIBUTE_NAME_SHOP, R.drawable.edit);

                sAdapterCadd.notifyDataSetChanged();

                try {
                    // сформируем признак оплаты (не купил) в БД
                    setTypePay(EXT_REC_ID, EXT_COMP_ID, EXT_TEXT, EXT_COUNT, EXT_TYPE, 0, true);
                } catch (Exception ex) {

                }
                // If an exception strikes before this reset, the mode stays set and the next
                // onResume tries again.
                EXT_ADD_EDIT=0;

            }
            // если добавление в NeedBuy
            if(EXT_ADD_EDIT==2){

                // получим текущие данные в need_buy
                Map<String, Object> cur_item_sadapterc = (Map<String, Object>) sAdapterSB.getItem(0);
                String item_rec_idc = cur_item_sadapterc.get(ATTRIBUTE_NAME_REC_ID).toString();
                String item_comp_idc = cur_item_sadapterc.get(ATTRIBUTE_NAME_COMP_ID).toString();

                // если в начале - пустой need_buy
                if(item_rec_idc.length()==0 && item_comp_idc.length()==0) {
                    datasb.remove(0);
                }

                // Переносим в need_buy
                msb = new HashMap<String, Object>();

                msb.clear();
                msb.put(ATTRIBUTE_NAME_TEXT, EXT_TEXT);
                msb.put(ATTRIBUTE_NAME_TEXT_ADD, "");
                msb.put(ATTRIBUTE_NAME_REC_ID, EXT_REC_ID);
                msb.put(ATTRIBUTE_NAME_COMP_ID, EXT_COMP_ID);
                msb.put(ATTRIBUTE_NAME_COUNT, EXT_COUNT);
                msb.put(ATTRIBUTE_NAME_TYPE, EXT_TYPE);
                msb.put(ATTRIBUTE_NAME_SHOP, R.drawable.shop_basket_add);

                datasb.add(msb);

                sAdapterSB.notifyDataSetChanged();

                Utility.setListViewHeightBasedOnChildren(lvNeedBuy);

                // сформируем признак оплаты (не купил) в БД
                setTypePay(EXT_REC_ID, EXT_COMP_ID, EXT_TEXT, EXT_COUNT, EXT_TYPE, 0, true);
                EXT_ADD_EDIT=0;

            }

        } catch (Exception e) {

        }
        // The base onResume runs last, after the lists are brought up to date.
        super.onResume();
    }


    @Override
    public void onDestroyView() {
        // The banner is destroyed with the view. adView is set only if an ad was requested.
        if (adView != null) adView.destroy();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
