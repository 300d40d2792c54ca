/*
 * Runs an add-or-edit form for one shopping-basket product and exchanges its data with
 * ShoppingListFragment only through that class's static fields, not through intents or results.
 * When EXT_ADD_EDIT is 1 on creation, the form is filled from EXT_TEXT, EXT_COUNT and EXT_TYPE;
 * otherwise it starts empty. Save validates the three inputs, writes them back into those static
 * fields and finishes. Back, from either the toolbar button or the system key, clears EXT_ADD_EDIT
 * and finishes without writing anything. All labels come from a Resources object built for the
 * language saved in preferences rather than the device language.
 */
package com.evralia.recipes.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evralia.recipes.R;
import com.evralia.recipes.fragment.ShoppingListFragment;
import com.evralia.recipes.other.DBHelper;

import java.util.Locale;

@SuppressLint({"ShowToast", "RtlHardcoded", "CutPasteId", "DefaultLocale"})
@SuppressWarnings({"deprecation"})
public class PhoneAddEditProductActivity extends Activity implements View.OnClickListener{

    // Each label also serves as the error line for its input: validation swaps its text and colour
    // between the normal caption and a red "empty" message.
    TextView tvAppNameAddEditProduct, tvAddNameAddEditProduct, tvAddQuantityAddEditProduct, tvAddMeasureAddEditProduct;
    EditText etAddNameAddEditProduct, etAddQuantityAddEditProduct, etAddMeasureAddEditProduct;
    ImageButton ibBackAddEditProduct, ibSaveAddEditProduct;
    DBHelper dbHelper;
    // Static and public, so the last language read here stays visible to other classes after this
    // activity is gone.
    public static String isLanguage = "";

