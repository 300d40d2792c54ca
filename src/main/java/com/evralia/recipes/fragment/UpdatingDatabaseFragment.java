/*
 * Keeps the local recipe database in step with a remote SOAP service and caches recipe photos in
 * the app's external cache directory. On view creation it binds the widgets, decides whether to
 * show a banner ad, and LoadingData paints the database state from SharedPreferences and a SQLite
 * count. Clicks start a single MyTask, and the static iModeTask selects a server check (1), a
 * recipe download (2) or a photo download (3). Every mode first runs the check, which stores a
 * status code and the check day in preferences. When the task ends, onPostExecute re-enables the
 * buttons and, on success, calls LoadingData again so the screen shows the newly stored status.
 */
package com.evralia.recipes.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evralia.recipes.R;
import com.evralia.recipes.other.DBHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Implements OnClickListener so that one onClick handles all five clickable views, dispatching on
 * the view id.
 */
public class UpdatingDatabaseFragment extends Fragment implements View.OnClickListener {

	/**
	 * The task in flight, or null. The click handlers refuse to start another task while it is
	 * set, and onPostExecute and onCancelled clear it.
	 */
	MyTask myTask;

	/**
	 * Mirrors the preference iMessageCodeCheckUpdating: 0 means no updates, 1 means updates
	 * without a higher recipe count, 2 means new recipes counted in iNewRecipes, and 3 means a
	 * download finished. LoadingData switches on it.
	 */
	private static int iMessageCheckUpdating; 
	private static int iNewRecipes;


	/**
	 * SOAP namespace and endpoint used by every request here. Each SA_ constant is a SOAP action
	 * and each MN_ constant the matching method name passed to SoapObject.
	 */
	private final String NAMESPACE = "http://recipes-service.example/";
	private final String URL = "http://recipes-service.example/deliciousrecipes.asmx?wsdl";


	private final String SA_GetCountRecipes = "http://recipes-service.example/GetCountRecipes";
	private final String MN_GetCountRecipes = "GetCountRecipes";

	private final String SA_GetCategoryGroups = "http://recipes-service.example/GetCategoryGroups";
	private final String MN_GetCategoryGroups = "GetCategoryGroups";

	private final String SA_GetTheMaxRecipes = "http://recipes-service.example/GetTheMaxRecipes";
	private final String MN_GetTheMaxRecipes = "GetTheMaxRecipes";

	private final String SA_GetImageMultiple = "http://recipes-service.example/GetImageMultiple";
	private final String MN_GetImageMultiple = "GetImageMultiple";


	ProgressBar pbCheckUpdating; 
	ProgressBar pbAllImageDownloadUpdating;
	/**
	 * Local figures filled by the check query in doInBackground for sLanguage. They are static, so
	 * they outlive this fragment instance, and the download and photo modes reuse them.
	 */
	private static int iCountRecLocalBase;
	private static int iMaxRecIdLocalBase;
	private static String sMaxUpdateDateLocalBase = "";
	/**
	 * Counts presses of the download button. doInBackground resets it once it exceeds 1 (see
	 * there).
	 */
	private static int iCountCheckUpdating;
	/**
	 * Recipe count without the excluded category; it is the total shown in photo-mode progress.
	 */
	private static int iCountRecLocalBaseNotRepeat;

	/**
	 * Banner state loaded from preferences by VisibleOrGonePub.
	 */
	private static boolean bViewPub = true;
	private static String sViewPubDay = "";
	private static int iCountViewPubDay = 0;
	/**
	 * Resources rebuilt in LoadingData for the language stored in preferences; the screen's
	 * localized strings are read from it rather than from getResources().
	 */
	Resources localResources; 
	private static String sLanguage = ""; 
	/**
	 * Server figures from GetCountRecipes. iMaxRecIdServer is the upper bound of the paging loop
	 * in mode 2.
	 */
	private static int iCountRecServer;
	private static int iMaxRecIdServer;
	private static String sMaxUpdateDateServer = ""; 
	private static String sViewNewRecipes = ""; 
	/**
	 * 1 means check, 2 download recipes, 3 download photos. onClick sets it before execute, and it
	 * is reset to 0 at the end of doInBackground.
	 */
	private static int iModeTask;  

	TextView tvStateListUpdating; 
	TextView tvStateDescriptUpdating; 
	TextView tvStateBaseUpdating; 
	TextView tvLastCheckUpdating; 
	TextView tvCheckUpdating; 
	TextView tvViewErrorUpdating; 
	Button bCheckForUpdating; 
	Button bDownloadUpdating; 
	LinearLayout llSendMailUpdating; 
	TextView tvSendMailUpdating;

	LinearLayout llAllImageDownloadUpdating; 
	Button bAllImageDownloadUpdating; 
	TextView tAllImageUpdating;  
	TextView tvAllImageDownloadUpdating;

	LinearLayout llPubUpdatingFragment;    
	AdView AdViewUpdatingFragment; 

    DBHelper dbHelper; 

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_updating_database,container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

		tvStateListUpdating = getView().findViewById(R.id.itvStateListUpdating);
		tvStateDescriptUpdating = getView().findViewById(R.id.itvStateDescriptUpdating);
		tvStateBaseUpdating = getView().findViewById(R.id.itvStateBaseUpdating);
		tvLastCheckUpdating = getView().findViewById(R.id.itvLastCheckUpdating);
		pbCheckUpdating = getView().findViewById(R.id.ipbCheckUpdating);
		tvCheckUpdating = getView().findViewById(R.id.itvCheckUpdating);
		tvViewErrorUpdating = getView().findViewById(R.id.itvViewErrorUpdating);
		bCheckForUpdating = getView().findViewById(R.id.ibCheckForUpdating);
		bDownloadUpdating = getView().findViewById(R.id.ibDownloadUpdating);
		llSendMailUpdating = getView().findViewById(R.id.illSendMailUpdating);
		tvSendMailUpdating = getView().findViewById(R.id.itvSendMailUpdating);

