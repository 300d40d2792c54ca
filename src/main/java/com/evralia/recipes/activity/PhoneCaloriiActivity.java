/*
 * Shows a per-portion nutrition list for every row of mytablecalories whose pay flag is 1, with
 * each product's water, protein, fat, carbohydrate and kCal scaled by its stored number divided by
 * 100, followed by a summed total row. LoadDateToListView builds that list and must run before
 * anything else here, because it creates localResources and adapterCalc, which the dialog and the
 * row refresh both read. Tapping a product opens a dialog whose four digit fields set a new
 * quantity; EditDate previews the new values, and OK saves the number through UpdateNumberProduct
 * and then refreshes that row and the total in place. A trash button clears every row's pay flag,
 * and a banner ad is shown or hidden from values kept in shared preferences.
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
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evralia.recipes.R;
import com.evralia.recipes.other.DBHelper;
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
 * Implements OnClickListener itself so the three header image buttons share a single onClick that
 * switches on the view id; the dialog buttons get their own anonymous listeners instead.
 */
public class PhoneCaloriiActivity extends Activity implements OnClickListener  {
	
	// Перменные
	ImageButton ibBackTableCalorii, ibSearchProductTableCalorii, ibFullTrashTableCalorii;
	TextView tvAppNameTableCalorii, tvTableCaloriiCalc, tvWaterTableCalorii, tvProteinsTableCalorii, tvFatsTableCalorii, tvCarbohydratesTableCalorii, tvKCalTableCalorii,
			 tvInfoTableCalorii;
	// Список
	final String ATTRIBUTE_NAME_TAB_ID = "tab_id";
	/**
	 * Map keys used both in the row maps and in the adapter's from array; a key's spelling only
	 * has to match across those uses, not any column name.
	 */
	final String ATTRIBUTE_NAME_TEXT = "product";
	final String ATTRIBUTE_NAME_WATER = "water";
	final String ATTRIBUTE_NAME_PROTEINS = "proteins";
	final String ATTRIBUTE_NAME_FATS = "fats";
	final String ATTRIBUTE_NAME_CARBO = "cardbo";
	final String ATTRIBUTE_NAME_KCAL = "kcal";
	final String ATTRIBUTE_NAME_NUMBER = "number";
	final String ATTRIBUTE_NAME_IMAGE = "image";
	final String ATTRIBUTE_NAME_WEIGHT = "weight";
    ListView lvTableCaloriiCalc;
    
	/**
	 * Resources rebuilt for the chosen language in LoadDateToListView; ShowDialog and
	 * UpdateListView read it, so they fail inside their catch blocks if no load has happened yet.
	 */
	Resources localResources;
    
    // Для проверки языка
    public static String isLanguage = "";
    
    // Для проверки рекламы
    public static boolean isViewPub = true;
    /**
     * Static, so the values are shared by every instance in the process and reloaded from
     * preferences on each VisibleOrGonePub call.
     */
    public static String isViewPubDay = "";
    public static int isCountViewPubDay = 0;
    
    // Реклама
    LinearLayout llAdsPubTableCalorii;
    
 	// Для базы данных
 	DBHelper dbHelper;

    /**
     * List index of the total row, which equals the number of product rows because the total is
     * appended right after them; for three products it is 3.
     */
    int PositionTotal =  0;

    // Для Adapter
    ArrayList<Map<String, Object>> dataList  = new ArrayList<Map<String, Object>>();
    /**
     * Scratch reference reassigned to a fresh HashMap for each row added; the list keeps the maps,
     * not this field.
     */
    Map<String, Object> row;

    /**
     * Created in LoadDateToListView over dataList; the click handler and UpdateListView read row
     * maps back through getItem.
     */
    SimpleAdapter adapterCalc;
    SimpleAdapter adapterTotal;
    