    // Built once in onCreate and used for every label text, including the error messages set later
    // in onClick.
    Resources localResources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_phone_add_edit_product);
        dbHelper = new DBHelper(this);

        tvAppNameAddEditProduct = (TextView) findViewById(R.id.itvAppNameAddEditProduct);
        ibBackAddEditProduct = (ImageButton) findViewById(R.id.iibBackAddEditProduct);
        ibSaveAddEditProduct = (ImageButton) findViewById(R.id.iibSaveAddEditProduct);
        tvAddNameAddEditProduct = (TextView) findViewById(R.id.itvAddNameAddEditProduct);
        etAddNameAddEditProduct= (EditText) findViewById(R.id.ietAddNameAddEditProduct);
        tvAddQuantityAddEditProduct = (TextView) findViewById(R.id.itvAddQuantityAddEditProduct);
        etAddQuantityAddEditProduct= (EditText) findViewById(R.id.ietAddQuantityAddEditProduct);
        tvAddMeasureAddEditProduct = (TextView) findViewById(R.id.itvAddMeasureAddEditProduct);
        etAddMeasureAddEditProduct= (EditText) findViewById(R.id.ietAddMeasureAddEditProduct);

        // при нажатии на эти элементы слушатель замечен именно этим классом
        ibBackAddEditProduct.setOnClickListener(this);
        ibSaveAddEditProduct.setOnClickListener(this);

        // Reads the same file the default preference manager uses, so a language chosen elsewhere
        // in the app is picked up; "en" is used when none is stored.
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        isLanguage = prefs.getString("isLanguage", "en");

        Resources standartResources = getResources();
        AssetManager assets = standartResources.getAssets();
        DisplayMetrics metrics = standartResources.getDisplayMetrics();

        Locale locale = new Locale(isLanguage);
        // Changes the process-wide default locale as well, which also affects the toLowerCase call
        // applied to the unit on save.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        // Resources built from the app's assets with the chosen locale in its configuration, so
        // getString picks, for example, the "ru" strings even on an English device.
        localResources = new Resources(assets, metrics, config);

        tvAppNameAddEditProduct.setText(localResources.getString(R.string.shop_basket));
        tvAddNameAddEditProduct.setText(localResources.getString(R.string.name_shop_basket));
        tvAddQuantityAddEditProduct.setText(localResources.getString(R.string.quantity_shop_basket));
        tvAddMeasureAddEditProduct.setText(localResources.getString(R.string.measure_shop_basket));

        // Same grey that onClick restores when a previously empty field has been filled in.
        tvAddNameAddEditProduct.setTextColor(Color.parseColor("#605a5d"));
        tvAddQuantityAddEditProduct.setTextColor(Color.parseColor("#605a5d"));
        tvAddMeasureAddEditProduct.setTextColor(Color.parseColor("#605a5d"));

        // начальные значения полей ввода
        if (ShoppingListFragment.EXT_ADD_EDIT == 1) {
            // Edit mode: quantity is a double, so a stored 2 shows as "2.0" in the field.
            etAddNameAddEditProduct.setText(ShoppingListFragment.EXT_TEXT);
            etAddQuantityAddEditProduct.setText(String.valueOf(ShoppingListFragment.EXT_COUNT));
            etAddMeasureAddEditProduct.setText(ShoppingListFragment.EXT_TYPE);
        } else {
            etAddNameAddEditProduct.setText("");
            etAddQuantityAddEditProduct.setText("");
            etAddMeasureAddEditProduct.setText("");
        }
    }

    // вызывается после нажатия системной кнопки назад
    public void onBackPressed() {
        // Clearing the flag makes the next opening of this form start empty unless the fragment
        // sets it again.
        ShoppingListFragment.EXT_ADD_EDIT = 0;
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    @Override
    public void onClick(View v) {
        // Only the two image buttons register this listener, so no other id reaches the switch.
        switch (v.getId()) {
            // нажатие Назад
            case R.id.iibBackAddEditProduct:
                ShoppingListFragment.EXT_ADD_EDIT = 0;
                finish();
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                break;
            // нажатие Сохранить
            case R.id.iibSaveAddEditProduct:
                // проверяем название продукта, данные о количестве, данные о единицах измерения
                if (etAddNameAddEditProduct.getText().toString().trim().length() > 0 &&
                        etAddQuantityAddEditProduct.getText().toString().trim().length() > 0 &&
                        etAddMeasureAddEditProduct.getText().toString().trim().length() > 0) {
                    // если данные корректны, то возвращаем их и закрываем форму
                    ShoppingListFragment.EXT_TEXT = etAddNameAddEditProduct
                            .getText().toString().trim();
                    // Double.valueOf accepts "2" or "2.5" but throws on "abc" or a decimal comma
                    // such as "1,5"; trimming first means " 3 " parses as 3.0.
                    try {
                        ShoppingListFragment.EXT_COUNT = Double.valueOf(etAddQuantityAddEditProduct
                                .getText().toString().trim());
                    } catch (NumberFormatException e) {
                        // количество не число: та же подсказка, что и для пустого поля
                        tvAddQuantityAddEditProduct.setTextColor(Color.RED);
                        // The break leaves the switch, so the activity stays open and EXT_TYPE is
                        // not written in this case.
                        tvAddQuantityAddEditProduct.setText(localResources.getString(R.string.quantity_empty));
                        break;
                    }
                    // Trimmed and lower-cased under the default locale set in onCreate, so " KG "
                    // is stored as "kg".
                    ShoppingListFragment.EXT_TYPE = etAddMeasureAddEditProduct
                            .getText().toString().trim().toLowerCase();
                    // Unlike Back, Save leaves EXT_ADD_EDIT unchanged.
                    finish();
                    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                } else {
                    // Each field is checked on its own, so all empty inputs are marked at once and
                    // filled ones get their normal caption and grey back.
                    if (etAddNameAddEditProduct.getText().toString().trim().length() == 0) {
                        tvAddNameAddEditProduct.setTextColor(Color.RED);
                        tvAddNameAddEditProduct.setText(localResources.getString(R.string.name_empty));
                    } else {
                        tvAddNameAddEditProduct.setTextColor(Color.parseColor("#605a5d"));
                        tvAddNameAddEditProduct.setText(localResources.getString(R.string.name_shop_basket));
                    }

                    if (etAddQuantityAddEditProduct.getText().toString().trim().length() == 0) {
                        tvAddQuantityAddEditProduct.setTextColor(Color.RED);
                        tvAddQuantityAddEditProduct.setText(localResources.getString(R.string.quantity_empty));
                    } else {
                        tvAddQuantityAddEditProduct.setTextColor(Color.parseColor("#605a5d"));
                        tvAddQuantityAddEditProduct.setText(localResources.getString(R.string.quantity_shop_basket));
                    }

                    if (etAddMeasureAddEditProduct.getText().toString().trim().length() == 0) {
                        tvAddMeasureAddEditProduct.setTextColor(Color.RED);
                        tvAddMeasureAddEditProduct.setText(localResources.getString(R.string.measure_empty));
                    } else {
                        tvAddMeasureAddEditProduct.setTextColor(Color.parseColor("#605a5d"));
                        tvAddMeasureAddEditProduct.setText(localResources.getString(R.string.measure_shop_basket));
                    }
                }
                break;
        }
    }

    // Helper created in onCreate and closed whenever the activity stops; any exception from
    // closing is ignored so super.onStop always runs.
    protected void onStop() {
        // закрываем подключение при выходе
        try {
            dbHelper.close();
        } catch (Exception ignored) {
        }
        super.onStop();
    }

    // запрос сборки мусора при уничтожении activity
    protected void onDestroy() {
        // Only a request to the runtime; any exception is swallowed so super.onDestroy is still
        // called.
        try {
            System.gc();
            Runtime.getRuntime().gc();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