		tAllImageUpdating = getView().findViewById(R.id.itAllImageUpdating);
		llAllImageDownloadUpdating = getView().findViewById(R.id.illAllImageDownloadUpdating);
		pbAllImageDownloadUpdating = getView().findViewById(R.id.ipbAllImageDownloadUpdating);
		tvAllImageDownloadUpdating = getView().findViewById(R.id.itvAllImageDownloadUpdating);
		bAllImageDownloadUpdating = getView().findViewById(R.id.ibAllImageDownloadUpdating);

		llPubUpdatingFragment = getView().findViewById(R.id.illPubUpdatingFragment);

		tvViewErrorUpdating.setOnClickListener(this);
		bCheckForUpdating.setOnClickListener(this);
		bDownloadUpdating.setOnClickListener(this);
		tvSendMailUpdating.setOnClickListener(this);
		bAllImageDownloadUpdating.setOnClickListener(this);

		// Hidden at start: the error link and mail row appear only for code 101, the progress bar
		// while a task runs, and the download button according to the stored status.
		tvViewErrorUpdating.setVisibility(View.GONE);
		pbCheckUpdating.setVisibility(View.GONE);
		bDownloadUpdating.setVisibility(View.GONE);
		llSendMailUpdating.setVisibility(View.GONE);
		llAllImageDownloadUpdating.setVisibility(View.GONE);

		// The helper must exist before LoadingData, which queries it at once.
		dbHelper = new DBHelper(getContext());

