/*
 * Compares the local recipe database with a SOAP web service and, on request, downloads new
 * recipes, category groups and preparation steps into SQLite, or saves recipe photos into the
 * external cache directory. onCreate binds the views and calls VisibleOrGonePub and then
 * LoadingData, which redraws the screen from the database and from shared preferences. A button
 * click sets the static iModeTask (1 check, 2 download recipes, 3 download images) and starts one
 * MyTask. The task's background work writes its outcome to preferences, and onPostExecute or
 * onCancelled clears myTask and calls LoadingData to show it. Integer status codes pass between
 * the task steps, with 0 or 1 treated as success and other values selecting an error message.
 */
package com.evralia.recipes.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
 * Serves as the click listener for the six clickable views registered in onCreate, and onClick has
 * one case for each of them.
 */
public class TabletUpdateDatabaseActivity extends Activity implements View.OnClickListener 
{
    /**
     * Built by LoadingData from a Configuration that carries the user's chosen language, so screen
     * strings follow that choice rather than the device locale; it is null until LoadingData first
     * runs.
     */
    Resources localResources;
    DBHelper dbHelper;
    
    private final String NAMESPACE			= "http://kitchen-service.example/";
    private final String URL              	= "http://kitchen-service.example/deliciousrecipes.asmx?wsdl";
    
    /**
     * Each SA_ constant is the SOAPAction passed to HttpTransportSE.call, and the matching MN_
     * constant is the method name of the request SoapObject.
     */
    private final String SA_GetCountRecipes       	= "http://kitchen-service.example/GetCountRecipes";
    private final String MN_GetCountRecipes       	= "GetCountRecipes";

    private final String SA_GetCategoryGroups      		= "http://kitchen-service.example/GetCategoryGroups";
    private final String MN_GetCategoryGroups     		= "GetCategoryGroups";
    
    private final String SA_GetTheMaxRecipes      		= "http://kitchen-service.example/GetTheMaxRecipes";
    private final String MN_GetTheMaxRecipes      		= "GetTheMaxRecipes";
    
    private final String SA_GetImageMultiple     = "http://kitchen-service.example/GetImageMultiple";
    private final String MN_GetImageMultiple      = "GetImageMultiple";


    /**
     * Chooses what MyTask.doInBackground does: 1 only checks, 2 checks then downloads recipes, 3
     * checks then downloads images; it is reset to 0 at the end of doInBackground, and
     * onProgressUpdate reads it to choose a text view.
     */
    private static int iModeTask=0;
    /**
     * Counts download clicks; once it is above 1 when a check runs, it is reset to 0 and the local
     * max update date sent to the server is forced to 20120101, so the second download click asks
     * for a fuller resend.
     */
    private static int iCountCheckTabUpdate=0;
    
    /**
     * Filled by the local aggregate query and by GetCountRecipes in each task run; iMaxRecIdServer
     * bounds the paging loop in mode 2, and iCountRecLocalBaseNotRepeat is the total shown in
     * image progress.
     */
    private static int iCountRecServer=0;
    private static int iCountRecLocalBase=0;
    private static int iCountRecLocalBaseNotRepeat=0;
    private static int iMaxRecIdServer=0;
    private static int iMaxRecIdLocalBase=0;
    private static String sMaxUpdateDateServer="";
    private static String sMaxUpdateDateLocalBase="";
	/**
	 * Copies of the preferences that LoadingData reads: the new recipe count, the last check day
	 * as yyyyMMdd, and the status code 0 to 3 that picks the status text and which button shows.
	 */
	private static int iNewRecipes=0;
	private static String sViewNewRecipes="";
	private static int iMessageCheckTabUpdate=0;
	/**
	 * Ad state read by VisibleOrGonePub; bViewPub ends up false when the ad was closed before or
	 * was already counted for today.
	 */
	private static boolean bViewPub=true;
	private static String sViewPubDay="";
	private static int iCountViewPubDay=0;

	/**
	 * Language code from the isLanguage preference (default "en"); it filters the SQL queries and
	 * is sent in every SOAP request.
	 */
	private static String sLanguage="";
	
	ImageButton ibBackTabUpdate;
	TextView tvStateListTabUpdate;
	TextView tvStateDescriptTabUpdate;
	TextView tvStateBaseTabUpdate;
	TextView tvLastCheckTabUpdate;
	ProgressBar pbCheckTabUpdate;
    TextView tvCheckTabUpdate;
	TextView tvViewErrorTabUpdate;
	Button bCheckForTabUpdate;
	Button bDownloadTabUpdate;
	LinearLayout llSendMailTabUpdate;
	TextView tvSendMailTabUpdate;
	TextView tAllImageTabUpdate;
	LinearLayout llAllImageDownloadTabUpdate;
    ProgressBar pbAllImageDownloadTabUpdate;
    TextView tvAllImageDownloadTabUpdate;
    Button bAllImageDownloadTabUpdate;
    LinearLayout llAdsPubTabUpdate;
    AdView adViewMF;

    /**
     * Holds the running task or null; while it is non-null, new task clicks are ignored and onStop
     * leaves dbHelper open, and onPostExecute and onCancelled set it back to null.
     */
    MyTask myTask;
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
    	// Keeps the display on while this screen is visible, so the device does not sleep during a
    	// long download.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.tablet_update_database);
		
		ibBackTabUpdate = (ImageButton)findViewById(R.id.iibBackTabUpdate);
		tvStateListTabUpdate = (TextView)findViewById(R.id.itvStateListTabUpdate);
		tvStateDescriptTabUpdate = (TextView)findViewById(R.id.itvStateDescriptTabUpdate);
		tvStateBaseTabUpdate = (TextView)findViewById(R.id.itvStateBaseTabUpdate);
		tvLastCheckTabUpdate = (TextView)findViewById(R.id.itvLastCheckTabUpdate);
		pbCheckTabUpdate = (ProgressBar)findViewById(R.id.ipbCheckTabUpdate);
		tvCheckTabUpdate = (TextView)findViewById(R.id.itvCheckTabUpdate);
		tvViewErrorTabUpdate = (TextView)findViewById(R.id.itvViewErrorTabUpdate);
		bCheckForTabUpdate = (Button)findViewById(R.id.ibCheckForTabUpdate);
		bDownloadTabUpdate = (Button)findViewById(R.id.ibDownloadTabUpdate);
		llSendMailTabUpdate = (LinearLayout)findViewById(R.id.illSendMailTabUpdate);
		tvSendMailTabUpdate = (TextView)findViewById(R.id.itvSendMailTabUpdate);
		tAllImageTabUpdate = (TextView)findViewById(R.id.itAllImageTabUpdate);
		llAllImageDownloadTabUpdate = (LinearLayout)findViewById(R.id.illAllImageDownloadTabUpdate);
		pbAllImageDownloadTabUpdate = (ProgressBar)findViewById(R.id.ipbAllImageDownloadTabUpdate);
		tvAllImageDownloadTabUpdate = (TextView)findViewById(R.id.itvAllImageDownloadTabUpdate);
		bAllImageDownloadTabUpdate = (Button)findViewById(R.id.ibAllImageDownloadTabUpdate);
		llAdsPubTabUpdate = (LinearLayout)findViewById(R.id.illAdsPubTabUpdate);
		