	/**
	 * Held so onAdClosed and onDestroy can destroy the ad view; stays null while ads are off.
	 */
	AdView adView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_phone_calorii);
        
        // Вертикальное положение экрана
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
 		// Объект для создания и управления версиями БД
 		dbHelper = new DBHelper(this);
 		
 		// Найдём View-элементы
 		tvAppNameTableCalorii = (TextView) findViewById(R.id.itvAppNameTableCalorii);
 		ibBackTableCalorii = (ImageButton) findViewById(R.id.iibBackTableCalorii);
 		ibSearchProductTableCalorii = (ImageButton) findViewById(R.id.iibSearchProductTableCalorii);
 		ibFullTrashTableCalorii = (ImageButton) findViewById(R.id.iibFullTrashTableCalorii);
 		
 		tvTableCaloriiCalc = (TextView) findViewById(R.id.itvTableCaloriiCalc);
 		tvWaterTableCalorii = (TextView) findViewById(R.id.itvWaterTableCalorii);
 		tvProteinsTableCalorii = (TextView) findViewById(R.id.itvProteinsTableCalorii);
 		tvFatsTableCalorii = (TextView) findViewById(R.id.itvFatsTableCalorii);
 		tvCarbohydratesTableCalorii = (TextView) findViewById(R.id.itvCarbohydratesTableCalorii);
 		tvKCalTableCalorii = (TextView) findViewById(R.id.itvKCalTableCalorii);
 		
 		// Создаем Список
    	lvTableCaloriiCalc = (ListView) findViewById(R.id.ilvTableCaloriiCalc);
     	
 		tvInfoTableCalorii = (TextView) findViewById(R.id.itvInfoTableCalorii);

 		// Реклама
 		llAdsPubTableCalorii = (LinearLayout) findViewById(R.id.illAdsPubTableCalorii);

 		// Обработчик нажатий
 		ibBackTableCalorii.setOnClickListener(this);
 		ibSearchProductTableCalorii.setOnClickListener(this);
 		ibFullTrashTableCalorii.setOnClickListener(this);

 		// Грузим контент
 		LoadDateToListView();

        // Реклама
        VisibleOrGonePub();
        
    	// Выбор строки в списке
        lvTableCaloriiCalc.setOnItemClickListener(new OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	
	        	// Product rows store tab_id as an Integer, while the placeholder and total rows
	        	// store an empty string, so toString gives either the id or "".
	        	Map<String, Object> map = (Map<String, Object>) adapterCalc.getItem(position);
	        	String sTabId = map.get(ATTRIBUTE_NAME_TAB_ID).toString();
	        	String sProduct = map.get(ATTRIBUTE_NAME_TEXT).toString();
	        	String sNumber = map.get(ATTRIBUTE_NAME_NUMBER).toString();

	        	// Вызываем окошко
	        	if (sTabId.length() > 0) {
	            	ShowDialog(position, sTabId, sProduct, sNumber);
	        	}
	        	
            }
        });        
        
    }
    
    // Реклама
    public void VisibleOrGonePub() {
       // Decides whether to request a banner; any exception in the lookup or ad setup is
       // swallowed, leaving the container as it was.
       try {  	
        	Calendar date = Calendar.getInstance();
        	// Day as an eight-digit string, so equality with the stored day is a plain string
        	// compare.
        	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        	String sCurrentDate = formatter.format(date.getTime());

        	// Same preferences file that LoadDateToListView reads the language from and onAdClosed
        	// writes to.
        	SharedPreferences prefs  = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        	
       		isViewPub = prefs.getBoolean("isViewPub", true);
       		isViewPubDay = prefs.getString("isViewPubDay", "");
       		isCountViewPubDay = prefs.getInt("isCountViewPubDay", 0);
        	
       		// Suppresses the ad only when a stored day exists, equals today and the stored count
       		// is at least one; otherwise the persisted flag decides.
       		if ((isViewPubDay.length() > 0) && (sCurrentDate.compareTo(isViewPubDay) == 0) && (isCountViewPubDay >= 1)) isViewPub = false;
       		
    	    if (isViewPub == true) {

    	        // The container stays hidden until onAdLoaded reports a filled ad, so no empty
    	        // space shows while loading or after a failed load.
    	        llAdsPubTableCalorii.setVisibility(View.GONE);
	            // Получение объекта AdView.
	            adView = (AdView)findViewById(R.id.iAdViewTableCalorii);
	            // Создание запроса для объявления.
	            AdRequest adRequest = new AdRequest.Builder().build();
	            // Загрузка объявления.
	            adView.loadAd(adRequest);
	            adView.setAdListener(new AdListener() {
	                @Override
	                public void onAdLoaded() {
	                	llAdsPubTableCalorii.setVisibility(View.VISIBLE);
	                }

	                @Override
	                public void onAdClosed() {
	                	// After the user closes the ad the banner is hidden, destroyed and the
	                	// flag persisted as false, so later calls read false and skip the request.
	                	llAdsPubTableCalorii.setVisibility(View.GONE);
	                	if(adView != null)
	                    {
	                        adView.destroy(); //Чистим
	                    }
	                	
	                	isViewPub = false;
	                	
	                	// Убираем рекламу...
	                	SharedPreferences prefs  = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
	                    SharedPreferences.Editor ed = prefs.edit();
	                    ed.putBoolean("isViewPub", isViewPub);
	                    // Применим изменения
	                    ed.commit();
	                }

	                public void onAdLeftApplication() {
	                }
	            });	        	
    	    } else {
	        	// Ads off: container hidden and adView left untouched, so it stays null unless an
	        	// earlier call set it.
	        	llAdsPubTableCalorii.setVisibility(View.GONE);    	    	
    	    }
        } catch (Exception e) { }
     }
    
	// Окошко
    private void ShowDialog(final int position, final String sTabId, final String sProduct, final String sNumberDB) {
        // Builds and shows the quantity dialog for one product; position is the tapped row's list
        // index and sNumberDB its stored number as text. Any failure while building it is
        // swallowed and no dialog appears.
        try {
    		final Dialog dialog = new Dialog(PhoneCaloriiActivity.this);
            // Keeps the soft keyboard closed when the dialog opens, since the digits are meant to
            // be changed with the up and down buttons.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    		dialog.setContentView(R.layout.tablet_dialog);
    		// заголовок для диалога
    		dialog.setTitle(localResources.getString(R.string.products));
    		
         	SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Returns both the raw per-100 values and the scaled ones; for water 80 and number
            // 150, water_f is round(80*150/100.0, 1) = 120.0.
            Cursor c = db.rawQuery(" SELECT round(water * number / 100.0, 1) AS water_f, water, "
            		+ " round(proteins * number / 100.0, 1) AS proteins_f, proteins, "
            		+ " round(fats * number / 100.0, 1) AS fats_f, fats, "
            		+ " round(carbohydrates * number / 100.0, 1) AS carbohydrates_f, carbohydrates, "
            		+ " round(kCal * number / 100.0, 0) AS kCal_f, kCal, number, description_ru, description_en " 
            		+ " FROM mytablecalories WHERE "
                    + " (pay = 1) and tab_id like '" + sTabId.trim()+"'", null);

     		 // Every matching row overwrites the same views, so if several rows matched the last
     		 // one would be shown.
     		 if (c.moveToFirst()) {        			          			
     		      do {
     		    	try {
		    			// Значения ввода
     		    		((TextView) dialog.findViewById(R.id.itvWaterDialogCount)).setText(c.getString(c.getColumnIndex("water")));
	    				((TextView) dialog.findViewById(R.id.itvProteinsDialogCount)).setText(c.getString(c.getColumnIndex("proteins")));
 	    				((TextView) dialog.findViewById(R.id.itvFatsDialogCount)).setText(c.getString(c.getColumnIndex("fats")));
	    				((TextView) dialog.findViewById(R.id.itvCarbohydratesDialogCount)).setText(c.getString(c.getColumnIndex("carbohydrates")));
	    				((TextView) dialog.findViewById(R.id.itvKCalDialogCount)).setText(c.getString(c.getColumnIndex("kCal")));

	        			TextView itvDescriptionDialogFull = (TextView) dialog.findViewById(R.id.itvDescriptionDialogFull);
	        			// The localized language string picks which description column to show,
	        			// matching the choice made for product names in LoadDateToListView.
	        			if (localResources.getString(R.string.language).compareTo("en") == 0) {
	        				itvDescriptionDialogFull.setText(c.getString(c.getColumnIndex("description_en")));
	        			} else {
	        				itvDescriptionDialogFull.setText(c.getString(c.getColumnIndex("description_ru")));
	        			}
        			        			
	    				((TextView) dialog.findViewById(R.id.itvWaterDialogNumber)).setText(c.getString(c.getColumnIndex("water_f")));
	    				((TextView) dialog.findViewById(R.id.itvProteinsDialogNumber)).setText(c.getString(c.getColumnIndex("proteins_f")));
 	    				((TextView) dialog.findViewById(R.id.itvFatsDialogNumber)).setText(c.getString(c.getColumnIndex("fats_f")));
	    				((TextView) dialog.findViewById(R.id.itvCarbohydratesDialogNumber)).setText(c.getString(c.getColumnIndex("carbohydrates_f")));
	    				((TextView) dialog.findViewById(R.id.itvKCalDialogNumber)).setText(c.getString(c.getColumnIndex("kCal_f")));
	    				((TextView) dialog.findViewById(R.id.itvNumberDialogNumber)).setText(c.getString(c.getColumnIndex("number")));
     		    	} catch (Exception e) { }
    			} while (c.moveToNext());     		 		
     		}
	    	// The database is closed before the dialog is shown; EditDate and UpdateNumberProduct
	    	// reopen it on demand.
	    	c.close();
			db.close();
    		
     		try {
     			ImageView itvTabCaloriiDialog = (ImageView) dialog.findViewById(R.id.iivTabCaloriiDialog);
     			int id;
     			Bitmap bmp = null;
     			try {
        			// Drawable names are tc_ plus the id padded to four digits, so id 7 looks for
        			// tc_0007; a non-numeric id throws and falls to the catch.
        			String sURI = "tc_" + String.format("%04d", Integer.valueOf(sTabId));
        			
        		    // getIdentifier returns 0 when no drawable has that name, which then yields no
        		    // bitmap.
        		    id = getResources().getIdentifier(sURI, "drawable", getPackageName());
				
					bmp = BitmapFactory.decodeResource(getResources(), id);
					// Falls back to the black drawable whenever decoding gives no bitmap, matching
					// the list's fallback.
					if (bmp == null)
						bmp = BitmapFactory.decodeResource(getResources(), R.drawable.black);
				} catch (Exception e) { 
					id = R.drawable.black;
					bmp = BitmapFactory.decodeResource(getResources(), id);
				}
     			itvTabCaloriiDialog.setImageBitmap(bmp);
     		} catch (Exception e) {	}

    		// Продукт
 			((TextView) dialog.findViewById(R.id.itvProductsDialog)).setText(sProduct);
 			
 			// Значение
 			String sNumber = "0000";
	    	try {
	    		// Pads the stored number to four digits, so 150 becomes 0150; if it cannot be
	    		// parsed the default 0000 is kept.
	    		sNumber = String.format("%04d", Integer.valueOf(sNumberDB));
			} catch (Exception e) { }
 	    	

 			final EditText ietNumber1 = (EditText) dialog.findViewById(R.id.ietNumber1);
 	    	try {
 	    		// Each field gets one character of the padded number, giving 0, 1, 5, 0 for 150; a
 	    		// failed substring leaves 0 in that field.
 	    		ietNumber1.setText(sNumber.substring(0,1));
 	    	} catch (Exception e) {
 	    		ietNumber1.setText("0");
 	    	}

 			final EditText ietNumber2 = (EditText)dialog.findViewById(R.id.ietNumber2);
 	    	try {
 	    		ietNumber2.setText(sNumber.substring(1,2));
 	    	} catch (Exception e) {
 	    		ietNumber2.setText("0");
 	    	}

 			final EditText ietNumber3 = (EditText)dialog.findViewById(R.id.ietNumber3);
 	    	try {
 	    		ietNumber3.setText(sNumber.substring(2,3));
 	    	} catch (Exception e) {
 	    		ietNumber3.setText("0");
 	    	}

 			final EditText ietNumber4 = (EditText)dialog.findViewById(R.id.ietNumber4);
 	    	try {
 	    		ietNumber4.setText(sNumber.substring(3,4));
 	    	} catch (Exception e) {
 	    		ietNumber4.setText("0");
 	    	}

            // Верх 1 (пустое поле цифры считается нулём)
            Button ibUpNumber1 = (Button) dialog.findViewById(R.id.ibUpNumber1);
            ibUpNumber1.setOnClickListener(new OnClickListener() {
            	public void onClick(View v) {
            		// Prefixing "0" lets an empty field parse as 0 instead of throwing; values are
            		// clamped to 0..9, so 9 stays 9 on another press.
            		int number = Integer.valueOf("0" + ietNumber1.getText().toString());
	            	if (number < 9) number = number + 1;	            	
            		// After the digit changes, the four fields are joined and parsed, so 0,1,6,0
            		// gives 160, and EditDate previews values for that amount.
            		ietNumber1.setText(String.valueOf(number));
            		// Пересчитаем данные
 		    		EditDate(Integer.valueOf(ietNumber1.getText().toString() + ietNumber2.getText().toString() + ietNumber3.getText().toString() + ietNumber4.getText().toString()), dialog, sTabId);
            	}
	        });

            // Верх 2
            Button ibUpNumber2 = (Button) dialog.findViewById(R.id.ibUpNumber2);
            ibUpNumber2.setOnClickListener(new OnClickListener() {
            	public void onClick(View v) {
            		int number = Integer.valueOf("0" + ietNumber2.getText().toString());
	            	if (number < 9) number = number + 1;	            	
            		ietNumber2.setText(String.valueOf(number));
            		// Пересчитаем данные
 		    		EditDate(Integer.valueOf(ietNumber1.getText().toString() + ietNumber2.getText().toString() + ietNumber3.getText().toString() + ietNumber4.getText().toString()), dialog, sTabId);
            	}
	        });
       
            // Верх 3
            Button ibUpNumber3 = (Button) dialog.findViewById(R.id.ibUpNumber3);
            ibUpNumber3.setOnClickListener(new OnClickListener() {
            	public void onClick(View v) {
            		int number = Integer.valueOf("0" + ietNumber3.getText().toString());
	            	if (number < 9) number = number + 1;	            	
            		ietNumber3.setText(String.valueOf(number));
            		// Пересчитаем данные
 		    		EditDate(Integer.valueOf(ietNumber1.getText().toString() + ietNumber2.getText().toString() + ietNumber3.getText().toString() + ietNumber4.getText().toString()), dialog, sTabId);
	            }
            });

            // Верх 4
            Button ibUpNumber4 = (Button) dialog.findViewById(R.id.ibUpNumber4);
            ibUpNumber4.setOnClickListener(new OnClickListener() {
            	public void onClick(View v) {
            		int number = Integer.valueOf("0" + ietNumber4.getText().toString());
	            	if (number < 9) number = number + 1;	            	
            		ietNumber4.setText(String.valueOf(number));
            		// Пересчитаем данные
 		    		EditDate(Integer.valueOf(ietNumber1.getText().toString() + ietNumber2.getText().toString() + ietNumber3.getText().toString() + ietNumber4.getText().toString()), dialog, sTabId);
	            }
            });
            
            // Низ 1
            Button ibDownNumber1 = (Button) dialog.findViewById(R.id.ibDownNumber1);
            // Down buttons mirror the up buttons, stopping at 0 rather than going negative.
            ibDownNumber1.setOnClickListener(new OnClickListener() {
            	public void onClick(View v) {
            		int number = Integer.valueOf("0" + ietNumber1.getText().toString());
	            	if (number > 0) number = number - 1;	            	
            		ietNumber1.setText(String.valueOf(number));
            		// Пересчитаем данные
 		    		EditDate(Integer.valueOf(ietNumber1.getText().toString() + ietNumber2.getText().toString() + ietNumber3.getText().toString() + ietNumber4.getText().toString()), dialog, sTabId);
	            }
            });            

            // Низ 2
            Button ibDownNumber2 = (Button) dialog.findViewById(R.id.ibDownNumber2);
            ibDownNumber2.setOnClickListener(new OnClickListener() {
            	public void onClick(View v) {
            		int number = Integer.valueOf("0" + ietNumber2.getText().toString());
	            	if (number > 0) number = number - 1;	            	
            		ietNumber2.setText(String.valueOf(number));
            		// Пересчитаем данные
 		    		EditDate(Integer.valueOf(ietNumber1.getText().toString() + ietNumber2.getText().toString() + ietNumber3.getText().toString() + ietNumber4.getText().toString()), dialog, sTabId);
	            }
            });
            
            // Низ 3
            Button ibDownNumber3 = (Button) dialog.findViewById(R.id.ibDownNumber3);
            ibDownNumber3.setOnClickListener(new OnClickListener() {
            	public void onClick(View v) {
            		int number = Integer.valueOf("0" + ietNumber3.getText().toString());
	            	if (number > 0) number = number - 1;	            	
            		ietNumber3.setText(String.valueOf(number));
            		// Пересчитаем данные
 		    		EditDate(Integer.valueOf(ietNumber1.getText().toString() + ietNumber2.getText().toString() + ietNumber3.getText().toString() + ietNumber4.getText().toString()), dialog, sTabId);
	            }
            });

            // Низ 4
            Button ibDownNumber4 = (Button) dialog.findViewById(R.id.ibDownNumber4);
           ibDownNumber4.setOnClickListener(new OnClickListener() {
            	public void onClick(View v) {
            		int number = Integer.valueOf("0" + ietNumber4.getText().toString());
	            	if (number > 0) number = number - 1;	            	
            		ietNumber4.setText(String.valueOf(number));
            		// Пересчитаем данные
 		    		EditDate(Integer.valueOf(ietNumber1.getText().toString() + ietNumber2.getText().toString() + ietNumber3.getText().toString() + ietNumber4.getText().toString()), dialog, sTabId);
	            }
            });
            
            Button ibOkProductsDialog = (Button) dialog.findViewById(R.id.ibOkProductsDialog);
            // Saves first and refreshes only on success, so the list never shows a quantity that
            // was not written.
            ibOkProductsDialog.setOnClickListener(new OnClickListener() {
            	public void onClick(View v) {
            		int tabID = Integer.valueOf(sTabId);
                	if (!UpdateNumberProduct(sTabId, ietNumber1.getText().toString() + ietNumber2.getText().toString() + ietNumber3.getText().toString() + ietNumber4.getText().toString()))
                		return; // количество не сохранено: окошко остаётся открытым
                	// Recomputes only the tapped row from the table, then the total row at
                	// PositionTotal, instead of reloading the whole list.
                	UpdateListView("Update", position, tabID); // Обновляем листы
                	UpdateListView("UpdateTotal", PositionTotal, 0);

             		// Reached only when the save succeeded; on failure the early return leaves the
             		// dialog open for another try.
             		dialog.dismiss();
	            }
            });
            
            dialog.show();
        } catch (Exception e) {}
    }
    
    // Пересчитаем данные по редактированию
    private void EditDate(int number, Dialog dialog, String sTabId) {
    	// Preview only: shows the new amount and recomputes the five scaled values for it from the
    	// product's per-100 figures, without writing anything to the table. Any failure leaves the
    	// previous values shown.
    	try {
			((TextView) dialog.findViewById(R.id.itvNumberDialogNumber)).setText(String.valueOf(number));

        	SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The amount is put straight into the SQL; for kCal 250 and number 160, kCal_f is
            // round(250*160/100.0, 0) = 400.0.
            Cursor c = db.rawQuery(" SELECT round(water * " +number+ " / 100.0, 1) AS water_f, " +
            	" round(proteins * " +number+ " / 100.0, 1) AS proteins_f, " +
            	" round(fats * " +number+ " / 100.0, 1) AS fats_f, " +
            	" round(carbohydrates * " +number+ " / 100.0, 1) AS carbohydrates_f, " +
        		" round(kCal * " +number+ " / 100.0, 0) AS kCal_f " +
        		" FROM mytablecalories WHERE (pay = 1) and tab_id like '" + sTabId.trim()+"'", null);

     		 if (c.moveToFirst()) {        			          			
     		      do {
     		    	try {
	    				((TextView) dialog.findViewById(R.id.itvWaterDialogNumber)).setText(c.getString(c.getColumnIndex("water_f")));
	    				((TextView) dialog.findViewById(R.id.itvProteinsDialogNumber)).setText(c.getString(c.getColumnIndex("proteins_f")));
 	    				((TextView) dialog.findViewById(R.id.itvFatsDialogNumber)).setText(c.getString(c.getColumnIndex("fats_f")));
	    				((TextView) dialog.findViewById(R.id.itvCarbohydratesDialogNumber)).setText(c.getString(c.getColumnIndex("carbohydrates_f")));
	    				((TextView) dialog.findViewById(R.id.itvKCalDialogNumber)).setText(c.getString(c.getColumnIndex("kCal_f")));
     		    	} catch (Exception e) {}
    			} while (c.moveToNext());     		 		
     		}
	    	c.close();
			db.close();
    	} catch (Exception e) {}
    }
    
    /**
     * Rebuilds the whole list: picks the language, relabels the headers, reads every product with
     * pay = 1, appends either a placeholder or a total row, and installs a new adapter. Called
     * from onCreate, onResume and after clearing the list.
     */
    private void LoadDateToListView() {

 		// Локаль...
        Locale myLocale = getResources().getConfiguration().locale;
        //Проверим...
        SharedPreferences prefs  = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        // Получаем значения
        isLanguage = prefs.getString("isLanguage", myLocale.toString().substring(0, 2).toLowerCase());
        // isLanguage, read just above, defaults to the first two letters of the device locale in
        // lower case, so ru_RU gives ru.
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Locale newLocale = new Locale(isLanguage);
        // Locale.setDefault changes the process-wide default locale, not just this activity.
        Locale.setDefault(newLocale);
        Configuration configuration = new Configuration();
        configuration.locale = newLocale;
        // Every label here and in the dialog is read through this Resources, so the saved language
        // applies even when the device locale differs.
        localResources = new Resources(res.getAssets(), dm, configuration);        
 		
        tvAppNameTableCalorii.setText(localResources.getString(R.string.table_calorii));
        tvTableCaloriiCalc.setText(localResources.getString(R.string.table_calorii_calc));
        tvWaterTableCalorii.setText(localResources.getString(R.string.water));
        tvProteinsTableCalorii.setText(localResources.getString(R.string.proteins));
        tvFatsTableCalorii.setText(localResources.getString(R.string.fats));
        tvCarbohydratesTableCalorii.setText(localResources.getString(R.string.carbohydrates));
        tvKCalTableCalorii.setText(localResources.getString(R.string.kcal));
        tvInfoTableCalorii.setText(localResources.getString(R.string.info));

		// Запрос списка продуктов
		String CurSQL = "";
		// Both queries return the same columns and differ only in sorting by the English or
		// Russian product name.
		if (localResources.getString(R.string.language).compareTo("en") == 0 ) {
			CurSQL = " SELECT tab_id, product_en, product_ru, " +
    		" water * Number / 100.0 AS water, " +
    		" proteins * Number / 100.0 AS proteins, " +
    		" fats * Number / 100.0 AS fats, " +
    		" carbohydrates * Number / 100.0 AS carbohydrates, " +
    		" kCal * Number / 100.0 as kCal, " +
    		" number " +
    		" FROM mytablecalories WHERE (pay = 1) ORDER BY product_en ";
		} else {
			CurSQL = " SELECT tab_id, product_en, product_ru, " +
    		" water * Number / 100.0 AS water, " +
    		" proteins * Number / 100.0 AS proteins, " +
    		" fats * Number / 100.0 AS fats, " +
    		" carbohydrates * Number / 100.0 AS carbohydrates, " +
    		" kCal * Number / 100.0 as kCal, " +
    		" number " +
    		" FROM mytablecalories WHERE (pay = 1) ORDER BY product_ru ";
		}
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.rawQuery(CurSQL, null); 

        // Counts product rows; used both to detect an empty result and as the total row's index.
        int i = 0;
        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
 	      
        dataList.clear();
		 if (c.moveToFirst()) {       			          			
		      do {
		    	i++;
    			
	    		row = new HashMap<String, Object>();
	    		row.clear();

		    	try {
					// Same tc_ plus four-digit naming as the dialog; a zero identifier falls back
					// to the black drawable.
					String TabID = "tc_" + String.format("%04d", c.getInt(c.getColumnIndex("tab_id")));
					int iImage = getResources().getIdentifier(TabID, "drawable", getPackageName());
					row.put(ATTRIBUTE_NAME_IMAGE, iImage != 0 ? iImage : R.drawable.black);		    								
		    	} catch (Exception e) {
		    		row.put(ATTRIBUTE_NAME_IMAGE, R.drawable.black);		    								
		    	}

		    	// Stored as an int, which is what the click handler's toString and
		    	// UpdateListView's Integer.valueOf rely on.
		    	row.put(ATTRIBUTE_NAME_TAB_ID, c.getInt(c.getColumnIndex("tab_id")));		    		
		    			    	
    			if (localResources.getString(R.string.language).compareTo("en") == 0 ) {
    				row.put(ATTRIBUTE_NAME_TEXT, c.getString(c.getColumnIndex("product_en")));
	    		} else {
	    			row.put(ATTRIBUTE_NAME_TEXT, c.getString(c.getColumnIndex("product_ru")));
	    		}
    			
    			row.put(ATTRIBUTE_NAME_WATER, c.getString(c.getColumnIndex("water")));
    			row.put(ATTRIBUTE_NAME_PROTEINS, c.getString(c.getColumnIndex("proteins")));
    			row.put(ATTRIBUTE_NAME_FATS, c.getString(c.getColumnIndex("fats")));
    			row.put(ATTRIBUTE_NAME_CARBO, c.getString(c.getColumnIndex("carbohydrates")));
    			row.put(ATTRIBUTE_NAME_KCAL, c.getString(c.getColumnIndex("kCal")));
    			row.put(ATTRIBUTE_NAME_NUMBER, c.getString(c.getColumnIndex("number")));
    			// Every product row shows the same localized weight label.
    			row.put(ATTRIBUTE_NAME_WEIGHT, localResources.getString(R.string.weight));
		
		        dataList.add(row);
		        
		      } while (c.moveToNext());
		    }
	    	c.close();
			db.close();	    	
		
	    // No products: a single placeholder with empty fields and an empty tab id, which the click
	    // handler ignores.
	    if (i == 0 ) {
    		row = new HashMap<String, Object>();
    		row.clear();
	    	row.put(ATTRIBUTE_NAME_IMAGE, R.drawable.black);
	    	row.put(ATTRIBUTE_NAME_TAB_ID, "");
	    	row.put(ATTRIBUTE_NAME_TEXT, localResources.getString(R.string.the_list_is_empty));
	    	row.put(ATTRIBUTE_NAME_WATER, "");
	    	row.put(ATTRIBUTE_NAME_PROTEINS, "");
	    	row.put(ATTRIBUTE_NAME_FATS, "");
	    	row.put(ATTRIBUTE_NAME_CARBO, "");
	    	row.put(ATTRIBUTE_NAME_KCAL, "");
	    	row.put(ATTRIBUTE_NAME_NUMBER, "");
	    	row.put(ATTRIBUTE_NAME_WEIGHT, "");
	        dataList.add(row);
	    } else {
	    	// Итого...
	    	UpdateListView("Total", 0, 0);
	    	PositionTotal = i; 
	    }
		 
        // Ключи
		String[] from = { ATTRIBUTE_NAME_IMAGE, ATTRIBUTE_NAME_TAB_ID, ATTRIBUTE_NAME_TEXT, ATTRIBUTE_NAME_NUMBER, ATTRIBUTE_NAME_WATER,
	    		ATTRIBUTE_NAME_PROTEINS, ATTRIBUTE_NAME_FATS, ATTRIBUTE_NAME_CARBO, ATTRIBUTE_NAME_KCAL, ATTRIBUTE_NAME_WEIGHT };

        // Массив ID View-компонентов, в которые будут вставлять данные
        int[] to = new int[] { R.id.iivImgProduct, R.id.itvTabIdTableCalorii, R.id.itvNameProduct, R.id.itvNumberProduct,
        		R.id.itvWaterTableCalorii, R.id.itvProteinsTableCalorii, R.id.itvFatsTableCalorii, R.id.itvCarbohydratesTableCalorii,
        		R.id.itvKCalTableCalorii, R.id.itvWeightProduct };

        // Создаем адаптер, передаем аргументы 
        adapterCalc = new SimpleAdapter(this, dataList, R.layout.item_table_calorii, from, to);
        // Looked up again although onCreate already found it; the result is the same view.
        lvTableCaloriiCalc = (ListView) findViewById(R.id.ilvTableCaloriiCalc);
        
        // Присваиваем результат списку
        lvTableCaloriiCalc.setAdapter(adapterCalc);
    	        
    }

    
    /**
     * Sums the scaled values with SQL. With Total it appends a new total row to dataList. With any
     * other flag it overwrites the row map at position: Update sums the one product with the given
     * id (skipped when the id is not positive), and UpdateTotal sums all products into the
     * existing total row.
     */
    private void UpdateListView(String sFlag, int position, int tabID) {
    	String CurSQL = "";
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	// Total and UpdateTotal share the all-products query; they differ only in the branch taken
    	// inside the cursor loop.
    	if ((sFlag.compareTo("Total") == 0) || (sFlag.compareTo("UpdateTotal") == 0)) {
    		CurSQL = " SELECT SUM(water * number / 100.0) AS water, " +
    		" SUM(proteins * number / 100.0) AS proteins, " +
    		" SUM(fats * number / 100.0) AS fats, " +
    		" SUM(carbohydrates * number) / 100.0 AS carbohydrates, " +
    		" SUM(kCal * number / 100.0) AS kCal, SUM(number) number " +
    		" FROM mytablecalories WHERE (pay = 1) ";
    		
    	} else {
    		// With a non-positive id no query is built, so the method only closes the database.
    		if (tabID > 0) {
    		CurSQL = " SELECT SUM(water * number / 100.0) AS water, " +
    		" SUM(proteins * number / 100.0) AS proteins, " +
    		" SUM(fats * number / 100.0) AS fats, " +
    		" SUM(carbohydrates * number) / 100.0 AS carbohydrates, " +
    		" SUM(kCal * number / 100.0) AS kCal, SUM(number) number " +
    		" FROM mytablecalories WHERE (pay = 1) and tab_id like '" + tabID + "'";
    		}
    	}
    	// An empty query string means nothing to refresh, so the cursor is only opened when a
    	// query exists.
    	if (CurSQL.length() > 0) {
    		
        Cursor c = db.rawQuery(CurSQL, null); 
     		 if (c.moveToFirst()) {       			          			
     		      do {
     		    	// Only Total creates a row; UpdateTotal falls into the else branch and edits
     		    	// the map at PositionTotal in place.
     		    	if (sFlag.compareTo("Total") == 0) {
    		    		row = new HashMap<String, Object>();
    		    		row.clear();
    			    	row.put(ATTRIBUTE_NAME_IMAGE, R.drawable.black);
    			    	row.put(ATTRIBUTE_NAME_TAB_ID, "");
    			    	row.put(ATTRIBUTE_NAME_TEXT, localResources.getString(R.string.total));
    			    	row.put(ATTRIBUTE_NAME_WATER, c.getString(c.getColumnIndex("water")));
    			    	row.put(ATTRIBUTE_NAME_PROTEINS, c.getString(c.getColumnIndex("proteins")));
    			    	row.put(ATTRIBUTE_NAME_FATS, c.getString(c.getColumnIndex("fats")));
    			    	row.put(ATTRIBUTE_NAME_CARBO, c.getString(c.getColumnIndex("carbohydrates")));
    			    	row.put(ATTRIBUTE_NAME_KCAL, c.getString(c.getColumnIndex("kCal")));
    			    	row.put(ATTRIBUTE_NAME_NUMBER, c.getString(c.getColumnIndex("number")));
    			    	row.put(ATTRIBUTE_NAME_WEIGHT, localResources.getString(R.string.weight));
    		        	dataList.add(row);
     		    	} else {
     		    		// Edits the same map object the adapter holds, so changing it and
     		    		// notifying is enough to redraw the row.
     		    		try {
     		            	// получаем Map по позиции
     		            	@SuppressWarnings("unchecked")
							Map<String, Object> map = (Map<String, Object>) adapterCalc.getItem(position);
     		            	// меняем интересующие значения
         			    	map.put(ATTRIBUTE_NAME_WATER, c.getString(c.getColumnIndex("water")));
       			    		map.put(ATTRIBUTE_NAME_PROTEINS, c.getString(c.getColumnIndex("proteins")));
         			    	map.put(ATTRIBUTE_NAME_FATS, c.getString(c.getColumnIndex("fats")));
       			    		map.put(ATTRIBUTE_NAME_CARBO, c.getString(c.getColumnIndex("carbohydrates")));
       			    		map.put(ATTRIBUTE_NAME_KCAL, c.getString(c.getColumnIndex("kCal")));
       			    		map.put(ATTRIBUTE_NAME_NUMBER, c.getString(c.getColumnIndex("number")));
         			    	// Without this call the ListView would keep drawing the old values
         			    	// until something else refreshed it.
         			    	adapterCalc.notifyDataSetChanged();
     						} catch (Exception e) { }
     		    	}
    			} while (c.moveToNext());     		 		
     		}
	    	c.close();
    	}
		// Closed outside the if so the handle is released even when no query ran.
		db.close();	    	
    }
    
    // Назад
    @Override
    public void onBackPressed() {
        // Matches the header back button: finish with a slide-right transition.
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

	/**
	 * Closes the helper's database when the activity leaves the screen; later calls to
	 * getWritableDatabase open it again.
	 */
	@Override
	protected void onStop() {
        try {
			dbHelper.close();
		} catch (Exception e) { }
        
        super.onStop();
	}
	
	/**
	 * Back finishes, search opens PhoneProductsActivity with a slide-left transition, and trash
	 * empties the list.
	 */
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
	        case R.id.iibBackTableCalorii:
	            finish();
	            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	            break;
	            
	        case R.id.iibSearchProductTableCalorii:
    	        // вызываем ПОИСК продукта
			    Intent intent = new Intent();
				intent.setClass(this, PhoneProductsActivity.class);
			    startActivity(intent);
			    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	            break;

	        // Clears the pay flag on every row instead of deleting rows, so all products drop out
	        // of the pay = 1 queries.
	        case R.id.iibFullTrashTableCalorii:
         	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	            ContentValues updatedValues = new ContentValues();
	            updatedValues.put("pay", 0);
	            // A null where clause applies the update to all rows of the table.
	            db.update("mytablecalories", updatedValues, null, null);
	            // Closed before the reload, which opens its own handle.
	            db.close();
	            
	            //  Обновляем лист
 		    	LoadDateToListView();
	            break;
        }
    }
	
    /**
     * Destroys the ad view if one was created before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) adView.destroy();
        try {
        	System.gc();
        } catch (Exception e) { }
        super.onDestroy();
    }
	
	/**
	 * On first start both onCreate and this method load the list, so it is built twice; on later
	 * returns this rebuild shows the table's current state.
	 */
	@Override
	protected void onResume() {
		try {
			VisibleOrGonePub(); // Привяжем рекламу
			
	    	LoadDateToListView(); // Пересчитаем данные	
		} catch (Exception e) { }
		
		super.onResume();
	}
	
    // Добавить продукт
	public boolean UpdateNumberProduct(String sTabId, String sNumber) {
		// Writes the new quantity for one product and sets pay to 1 so it stays in the list.
		// Returns false if the id or quantity is not a whole number or the write throws, which
		// tells the dialog not to close.
		try {
			int iTabID = Integer.valueOf(sTabId);
			int iNumberProducts = Integer.valueOf(sNumber);
    	    SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            initialValues.clear();
            initialValues.put("tab_id", iTabID);        
            initialValues.put("number", iNumberProducts);
            initialValues.put("pay",1);
            // Обновляем запись
            db.update("mytablecalories", initialValues, "tab_id=" + iTabID, null);
            db.close();
			return true;
		} catch (Exception e) { }
		// Reached only from the catch block, after a parse or database failure.
		return false;
	}
	
}