		VisibleOrGonePub();
		LoadingData(); 

	}

	/**
	 * Shows a banner unless it was closed before, or unless the stored day equals today with a
	 * stored count of at least 1. Any exception is swallowed and leaves the panel as it was.
	 */
	public void VisibleOrGonePub() {
		try {
			Calendar calendar = Calendar.getInstance();  
			// The day is formatted as yyyyMMdd so it can be compared as a plain string with
			// isViewPubDay.
			SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");
			String vDate = dateFormat2.format(calendar.getTime());

			SharedPreferences mPreferences = getActivity().getSharedPreferences( getActivity().getPackageName() + "_preferences",
					Context.MODE_PRIVATE);  
			bViewPub = mPreferences.getBoolean("isViewPub", true);
			sViewPubDay = mPreferences.getString("isViewPubDay", "");
			iCountViewPubDay = mPreferences.getInt("isCountViewPubDay", 0);
			// For example, if the stored day equals today and the count is 1, the banner is
			// suppressed. An empty or different stored day leaves the isViewPub flag alone in
			// charge.
			if (sViewPubDay.length() > 0) {  
				if (vDate.compareTo(sViewPubDay) == 0) {
					if (iCountViewPubDay >= 1) {   
						bViewPub = false;
					}
				}
			}  

			if (bViewPub == true) {  
				// The container stays hidden until onAdLoaded fires, so a failed load leaves no
				// empty panel.
				llPubUpdatingFragment.setVisibility(View.GONE);
				AdViewUpdatingFragment = (AdView) getView().findViewById(R.id.iAdViewNewRecipesFragment);
				AdRequest adRequest = new AdRequest.Builder().build(); 
				AdViewUpdatingFragment.loadAd(adRequest);

				AdViewUpdatingFragment.setAdListener(new AdListener() {

					@Override
					public void onAdLoaded() {
						llPubUpdatingFragment.setVisibility(View.VISIBLE); 
					}

					// Closing the ad commits isViewPub false, so every later VisibleOrGonePub call
					// hides the panel.
					public void onAdClosed() { 
						llPubUpdatingFragment.setVisibility(View.GONE);  
						if (AdViewUpdatingFragment != null) {
							AdViewUpdatingFragment.destroy();  
						}
						bViewPub = false;
						SharedPreferences mPreferences = getActivity().getSharedPreferences( getActivity().getPackageName() + "_preferences",
								Context.MODE_PRIVATE);  
						SharedPreferences.Editor ed = mPreferences.edit();
						ed.putBoolean("isViewPub", bViewPub);  
						ed.commit();
					}

					public void onAdLeftApplication() {
					}
				});
			} else {
				llPubUpdatingFragment.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}



	/**
	 * Refreshes the status texts and buttons from preferences and the database. It is called on
	 * view creation, after a successful task and after cancellation.
	 */
	private void LoadingData() {

		SharedPreferences mPreferences = getActivity().getSharedPreferences(	getActivity().getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
		sLanguage = mPreferences.getString("isLanguage", "en");
		sViewNewRecipes = mPreferences.getString("isViewNewRecipes", "");
		iMessageCheckUpdating = mPreferences.getInt("iMessageCodeCheckUpdating", 0);
		iNewRecipes = mPreferences.getInt("iNewRecipes", 0);
		Resources res = getResources(); 
		// Locale.setDefault changes the process-wide default locale, not only this screen. The
		// Configuration then yields a Resources whose strings follow sLanguage.
		Locale myLocale = new Locale(sLanguage);
		Locale.setDefault(myLocale);
		Configuration conf = new Configuration();
		conf.locale = myLocale;
		localResources = new Resources(res.getAssets(), res.getDisplayMetrics(),conf);

		String lang;  
		int iCountLang = 0;
		SQLiteDatabase db;
		Cursor c;
		db = dbHelper.getWritableDatabase();
		// Counts recipes per language, skipping rows whose lowercase category contains the fixed
		// pattern. The photo query in mode 3 uses the same filter.
		String strSQL = " SELECT language, count(*) count_rec " + 
				" FROM myrecipes " + 
				" WHERE category_lower not like '%\u043f\u043e\u0432\u0442\u043e\u0440\u044f\u044e\u0449\u0438\u0439 \u0440\u0435\u0446\u0435\u043f\u0442%' " +   
				" GROUP BY language " ;   
		c = db.rawQuery(strSQL, null);
		if (c.moveToFirst()) {
			int countColIndex = c.getColumnIndex("count_rec");
			int languageColIndex = c.getColumnIndex("language"); 
			do {  
				lang = c.getString(languageColIndex);
				// Only the row whose language equals the localized language string is taken. With
				// no match, iCountLang stays 0 and the empty-list text with the internet hint is
				// shown.
				if(lang.compareTo(localResources.getString(R.string.language)) == 0) {
					iCountLang = c.getInt(countColIndex);
				}
			} while (c.moveToNext()); 
		}
		c.close();
		db.close();

		if (iCountLang == 0) {
			tvStateListUpdating.setText(localResources.getString(R.string.state_list));
			tvStateDescriptUpdating.setText(localResources.getString(R.string.state_descript) + "\n" + localResources.getString(R.string.internet_conect));
		} else {
			tvStateListUpdating.setText(localResources.getString(R.string.state_list));
			tvStateDescriptUpdating.setText(localResources.getString(R.string.count_recipe_list) + " " + iCountLang);
		}

		Date dateLocalBase = null; 
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat df3 = new SimpleDateFormat("dd.MM.yyyy");
		// sViewNewRecipes holds the last check day as yyyyMMdd and is shown as dd.MM.yyyy. An
		// empty or malformed value fails to parse, leaves dateLocalBase null and shows the dashed
		// placeholder.
		try {
			dateLocalBase = df2.parse(sViewNewRecipes);
		} catch (Exception e) {
		};
		tvStateBaseUpdating.setText(localResources.getString(R.string.state_base)); 
		if (dateLocalBase != null) {
			tvLastCheckUpdating.setText(localResources.getString(R.string.last_update_base) + ": " + df3.format(dateLocalBase));
		} else {
			tvLastCheckUpdating.setText(localResources.getString(R.string.last_update_base) + ": --.--.----");
		} 

		// Maps the status code to the buttons. 0 and any unknown code show the enabled check
		// button, 1 and 2 replace it with the download button, and 3 shows the check button again
		// after a finished download.
		switch (iMessageCheckUpdating) {
			default:  
				tvCheckUpdating.setText(localResources.getString(R.string.no_updates));
				bCheckForUpdating.setVisibility(View.VISIBLE);
				bCheckForUpdating.setBackgroundResource(R.drawable.button_green_selector);
				bCheckForUpdating.setEnabled(true);
				bDownloadUpdating.setVisibility(View.GONE);
				break;
			case 1:   
				tvCheckUpdating.setText(localResources.getString(R.string.there_are_updates));
				bCheckForUpdating.setVisibility(View.GONE);
				bDownloadUpdating.setVisibility(View.VISIBLE);
				bDownloadUpdating.setBackgroundResource(R.drawable.button_green_selector);
				bDownloadUpdating.setEnabled(true);
				break;
			case 2:  
				tvCheckUpdating.setText(localResources.getString(R.string.count_new_recipe) + " " + String.valueOf(iNewRecipes));
				bCheckForUpdating.setVisibility(View.GONE);
				bDownloadUpdating.setVisibility(View.VISIBLE);
				bDownloadUpdating.setBackgroundResource(R.drawable.button_green_selector);
				bDownloadUpdating.setEnabled(true);
				break;
			case 3:  
				tvCheckUpdating.setText(localResources.getString(R.string.update_downloaded_successfully));
				bCheckForUpdating.setVisibility(View.VISIBLE);
				bCheckForUpdating.setBackgroundResource(R.drawable.button_green_selector);
				bCheckForUpdating.setEnabled(true);
				bDownloadUpdating.setVisibility(View.GONE);
				break;
		} 
		tvSendMailUpdating.setText(localResources.getString(R.string.support)); 

		// The photo progress row stays hidden until the photo button is clicked.
		llAllImageDownloadUpdating.setVisibility(View.GONE);
		tAllImageUpdating.setText(localResources.getString(R.string.photos_to_the_recipe));  
		bAllImageDownloadUpdating.setBackgroundResource(R.drawable.button_green_selector);
		bAllImageDownloadUpdating.setEnabled(true);

	}

	@Override
	public void onClick(View v) {  
		SharedPreferences mPreferences = getActivity().getSharedPreferences(	getActivity().getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
		// The error text saved by the background task under sMessageError, or empty if none. It is
		// shown in the dialog and sent in the support mail.
		String sMessageError = mPreferences.getString("sMessageError", ""); 
		switch (v.getId()) { 
			case R.id.itvViewErrorUpdating: 
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				View view = getActivity().getLayoutInflater().inflate(R.layout.dialog, null);
				builder.setView(view);
				builder.setTitle(localResources.getString(R.string.error_information));
				TextView tv = (TextView) view.findViewById(R.id.itvMessageDialog);
				tv.setText(sMessageError); 
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}); 
				AlertDialog alert = builder.create();
				alert.show();
				// AlertDialog.getButton only returns the button once the dialog is shown, so the
				// colour is set after show().
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(
						Color.parseColor("#59a214"));
				break; 
			case R.id.ibCheckForUpdating:    
				// Starts nothing while a task is running; the same guard protects the other two
				// task buttons.
				if (myTask != null)
					return;
				pbCheckUpdating.setVisibility(View.VISIBLE);
				tvViewErrorUpdating.setVisibility(View.GONE);
				bCheckForUpdating.setBackgroundResource(R.drawable.button_gray_selector);
				bCheckForUpdating.setEnabled(false);
				iModeTask = 1;
				myTask = new MyTask();
				myTask.execute();
				break;
			case R.id.ibDownloadUpdating:    
				if (myTask != null)
					return;
				// The counter is static and survives between clicks. On the second press,
				// doInBackground swaps in a fixed early local update date.
				iCountCheckUpdating = iCountCheckUpdating + 1;
				tvViewErrorUpdating.setVisibility(View.GONE);
				pbCheckUpdating.setVisibility(View.VISIBLE);
				bDownloadUpdating.setBackgroundResource(R.drawable.button_gray_selector);
				bDownloadUpdating.setEnabled(false);
				iModeTask = 2;
				myTask = new MyTask();
				myTask.execute();
				break;
			case R.id.itvSendMailUpdating:  
				sendEmail(localResources.getString(R.string.error_101), sMessageError.toString());
				break;
			case R.id.ibAllImageDownloadUpdating:
				if  (myTask != null) 
					return;
				llAllImageDownloadUpdating.setVisibility(View.VISIBLE);
				bAllImageDownloadUpdating.setBackgroundResource(R.drawable.button_gray_selector);
				bAllImageDownloadUpdating.setEnabled(false);  
				// Photo mode. It still runs the server check first, but its progress goes to the
				// photo row.
				iModeTask = 3;   
				myTask = new MyTask();  
				myTask.execute();  
				break;
		}
	} 


	/**
	 * Opens a chooser only when some activity other than the platform fallback handles mailto.
	 * Otherwise, or if the launch fails, it shows a toast.
	 */
	private void sendEmail(String subject, String body) { 
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO)
				.setData(new Uri.Builder().scheme("mailto").build())
				.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@recipes-app.example" })
				.putExtra(Intent.EXTRA_SUBJECT, subject.trim())
				.putExtra(Intent.EXTRA_TEXT, body);
		ComponentName emailApp = emailIntent.resolveActivity(getActivity().getPackageManager());
		// resolveActivity can report this fallback component when no mail app exists, so that case
		// is treated like null and falls through to the toast.
		ComponentName unsupportedAction = ComponentName
				.unflattenFromString("com.android.fallback/.Fallback");
		if (emailApp != null && !emailApp.equals(unsupportedAction))
			try { 
				Intent nmIntent = Intent.createChooser(emailIntent, "Send email with");
				startActivity(nmIntent);
				return;
			} catch (ActivityNotFoundException e) {
			} 
		Toast.makeText(getActivity(), localResources.getString(R.string.could_not_find_an_email), Toast.LENGTH_LONG).show();
	}

	/**
	 * Requests cancellation without interrupting the thread. doInBackground notices it only at its
	 * isCancelled checks and then returns 1, and onCancelled runs in place of onPostExecute.
	 */
	private void cancelTask() {
		if (myTask == null)
			return;
		myTask.cancel(false);
	}

	/**
	 * Runs the selected mode off the main thread, reports text through publishProgress, and
	 * returns a code. 0 or 1 means success, 3 a storage or photo failure, 4 a failed photo
	 * request, 8 a transport error, 14 no network, and 101 a response or database error whose text
	 * is saved under sMessageError.
	 */
	class MyTask extends AsyncTask<Boolean, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute(); 
		}

		@Override
		protected Integer doInBackground(Boolean... params) {
			// If iModeTask is outside 1 to 3, all blocks are skipped and 0 is returned.
			int iMessage = 0;
			if (iModeTask == 1 || iModeTask == 2 || iModeTask == 3) {
				Calendar calendar = Calendar.getInstance();  
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				String vDate = dateFormat.format(calendar.getTime()); 
				SharedPreferences mPreferences = getActivity().getSharedPreferences(	getActivity().getPackageName() + "_preferences",
						Context.MODE_PRIVATE);

				// Mode 3 shows its own progress in the photo row, so the check message is skipped
				// there.
				if (iModeTask != 3) { 
					publishProgress(localResources.getString(R.string.check_for_new_recipes_the_server));
				}

				SQLiteDatabase db;
				db = dbHelper.getWritableDatabase();
				Cursor c;
				// Returns one aggregate row for sLanguage: total count, count without the pattern
				// category, highest rec_id and newest update_date. On an empty table the maxima
				// come back null.
				c = db
						.rawQuery(
								" SELECT count(*) count_rec_all, "
										+ "                     count(case when date is null then 1 end) count_rec_check, " 
										+ "                     count(case when category_lower not like '%\u043f\u043e\u0432\u0442\u043e\u0440\u044f\u044e\u0449\u0438\u0439 \u0440\u0435\u0446\u0435\u043f\u0442%' then 1 end) count_rec_all_not_repeat, "
										+ "                     max(rec_id) max_rec_id, "  
										+ "                     max(update_date) max_update_date " 
										+ "              FROM myrecipes " 
										+ "              WHERE language = ? "
								, new String[] { sLanguage });
				if (c.moveToFirst()) {
					do { 
						iCountRecLocalBase = c.getInt(c.getColumnIndex("count_rec_all")); 
						iCountRecLocalBaseNotRepeat = c.getInt(c.getColumnIndex("count_rec_all_not_repeat")); 
						iMaxRecIdLocalBase = c.getInt(c.getColumnIndex("max_rec_id"));
						sMaxUpdateDateLocalBase = c.getString(c.getColumnIndex("max_update_date")); 
					} while (c.moveToNext()); 
				}
				c.close();

				// On the first download press the counter is 1 and the real local date is used. A
				// second press makes it 2, which resets it to 0 and sends a fixed early date as
				// MaxUpdateDate to the check and to GetTheMaxRecipes.
				if (iCountCheckUpdating > 1) {
					iCountCheckUpdating = 0;
					sMaxUpdateDateLocalBase = "20120101";
				}

				// Connectivity is checked before each group of SOAP calls; with no connection the
				// code is 14.
				ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();  
				if (networkInfo != null && networkInfo.isConnected()) {  
					try {
						SoapObject request = new SoapObject(NAMESPACE, MN_GetCountRecipes);
						request.addProperty("Password", localResources.getString(R.string.password));
						request.addProperty("Language", sLanguage);
						request.addProperty("Programm", localResources.getString(R.string.package_name));
						SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
						envelope.dotNet = true;
						envelope.setOutputSoapObject(request);
						HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
						androidHttpTransport.call(SA_GetCountRecipes, envelope);  
						try {
							SoapObject response = (SoapObject) envelope.getResponse();
							iCountRecServer = Integer.valueOf(response.getPropertyAsString("CountRecipes"));
							iMaxRecIdServer = Integer.valueOf(response.getPropertyAsString("MaxRecId"));
							sMaxUpdateDateServer = response.getPropertyAsString("MaxUpdateDate"); 
							// If the server count is not above the local count and the server date
							// is not newer, the status is 0. Otherwise, for example, server 120
							// and local 100 give code 2 with 20 new recipes, while 100 against 100
							// with a newer server date gives code 1. The && parses dates only when
							// the counts pass, so an empty local table against a non-empty server
							// goes straight to code 2.
							if (iCountRecServer <= iCountRecLocalBase
									&& dateFormat.parse(sMaxUpdateDateServer).compareTo(dateFormat.parse(sMaxUpdateDateLocalBase)) <= 0) { 
								SharedPreferences.Editor ed = mPreferences.edit();
								ed.putString("isViewNewRecipes", vDate);
								ed.putInt("iNewRecipes", 0); 
								ed.putInt("iMessageCodeCheckUpdating", 0); 
								ed.commit();
							} else {
								iNewRecipes = iCountRecServer - iCountRecLocalBase;
								if (iNewRecipes > 0) {
									SharedPreferences.Editor ed = mPreferences.edit();
									ed.putString("isViewNewRecipes", vDate);
									ed.putInt("iNewRecipes", iNewRecipes); 
									ed.putInt("iMessageCodeCheckUpdating", 2); 
									ed.commit();
								} else {
									SharedPreferences.Editor ed = mPreferences.edit();
									ed.putString("isViewNewRecipes", vDate);
									ed.putInt("iNewRecipes", 0); 
									ed.putInt("iMessageCodeCheckUpdating", 1); 
									ed.commit();
								}
							}
							// 1 marks a completed check; the status itself is kept in preferences
							// for LoadingData.
							iMessage = 1;
						} catch (Exception e) {
							SharedPreferences.Editor ed = mPreferences.edit();
							ed.putString("sMessageError", "001. " + e.getMessage()); 
							ed.commit();
							iMessage = 101; 
						}
					} catch (Exception e) {
						iMessage = 8; 
					}
				} else {
					iMessage = 14; 
				}
			}

			// The download runs only after a successful check in the same call.
			if (iModeTask == 2 && iMessage <= 1) {  
				ContentValues cv; 
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				SharedPreferences mPreferences = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences",	Context.MODE_PRIVATE);
				sLanguage = mPreferences.getString("isLanguage", "en");
				String vDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
				publishProgress(localResources.getString(R.string.update_list_category));
				ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo(); 
				if (networkInfo != null && networkInfo.isConnected()) { 
					try {
						SoapObject request = new SoapObject(NAMESPACE,
								MN_GetCategoryGroups);
						request.addProperty("Password", localResources.getString(R.string.password));
						request.addProperty("Language", sLanguage);
						request.addProperty("Programm", localResources.getString(R.string.package_name));
						SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
								SoapEnvelope.VER11);
						envelope.dotNet = true;
						envelope.setOutputSoapObject(request);
						HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
						androidHttpTransport.call(SA_GetCategoryGroups, envelope);
						try {
							SoapObject response = null;
							response = (SoapObject) envelope.getResponse();
							// The response is walked DataGroups, then diffgram, then NewDataSet;
							// each child is one category row.
							SoapObject dataG = (SoapObject) response.getProperty("DataGroups");
							SoapObject diffgram = (SoapObject) dataG.getProperty("diffgram");
							SoapObject newDataSet = (SoapObject) diffgram.getProperty("NewDataSet");
							cv = new ContentValues();
							cv.clear();
							// Counts for this language are zeroed first, so categories absent from
							// the response end with 0.
							cv.put("count_recipes", 0);
							String selection3 = "language like ? ";
							db.update("mygroups", cv, selection3, new String[] { sLanguage });
							for (int iCat = 0; iCat < newDataSet.getPropertyCount(); iCat++) {
								// Shows the zero-based index against the count minus one, for
								// example 4 / 4 on the last of five rows.
								publishProgress(localResources.getString(R.string.update_list_category) + ": " + iCat + " / " + (Integer.valueOf(newDataSet.getPropertyCount())-1)); 
								SoapObject ldiff = (SoapObject) newDataSet.getProperty(iCat); 
								cv.clear();
								cv.put("type", ldiff.getPropertyAsString("Type"));
								cv.put("value", ldiff.getPropertyAsString("Value"));
								cv.put("language", ldiff.getPropertyAsString("Language"));
								cv.put("group_order", Integer.valueOf(ldiff.getPropertyAsString("GroupOrder")));
								cv.put("rec_id", Integer.valueOf(ldiff.getPropertyAsString("RecId")));
								cv.put("count_recipes", Integer.valueOf(ldiff.getPropertyAsString("CountRecipes")));
								cv.put("date_add_rec", Integer.valueOf(ldiff.getPropertyAsString("CreationDate"))); 
								// Upsert keyed on the category value alone: update first, and
								// insert only when no row matched. Single quotes are doubled for
								// the SQL literal.
								String selection = "value like '" + ldiff.getPropertyAsString("Value").replace("'", "''") + "' "; 
								int kol_ins_2 = db.update("mygroups", cv, selection, null);
								if (kol_ins_2 == 0) {
									db.insert("mygroups", null, cv);
								}
							}
						} catch (Exception e) { 
							publishProgress("");
							SharedPreferences.Editor ed = mPreferences.edit();
							ed.putString("sMessageError", "002. " + e.getMessage()); 
							ed.commit();
							iMessage = 101;
						}
					} catch (Exception e) { 
						publishProgress("");
						iMessage = 8; 
					}
				} else {
					iMessage = 14;
				} 

				if (iMessage <= 1) {

					// Pages through ids by sending yRecMaxId as MaxRecId until it reaches
					// iMaxRecIdServer. For example, with a server maximum of 250, replies ending
					// at rec_id 100, then 200, then 250 stop the loop, and an empty reply advances
					// the bound by iStep.
					int yRecMaxId = 0;
					int iStep = 100;
					while (yRecMaxId < iMaxRecIdServer) {
						// highest rec_id received in this block
						int xRecMaxId = yRecMaxId;
						SoapSerializationEnvelope envelope;
						try {
							publishProgress(localResources.getString(R.string.check) + " " + yRecMaxId + " / " + iMaxRecIdServer);
							SoapObject request = new SoapObject(NAMESPACE, MN_GetTheMaxRecipes);
							request.addProperty("Password", localResources.getString(R.string.password));
							request.addProperty("Language", sLanguage);
							request.addProperty("MaxRecId", yRecMaxId);
							request.addProperty("MaxUpdateDate", sMaxUpdateDateLocalBase);
							request.addProperty("Programm", localResources.getString(R.string.package_name));
							envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
							envelope.dotNet = true;
							envelope.setOutputSoapObject(request);
							HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
							androidHttpTransport.call(SA_GetTheMaxRecipes, envelope);
							// A successful call resets the code to 0, so an earlier block's 8 or
							// 101 does not decide the final result.
							iMessage = 0;
						} catch (Exception e1) { 
							publishProgress("");
							iMessage = 8;
							yRecMaxId = yRecMaxId + iStep;
							continue;
						}
						SoapObject newDataSet;
						try {
							SoapObject response = (SoapObject) envelope.getResponse();
							SoapObject dataRec = (SoapObject) response.getProperty("DataRecipes");
							SoapObject diffgram = (SoapObject) dataRec.getProperty("diffgram");
							newDataSet = (SoapObject) diffgram.getProperty("NewDataSet");
						} catch (Exception e) {
							yRecMaxId = yRecMaxId + iStep;
							continue;
						}
						try {
							SoapObject ldiff = null;
							cv = new ContentValues(); 
							ContentValues cv2 = new ContentValues();
							for (int ix = 0; ix < newDataSet.getPropertyCount(); ix++) {

								ldiff = (SoapObject) newDataSet.getProperty(ix);
								// The last rec_id in the reply becomes the lower bound of the next
								// request.
								xRecMaxId = Integer.valueOf(ldiff.getPropertyAsString("RecId"));
								publishProgress(localResources.getString(R.string.check) + " " + xRecMaxId + " / " + iMaxRecIdServer);

								cv.clear();
								cv.put("rec_id", Integer.valueOf(ldiff.getPropertyAsString("RecId")));
								cv.put("category_order", 0);
								cv.put("category", ldiff.getPropertyAsString("Category"));
								cv.put("category_lower", ldiff.getPropertyAsString("Category").toLowerCase());
								cv.put("language", ldiff.getPropertyAsString("Language"));
								cv.put("rec_name", ldiff.getPropertyAsString("RecipesName"));
								cv.put("rec_name_lower", ldiff.getPropertyAsString("RecipesName").toLowerCase());
								// ksoap2 renders an empty element as the text anyType{}, so it is
								// stripped to an empty string.
								cv.put("complexity", ldiff.getPropertyAsString("Complexity").replace("anyType{}", ""));
								cv.put("servings", Integer.valueOf(ldiff.getPropertyAsString("Servings")));
								cv.put("prep_time", Integer.valueOf(ldiff.getPropertyAsString("PrepTime")));
								cv.put("cook_time", Integer.valueOf(ldiff.getPropertyAsString("CookTime")));
								cv.put("time", Integer.valueOf(ldiff.getPropertyAsString("Time")));
								cv.put("calories", Integer.valueOf(ldiff.getPropertyAsString("Calories")));
								cv.put("proteins", Double.valueOf(ldiff.getPropertyAsString("Proteins")));
								cv.put("fats", Double.valueOf(ldiff.getPropertyAsString("Fats")));
								cv.put("carbohydrates", Double.valueOf(ldiff.getPropertyAsString("Carbohydrates")));
								cv.put("composition", ldiff.getPropertyAsString("Composition"));
								cv.put("composition_lower", ldiff.getPropertyAsString("Composition").toLowerCase());
								cv.put("pub_id", Integer.valueOf(ldiff.getPropertyAsString("Publisher")));
								// view_rec, favorite and view_pub are written as 0 for new and
								// updated rows alike. date stamps today's download.
								cv.put("view_rec", 0); 
								cv.put("favorite", 0);
								cv.put("view_pub", 0);
								cv.put("programm", ldiff.getPropertyAsString("Programm"));
								cv.put("kitchen", ldiff.getPropertyAsString("Kitchen"));
								cv.put("kitchen_lower", ldiff.getPropertyAsString("Kitchen").toLowerCase());
								cv.put("date_add_rec", ldiff.getPropertyAsString("CreationDate"));
								cv.put("date", vDate);
								cv.put("link_recipe", ldiff.getPropertyAsString("LinkRecipe")); 
								cv.put("update_date", ldiff.getPropertyAsString("UpdateDate")); 
								cv.put("image_beautiful", 0); 

								String xNRec = "rec_id = "  + ldiff.getPropertyAsString("RecId");
								String xLangRec = " and language like ? ";
								// Upsert keyed on rec_id plus language: update, then insert if
								// nothing matched.
								int kol_ins = db.update("myrecipes", cv, xNRec + xLangRec, new String[] { ldiff.getPropertyAsString("Language") });
								if (kol_ins == 0) { 
									db.insert("myrecipes", null, cv);
								}

								// Properties from index 20 onward are read as preparation steps,
								// and only children with more than 3 properties are stored. A
								// property there that is not a SoapObject fails the cast, and the
								// task then ends with code 101.
								for (int ixk = 20; ixk < ldiff.getPropertyCount(); ixk++) {

									try {
										SoapObject ldiffPrep;
										ldiffPrep = (SoapObject) ldiff.getProperty(ixk);
										if (ldiffPrep.getPropertyCount() > 3) {
											cv2.clear(); 
											cv2.put("rec_id", Integer.valueOf(ldiffPrep.getPropertyAsString("RecId")));
											cv2.put("language", ldiffPrep.getPropertyAsString("Language"));
											cv2.put("number_prepar", ldiffPrep.getPropertyAsString("NumberPrepar"));
											cv2.put("preparation", ldiffPrep.getPropertyAsString("Preparation"));
											cv2.put("count_in_prepar", ldiffPrep.getPropertyAsString("CountInPrepar"));

											String xNRec2 = "rec_id = "  + ldiffPrep.getPropertyAsString("RecId");
											String xLangRec2 = " and language like ? ";
											String xNumPrepar = " and number_prepar = ? ";  
											String xCountInPrepar = " and count_in_prepar = ? "; 
											// Upsert keyed on rec_id, language, step number and
											// count_in_prepar.
											kol_ins = db.update("mypreparation", cv2, xNRec2+xLangRec2+ xNumPrepar +xCountInPrepar,
													new String[] { ldiffPrep.getPropertyAsString("Language"),
															ldiffPrep.getPropertyAsString("NumberPrepar"),
															ldiffPrep.getPropertyAsString("CountInPrepar") });
											if (kol_ins == 0) {  
												db.insert("mypreparation", null, cv2);
											}
										}

									} catch (Exception e3) { 

										SharedPreferences.Editor ed = mPreferences.edit();
										ed.putString("sMessageError", "003. " + e3.getMessage()); 
										ed.commit();
										iMessage = 101;
										return iMessage;
									}
									// Cancellation is checked here, once per preparation property,
									// and returns 1.
									if (isCancelled()) return 1;
								}

							}

							// After each processed block, status 3 is stored so that LoadingData
							// reports a finished download.
							SharedPreferences.Editor ed = mPreferences.edit();
							ed.putInt("iNewRecipes", 0); 
							ed.putInt("iMessageCodeCheckUpdating", 3); 
							ed.commit();
							iMessage = 0;

						} catch (Exception e) {
							// Any other failure in the block saves a message prefixed 004. with
							// the stack trace and sets 101. The loop still goes on, and a later
							// successful call resets the code.
							try {
								publishProgress("");

								SharedPreferences.Editor ed = mPreferences.edit();
								ed.putString("sMessageError", "004. " + e.getMessage() + "\n" + Log.getStackTraceString(e)); 
								ed.commit();
								iMessage = 101;
							} catch (Exception e2) {
							}
						}

						// no newer recipe came back: go on with the next block of ids
						if (xRecMaxId == yRecMaxId) {
							xRecMaxId = xRecMaxId + iStep;
						}
						yRecMaxId = xRecMaxId;
					}
				}
			}

			// Photo mode runs only after a successful check.
			if (iModeTask == 3 && iMessage <= 1) { 

				String vExternalStorageState = Environment.getExternalStorageState();
				// Without mounted external storage the mode ends with code 3.
				if (!vExternalStorageState.equals(Environment.MEDIA_MOUNTED)) {
					iMessage = 3;
				} else { 

					SharedPreferences mPreferences = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences",	Context.MODE_PRIVATE);

					SQLiteDatabase db = dbHelper.getWritableDatabase(); 

					ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connMgr.getActiveNetworkInfo(); 
					if (networkInfo != null && networkInfo.isConnected()) {
						Cursor c = null;
						try {
							String strSQL = " SELECT r.rec_id, r.rec_name, r.date_add_rec " +
									"                      FROM  myrecipes r " + 
									"                      WHERE r.language = ? " + 
									"                      AND   r.category_lower not like '%\u043f\u043e\u0432\u0442\u043e\u0440\u044f\u044e\u0449\u0438\u0439 \u0440\u0435\u0446\u0435\u043f\u0442%' " +   
									"                      ORDER BY r.rec_id ";  
							// i counts rows for progress. iCountDownload counts rows that needed a
							// download.
							int i = 1; 
							int iCountDownload = 0;
							c = db.rawQuery(strSQL, new String[] { sLanguage }); 								
							if (c.moveToFirst()) { 
								do { 


									// Each recipe gets its own folder under the external cache
									// directory, named by date_add_rec and rec_id.
									String sNameStorage = getActivity().getExternalCacheDir().toString() + "/folder" +"/image"+ "/"+ c.getString(c.getColumnIndex("date_add_rec")) + "/"+c.getString(c.getColumnIndex("rec_id"));   
									File storageDir = new File(sNameStorage); 
									storageDir.mkdirs();
									File fExists = null; 
									// An existing prepar_1.jpg marks the recipe as fetched, so it
									// is skipped with code 1.
									fExists = new File(storageDir + "/prepar_" + 1 + ".jpg");
									if (!fExists.exists()) {  
										iMessage = DownloadImageMultiple(c.getString(c.getColumnIndex("rec_id")), sLanguage, c.getString(c.getColumnIndex("date_add_rec")), sNameStorage);
										iCountDownload++;
										// Any code above 1 stops the whole run after publishing a
										// matching message. DownloadImageMultiple yields 4 or 8
										// here.
										if (iMessage > 1) {
											if (iMessage == 3) {
												publishProgress(localResources.getString(R.string.error_006));
											}
											if (iMessage == 4) {
												publishProgress(localResources.getString(R.string.error_003));
											}
											if (iMessage == 5) {
												publishProgress(localResources.getString(R.string.error_009));
											}
											if (iMessage == 6) {
												publishProgress(localResources.getString(R.string.error_011));
											}
											if (iMessage == 7) {
												publishProgress(localResources.getString(R.string.error_012));
											}
											if (iMessage == 8) {
												publishProgress(localResources.getString(R.string.error_010));
											}
											c.close();
											db.close();
											return iMessage;
										}
									} else {
										iMessage = 1; 
									}

									if (iMessage <= 1) { 
										int iRecId = c.getInt(c.getColumnIndex("rec_id"));
										String mPathStorage = getActivity().getExternalCacheDir().toString();
										String mDateAddRec = c.getString(c.getColumnIndex("date_add_rec"));
										String mRecId = c.getString(c.getColumnIndex("rec_id"));
										String mRecName = c.getString(c.getColumnIndex("rec_name"));
									}
									// The total comes from iCountRecLocalBaseNotRepeat, set by the
									// check query.
									publishProgress(localResources.getString(R.string.loading_image) + ": " + String.valueOf(i) + " / " + String.valueOf(iCountRecLocalBaseNotRepeat)); 
									i++; 
									if (isCancelled()) {
										c.close();
										db.close();
										return 1;
									}
								} while (c.moveToNext());
								// When every recipe already had its image, the preference
								// isDownloadAllImageToRecipes is set to false.
								if (iCountDownload == 0) { 
									SharedPreferences.Editor ed = mPreferences.edit();
									ed.putBoolean("isDownloadAllImageToRecipes", false); 
									ed.commit(); 
								}
							}
							c.close();
						} catch (Exception e) {
							// Any exception while listing or saving closes the cursor and ends the
							// mode with code 3 and an error text.
							if (c != null) c.close();
							publishProgress(localResources.getString(R.string.error_008)); 
							iMessage = 3;
						}  
					} else {
						publishProgress(localResources.getString(R.string.error_010));
						iMessage = 3;
					}
					db.close();
				}
			} 
			// Reset before returning; the next click sets it again.
			iModeTask = 0;  
			return iMessage;
		}
 
		/**
		 * Routes text by mode: check and download go to tvCheckUpdating, and photos go to the
		 * photo row. An empty string clears the line.
		 */
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if (iModeTask == 1 || iModeTask == 2) {
				tvCheckUpdating.setText(values[0]);
			}
			if (iModeTask == 3) { 
				tvAllImageDownloadUpdating.setText(values[0]);
			}
		}
 
		@Override
		protected void onPostExecute(Integer iMessage) {
			super.onPostExecute(iMessage);
			// Clearing myTask lets the buttons start a new task.
			myTask = null;
			pbCheckUpdating.setVisibility(View.GONE);
			bCheckForUpdating.setVisibility(View.VISIBLE);
			bCheckForUpdating.setBackgroundResource(R.drawable.button_green_selector);
			bCheckForUpdating.setEnabled(true);
			bAllImageDownloadUpdating.setBackgroundResource(R.drawable.button_green_selector);
			bAllImageDownloadUpdating.setEnabled(true);
			// Hidden here. On success, LoadingData shows it again when the stored code is 1 or 2.
			bDownloadUpdating.setVisibility(View.GONE);
			// Codes 3 and 4 from photo mode match no branch and leave the last progress text in
			// place.
			if (iMessage <= 1) {
				LoadingData();
				llSendMailUpdating.setVisibility(View.GONE);
			} else {
				if (iMessage == 8) {
					tvCheckUpdating.setText(localResources.getString(R.string.error_008));
					llSendMailUpdating.setVisibility(View.GONE);
				}
				if (iMessage == 14) {
					tvCheckUpdating.setText(localResources.getString(R.string.error_014));
					llSendMailUpdating.setVisibility(View.GONE);
				}
				// Code 101 reveals the error link, which opens the dialog with sMessageError, and
				// the support mail row.
				if (iMessage == 101) {
					tvCheckUpdating.setText(localResources.getString(R.string.error_101)); 
					tvViewErrorUpdating.setVisibility(View.VISIBLE); 
					llSendMailUpdating.setVisibility(View.VISIBLE); 
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Frees the guard so a new task can start, then repaints the stored state.
			myTask = null;
			tvCheckUpdating.setVisibility(View.GONE);
			LoadingData();
		}
	}

	@Override
	public void onDestroyView() {
		// The ad view is destroyed together with the view hierarchy.
		if (AdViewUpdatingFragment != null) AdViewUpdatingFragment.destroy();
		super.onDestroyView();
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Fetches all images of one recipe in one GetImageMultiple call and writes each as a JPEG into
	 * mFolder. It returns 1 once any file is written, 0 if none, 4 if the call or any entry's
	 * parsing fails (even after earlier writes), and 8 with no network.
	 */
	private int DownloadImageMultiple(String mRecId, String mLanguage, String mDateAddRec, String mFolder) {
		int iMessage = 0; 
		Bitmap bitmap; 
		ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo(); 

		if (networkInfo != null && networkInfo.isConnected()) { 
			try {
				SoapObject request = new SoapObject(NAMESPACE, MN_GetImageMultiple); 
				request.addProperty("Password", localResources.getString(R.string.password));
				request.addProperty("RecId", mRecId);
				request.addProperty("Language", mLanguage);
				request.addProperty("DateRecipes", mDateAddRec); 
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
				androidHttpTransport.call(SA_GetImageMultiple, envelope);
				SoapObject response = null;
				response = (SoapObject) envelope.getResponse();
				SoapObject dataImg = (SoapObject) response.getProperty("Image"); 
				for (int x = 0; x < dataImg.getPropertyCount(); x++) {
					File cacheFile = null; 
					SoapObject pii = (SoapObject) dataImg.getProperty(x);
					// Number 0 gives Name.jpg, and any other number gives Name_Number.jpg; for
					// example, Name prepar with Number 1 gives the prepar_1.jpg that mode 3 checks
					// for. A chef entry with Number 0 is saved only when package_name equals one
					// specific value; otherwise cacheFile stays null and the entry is skipped.
					if (Integer.valueOf(pii.getPropertyAsString("Number")) == 0) {
						if(pii.getPropertyAsString("Name").toString().compareTo("chef") == 0) {
							if(localResources.getString(R.string.package_name).toString().compareTo("com.delicious.recipes") == 0) {
								cacheFile = new File(mFolder + "/"+ pii.getPropertyAsString("Name") + ".jpg");
							}
						} else {
							cacheFile = new File(mFolder + "/"+ pii.getPropertyAsString("Name") + ".jpg");
						} 
					} else {
						cacheFile = new File(mFolder + "/" + pii.getPropertyAsString("Name") + "_" +
								pii.getPropertyAsString("Number") + ".jpg"); 
					}

					if (cacheFile != null) {  
						// The Base64 text is decoded to a bitmap and re-encoded as JPEG at quality
						// 80, not written as the raw bytes.
						byte[] imageArray = Base64.decode(pii.getPropertyAsString("Image"), Base64.DEFAULT); 
						bitmap = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length); 
						try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
							fos.flush();
							iMessage = 1;
						} catch (Exception e) { 
							// A failed write deletes the partial file, so the existence check in
							// mode 3 does not count it as fetched.
							cacheFile.delete();
						}
					}

				}
			} catch (Exception e) { 
				iMessage = 4;
			}
		} else {
			iMessage = 8; 
		} 

		return iMessage;
	}

}
