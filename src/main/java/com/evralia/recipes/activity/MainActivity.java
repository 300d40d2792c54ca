/*
 * Shows the startup screen: it picks the app language, prepares the local recipe database and then
 * hands off to the tablet or phone main screen. onCreate reads saved preferences and builds
 * localResources, a Resources object for the chosen language that supplies all visible text. It
 * copies the bundled database when DBHelper.DB_VERSION is newer than the recorded version. When a
 * language is already saved, it starts or reattaches MyTask; otherwise it waits for the spinner or
 * the Continue button, which both go through SaveDateOfBase. MyTask works off the UI thread on its
 * own database connection, reports progress into the status text and navigates away on success.
 * The task survives a configuration change through onRetainNonConfigurationInstance, and static
 * fields carry language, counters and tablet mode across instances.
 */
package com.evralia.recipes.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evralia.recipes.R;
import com.evralia.recipes.other.DBHelper;
import com.evralia.recipes.other.LanguageAdapter;
import com.evralia.recipes.other.LanguageItem;
import com.evralia.recipes.other.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Opened in onCreate and closed in onStop; onPostExecute uses it to copy the database again
	 * after a failed run.
	 */
	DBHelper dbHelper;
	/**
	 * Running startup task, or null once onPostExecute has run; it is handed to the next instance
	 * on a configuration change.
	 */
	MyTask myTask;

	ImageLoader imageLoader;

	LinearLayout llMainLanguage, llMainProgress, llMainNameRecipeLoaded, 
	llMainSupport;
	ImageView ivMainCookWithLove;
	Spinner spLanguage;
	Button bContinue;
	ProgressBar pbMainProgressBar;
	TextView tvMainProgressBarText;
	TextView tvMainNameRecipeLoaded, tvMainSupport; 

	/**
	 * Items shown by the spinner; a spinner position is used directly as an index into
	 * saLanguageCode and saLanguageName.
	 */
	ArrayList<LanguageItem> LanguageList;
	
	/**
	 * Resources bound to the chosen language, used in place of getResources() for visible strings;
	 * onCreate, SaveDateOfBase and MyTask.doInBackground each rebuild it.
	 */
	Resources localResources;

	/**
	 * Namespace, endpoint, SOAP action and method name for the single GetCountRecipes call made in
	 * MyTask.
	 */
	private final String NAMESPACE = "http://recipes.example/"; 
	private final String URL = "http://recipes.example/deliciousrecipes.asmx?wsdl"; 
	private final String SA_GetCountRecipes = "http://recipes.example/GetCountRecipes";
	private final String MN_GetCountRecipes ="GetCountRecipes";
	
	
	/**
	 * Static, so the values outlive one activity instance: the server recipe count, the local
	 * count for the current language, and the number of pub views counted today.
	 */
	private static int iCountRecServer = 0, iCountRecLocalBase = 0,
			iCountViewPubDay = 0;

	/**
	 * Set only by a real touch on the spinner, so the selection event that follows setSelection at
	 * startup does not save a language or start a task.
	 */
	public static boolean ibSpinnerTouch = false;
	/**
	 * bSelectLanguage is true when no language was saved, which shows the language panel instead
	 * of starting the task; bTabletModeDetermined makes isTablet run its screen check once per
	 * process.
	 */
	private static boolean bSelectLanguage = true, bTabletMode = false,
			bTabletModeDetermined = false;

	/**
	 * sLanguage holds a two-letter code from saLanguageCode; the date fields use the yyyyMMdd
	 * form.
	 */
	private static String sLanguage = "",
			sMaxUpdateDateLocalBase = "", sMaxUpdateDateServer = "",
			sViewNewRecipes = "", sViewPubDay = "", sViewPubTime = "";

	private static boolean bRecipesGrouping = true;
	
	/**
	 * Parallel arrays: the code and name at the same index describe one language, and the spinner
	 * position selects both.
	 */
	String[] saLanguageCode = { "en", "ru", "de", "es", "fr", "it" };
	String[] saLanguageName = { "English", "Русский", "Deutsch", "Español",
			"Français", "Italiano" };
	
	/**
	 * Database version last copied, read from preferences and compared with DBHelper.DB_VERSION.
	 */
	public static int iDataBaseVersion = 0;

	// ////////////////////////////////////////////////////////
	// Создание Активити
	// ////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// Keeps the display on while the load and check run.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Every method here reads and writes this same preferences file, so keys such as
		// isLanguage are shared between onCreate, SaveDateOfBase and MyTask.
		SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + "_preferences",
				Activity.MODE_PRIVATE);
		sLanguage = sharedPreferences.getString("isLanguage", "");
		bRecipesGrouping = sharedPreferences.getBoolean("isRecipesGrouping", true);
		iDataBaseVersion = sharedPreferences.getInt("iDataBaseVersion", 0);

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		/**
		 * Выбор языка приложения
		 */
		if (sLanguage.trim().length() == 0) {
			bSelectLanguage = true;
			sLanguage = "en";

			String sLocale = getResources().getConfiguration().locale.toString()
					.substring(0, 2).toLowerCase();
			switch (sLocale) {
			case "en":
				sLanguage = "en"; // English
				break;
			case "ru":
				sLanguage = "ru"; // Русский
				break;
			case "de":
				sLanguage = "de"; // Deutsch
				break;
			case "es":
				sLanguage = "es"; // Español
				break;
			case "fr":
				sLanguage = "fr"; // Français
				break;
			case "it":
				sLanguage = "it"; // Italiano
				break;
			}

			// The grouping default comes from a string resource; only the exact value "1" turns it
			// on.
			if (getString(R.string.recipes_grouping_category).compareTo("1") == 0)
				bRecipesGrouping = true;
			else
				bRecipesGrouping = false;

			bTabletMode = SetDising();
		} else {
			bSelectLanguage = false;
			// SetDising() is evaluated as the default argument on every call, which also assigns
			// bTabletMode before the saved value overwrites it.
			bTabletMode = sharedPreferences.getBoolean("isTabletMode", SetDising());
		}

		// Rotation is read before and after the orientation request; the task is started or
		// reattached only when the two readings match.
		int Rotation = getWindowManager().getDefaultDisplay().getRotation();
		if (!bTabletMode)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		int newRotation = getWindowManager().getDefaultDisplay().getRotation();

		// Локализация ресурсов
		Resources res = getResources(); // Ресурс
		// Changes the process default locale and builds a Resources copy with that locale, leaving
		// getResources() itself untouched.
		Locale locale = new Locale(sLanguage); // Класс для гос-специфических
												// настроект
		Locale.setDefault(locale); // Устанавливаем локаль по умолчанию
		Configuration conf = new Configuration(); // Конфигурация
		conf.locale = locale; // Устанавливаем локаль для конфигурации
		localResources = new Resources(res.getAssets(), res.getDisplayMetrics(),
				conf);

		ivMainCookWithLove = (ImageView) findViewById(R.id.iivMainCookWithLove);
		llMainLanguage = (LinearLayout) findViewById(R.id.illMainLanguage);
		spLanguage = (Spinner) findViewById(R.id.isLanguage);
		bContinue = (Button) findViewById(R.id.ibContinue);
		llMainProgress = (LinearLayout) findViewById(R.id.illMainProgress);
		pbMainProgressBar = (ProgressBar) findViewById(R.id.ipbMainProgressBar);
		tvMainProgressBarText = (TextView) findViewById(R.id.itvMainProgressBarText);
		llMainNameRecipeLoaded = (LinearLayout) findViewById(R.id.illMainNameRecipeLoaded);
		tvMainNameRecipeLoaded = (TextView) findViewById(R.id.itvMainNameRecipeLoaded);
		llMainSupport = (LinearLayout) findViewById(R.id.illMainSupport);
		tvMainSupport = (TextView) findViewById(R.id.itvMainSupport);
		
		// Рисунок главной страници
		ivMainCookWithLove.setVisibility(View.VISIBLE);
		imageLoader.displayImage("drawable://" + getResources().getIdentifier("cook_with_love_" + localResources.getString(R.string.language), "drawable", getPackageName()), ivMainCookWithLove);
		
	    LanguageList = Utility.getLanguageList();
	    LanguageAdapter adapter = new LanguageAdapter(getApplicationContext(), LanguageList);
		if (spLanguage != null) {
			spLanguage.setAdapter(adapter);
			// Index comes from the code array so the spinner opens on the current language;
			// passing false disables the selection animation.
			spLanguage.setSelection(Utility.getIndexLanguageCode(saLanguageCode, sLanguage), false);
			spLanguage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ibSpinnerTouch = true;
					// Returning false lets the spinner still handle the touch and open its list.
					return false;
				}
			});
			spLanguage
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View itemSelected, int selectedItemPosition,
								long selectedId) {
							if (ibSpinnerTouch) {
								// Saves the picked code and starts the startup task right away,
								// without waiting for Continue.
								SaveDateOfBase(saLanguageCode[selectedItemPosition]);
								Toast.makeText(getApplicationContext(),
										saLanguageName[selectedItemPosition],
										Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
		}

		bContinue.setOnClickListener(this);
		// The support link stays hidden until an error path makes it visible.
		llMainSupport.setVisibility(View.GONE);
		tvMainSupport.setOnClickListener(this);

		tvMainSupport.setText(localResources.getString(R.string.support));
		tvMainProgressBarText.setText(localResources.getString(R.string.well_met));
		tvMainProgressBarText.setTextColor(Color.parseColor("#000000"));
		tvMainNameRecipeLoaded.setText("");

		// Данные
		try {
			dbHelper = new DBHelper(this);
		} catch (Exception e) {
			// Constructor failure replaces the progress area with an error; for the message
			// "error_013" it advises reinstalling and stops onCreate, so no task starts.
			llMainLanguage.setVisibility(View.GONE);
			pbMainProgressBar.setVisibility(View.GONE);
			tvMainProgressBarText.setVisibility(View.VISIBLE);
			llMainSupport.setVisibility(View.VISIBLE);
			if (e.getMessage().toString().compareTo("error_013") == 0) {
				tvMainProgressBarText.setText(localResources.getString(R.string.error_000) + ": " + localResources.getString(R.string.error_013));
				tvMainProgressBarText.setTextColor(Color.parseColor("#fc0000"));
				tvMainNameRecipeLoaded.setText(localResources.getString(R.string.solution) + ": " + localResources.getString(R.string.reinstall_app));
				tvMainNameRecipeLoaded.setTypeface(null, Typeface.ITALIC);
				return;
			}
		}
		
		// Copies the bundled database only when its version is newer than the recorded one, and
		// records the new version only after the copy succeeds. On failure it shows a restart hint
		// and returns before the task starts.
		if(DBHelper.DB_VERSION > iDataBaseVersion)
			try {
				dbHelper.copyDataBase();
				sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("iDataBaseVersion", DBHelper.DB_VERSION);
				editor.commit();
			} catch (Exception e) {
				tvMainProgressBarText.setText(localResources.getString(R.string.recommendation));
				tvMainProgressBarText.setTextColor(Color.parseColor("#0a6400"));
				tvMainNameRecipeLoaded.setText(localResources.getString(R.string.solution) + " 2: " + localResources.getString(R.string.restart_app));
				tvMainNameRecipeLoaded.setTypeface(null, Typeface.ITALIC);
				return;
			}

		// Дата
		Calendar calendar = Calendar.getInstance();
		// Today's date in yyyyMMdd form, compared as a string with the stored pub-view day.
		String sDateNow = new SimpleDateFormat("yyyyMMdd").format(calendar
				.getTime());
		sViewPubDay = sharedPreferences.getString("isViewPubDay", "");
		sViewPubTime = sharedPreferences.getString("isViewPubTime", "0001");
		iCountViewPubDay = sharedPreferences.getInt("isCountViewPubDay", 0);
		// The pub-view count and time are kept only when the stored day equals today; any other
		// day, or an empty stored day, resets them to 0 and "0001".
		if (!(sViewPubDay.length() == 0) && sDateNow.compareTo(sViewPubDay) == 0) {
		} else {
			iCountViewPubDay = 0;
			sViewPubTime = "0001";
		}
		if (sViewPubTime.length() == 0)
			sViewPubTime = "0001";

		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Also saves the first-run default language, so the next launch skips the language panel
		// even if Continue was never pressed.
		editor.putString("isLanguage", sLanguage);
		editor.putBoolean("isRecipesGrouping", bRecipesGrouping);
		editor.putBoolean("isViewPub", true);
		editor.putString("isViewPubTime", sViewPubTime);
		editor.putInt("isCountViewPubDay", iCountViewPubDay);
		editor.commit();

		if (!bSelectLanguage) {

			llMainLanguage.setVisibility(View.GONE);

			if (Rotation == newRotation) {

				try {
					// Picks up the task returned by the previous instance's
					// onRetainNonConfigurationInstance; when there is none, a new task is started.
					myTask = (MyTask) getLastNonConfigurationInstance();
				} catch (Exception e) {
					myTask = null;
				}

				if (myTask != null) {
					llMainProgress.setVisibility(View.VISIBLE);
					pbMainProgressBar.setVisibility(View.VISIBLE);
					tvMainProgressBarText.setVisibility(View.VISIBLE);
					llMainNameRecipeLoaded.setVisibility(View.GONE);
					tvMainNameRecipeLoaded.setVisibility(View.GONE);
				} else {
					myTask = new MyTask();
					myTask.link(this);
					myTask.execute(false);
				}
				// Rebinds the task to this instance so its UI updates reach the current views
				// rather than those of a destroyed instance.
				myTask.link(this);
			}
		} else {
			// With no saved language, only the language panel is shown; SaveDateOfBase starts the
			// task later.
			llMainProgress.setVisibility(View.GONE);
			llMainLanguage.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// A null task throws here and the exception is swallowed; the return value may be null.
		try {
			myTask.unLink();
		} catch (Exception e) {
		}
		return myTask;
	}

	private void cancelTask() {
		// Does nothing without a task; cancel(false) lets doInBackground finish instead of
		// interrupting it.
		if (myTask == null)
			return;
		myTask.cancel(false);
	}

	/**
	 * Result 1 means the database steps finished and 0 means an exception stopped them; progress
	 * values are status strings. Being an inner class, calls such as getSharedPreferences go to
	 * the activity that created it, while view updates go through the activity field.
	 */
	class MyTask extends AsyncTask<Boolean, String, Integer> {
		/**
		 * Activity whose views receive updates; link replaces it after a configuration change.
		 */
		MainActivity activity;

		// Привязать задачу к активити
		void link(MainActivity activity) {
			// Runs on the UI thread: rebinds the task and makes the progress area visible.
			this.activity = activity;
			activity.llMainProgress.setVisibility(View.VISIBLE);
			activity.pbMainProgressBar.setVisibility(View.VISIBLE);
			activity.tvMainProgressBarText.setVisibility(View.VISIBLE);
		}

		// Выполняется перед началом выполнения
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Integer doInBackground(Boolean... stop) {
			// Number of rows without a date processed so far, shown as "check i / N".
			int iCheck = 0;
			// своё подключение: onStop активити закрывает dbHelper, пока задача ещё работает
			DBHelper taskDbHelper = new DBHelper(activity);
			SQLiteDatabase db = taskDbHelper.getWritableDatabase();

			try {
				// Дата
				String sDateNow = new SimpleDateFormat("yyyyMMdd")
						.format(new Date());

				// Дата
				Calendar calendar = Calendar.getInstance();
				// dtFormat and calendar are fixed when the run starts, so every date written
				// during the run uses the same day.
				SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMdd");

				SharedPreferences sPref = getSharedPreferences(getPackageName() + "_preferences",
						Activity.MODE_PRIVATE);
				// Language is read again from preferences because SaveDateOfBase may have changed
				// it before the task started.
				sLanguage = sPref.getString("isLanguage", "en");
				sViewNewRecipes = sPref.getString("isViewNewRecipes", "");

				ContentValues cv = new ContentValues();

				// Локализация ресурсов
				Resources res = getResources(); // Ресурс
				Locale locale = new Locale(sLanguage); // Класс для
														// гос-специфических
														// настроект
				Locale.setDefault(locale); // Устанавливаем локаль по умолчанию
				Configuration conf = new Configuration(); // Конфигурация
				conf.locale = locale; // Устанавливаем локаль для конфигурации
				// Rebuilt here so progress strings follow the language saved in preferences.
				activity.localResources = new Resources(res.getAssets(),
						res.getDisplayMetrics(), conf);

				// ///////////////////////////////////////////////////////////////
				// Список рецептов
				// ///////////////////////////////////////////////////////////////
				Cursor cur = db
						.rawQuery(
								" SELECT count(*) count_rec_all, count(case when date is null then 1 end) count_rec_check, max(rec_id) max_rec_id, max(update_date) max_update_date FROM myrecipes WHERE language = '"
										+ sLanguage + "' ",
								null);
				int iCountRecCheck = 0;
				if (cur.moveToFirst()) {
					do {
						iCountRecLocalBase = cur.getInt(cur.getColumnIndex("count_rec_all"));
						iCountRecCheck = cur.getInt(cur.getColumnIndex("count_rec_check"));
						sMaxUpdateDateLocalBase = cur.getString(cur.getColumnIndex("max_update_date"));
					} while (cur.moveToNext());
				}
				cur.close();

				// With unchecked rows, the progress text starts at "check 0 / N"; otherwise it
				// shows the load message.
				if (iCountRecCheck > 0)
					publishProgress(activity.localResources.getString(R.string.check) + " " + iCheck + " / " + iCountRecCheck);
				else
					publishProgress(activity.localResources.getString(R.string.load));

				// ///////////////////////////////////////////////////////////////
				// Таблица установленных программ
				// ///////////////////////////////////////////////////////////////
				cv.clear();
				// Every row is reset to 0 first, so packages that are no longer installed end at
				// 0. Each installed non-system package listed in the table is set to 1, then to 2
				// when its stored version_name sorts above the installed version. SQLite compares
				// these as text, so stored "2.1" against installed "2.0" gives 2.
				cv.put("install", 0);
				db.update("myappinstall", cv, null, null);

				try {
					List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);

					for (int i = 0; i < packs.size(); i++) {
						PackageInfo p = packs.get(i);
						if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {
							// A failure for one package, such as a null versionName, is swallowed,
							// and that row keeps its value of 1.
							try {
								cv.clear();
								cv.put("install", 1);
								int iResult = db
										.update("myappinstall", cv, " package_name like ? ", new String[] { p.packageName });
								if (iResult > 0) {
									cv.clear();
									cv.put("install", 2);
									db.update("myappinstall", cv,
													" package_name like ? and trim(version_name) > ? ",
													new String[] { p.packageName, p.versionName.trim() });
								}
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {
				}

				// /////////////////////////////////////////////////////////////////
				// Проверка старых избранных рецептов
				// ///////////////////////////////////////////////////////////////
				cur = db.rawQuery(
						"SELECT rec_id, date, favorite FROM myrecipes WHERE date is null and language = '" + sLanguage + "' ",
						null);
				
				// Rows without a date take flags from a preference keyed by rec_id plus language,
				// such as "15en". Its value holds three characters: favorite, recipe viewed and
				// pub viewed. A missing key reads as "000".
				if (cur.moveToFirst()) {
					// One transaction wraps the per-row updates and the final bulk update;
					// endTransaction in finally rolls everything back unless
					// setTransactionSuccessful was reached.
					db.beginTransaction();
					try {
						do {
							String sMetadata = sPref.getString(cur.getString(cur.getColumnIndex("rec_id")) + sLanguage, "000");
	
							String sFavorite = "0";
							try {
								// A value too short for a position throws and keeps "0", and a
								// blank character also keeps "0"; "1" gives favorite 1 with both
								// views 0.
								if (sMetadata.substring(0, 1).toString().trim().length() > 0)
									sFavorite = sMetadata.substring(0, 1);
							} catch (Exception e) {
							}
	
							String sViewRec = "0";
							try {
								if (sMetadata.substring(1, 2).toString().trim().length() > 0)
									sViewRec = sMetadata.substring(1, 2);
							} catch (Exception e) {
							}
	
							String sViewPub = "0";
							try {
								if (sMetadata.substring(2, 3).toString().trim().length() > 0)
									sViewPub = sMetadata.substring(2, 3);
							} catch (Exception e) {
							}
	
							cv.clear();
							cv.put("favorite", sFavorite);
							cv.put("date", sDateNow);
							cv.put("view_rec", sViewRec);
							cv.put("view_pub", sViewPub);
	
							// Only rows with at least one non-zero flag are updated one by one;
							// the all-zero rows get the same values from the bulk update below.
							if (!(sFavorite.compareTo("0") == 0 && sViewRec.compareTo("0") == 0 && sViewPub.compareTo("0") == 0))
								db.update(
										"myrecipes",
										cv,
										"rec_id = " + cur.getString(cur.getColumnIndex("rec_id")) + " and language like '" + sLanguage + "' ",
										null);
	
							iCheck += 1;
							publishProgress(activity.localResources.getString(R.string.check) + " " + iCheck + " / " + iCountRecCheck);
						} while (cur.moveToNext());
	
						// Оставщіеся без даты
						cv.clear();
						cv.put("favorite", 0);
						cv.put("date", sDateNow);
						cv.put("view_rec", 0);
						cv.put("view_pub", 0);
						// Giving every remaining row today's date removes it from the null-date
						// set, so later launches skip these rows.
						db.update("myrecipes", cv, " date is null and language like '" + sLanguage + "' ", null);

						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
				cur.close();

				// Проверка на новие рецепті за сегодня
				// ///////////////////////////////////////////////////////////////
				if (dtFormat.format(calendar.getTime()).compareTo(sViewNewRecipes) != 0) {
					publishProgress(activity.localResources.getString(R.string.check_for_new_recipes_the_server));

					ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
					if (isConnected) {
						SoapObject soRequest = new SoapObject(NAMESPACE, MN_GetCountRecipes);
						soRequest.addProperty("Password", activity.localResources.getString(R.string.password));
						soRequest.addProperty("Language", sLanguage);
						soRequest.addProperty("Programm", activity.localResources.getString(R.string.package_name));

						SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
						// Sends the request in the form an ASMX service expects, with SOAP 1.1 and
						// the dotNet flag.
						envelope.dotNet = true;
						envelope.setOutputSoapObject(soRequest);

						HttpTransportSE httpTransport = new HttpTransportSE(URL);
						try {
							httpTransport.call(SA_GetCountRecipes, envelope);
							SoapObject response = (SoapObject) envelope.getResponse();

							// CountRecipes must parse as an integer and MaxUpdateDate as yyyyMMdd;
							// any failure falls into the catch below.
							iCountRecServer = Integer.valueOf(response.getPropertyAsString("CountRecipes"));
							sMaxUpdateDateServer = response.getPropertyAsString("MaxUpdateDate");

							// ##################################
							// Новых рецептов нет
							if (iCountRecServer <= iCountRecLocalBase && dtFormat.parse(sMaxUpdateDateServer).compareTo(dtFormat.parse(sMaxUpdateDateLocalBase)) <= 0) {
								SharedPreferences.Editor editor = sPref.edit();
								editor.putString("isViewNewRecipes", dtFormat.format(calendar.getTime()));
								editor.putInt("iNewRecipes", 0);
								// MessageCode = 0 - нет нових рецептов;
								// MessageCode = 1 - установлена последняя версия;
								// MessageCode = 2 - новые рецепты есть;
								editor.putInt("iMessageCodeCheckUpdating", 0);
								editor.commit();
							// ##################################
							// Новые рецепты есть
							} else {
								int iResult = iCountRecServer - iCountRecLocalBase;
	
								if (iResult > 0) {
									SharedPreferences.Editor editor = sPref.edit();
									editor.putString("isViewNewRecipes", dtFormat.format(calendar.getTime()));
									editor.putInt("iNewRecipes", iResult);
									// MessageCode = 0 - нет нових рецептов;
									// MessageCode = 1 - установлена последняя версия;
									// MessageCode = 2 - новые рецепты есть;
									editor.putInt("iMessageCodeCheckUpdating", 2);
									editor.commit();
								// Все рецепты загружены
								} else {
									SharedPreferences.Editor editor = sPref.edit();
									editor.putString("isViewNewRecipes", dtFormat.format(calendar.getTime()));
									editor.putInt("iNewRecipes", 0);
									// MessageCode = 0 - нет нових рецептов;
									// MessageCode = 1 - установлена последняя версия;
									// MessageCode = 2 - новые рецепты есть;
									editor.putInt("iMessageCodeCheckUpdating", 1);
									editor.commit();
								}
							}
						} catch (Exception ex) {
							// Keeps only a localized error message; the check date is not stored,
							// so the check repeats on the next launch.
							SharedPreferences.Editor editor = sPref.edit();
							editor.putString("error", activity.localResources.getString(R.string.error_008));
							editor.commit();
						}
					} else {
						// Offline: clears the counters but does not store today's date.
						SharedPreferences.Editor editor = sPref.edit();
						editor.putInt("iNewRecipes", 0);
						// MessageCode = 0 - нет нових рецептов;
						// MessageCode = 1 - установлена последняя версия;
						// MessageCode = 2 - новые рецепты есть;
						editor.putInt("iMessageCodeCheckUpdating", 0);
						editor.commit();
					}
				}

			} catch (Exception e) {
				// Clears the status text, closes the task's own connection and reports failure,
				// which makes onPostExecute copy the database again.
				publishProgress("");
				taskDbHelper.close();
				return 0;
			}

			taskDbHelper.close();
			return 1;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);

			// Runs on the UI thread and writes to whichever activity is currently linked.
			activity.tvMainProgressBarText.setText(progress[0]);
			activity.tvMainProgressBarText.setGravity(Gravity.CENTER);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// Clears the reference so a later configuration change does not hand over a finished
			// task.
			activity.myTask = null;

			try {
				if (result > 0) {
					if (result == 1) {
						activity.pbMainProgressBar.setVisibility(View.VISIBLE);
						activity.tvMainProgressBarText.setVisibility(View.VISIBLE);

						// Static tablet mode chooses the next screen; finish() removes this screen
						// so Back does not return to it.
						if (bTabletMode) {
							Intent intent = new Intent(); // Intent для запуска
															// Activity
							intent.setClass(activity, TabletMainActivity.class);
							activity.startActivity(intent);
							activity.finish(); // закрывает старое Activity
							activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
						} else {
							Intent intent = new Intent();
							intent.setClass(activity, PhoneNavigationActivity.class);
							activity.startActivity(intent);
							activity.finish(); // закрывает старое Activity
							activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
						}
					} else {
						activity.pbMainProgressBar.setVisibility(View.GONE);
						activity.tvMainProgressBarText.setVisibility(View.VISIBLE);
					}
				} else {
					// Копировать старую базу, если обновлять не удалось
					activity.dbHelper.copyDataBase();

					activity.pbMainProgressBar.setVisibility(View.GONE);
					activity.tvMainProgressBarText.setText(activity.localResources.getString(R.string.recommendation));
					activity.tvMainProgressBarText.setTextColor(Color.parseColor("#0a6400"));
					activity.tvMainNameRecipeLoaded.setText(activity.localResources.getString(R.string.solution) + " 3: " + activity.localResources.getString(R.string.restart_app));
					activity.tvMainNameRecipeLoaded.setTypeface(null, Typeface.ITALIC);
				}

			} catch (Exception e) {
				// Копировать старую базу, если обновлять не удалось
				try {
					activity.dbHelper.copyDataBase();
				} catch (Exception e1) {
				}

				activity.tvMainProgressBarText.setText(activity.localResources.getString(R.string.recommendation));
				activity.tvMainProgressBarText.setTextColor(Color.parseColor("#0a6400"));
				activity.tvMainNameRecipeLoaded.setText(activity.localResources.getString(R.string.solution) + " 4: " + activity.localResources.getString(R.string.restart_app));
				activity.tvMainNameRecipeLoaded.setTypeface(null, Typeface.ITALIC);
			}

		}

		/**
		 * Has no body, so the task keeps its activity reference until link replaces it.
		 */
		void unLink() {
		}
	}

	// ////////////////////////////////////////////////////////
	// Отсылка email
	// ////////////////////////////////////////////////////////
	private void sendEmail(String sSubject, String sText) {
		// ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps; the recipient
		// is fixed and the subject is trimmed.
		Intent email = new Intent(Intent.ACTION_SENDTO)
				.setData(new Uri.Builder().scheme("mailto").build())
				.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@recipes.example" })
				.putExtra(Intent.EXTRA_SUBJECT, sSubject.trim())
				.putExtra(Intent.EXTRA_TEXT, sText);

		ComponentName emailApp = email.resolveActivity(getPackageManager());
		ComponentName unsupportedAction = ComponentName
				.unflattenFromString("com.android.fallback/.Fallback");
		// A resolution to the platform fallback component counts as no email app, and so does a
		// chooser that fails to start; both end in the toast.
		if (emailApp != null && !emailApp.equals(unsupportedAction))
			try {
				Intent chooser = Intent.createChooser(email, "Send email with");
				startActivity(chooser);
				return;
			} catch (ActivityNotFoundException ex) {
			}

		Toast.makeText(
				this,
				localResources.getString(R.string.could_not_find_an_email),
				Toast.LENGTH_LONG).show();
	}

	// ////////////////////////////////////////////////////////
	// Сохранить выбранный язык и запустить проверку базы
	// ////////////////////////////////////////////////////////
	public void SaveDateOfBase(String sLanguageTemp) {
		// Called from the spinner after a touch and from Continue. Saves the language and marks
		// the database as current by storing DB_VERSION, then refreshes the localized texts and
		// starts or reattaches the task.
		sLanguage = sLanguageTemp;

		SharedPreferences sPref = getSharedPreferences(getPackageName() + "_preferences", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sPref.edit();
		editor.putString("isLanguage", sLanguage);
		editor.putBoolean("isRecipesGrouping", bRecipesGrouping);
		editor.putBoolean("isViewPub", true);
		editor.putInt("iDataBaseVersion", DBHelper.DB_VERSION);
		editor.commit();

		// Локализация ресурсов
		Resources res = getResources(); // Ресурс
		Locale locale = new Locale(sLanguage); // Класс для гос-специфических
												// настроект
		Locale.setDefault(locale); // Устанавливаем локаль по умолчанию
		Configuration conf = new Configuration(); // Конфигурация
		conf.locale = locale; // Устанавливаем локаль для конфигурации
		localResources = new Resources(res.getAssets(), res.getDisplayMetrics(), conf);

		llMainLanguage.setVisibility(View.GONE);

		ivMainCookWithLove.setVisibility(View.VISIBLE);
		imageLoader.displayImage("drawable://" + getResources().getIdentifier("cook_with_love_" + localResources.getString(R.string.language), "drawable",
				getPackageName()), ivMainCookWithLove);

		tvMainProgressBarText.setText(localResources
				.getString(R.string.well_met));
		tvMainNameRecipeLoaded.setText("");
		tvMainSupport.setText(localResources.getString(R.string.support));

		// Данные
		try {
			myTask = (MyTask) getLastNonConfigurationInstance();
		} catch (Exception e) {
			myTask = null;
		}

		if (myTask != null) {
			llMainProgress.setVisibility(View.VISIBLE);
			pbMainProgressBar.setVisibility(View.VISIBLE);
			tvMainProgressBarText.setVisibility(View.VISIBLE);
			llMainNameRecipeLoaded.setVisibility(View.GONE);
			tvMainNameRecipeLoaded.setVisibility(View.GONE);
		} else {
			myTask = new MyTask();
			myTask.link(this);
			// Started without arguments; doInBackground never reads its parameter.
			myTask.execute();
		}
		myTask.link(this);
	}

	// ////////////////////////////////////////////////////////
	// Нажатия кнопок
	// ////////////////////////////////////////////////////////
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.ibContinue: {
			// Continue confirms whatever language is current: the saved one, the locale default,
			// or the last spinner choice.
			SaveDateOfBase(sLanguage);
			break;
		}

		case R.id.itvMainSupport: {
			// Mails the status and detail lines as shown, which on error paths hold the error
			// message and the suggested solution.
			sendEmail(tvMainProgressBarText.getText().toString(), tvMainNameRecipeLoaded.getText().toString());
			break;
		}

		default:
			break;
		}
	}

	// ////////////////////////////////////////////////////////
	// Кнопка назад
	// ////////////////////////////////////////////////////////
	@Override
	public void onBackPressed() {
		finish();
	}

	// ////////////////////////////////////////////////////////
	// Событие обновления окна
	// ////////////////////////////////////////////////////////
	@Override
	protected void onResume() {
		super.onResume();
	}

	// ////////////////////////////////////////////////////////
	// Событие остановки
	// ////////////////////////////////////////////////////////
	@Override
	protected void onStop() {
		try {
			// Closes only the activity's connection; MyTask opens its own, so closing here does
			// not break a running task. A null helper from a failed constructor is swallowed.
			dbHelper.close();
		} catch (Exception e) {
		}

		super.onStop();
	}

	// //////////////////////////////////////////////////////////
	// Тип устройства
	// //////////////////////////////////////////////////////////
	public boolean SetDising() {
		// Below API 13 the answer is always phone, because Configuration.smallestScreenWidthDp
		// first appears at that level; otherwise isTablet decides. The result is also written into
		// the static bTabletMode.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
			bTabletMode = false;
		else if (isTablet(this))
			bTabletMode = true;
		else
			bTabletMode = false;

		return bTabletMode;
	}

	public static boolean isTablet(Context context) {

		// The width check runs once per process: 600dp or more sets tablet mode. Below 600 the
		// field is left as it was, and later calls return bTabletMode as it stands, including
		// values assigned elsewhere.
		if (!bTabletModeDetermined) {
			try {
				Configuration configuration = context.getResources()
						.getConfiguration();
				if (configuration.smallestScreenWidthDp >= 600)
					bTabletMode = true;
			} catch (Exception e) {
				bTabletMode = false;
			}
			bTabletModeDetermined = true;
		}
		return bTabletMode;
	}

}