    	ibBackTabUpdate.setOnClickListener(this);
    	tvViewErrorTabUpdate.setOnClickListener(this);
    	bCheckForTabUpdate.setOnClickListener(this);
    	bDownloadTabUpdate.setOnClickListener(this);
    	tvSendMailTabUpdate.setOnClickListener(this);
    	bAllImageDownloadTabUpdate.setOnClickListener(this);
    	
    	// Starts with the error link, spinner, download button, mail row and image panel hidden;
    	// LoadingData then decides whether the check or the download button is shown.
    	tvViewErrorTabUpdate.setVisibility(View.GONE);
		pbCheckTabUpdate.setVisibility(View.GONE);
		bDownloadTabUpdate.setVisibility(View.GONE);
		llSendMailTabUpdate.setVisibility(View.GONE);
		llAllImageDownloadTabUpdate.setVisibility(View.GONE);

		// Created before LoadingData, which queries the database straight away.
		dbHelper = new DBHelper(this);

    	VisibleOrGonePub ();
    	
    	LoadingData();
	}
		
	/**
	 * Decides whether to show the ad: the isViewPub preference (default true) turns it off, and so
	 * does a stored isViewPubDay equal to today with isCountViewPubDay at 1 or more; any exception
	 * is swallowed so ad setup cannot stop the screen from opening.
	 */
	public void VisibleOrGonePub ()
	{
		try
		{
			Calendar calendar = Calendar.getInstance();
			// yyyyMMdd strings are equal only for the same day, so the compareTo below is a
			// same-day test.
			SimpleDateFormat dateFormatNow 			= new SimpleDateFormat("yyyyMMdd");
			String sDateNow 						= dateFormatNow.format(calendar.getTime());
	    	SharedPreferences sharedPreferences 	= getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
	    	bViewPub = sharedPreferences.getBoolean("isViewPub", true);
	    	sViewPubDay = sharedPreferences.getString("isViewPubDay", "");
	    	iCountViewPubDay = sharedPreferences.getInt("isCountViewPubDay", 0);
	    	// For example, a stored day equal to today with a count of 1 hides the ad, but the
	    	// same day with a count of 0 still shows it.
	    	if (sViewPubDay.length()>0 && sDateNow.compareTo(sViewPubDay)==0 && iCountViewPubDay>=1)
		    	bViewPub = false;
	    	
			if (bViewPub)			
			{
				// The container stays hidden until onAdLoaded fires, so no empty space is shown
				// when no ad arrives.
				llAdsPubTabUpdate.setVisibility(View.GONE);

		        adViewMF = (AdView) findViewById(R.id.iAdViewTabOurCollection);
		        AdRequest adRequaestMF = new AdRequest.Builder().build();
		        adViewMF.loadAd(adRequaestMF);
		        adViewMF.setAdListener(new AdListener() 
		        {
		          @Override
		          public void onAdLoaded() 
		          {
		        	  llAdsPubTabUpdate.setVisibility(View.VISIBLE);
		        	  return;
		          }
		          @Override
		          public void onAdClosed() 
		          {
		        	  // Closing the ad hides and destroys it and stores isViewPub as false, so
		        	  // later calls of this method keep the ad hidden while that preference stays
		        	  // false.
		        	  llAdsPubTabUpdate.setVisibility(View.GONE);
		        	  
		        	  if (adViewMF!=null)
		        		  adViewMF.destroy();
	
		      		bViewPub = false;
		    		SharedPreferences sharedPreferences 	= getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		    		SharedPreferences.Editor editor 		= sharedPreferences.edit();
		    		editor.putBoolean("isViewPub", bViewPub);
		    		editor.commit();
		          }
		          public void onAdLeftApplication() 
		          {
		        	return;
		          }
		        });

			}
			else
				llAdsPubTabUpdate.setVisibility(View.GONE);
		}
		catch (Exception e)
		{}
		return;
	}

	/**
	 * Rebuilds localized resources, counts local recipes for the current language and sets every
	 * status text and button from the preferences MyTask writes; it is called from onCreate, after
	 * a successful task and after a cancelled one.
	 */
	private void LoadingData()
	{
		SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		sLanguage= sharedPreferences.getString("isLanguage", "en");
        sViewNewRecipes = sharedPreferences.getString("isViewNewRecipes", "");				
        iMessageCheckTabUpdate = sharedPreferences.getInt("iMessageCodeCheckTabUpdate", 0);				
        iNewRecipes = sharedPreferences.getInt("iNewRecipes", 0);				

        Resources resources = getResources();
        Locale locale = new Locale(sLanguage);
        // Also changes the process default locale, which every SimpleDateFormat created afterwards
        // without an explicit locale uses.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        localResources = new Resources(resources.getAssets(), resources.getDisplayMetrics(), config);
        
    	SQLiteDatabase database = dbHelper.getWritableDatabase();
    	// Returns one count per language, leaving out rows whose category_lower contains the
    	// marker text; the loop keeps the count whose language equals R.string.language in
    	// localResources, and c_rec_s stays 0 when no row matches.
    	Cursor cursor=database.rawQuery(" SELECT language, count(*) count_rec " +
								        " FROM myrecipes " +
					    				" WHERE category_lower not like '%повторяющий рецепт%' " +
								        " GROUP BY language ", null);
		int c_rec_s=0;
    	if (cursor.moveToFirst()) 
    	{
			int count_rec = cursor.getColumnIndex("count_rec");
			int language = cursor.getColumnIndex("language");
			do 
			{
				if ( cursor.getString(language).compareTo(localResources.getString(R.string.language))==0)
					c_rec_s = cursor.getInt(count_rec);
			} while (cursor.moveToNext());
		}
		cursor.close();
    	database.close();

		// An empty local list shows the connect-to-the-internet hint; otherwise it shows the
		// recipe count.
		if ( c_rec_s==0 )
		{
			tvStateListTabUpdate.setText(localResources.getString(R.string.state_list));
			tvStateDescriptTabUpdate.setText(localResources.getString(R.string.state_descript)+"\n"+localResources.getString(R.string.internet_conect));
		}
		else
		{
			tvStateListTabUpdate.setText(localResources.getString(R.string.state_list));
			tvStateDescriptTabUpdate.setText(localResources.getString(R.string.count_recipe_list)+" "+c_rec_s);	
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf 		= new SimpleDateFormat ("dd.MM.yyyy");
		
		// Stays null when sViewNewRecipes is empty or not in yyyyMMdd form, because parse throws
		// and the catch ignores it; the date then shows as the placeholder --.--.----.
		Date dateView=null;
		try 
		{
			dateView = dateFormat.parse(sViewNewRecipes);
		} 
		catch (Exception e)
		{}			

		tvStateBaseTabUpdate.setText(localResources.getString(R.string.state_base));
		if (dateView!=null)
			tvLastCheckTabUpdate.setText(localResources.getString(R.string.last_update_base)+": "+sdf.format(dateView));			
		else
			tvLastCheckTabUpdate.setText(localResources.getString(R.string.last_update_base)+": --.--.----");			
		
		// Status code written by MyTask: 1 means updates exist with no positive count, 2 shows how
		// many new recipes exist, 3 means the last download succeeded, and anything else means no
		// updates; codes 1 and 2 replace the check button with the download button.
		if ( iMessageCheckTabUpdate==1)
		{
			tvCheckTabUpdate.setText(localResources.getString(R.string.there_are_updates));			
			bCheckForTabUpdate.setVisibility(View.GONE);
			bDownloadTabUpdate.setVisibility(View.VISIBLE);
			bDownloadTabUpdate.setBackgroundResource(R.drawable.button_green_selector);
			bDownloadTabUpdate.setEnabled(true);
		}
		else if ( iMessageCheckTabUpdate==2)
		{
			tvCheckTabUpdate.setText(localResources.getString(R.string.count_new_recipe)+" "+String.valueOf(iNewRecipes));			
			bCheckForTabUpdate.setVisibility(View.GONE);
			bDownloadTabUpdate.setVisibility(View.VISIBLE);
			bDownloadTabUpdate.setBackgroundResource(R.drawable.button_green_selector);
			bDownloadTabUpdate.setEnabled(true);
		}
		else if ( iMessageCheckTabUpdate==3)
		{
			tvCheckTabUpdate.setText(localResources.getString(R.string.update_downloaded_successfully));			
			bCheckForTabUpdate.setVisibility(View.VISIBLE);
			bCheckForTabUpdate.setBackgroundResource(R.drawable.button_green_selector);
			bCheckForTabUpdate.setEnabled(true);
			bDownloadTabUpdate.setVisibility(View.GONE);
		}
		else			
		{
			tvCheckTabUpdate.setText(localResources.getString(R.string.no_updates));			
			bCheckForTabUpdate.setVisibility(View.VISIBLE);
			bCheckForTabUpdate.setBackgroundResource(R.drawable.button_green_selector);
			bCheckForTabUpdate.setEnabled(true);
			bDownloadTabUpdate.setVisibility(View.GONE);
		}
		tvSendMailTabUpdate.setText(localResources.getString(R.string.support));
		// Each reload hides the image progress panel and re-enables its button, which also resets
		// the panel after an image run.
		llAllImageDownloadTabUpdate.setVisibility(View.GONE);
		tAllImageTabUpdate.setText(localResources.getString(R.string.photos_to_the_recipe));
		bAllImageDownloadTabUpdate.setBackgroundResource(R.drawable.button_green_selector);
		bAllImageDownloadTabUpdate.setEnabled(true);
	}
	
	/**
	 * cancel(false) does not interrupt the thread; doInBackground looks at isCancelled only inside
	 * the preparation loop and the image loop, so a SOAP call already running finishes first, and
	 * then onCancelled runs instead of onPostExecute.
	 */
	private void cancelTask()
    {
    	if (myTask==null)
    		return;
    	myTask.cancel(false);
    }
    
	/**
	 * Fetches all images of one recipe with GetImageMultiple and writes each one as a JPEG into
	 * pathRes; it returns 8 with no network, 1 once at least one file was written, and otherwise
	 * 0, including when an exception ends the loop before any file was saved.
	 */
	private int DownloadImageMultiple (String rec_id, String language, String creation_date, String pathRes)
	{   			
		int iError;
		iError=0;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected()) 
		{
			iError=8;
		}
		else
		{	
			try
			{
				SoapObject Request = new SoapObject(NAMESPACE, MN_GetImageMultiple);
				Request.addProperty("Password", localResources.getString(R.string.password));
				Request.addProperty("RecId", rec_id);
				Request.addProperty("Language", language);
				Request.addProperty("DateRecipes", creation_date);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
		        envelope.dotNet = true;
		        envelope.setOutputSoapObject(Request);
		        HttpTransportSE transport = new HttpTransportSE(URL); 
		        transport.call(SA_GetImageMultiple, envelope);
		        SoapObject result = (SoapObject) envelope.getResponse();
		        // The Image property holds one child per picture, each carrying Name, Number and a
		        // Base64 Image.
		        SoapObject response = (SoapObject) result.getProperty("Image");
		        
		        for (int x = 0; x < response.getPropertyCount(); x++) 
		        {
		     		SoapObject all0 = (SoapObject) response.getProperty(x);
		     		File local=null;

		     	    // Number 0 gives Name.jpg and any other number gives Name_Number.jpg, so Name
		     	    // "prepar" with Number 1 becomes prepar_1.jpg, the file mode 3 checks for; a
		     	    // "chef" image with Number 0 is saved only when R.string.package_name equals
		     	    // one specific package name, and otherwise local stays null and it is skipped.
		     	    if ( Integer.valueOf(all0.getPropertyAsString("Number")) == 0 )
		     	    {
		     	    	if (all0.getPropertyAsString("Name").toString().compareTo("chef")==0)
		     	    	{
		     	    		if (localResources.getString(R.string.package_name).toString().compareTo("com.delicious.recipes")==0)
		     	    			local = new File(pathRes + "/" +all0.getPropertyAsString( "Name")+".jpg"  );
		     	    	}
		     	    	else
		     	    		local = new File(pathRes + "/" +all0.getPropertyAsString( "Name")+".jpg"  );
		     	    }
		     	    else
		     	    	local = new File(pathRes + "/" +all0.getPropertyAsString( "Name")+"_"+ all0.getPropertyAsString( "Number")+".jpg"  );

		     	    if (local != null)
		     	    {
		     	    	// The image is decoded and re-encoded at JPEG quality 80; any failure
		     	    	// while writing deletes the partly written file and the loop moves on to
		     	    	// the next image.
		     	    	byte[] decodedString = Base64.decode(all0.getPropertyAsString( "Image"), Base64.DEFAULT);
		     	    	Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		     		 
		     	        try (FileOutputStream out = new FileOutputStream(local))
		     	        {
		     	            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		     	            out.flush();
		     	            // Once set, this success value is not reset by later failed images.
		     	            iError=1;
		     	        } 
		     	        catch (Exception e) 
		     	        {
		     	            local.delete();
		     	        }
		     	    }
		        } 		        
			}
			catch (Exception e)
	    	{						
	    		// An exception outside the per-file write, such as a network or response parsing
	    		// error, ends the loop and returns 0 or 1 depending on whether an earlier image
	    		// was saved.
	    		return iError;
	    	}			
		}
		return iError;
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	 
	/**
	 * The last stored error text (sMessageError) is loaded first because both the error dialog and
	 * the support mail use it.
	 */
	@Override
	public void onClick(View v) 
	{
    	String sMessageError="";
    	SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		sMessageError = prefs.getString("sMessageError","");	     	

		switch (v.getId()) 
        {
        case R.id.iibBackTabUpdate:
        	cancelTask();
    		finish();
    		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        	break;
        
        case R.id.itvViewErrorTabUpdate: 
        	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.dialog, null);
            dialog.setView(layout);
            dialog.setTitle(localResources.getString(R.string.error_information));
            TextView tvMessageDialog = (TextView)layout.findViewById(R.id.itvMessageDialog);
            tvMessageDialog.setText(sMessageError);
            dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
            {
           	 	public void onClick(DialogInterface dialog, int id) 
           	 	{
           	 	    dialog.cancel();
           	 	}
           });
           AlertDialog dialogOk = dialog.create();
           dialogOk.show();
           Button pbutton = dialogOk.getButton(DialogInterface.BUTTON_POSITIVE);
           // getButton returns the button only after show(), which is why the color is set after
           // the dialog is shown.
           pbutton.setBackgroundColor(Color.parseColor("#59a214"));
        	break;
        	
        case R.id.ibCheckForTabUpdate:
        	// Ignores the click while a task is running, so only one MyTask runs at a time.
        	if (myTask!=null)
				return;
            pbCheckTabUpdate.setVisibility(View.VISIBLE);
            tvViewErrorTabUpdate.setVisibility(View.GONE);
            bCheckForTabUpdate.setBackgroundResource(R.drawable.button_gray_selector);
            bCheckForTabUpdate.setEnabled(false);
            iModeTask=1;
            myTask = new MyTask();
            myTask.execute();
        	break;

        case R.id.ibDownloadTabUpdate:
        	if (myTask!=null)
				return;
        	// Counts download attempts; see the reset to 20120101 in doInBackground.
        	iCountCheckTabUpdate++;
            tvViewErrorTabUpdate.setVisibility(View.GONE);
            pbCheckTabUpdate.setVisibility(View.VISIBLE);
            bDownloadTabUpdate.setBackgroundResource(R.drawable.button_gray_selector);
            bDownloadTabUpdate.setEnabled(false);
            iModeTask=2;
            myTask = new MyTask();
            myTask.execute();
        	break;
        	        	
        case R.id.itvSendMailTabUpdate: 
        	sendEmail( localResources.getString(R.string.error_101), sMessageError.toString() );
        	break;
        	
        case R.id.ibAllImageDownloadTabUpdate:
        	if (myTask!=null)
				return;
        	llAllImageDownloadTabUpdate.setVisibility(View.VISIBLE);
        	bAllImageDownloadTabUpdate.setBackgroundResource(R.drawable.button_gray_selector);
        	bAllImageDownloadTabUpdate.setEnabled(false);
            iModeTask=3;
            myTask = new MyTask();
            myTask.execute();
        	break;
        }		
    }

	/**
	 * Opens a chooser for a mailto ACTION_SENDTO intent only when some activity other than the
	 * platform fallback component resolves it; otherwise, or if starting it fails, a toast tells
	 * the user no mail app was found.
	 */
	private void sendEmail(String Subject, String text) {
		Uri mailto = new Uri.Builder().scheme("mailto").build();

		Intent intent = new Intent(Intent.ACTION_SENDTO)
				.setData(mailto)
				.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@recipes-app.example" }) // string array
				.putExtra(Intent.EXTRA_SUBJECT, Subject.trim()) // string
				.putExtra(Intent.EXTRA_TEXT, text);

		ComponentName cn = intent.resolveActivity(getPackageManager());
		ComponentName fallback = ComponentName.unflattenFromString("com.android.fallback/.Fallback");
		if (cn != null && !cn.equals(fallback)) {
			try {
				startActivity(Intent.createChooser(intent, "Send email with"));
				return;
			} catch (ActivityNotFoundException ex) {
			}
		}
		// no usable mail client
		Toast.makeText(this, localResources.getString(R.string.could_not_find_an_email), Toast.LENGTH_LONG).show();
	}
    
	/**
	 * The Boolean params are not read; progress values are status strings shown in the text view
	 * for the current mode, and the Integer result is the status code handled in onPostExecute.
	 */
	class MyTask extends AsyncTask<Boolean, String, Integer> 
    {
                
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Boolean... params) 
		{
			// iError carries the status code between the steps: 1 or 0 means success, 3, 8, 14 and
			// 101 are failures; iMaxRecIdServer_Step is how far the paging cursor jumps when a
			// page brings nothing new.
			int iError=0;
	  		int iNumber=0;
	  		int iMaxRecIdServer_Step=100;

	  		// True for every mode that starts a task, so each run first refreshes the local and
	  		// server figures that the later steps use.
	  		if ( iModeTask==1 || iModeTask==2 || iModeTask==3)
	  		{
		  		Calendar calendar 		= Calendar.getInstance();
		  		SimpleDateFormat dateFormatNow 			= new SimpleDateFormat("yyyyMMdd");
		  		String sDateNow 						= dateFormatNow.format(calendar.getTime());

		  		SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

				if (iModeTask != 3) 
				{
					publishProgress(localResources.getString(R.string.check_for_new_recipes_the_server));
				} 
				SQLiteDatabase database = dbHelper.getWritableDatabase();	
		    	
		    	// Aggregates over the current language in one row: all rows, rows without a date,
		    	// rows without the marker text, the highest rec_id and the latest update_date.
		    	Cursor cursor=database.rawQuery(" SELECT count(*) count_rec_all, " +
										         "     count(case when date is null then 1 end) count_rec_check, " +
										         "     count(case when category_lower not like '%повторяющий рецепт%' then 1 end) count_rec_all_not_repeat, " +
										         "     max(rec_id) max_rec_id, " +
										         "     max(update_date) max_update_date " +
										         "FROM myrecipes " +
										         "WHERE language = '"+ sLanguage +"' ", null);
				// An aggregate query always returns one row; on an empty table the max columns are
				// NULL, so the max rec_id reads as 0 and the max update date as null.
				if (cursor.moveToFirst()) 
				{
					do 
					{
						iCountRecLocalBase = cursor.getInt(cursor.getColumnIndex("count_rec_all"));
						iCountRecLocalBaseNotRepeat = cursor.getInt(cursor.getColumnIndex("count_rec_all_not_repeat"));
						iMaxRecIdLocalBase = cursor.getInt(cursor.getColumnIndex("max_rec_id"));
						sMaxUpdateDateLocalBase = cursor.getString(cursor.getColumnIndex("max_update_date"));
			        } while (cursor.moveToNext());
				}
				cursor.close();
				
				// Example: a second download click left the counter at 2, so here it returns to 0
				// and the server is asked for changes after 20120101 instead of the real local
				// date.
				if (iCountCheckTabUpdate>1)
				{
					iCountCheckTabUpdate=0;
					sMaxUpdateDateLocalBase="20120101";
				}
							
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				// Code 14 means no active network; onPostExecute shows error_014 for it.
				if (networkInfo == null || !networkInfo.isConnected()) 
					iError=14;
				else
				{	
					SoapSerializationEnvelope envelope = null;
					try 
					{
						SoapObject Request = new SoapObject(NAMESPACE, MN_GetCountRecipes);
						Request.addProperty("Password", localResources.getString(R.string.password));
						Request.addProperty("Language", sLanguage);
						Request.addProperty("Programm", localResources.getString(R.string.package_name));
						envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
				        envelope.dotNet = true;
				        envelope.setOutputSoapObject(Request);
						HttpTransportSE transport = new HttpTransportSE(URL); 
						// Sending and reading are kept apart: if sending fails, envelope becomes
						// null and the code is 8; if reading fails, the message is stored with
						// prefix 001. and the code is 101.
						transport.call(SA_GetCountRecipes, envelope);
					}
					catch (Exception e)
					{
						// the request could not be sent
						envelope = null;
					}

					if (envelope == null)
						iError=8;
					else
					{
						try 
						{
					        SoapObject response = (SoapObject) envelope.getResponse();
					              
					        iCountRecServer=Integer.valueOf( response.getPropertyAsString("CountRecipes"));
					        iMaxRecIdServer=Integer.valueOf( response.getPropertyAsString("MaxRecId"));
					        sMaxUpdateDateServer= response.getPropertyAsString("MaxUpdateDate");
		
					        // Up to date when the server has no more recipes than local and its
					        // max update date is not later; on an empty local table the count test
					        // already fails, so the null local date is never parsed.
					        if ( iCountRecServer<=iCountRecLocalBase &&
					        		dateFormatNow.parse(sMaxUpdateDateServer).compareTo(dateFormatNow.parse(sMaxUpdateDateLocalBase))<=0 )
					        {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("isViewNewRecipes", sDateNow);
								editor.putInt("iNewRecipes", 0);
								editor.putInt("iMessageCodeCheckTabUpdate", 0);
								editor.commit();
					        }
					        else				        	
					        {
					        	// Example: 1200 on the server and 1150 local gives 50 and code 2;
					        	// equal counts with a newer server date give 0 and code 1, which
					        	// shows updates without a number.
					        	iNewRecipes = iCountRecServer-iCountRecLocalBase;
					        	if (iNewRecipes>0)
					        	{
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("isViewNewRecipes", sDateNow);
									editor.putInt("iNewRecipes", iNewRecipes);
									editor.putInt("iMessageCodeCheckTabUpdate", 2);
									editor.commit();				    
					        	}
					        	else
					        	{
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("isViewNewRecipes", sDateNow);
									editor.putInt("iNewRecipes", 0);
									editor.putInt("iMessageCodeCheckTabUpdate", 1);
									editor.commit();				    				
					        	}
					        }
					        // Code 1 after a completed check lets modes 2 and 3 continue, since
					        // both require iError<=1.
					        iError=1;
						} 
						catch (Exception e)
				    	{
							try
							{
								SharedPreferences.Editor editor = sharedPreferences.edit();
						    	// If the exception has no message, toString throws here and the
						    	// inner catch turns the result into 8 instead of 101.
						    	editor.putString("sMessageError","001. "+e.getMessage().toString());
						    	editor.commit();
						    	iError=101;
							}
							catch (Exception ex)
							{
								iError=8;
							}
				    	}	
					}
			    }
			}

			// Runs only after a successful check, so the server max rec_id and the local max
			// update date are already set for the paging loop.
			if ( iModeTask==2 && iError<=1 )
			{
				SQLiteDatabase database = dbHelper.getWritableDatabase();	

				SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
				sLanguage = sharedPreferences.getString("isLanguage", "en");
				
				SimpleDateFormat dateFormatForWrite = new SimpleDateFormat("yyyyMMdd");
				// Today as yyyyMMdd, stored in the date column of every recipe received in this
				// run.
				String sCurrentDate=dateFormatForWrite.format(new Date());
				
				publishProgress(localResources.getString(R.string.update_list_category));
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo == null || !networkInfo.isConnected()) 
					iError=14;
				else
				{	
					SoapSerializationEnvelope envelope = null;
					try 
					{
						SoapObject Request = new SoapObject(NAMESPACE, MN_GetCategoryGroups);
						Request.addProperty("Password", localResources.getString(R.string.password));
						Request.addProperty("Language", sLanguage);
						Request.addProperty("Programm", localResources.getString(R.string.package_name));
						envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
				        envelope.dotNet = true;
				        envelope.setOutputSoapObject(Request);
						HttpTransportSE transport = new HttpTransportSE(URL); 
						transport.call(SA_GetCategoryGroups, envelope);
					}
					catch (Exception e)
					{
						// the request could not be sent
						envelope = null;
					}

					if (envelope == null)
					{
						publishProgress("");
						iError=8;
					}
					else
					{
						try 
						{
					        SoapObject result = (SoapObject) envelope.getResponse();
					        SoapObject DataGroups = (SoapObject) result.getProperty("DataGroups");
					        SoapObject diffgram = (SoapObject) DataGroups.getProperty("diffgram");
					        SoapObject NewDataSet = (SoapObject) diffgram.getProperty("NewDataSet");
					              
							// Sets count_recipes to 0 for all groups of the language first, so
							// groups missing from the response end up with a count of 0.
							ContentValues cv = new ContentValues();
							cv.clear();
							cv.put("count_recipes", 0);
							database.update("mygroups", cv, "language like '"+sLanguage+"' ", null);
							    	
					        for (int x = 0; x < NewDataSet.getPropertyCount(); x++) 
					        {					        	
					        	// Shows x against the count minus one, so ten groups display 0 / 9
					        	// up to 9 / 9.
					        	publishProgress( localResources.getString(R.string.update_list_category)+": "+x+" / "+ Integer.valueOf( NewDataSet.getPropertyCount()-1 ));			        	
					     		SoapObject all0 = (SoapObject) NewDataSet.getProperty(x);
					     		cv.clear();
					     		
					     		cv.put( "type", all0.getPropertyAsString("Type") );
						    	cv.put( "value", all0.getPropertyAsString("Value") );
						    	cv.put( "language", all0.getPropertyAsString("Language") );
						    	cv.put( "group_order", Integer.valueOf(all0.getPropertyAsString("GroupOrder")) );
						    	cv.put( "rec_id", Integer.valueOf(all0.getPropertyAsString("RecId")) );
						    	cv.put( "count_recipes", Integer.valueOf(all0.getPropertyAsString("CountRecipes")) );
						    	cv.put( "date_add_rec", Integer.valueOf(all0.getPropertyAsString("CreationDate")) );
						    		
								// Updates any row whose value matches by LIKE, in any language,
								// and inserts a new row only when nothing matched.
								if(database.update("mygroups", cv, "value like ? ", new String[] { all0.getPropertyAsString("Value") })==0)
								{
						            database.insert("mygroups", null, cv);
								}				
					        }						
						} 
						catch (Exception e)
				    	{
							try
							{
								publishProgress("");
								SharedPreferences.Editor editor = sharedPreferences.edit();
						    	editor.putString("sMessageError","002. "+e.getMessage().toString());
						    	editor.commit();
						    	iError=101;
							}
							catch (Exception ex)
							{
								publishProgress("");
								iError=8;
							}
				    	}	
					}
			    }

				// Pages through the server recipes with i as a rec_id cursor: each
				// GetTheMaxRecipes call sends i as MaxRecId together with the local max update
				// date, and the loop stops when i reaches iMaxRecIdServer or a step fails.
				if (iError<=1)
				{
					int i=0;
			        while (i < iMaxRecIdServer && iError<=1)
				    {
		        		int iMaxRecIdServer_Before = i;

		        		SoapSerializationEnvelope envelopeMaxRecipes = null;
			        	try
						{
							publishProgress( localResources.getString(R.string.check)+" "+i+" / "+ iMaxRecIdServer);					         			
				         	
				         	SoapObject MaxRecipes = new SoapObject(NAMESPACE, MN_GetTheMaxRecipes);
				         	MaxRecipes.addProperty("Password", localResources.getString(R.string.password));
				         	MaxRecipes.addProperty("Language", sLanguage);
				         	MaxRecipes.addProperty("MaxRecId", i);
				         	MaxRecipes.addProperty("MaxUpdateDate", sMaxUpdateDateLocalBase);
				         	MaxRecipes.addProperty("Programm", localResources.getString(R.string.package_name));
			    			envelopeMaxRecipes = new SoapSerializationEnvelope (SoapEnvelope.VER11);
			    			envelopeMaxRecipes.dotNet = true;
			    			envelopeMaxRecipes.setOutputSoapObject(MaxRecipes);
			    			HttpTransportSE transport = new HttpTransportSE(URL); 
			    			transport.call(SA_GetTheMaxRecipes, envelopeMaxRecipes);
			    			// A successful send clears the code to 0, so a page that fails to read
			    			// still keeps the loop going.
			    			iError=0;
						}
			        	catch (Exception e)
			        	{
			        		// the request could not be sent
			        		envelopeMaxRecipes = null;
			        	}

			        	if (envelopeMaxRecipes == null)
			        	{
			        		publishProgress("");
			        		iError=8;
			        	}
			        	else
			        	{
			        		boolean bResponseRead=false;
			        		SoapObject NewDataSet = null;
			        		try
			        		{
							    SoapObject result = (SoapObject) envelopeMaxRecipes.getResponse();
							    SoapObject DataGroups = (SoapObject) result.getProperty("DataRecipes");
							    SoapObject diffgram = (SoapObject) DataGroups.getProperty("diffgram");
							    NewDataSet = (SoapObject) diffgram.getProperty("NewDataSet");
							    bResponseRead=true;
			        		}
			        		catch (Exception e)
			        		{}

			        		// A response that could not be read stores nothing and leaves i
			        		// unchanged, so the cursor jumps one step and that range is skipped
			        		// without an error.
			        		if (bResponseRead)
			        		{
			        			try
			        			{
								    ContentValues cv = new ContentValues();
					        		ContentValues cvPreparation = new ContentValues();
								    for (int x = 0; x < NewDataSet.getPropertyCount(); x++) 
								    {					        	
								     	SoapObject all0 = (SoapObject) NewDataSet.getProperty(x);

								     	// the next request continues from the last received recipe
								     	i=Integer.valueOf( all0.getPropertyAsString("RecId") );
								     	
								     	publishProgress( localResources.getString(R.string.check)+" "+i+" / "+ iMaxRecIdServer);			        	
								     	cv.clear();
								     	cv.put( "rec_id", Integer.valueOf( all0.getPropertyAsString("RecId")) );
								     	cv.put( "category_order", 0 );
								     	cv.put( "category", all0.getPropertyAsString("Category") );
								     	cv.put( "category_lower", all0.getPropertyAsString("Category").toLowerCase() );
								     	cv.put( "language", all0.getPropertyAsString("Language") );
								     	cv.put( "rec_name", all0.getPropertyAsString("RecipesName") );
								     	cv.put( "rec_name_lower", all0.getPropertyAsString("RecipesName").toLowerCase() );
								     	// ksoap2 renders an empty element as anyType{}, so that
								     	// text is stored as an empty string.
								     	cv.put( "complexity", all0.getPropertyAsString("Complexity").replace("anyType{}", "") );
								     	cv.put( "servings", Integer.valueOf( all0.getPropertyAsString("Servings")));
								     	cv.put( "prep_time", Integer.valueOf( all0.getPropertyAsString("PrepTime")));
								     	cv.put( "cook_time", Integer.valueOf(all0.getPropertyAsString("CookTime")));
								     	cv.put( "time",  Integer.valueOf(all0.getPropertyAsString("Time")) );
								     	cv.put( "calories", Integer.valueOf(all0.getPropertyAsString("Calories")) );
								     	cv.put( "proteins", Double.valueOf(all0.getPropertyAsString("Proteins")) );
								     	cv.put( "fats", Double.valueOf(all0.getPropertyAsString("Fats")) );
								     	cv.put( "carbohydrates", Double.valueOf( all0.getPropertyAsString("Carbohydrates")) );
								     	cv.put( "composition", all0.getPropertyAsString("Composition") );
								     	cv.put( "composition_lower", all0.getPropertyAsString("Composition").toLowerCase() );
								     	cv.put( "pub_id", Integer.valueOf( all0.getPropertyAsString("Publisher")));
								     	cv.put( "view_rec", 0 );
								     	cv.put( "favorite", 0 );
								     	cv.put( "view_pub", 0 );
								     	cv.put( "programm", all0.getPropertyAsString("Programm") );
								     	cv.put( "kitchen", all0.getPropertyAsString("Kitchen") );
								     	cv.put( "kitchen_lower", all0.getPropertyAsString("Kitchen").toLowerCase() );
								     	cv.put( "date_add_rec", all0.getPropertyAsString("CreationDate"));
								     	cv.put( "date", sCurrentDate);
								     	cv.put( "link_recipe", all0.getPropertyAsString("LinkRecipe") );
								     	cv.put( "update_date", all0.getPropertyAsString("UpdateDate") );
										// Updates the recipe row matching rec_id and language, and
										// inserts it when no row was updated.
										if(database.update("myrecipes", cv, "rec_id = "+all0.getPropertyAsString("RecId")+" and language like ? ", new String[] { all0.getPropertyAsString("Language") })==0)
										{
								            database.insert("myrecipes", null, cv);
										}
								      
										// the preparation steps follow the recipe fields
										for (int y = 20; y < all0.getPropertyCount(); y++)
										{
											// A child at index 20 or above that is not a
											// SoapObject fails the cast, which stores a 003.
											// message and ends the whole task with 101; only
											// children with more than 3 properties are stored,
											// keyed by rec_id, language, number_prepar and
											// count_in_prepar.
											try
											{
												SoapObject all0Preparation = (SoapObject) all0.getProperty( y);

												if (all0Preparation.getPropertyCount()>3)
												{
													cvPreparation.clear();
													cvPreparation.put( "rec_id", Integer.valueOf( all0Preparation.getPropertyAsString("RecId")));
													cvPreparation.put( "language", all0Preparation.getPropertyAsString("Language") );
													cvPreparation.put( "number_prepar", all0Preparation.getPropertyAsString("NumberPrepar") );
													cvPreparation.put( "preparation", all0Preparation.getPropertyAsString("Preparation") );
													cvPreparation.put( "count_in_prepar", all0Preparation.getPropertyAsString("CountInPrepar") );
													if(database.update("mypreparation", cvPreparation, "rec_id = "+all0Preparation.getPropertyAsString("RecId")+" and language like ?  and number_prepar = "+all0Preparation.getPropertyAsString("NumberPrepar")+"  and count_in_prepar = "+all0Preparation.getPropertyAsString("CountInPrepar")+" ", new String[] { all0Preparation.getPropertyAsString("Language") })==0)
													{
											            database.insert("mypreparation", null, cvPreparation);
													}
												}
											}
											catch (Exception e)
											{
												SharedPreferences.Editor editor = sharedPreferences.edit();
										    	editor.putString("sMessageError","003. "+e.getMessage().toString());
										    	editor.commit();
										    	return 101;
											}
											// Checked after each preparation child; the returned 1
											// is not delivered to onPostExecute because a
											// cancelled task runs onCancelled instead.
											if (isCancelled())
												return 1;
										}
									}

									// Written after each stored page, so even a partly finished
									// run shows code 3 and no new recipes on the next LoadingData.
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putInt("iNewRecipes", 0);
									editor.putInt("iMessageCodeCheckTabUpdate", 3);
									editor.commit();
									iError=0;
			        			}
								catch (Exception e)
						    	{
									// A storing error saves a 004. message with the stack trace
									// and sets 101, which also ends the paging loop.
									iError=0;
									try
									{
										publishProgress("");
										SharedPreferences.Editor editor = sharedPreferences.edit();
								    	editor.putString("sMessageError","004. "+e.getMessage().toString()+"\n"+Log.getStackTraceString(e));
								    	editor.commit();
								    	iError=101;
									}
									catch (Exception ex)
									{}
						    	}	
			        		}
			        	}

			        	// no newer recipe was received: move on by a fixed step
						if (i==iMaxRecIdServer_Before)
							i=i+iMaxRecIdServer_Step;
				    }
			    }
			}		

			// Downloads the images of every local recipe in the current language, skipping rows
			// with the marker text.
			if ( iModeTask==3 && iError<=1)
			{
				// Code 3 has no message in onPostExecute, which only re-enables the buttons for
				// it.
				if( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) 
					iError=3;
				else
				{					
					SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		        	SQLiteDatabase database = dbHelper.getWritableDatabase();
					ConnectivityManager connectivityManager 	= (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo 					= connectivityManager.getActiveNetworkInfo();
		
					if (networkInfo == null || !networkInfo.isConnected()) 
					{
						iError=3;
				    	publishProgress(localResources.getString(R.string.error_010));
					}
					else
					{
						try
						{
							iNumber=1;
							int iCountDownload=0;
							Cursor cursor = database.rawQuery(" SELECT r.rec_id, r.rec_name, r.date_add_rec " +
											                 " FROM  myrecipes r " +
											                 " WHERE r.language = '"+sLanguage+"' " +
											                 " AND   r.category_lower not like '%повторяющий рецепт%' " +
										    		         " ORDER BY r.rec_id ", null);
				    			
							if (cursor.moveToFirst()) 
							{
								do 
								{
									iNumber++;
					 				// Images go under the external cache dir in
					 				// folder/image/<date_add_rec>/<rec_id>, and mkdirs creates any
					 				// missing levels.
					 				String path = getExternalCacheDir().toString() + "/folder/image/"+cursor.getString(cursor.getColumnIndex("date_add_rec"))+"/"+cursor.getString(cursor.getColumnIndex("rec_id"));
			          			
					                File directory = new File( path );
					                directory.mkdirs();

					                // An existing prepar_1.jpg counts as proof that this recipe's
					                // images are already there, so the download is skipped and the
					                // step counts as success.
					                File sdPath3 = new File( path+"/prepar_1.jpg");
					                if ( !sdPath3.exists() ) 
				        			{
					                	iError = DownloadImageMultiple(cursor.getString(cursor.getColumnIndex("rec_id")),
												 						sLanguage,
												 						cursor.getString(cursor.getColumnIndex("date_add_rec")),
												 						path);
					                	iCountDownload++;
				                    // DownloadImageMultiple as written returns 0, 1 or 8, so only
				                    // 8 ends the run here, after the matching message is shown; 0
				                    // is treated as success and the loop goes on.
				                    if (iError>1)
				                    {
				                    	if (iError==3)
				                    		publishProgress(localResources.getString(R.string.error_006));
				                    	if (iError==4)
				                    		publishProgress(localResources.getString(R.string.error_003));
				                    	if (iError==5)
				                    		publishProgress(localResources.getString(R.string.error_009));
				                    	if (iError==6)
				                    		publishProgress(localResources.getString(R.string.error_011));
				                    	if (iError==7)
				                    		publishProgress(localResources.getString(R.string.error_012));
				                    	if (iError==8)
				                    		publishProgress(localResources.getString(R.string.error_010));
				                    	cursor.close();
				                    	database.close();
				                    	return iError;
				                    }
							    	}
					                else
					                	iError=1;

									publishProgress( localResources.getString(R.string.loading_image)+": "+ iNumber+" / "+ iCountRecLocalBaseNotRepeat );
					 				
									if (isCancelled())
										return 1;
				               } while (cursor.moveToNext());

								// When no recipe needed downloading, isDownloadAllImageToRecipes
								// is stored as false; this only happens when the query returned
								// rows.
								if (iCountDownload==0)
								{
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putBoolean("isDownloadAllImageToRecipes", false);
									editor.commit();
								}
							}
							cursor.close();
						}
						catch (Exception e)
				    	{
							// Any exception in the image loop shows error_008 and ends with code
							// 3.
							publishProgress(localResources.getString(R.string.error_008));
					        iError=3;
				    	}
					}
					database.close();
	            }
			}		

			// Reset to 0 so no mode carries over to the next run.
			iModeTask=0;
			return iError;	  		
		}
		
		@Override
		protected void onProgressUpdate(String... values) 
		{
			super.onProgressUpdate(values);
		    // Routes the text to the check status for modes 1 and 2 and to the image panel for
		    // mode 3.
		    if (iModeTask==1 || iModeTask==2)
		    	tvCheckTabUpdate.setText(values[0]);
		    if (iModeTask==3)
		    	tvAllImageDownloadTabUpdate.setText(values[0]);
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);
			// Cleared first so the buttons can start a new task again.
			myTask = null;
            pbCheckTabUpdate.setVisibility(View.GONE);
		    bCheckForTabUpdate.setVisibility(View.VISIBLE);
		    bDownloadTabUpdate.setVisibility(View.GONE);
            
			// On success the screen is rebuilt from the freshly written preferences; on failure
			// the buttons are re-enabled and a message is shown for 8, 14 or 101, and 101 also
			// reveals the error link and the support mail row.
			if (result<=1) 
			{
			    TabletMainActivity.isListLoadRecipes = false;
				LoadingData();
				llSendMailTabUpdate.setVisibility(View.GONE);
			}
			else
			{
				bCheckForTabUpdate.setBackgroundResource(R.drawable.button_green_selector);
				bCheckForTabUpdate.setEnabled(true);
				bAllImageDownloadTabUpdate.setBackgroundResource(R.drawable.button_green_selector);
				bAllImageDownloadTabUpdate.setEnabled(true);
				if (result==8) 
				{
					tvCheckTabUpdate.setText( localResources.getString(R.string.error_008) );
					llSendMailTabUpdate.setVisibility(View.GONE);
				}
				if (result==14) 
				{
					tvCheckTabUpdate.setText( localResources.getString(R.string.error_014) );
					llSendMailTabUpdate.setVisibility(View.GONE);
				}
				if (result==101)
				{
					tvCheckTabUpdate.setText( localResources.getString(R.string.error_101) );
					tvViewErrorTabUpdate.setVisibility(View.VISIBLE);
					llSendMailTabUpdate.setVisibility(View.VISIBLE);
				}					
			}
		}
		
        @Override
        protected void onCancelled() 
        {
        	super.onCancelled();
            myTask = null;
		    // LoadingData sets this text again but does not make it visible, so the status line
		    // stays hidden after a cancel.
		    tvCheckTabUpdate.setVisibility(View.GONE);
	    	LoadingData();
        }
    }

	@Override
	protected void onResume() 
	{
		try
		{
	    	// Checks the ad state again on each return to the screen, since the preferences may
	    	// have changed meanwhile.
	    	VisibleOrGonePub ();
		}
		catch (Exception e)
		{
		}
		super.onResume();
	}
	
	@Override
	protected void onStop()
	{
		try
		{
			// not under a running task: it still writes through it
			if (myTask==null)
				dbHelper.close();
		}
		catch (Exception e)
		{
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() 
	{
		// Releases the ad view, which onAdClosed may already have destroyed.
		if (adViewMF!=null)
			adViewMF.destroy();
		try
		{
			System.gc();
		}
		catch (Exception e)
		{
		}
		super.onDestroy();
	}
}
