/*
 * Builds the settings screen and saves the choices made on it. onViewCreated binds the views,
 * creates dbHelper and the image loader, then calls VisibleOrGonePub and LoadingData, which rely
 * on those fields being set first. LoadingData reads the saved language and grouping from the
 * default shared-preference file and builds a Resources object for that language, so every label
 * follows the saved language rather than the device locale. It also counts the language's recipes
 * in the database. Grouping clicks and spinner touches write back to the same file, and a new
 * language relaunches the app so every screen rereads it.
 */
package com.evralia.recipes.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evralia.recipes.R;
import com.evralia.recipes.other.DBHelper;
import com.evralia.recipes.other.LanguageAdapter;
import com.evralia.recipes.other.LanguageItem;
import com.evralia.recipes.other.Utility;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

// Вкладка Настройки
public class SettingsFragment extends Fragment implements View.OnClickListener    {
    /**
     * Created in onViewCreated before LoadingData runs, because LoadingData opens its database to
     * count recipes.
     */
    DBHelper dbHelper;
    // Изображение иконки приложения
    ImageView ivChefOption;
    // Заголовок приложения
    TextView textOptNameApp;
    // Описание приложения
    TextView textOptDescrip;
    // Изображение "Готовим с любовью"
    ImageView ivCookWithLoveOptMini;
    // Текст приветствия
    TextView textOptWellMet;
    // Описание к тексту приветствия
    TextView textOptWellMetDesc;
    // Заголовок выбора языка рецептов
    TextView textOptLangRec;
    // Спинер выбора языка рецептов
    Spinner spLanguage;
    // Заголовок выбора типа группировок рецептов
    TextView tOptGrouping;
    // Радиокнопка выбора группировки рецептов - по рубрикам
    RadioButton rbOptGroupingCaption;
    // Радиокнопка выбора группировки рецептов - по кухням
    RadioButton rbOptGroupingKitchen;
    // Текст "Состояние списка рецептов"
    TextView textOptStateList;
    // Описание состояния списка рецептов
    TextView textOptStateDescript;
    // Текст "Тектовые обозначения кнопок (иконок)
    TextView tvIconDescOpt;
    // Текст обозначения  - Избранное (кнопка)
    TextView tvTextIconFavoritOpt;
    // Текст обозначения  -  Готовить позже (кнопка)
    TextView tvTextIconCookLaterOpt;
    // Текст обозначения  -  Уже готовил (кнопка)
    TextView tvTextIconAlreadyCookedOpt;
    // Текст обозначения  -  Новый рецепт (кнопка)
    TextView tvTextIconNewRecOpt;
    // Текст обозначения - Просмотренные рецепты (кнопка)
    TextView tvTextIconViewedRecipesOpt;
    // Изображение "Готовим с любовью" на языке интерфейса
    ImageView ivCookWithLoveOpt;

    /**
     * Container that holds the banner; it stays GONE until the ad reports it has loaded.
     */
    LinearLayout llPubBannerOption;
    // Массивы code и имен языков для локализации приложения
    String[] saLanguageCode = new String[]{"en","ru","de","es","fr","it"};
    String[] saLanguageName = new String[]{"English","Русский","Deutsch","Español","Français","Italiano"};

    // Лист данных для адаптера спинера выбора языка
    ArrayList<LanguageItem> LanguageList;
    // Установка языка интерфейса программы
    public static String isLanguage = "";
    //Ресурс
    Resources localResources;
    // Установка типа группировок рецептов - по рубрикам (true) или по кухням (false)
    public static boolean isRecipesGrouping;
    // Задаем определитель, что проишла каса спинера или код
    public static boolean ibSpinnerTouch = false;
    // Показ рекламы
    public static boolean isViewPub = true;
    /**
     * Read from preferences with isViewPubDay; once the stored day equals today and this count is
     * at least 1, the banner is suppressed for that day.
     */
    public static int isCountViewPubDay = 0;
    /**
     * A day stamp in yyyyMMdd form, compared as a string against today's date; an empty value
     * skips the same-day check.
     */
    public static String isViewPubDay = "";
    /**
     * Kept as a field so the ad-closed listener and onDestroyView can destroy it.
     */
    AdView adView;

    ImageLoader imageLoader;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    /**
     * getView() returns the view just inflated by onCreateView, so every lookup below finds its
     * widget in this fragment's layout.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ivChefOption = (ImageView)getView().findViewById(R.id.iivChefOption);
        textOptNameApp = (TextView)getView().findViewById(R.id.idTextOptNameApp);
        textOptDescrip = (TextView)getView().findViewById(R.id.idTextOptDescrip);
        ivCookWithLoveOptMini = (ImageView)getView().findViewById(R.id.iivCookWithLoveOptMini);
        textOptWellMet = (TextView)getView().findViewById(R.id.idTextOptWellMet);
        textOptWellMetDesc = (TextView)getView().findViewById(R.id.idTextOptWellMetDesc);

        textOptLangRec = (TextView)getView().findViewById(R.id.idTextOptLangRec);
        spLanguage = (Spinner)getView().findViewById(R.id.isLanguage);

        tOptGrouping = (TextView)getView().findViewById(R.id.itOptGrouping);
        rbOptGroupingCaption = (RadioButton)getView().findViewById(R.id.irbOptGroupingCaption);
        rbOptGroupingKitchen = (RadioButton)getView().findViewById(R.id.irbOptGroupingKitchen);

        textOptStateList = (TextView)getView().findViewById(R.id.idTextOptStateList);
        textOptStateDescript = (TextView)getView().findViewById(R.id.idTextOptStateDescript);

        tvIconDescOpt = (TextView)getView().findViewById(R.id.itvIconDescOpt);
        tvTextIconFavoritOpt = (TextView)getView().findViewById(R.id.itvTextIconFavoritOpt);
        tvTextIconCookLaterOpt = (TextView)getView().findViewById(R.id.itvTextIconCookLaterOpt);
        tvTextIconAlreadyCookedOpt = (TextView)getView().findViewById(R.id.itvTextIconAlreadyCookedOpt);
        tvTextIconNewRecOpt = (TextView)getView().findViewById(R.id.itvTextIconNewRecOpt);
        tvTextIconViewedRecipesOpt = (TextView)getView().findViewById(R.id.itvTextIconViewedRecipesOpt);

        ivCookWithLoveOpt = (ImageView)getView().findViewById(R.id.iivCookWithLoveOpt);

        llPubBannerOption = (LinearLayout)getView().findViewById(R.id.illPubBannerOption);

        // Both radio buttons share onClick, which tells them apart by view id.
        rbOptGroupingCaption.setOnClickListener(this);
        rbOptGroupingKitchen.setOnClickListener(this);

        dbHelper = new DBHelper(getContext());

        // Универсалный загрузчик изображений
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
        // Иконка приложения
        int resIcon = getResources().getIdentifier("ic_launcher", "mipmap", getActivity().getPackageName());
        imageLoader.displayImage("drawable://"+resIcon,  ivChefOption);
        // Изображение "Готовим с любовью"
        int resID = getResources().getIdentifier("cook_with_love", "drawable", getActivity().getPackageName());
        imageLoader.displayImage("drawable://"+resID,  ivCookWithLoveOptMini);

        // Runs before LoadingData, and onResume runs it again each time the fragment becomes
        // active.
        VisibleOrGonePub();

        LoadingData();
    }

    // Определитель показа рекламы
    public void VisibleOrGonePub(){
        // Any exception, for example when getActivity() returns null, is caught and ignored, so
        // the banner is left as it was.
        try {
            Calendar c = Calendar.getInstance();
            // yyyyMMdd gives a fixed-width day stamp, so equal strings mean the same calendar day.
            // The HHmm time string is built but not used.
            SimpleDateFormat dateSavAsText = new SimpleDateFormat("yyyyMMdd");
            String date = dateSavAsText.format(c.getTime());
            SimpleDateFormat timeSavAsText = new SimpleDateFormat("HHmm");
            String time = timeSavAsText.format(c.getTime());

            // The package name plus "_preferences" is the same file that the default shared
            // preferences use. All the reads and writes in this class go through it.
            SharedPreferences chSav = getActivity().getSharedPreferences(getActivity().getPackageName()+"_preferences", Context.MODE_PRIVATE);
            isViewPub = chSav.getBoolean("isViewPub", true);
            isViewPubDay = chSav.getString("isViewPubDay", "");
            isCountViewPubDay = chSav.getInt("isCountViewPubDay", 0);

            // Если сегодня реклама уже показывалась хотя бы раз - больше не показываем
            if (isViewPubDay.length()>0) {
                // Both conditions are needed: a stored stamp for a past day, or a count of 0 for
                // today, keeps the stored isViewPub value. This check can only turn showing off,
                // never back on.
                if (date.compareTo(isViewPubDay) == 0 && isCountViewPubDay>=1) {
                    isViewPub = false;
                }
            }

            // isViewPub is true here only if the stored flag is true and the same-day rule did not
            // clear it.
            if (isViewPub) {
                // Hidden while the request is in flight, so an empty container never shows.
                // onAdLoaded makes it visible.
                llPubBannerOption.setVisibility(View.GONE);
                adView = (AdView)getView().findViewById(R.id.iAdViewOption);
                AdRequest adRequest = null;
                adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                // The listener is set after loadAd; it still receives the load callback, which
                // arrives asynchronously.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded(){
                        // Реклама загружена. Показываем баннер
                        llPubBannerOption.setVisibility(View.VISIBLE);
                    }
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdClosed(){
                        // Пользователь закрыл рекламу - скрываем
                        llPubBannerOption.setVisibility(View.GONE);
                        // The adView was already assigned in this branch, so it is non-null here,
                        // and it is destroyed once the user closes the ad.
                        if(adView != null){
                            adView.destroy();
                        }
                        // The flag is saved as false, so each later VisibleOrGonePub call reads
                        // false and keeps the banner hidden. Nothing in this class sets it back to
                        // true.
                        isViewPub = false;
                        SharedPreferences chSav = getActivity().getSharedPreferences(getActivity().getPackageName()+"_preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor chSavSet = chSav.edit();
                        chSavSet.putBoolean("isViewPub", isViewPub);
                        // commit writes to storage synchronously before returning.
                        chSavSet.commit();
                    }
                });

            } else {
                llPubBannerOption.setVisibility(View.GONE);
            }

        }catch (Exception e){
        }
    }

    /**
     * Must run after onViewCreated has bound the views and created dbHelper and imageLoader. It
     * fills every label from localResources, which it builds first.
     */
    private void LoadingData(){
        // Получение сохраненных настроек
        SharedPreferences chSav = getActivity().getSharedPreferences(getActivity().getPackageName()+"_preferences", Context.MODE_PRIVATE);
        // Defaults are English and grouping by rubric when nothing has been saved yet.
        isLanguage = chSav.getString("isLanguage", "en");
        isRecipesGrouping = chSav.getBoolean("isRecipesGrouping", true);

        // Локалищация приложения
        Resources r = getResources();
        // The Locale is built from the bare code, for example "de". Setting it as the default also
        // changes locale-dependent formatting elsewhere in the process.
        Locale locale = new Locale(isLanguage);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // This Resources object shares the app's assets but uses its own configuration, so
        // getString resolves from the chosen language's values. For "de", R.string.app_name comes
        // from the German strings if that translation exists.
        localResources = new Resources(r.getAssets(), r.getDisplayMetrics(), config);

        // Спинер язык
        LanguageList = Utility.getLanguageList();
        LanguageAdapter adapter = new LanguageAdapter(getContext(), LanguageList);
        if (spLanguage != null) {
            spLanguage.setAdapter(adapter);
            // The spinner starts at the index Utility returns for the stored code within
            // saLanguageCode.
            int selectCodeLang = Utility.getIndexLanguageCode(saLanguageCode, isLanguage);
            // Passing false selects the item without animation. The flag is cleared right after,
            // so the selection callback this setSelection may fire does not count as a user
            // choice.
            spLanguage.setSelection(selectCodeLang, false);
            ibSpinnerTouch = false;
            spLanguage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Set on any touch, and it stays true until LoadingData runs again. Returning
                    // false lets the spinner handle the touch and open normally.
                    ibSpinnerTouch = true;
                    return false;
                }
            });
            spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only a selection after a touch is saved, which stops the restore step above
                    // from triggering a save and restart loop.
                    if (ibSpinnerTouch) {
                        // Сохранить выбранный язык
                        SaveDateOfBase(saLanguageCode[position]);
                        // Рестарт активити
                        try {
                            // The launch intent reopens the app's entry activity.
                            // FLAG_ACTIVITY_CLEAR_TOP clears the activities above it, and
                            // finishing this one lets the app start over with the new language
                            // saved just before.
                            Intent mStartActivity = getActivity().getBaseContext().getPackageManager()
                                    .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName() );
                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mStartActivity);
                            getActivity().finish();
                        } catch (Exception es) {
                            // This runs if the launch intent cannot be built or started, for
                            // example when getLaunchIntentForPackage returns null. The user sees
                            // the localized restart message and the activity is closed anyway.
                            Toast.makeText(getContext(), localResources.getString(R.string.restart), Toast.LENGTH_LONG).show();
                            getActivity().finish();
                        }
                        Toast.makeText(getContext(), saLanguageName[position], Toast.LENGTH_LONG).show();
                    }
                }
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }

        // A writable handle is opened, though the query below only reads. The cursor and the
        // database are both closed after the loop.
        SQLiteDatabase dbm = dbHelper.getWritableDatabase();
        // Количество рецептов по языкам без повторяющихся рецептов
        String sqlQuery = " SELECT language, count(*) count_rec " +
                " FROM myrecipes " +
                " WHERE" +
                " category_lower not like '%повторяющий рецепт%'  " +
                " GROUP BY language ";
        // Each row holds one language and its recipe count. Rows whose category_lower contains the
        // marker text in the query are excluded.
        Cursor c = dbm.rawQuery(sqlQuery, null);
        int countRec = 0;
        if (c.moveToFirst()) {
            int colCount = c.getColumnIndex("count_rec");
            int colLanguage = c.getColumnIndex("language");
            do {
                String workLanguage = c.getString(colLanguage);
                String lanLanguage = localResources.getString(R.string.language);
                // R.string.language, resolved in the chosen language, selects which row's count is
                // kept. For example, with rows ("en", 120) and ("ru", 80) and a resource value of
                // "ru", countRec ends as 80. With no matching row it stays 0.
                if (workLanguage.compareTo(lanLanguage) == 0) {
                    countRec = c.getInt(colCount);
                }
            } while (c.moveToNext());
        }
        c.close();
        dbm.close();

        textOptNameApp.setText(localResources.getString(R.string.app_name));
        textOptDescrip.setText(localResources.getString(R.string.all_recipes));
        textOptLangRec.setText(localResources.getString(R.string.recipes_lang));
        textOptWellMet.setText(localResources.getString(R.string.well_met));
        textOptWellMetDesc.setText(localResources.getString(R.string.well_met_desc));

        tOptGrouping.setText(localResources.getString(R.string.recipes_group));
        rbOptGroupingCaption.setText(localResources.getString(R.string.grouping_caption));
        rbOptGroupingKitchen.setText(localResources.getString(R.string.grouping_cuisine));
        // Exactly one radio button is checked, taken from the stored grouping and not from the
        // layout's default state.
        if (isRecipesGrouping){
            rbOptGroupingCaption.setChecked(true);
        }else{
            rbOptGroupingKitchen.setChecked(true);
        }

        // A count of 0 covers both an empty table and no row for this language; in either case the
        // hint about the internet connection is added.
        if (countRec==0){
            textOptStateList.setText(localResources.getString(R.string.state_list));
            textOptStateDescript.setText(localResources.getString(R.string.state_descript)+"\n"+localResources.getString(R.string.internet_conect));
        }else{
            textOptStateList.setText(localResources.getString(R.string.state_list));
            textOptStateDescript.setText(localResources.getString(R.string.count_recipe_list)+" "+countRec);
        }

        ivCookWithLoveOpt.setVisibility(View.VISIBLE);
        // Изображение "Готовим с любовью" на языке интерфейса
        int resID = getResources().getIdentifier("cook_with_love_"+localResources.getString(R.string.language), "drawable", getActivity().getPackageName());
        imageLoader.displayImage("drawable://"+resID,  ivCookWithLoveOpt);


        tvIconDescOpt.setText(localResources.getString(R.string.icon_desc));
        tvTextIconFavoritOpt.setText(localResources.getString(R.string.s_favorite));
        tvTextIconCookLaterOpt.setText(localResources.getString(R.string.s_cook_later));
        tvTextIconAlreadyCookedOpt.setText(localResources.getString(R.string.s_already_cooked));
        tvTextIconNewRecOpt.setText(localResources.getString(R.string.s_new_rec));
        tvTextIconViewedRecipesOpt.setText(localResources.getString(R.string.s_viewed_recipes));
    }

    @Override
    public void onClick(View v) {
        // Only the stored preference is written here; the static isRecipesGrouping keeps its value
        // until LoadingData reads the preference again.
        switch (v.getId()) {
            case R.id.irbOptGroupingCaption:
                SharedPreferences chSavCaption = getActivity().getSharedPreferences(getActivity().getPackageName()+"_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor chSavSetCaption = chSavCaption.edit();
                chSavSetCaption.putBoolean("isRecipesGrouping", true);
                chSavSetCaption.commit();
                break;
            case R.id.irbOptGroupingKitchen:
                SharedPreferences chSavKitchen = getActivity().getSharedPreferences(getActivity().getPackageName()+"_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor chSavSetKitchen = chSavKitchen.edit();
                chSavSetKitchen.putBoolean("isRecipesGrouping", false);
                chSavSetKitchen.commit();
                break;
        }
    }

    // Сохранить язык выбранный
    public void SaveDateOfBase(String languageCode) {
        SharedPreferences chSav = getActivity().getSharedPreferences(getActivity().getPackageName()+"_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor chSavSet = chSav.edit();
        // Сохраняем код выбранного языка
        chSavSet.putString("isLanguage", languageCode);
        // commit completes the write before the relaunch in the spinner listener, so the restarted
        // app reads the new language code.
        chSavSet.commit();
    }

    // Сохранить диезн
    public void SaveDateOfBaseDising(int isTabletModeID) {
        SharedPreferences chSav = getActivity().getSharedPreferences(getActivity().getPackageName()+"_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor chSavSet = chSav.edit();
        if (isTabletModeID==0) {
            // телефон
            chSavSet.putBoolean("isTabletMode", false);
            Toast.makeText(getContext(), localResources.getString(R.string.restart)+"\n"+localResources.getString(R.string.dising)+" "+localResources.getString(R.string.dising_tel), Toast.LENGTH_LONG).show();

        }else {
            // Планшет
            chSavSet.putBoolean("isTabletMode", true);
            Toast.makeText(getContext(), localResources.getString(R.string.restart)+"\n"+localResources.getString(R.string.dising)+" "+localResources.getString(R.string.dising_tab), Toast.LENGTH_LONG).show();
        }
        chSavSet.commit();
    }

    /** Получить дизин устройства
     * @return true - планшет, false - телефон */
    public boolean SetDising() {
        // Below API 13, smallestScreenWidthDp is not available, so these devices are always
        // treated as phones.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
            isTabletMode = false;
        }else if (isTablet(getContext())) {
            isTabletMode = true;
        }else{
            isTabletMode = false;
        }
        return isTabletMode;
    }

    /**
     * After the first isTablet call this stays true, so later calls return the cached value even
     * if the configuration changes.
     */
    private static boolean isTabletModeDetermined = false;
    public static boolean isTabletMode = false;
    public static boolean isTablet(Context context) {
        if (!isTabletModeDetermined) {
            try {
                // A smallest width of 600dp or more counts as a tablet, for example a 600dp width
                // in either orientation. Below that, isTabletMode is left as it already was.
                if (context.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
                    isTabletMode = true;
                }
            } catch (Exception e) {
                isTabletMode = false;
            }
            // The flag is set even after an exception, so a failed check is not retried.
            isTabletModeDetermined = true;
        }
        return isTabletMode;
    }


    @Override
    public void onResume() {
        // Re-checked on every resume, so a banner closed earlier or a same-day stamp stays in
        // effect when returning to this screen.
        VisibleOrGonePub();

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // adView is only assigned when an ad was requested, so it is null when ads are off. The
        // onAdClosed handler may already have destroyed it.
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
