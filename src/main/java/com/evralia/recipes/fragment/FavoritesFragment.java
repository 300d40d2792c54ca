/*
 * Lists the user's favorite recipes for the current language, grouped by favorite level, and
 * downloads missing recipe images from a SOAP web service in the background. onViewCreated and
 * onResume each call VisibleOrGonePub, which uses shared preferences to decide whether to show a
 * banner ad, and then LoadingData. LoadingData rebuilds recipesInfoList from the local database,
 * inserts a header row whenever the favorite level changes, counts rows whose main.jpg is absent,
 * and starts MyTask if any are missing. MyTask works on a snapshot of that list, calls
 * DownloadImage for each missing file, and returns a numeric error code that onPostExecute turns
 * into a message. Static fields such as VIEW_RECIPE, iLoadedImage and sLanguage are shared by
 * every instance of the fragment and by the task.
 */
package com.evralia.recipes.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evralia.recipes.R;
import com.evralia.recipes.activity.PhoneCompositionActivity;
import com.evralia.recipes.other.DBHelper;
import com.evralia.recipes.other.RecipesInfo;
import com.evralia.recipes.other.RecipesRecyclerAdapter;
import com.evralia.recipes.other.Utility;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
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

public class FavoritesFragment extends Fragment {
    /**
     * Id of the most recently tapped recipe; it is set in the click handler before that handler
     * checks whether the id is empty.
     */
    private static String REC_ID = "";
    /**
     * Tap guard: the click handler sets it to 1 on the first tap and ignores further taps until
     * onResume, an empty id or a failed launch sets it back to 0.
     */
    private static int VIEW_RECIPE = 0;

    TextView tvErrorMessageFavoritesFragment;
    /**
     * Null whenever no download is running; startTask checks this, and onPostExecute and
     * onCancelled clear it, so at most one task runs at a time.
     */
    MyTask myTask;
    ProgressBar pbLoadedImageFavoritesFragment;

    private final String iNAMESPACE = "http://recipes-service.example/";
    private final String iURL = "http://recipes-service.example/deliciousrecipes.asmx?wsdl";
    private final String iSOAP_ACTION = "http://recipes-service.example/GetImage";
    private final String iMETHOD_NAME = "GetImage";
    AdView AdViewFavoritesFragment;
    LinearLayout llPubFavoritesFragment;
    /**
     * The ad fields mirror the preferences isViewPub, isViewPubDay and isCountViewPubDay, and
     * VisibleOrGonePub reloads them on every call.
     */
    private static boolean bViewPub = true;
    private static String sViewPubDay = "";
    private static int iCountViewPubDay = 0;
    /**
     * Number of listed rows whose main.jpg was missing when LoadingData ran; MyTask lowers it by
     * one after each successful download.
     */
    private static int iLoadedImage = 0;

    /**
     * Resources built for the language stored in preferences; every user-visible string in this
     * fragment is read from here instead of from getResources().
     */
    Resources localResources;
    DBHelper dbHelper;
    private static String sLanguage = "";
    /**
     * Backs the adapter and holds both header rows (last constructor argument 1) and recipe or
     * placeholder rows (last argument 0); LoadingData clears and refills this same list object on
     * each call.
     */
    List<RecipesInfo> recipesInfoList = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private RecipesRecyclerAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, including the list and myTask, across
        // configuration changes.
        setRetainInstance(true);
    }

    @Nullable
    @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
            // getView() is non-null here because onCreateView has already returned the inflated
            // layout; the error label and progress bar start hidden.
            tvErrorMessageFavoritesFragment = getView().findViewById(R.id.itvErrorMessageFavoritesFragment);
            tvErrorMessageFavoritesFragment.setVisibility(View.GONE);
            pbLoadedImageFavoritesFragment = getView().findViewById(R.id.ipbLoadedImageFavoritesFragment);
            pbLoadedImageFavoritesFragment.setVisibility(View.GONE);
            llPubFavoritesFragment = getView().findViewById(R.id.illPubFavoritesFragment);
            dbHelper = new DBHelper(getContext());

            // The ad is set up before data loading, so it still appears if LoadingData fails.
            VisibleOrGonePub();

            try {
                LoadingData(true);
            } catch (Exception ignored) {
                // Any exception from loading shows a combined message: the error text, a line
                // break, and the suggested fix of restarting the app.
                tvErrorMessageFavoritesFragment.setText(localResources.getString(R.string.error_000) + ": " +
                        localResources.getString(R.string.error_004) + "\n" +
                        localResources.getString(R.string.solution) + ": " +
                        localResources.getString(R.string.restart_app));
                tvErrorMessageFavoritesFragment.setVisibility(View.VISIBLE);
            }
    }

    /**
     * The ad is suppressed when isViewPub is false, or when isViewPubDay equals today and
     * isCountViewPubDay is at least 1. For example, if the stored day matches today and the
     * counter is 2, no ad is shown even when isViewPub is true; if the stored day is a different
     * day, the counter is ignored. Any exception is swallowed, so the container keeps whatever
     * visibility it already had.
     */
    public void VisibleOrGonePub()  {
        try {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            String formattedDate = df.format(c.getTime());
            SharedPreferences sharedpref = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
            bViewPub = sharedpref.getBoolean("isViewPub" , true);
            sViewPubDay = sharedpref.getString("isViewPubDay" , "");
            iCountViewPubDay = sharedpref.getInt("isCountViewPubDay" , 0) ;
            // Both values are yyyyMMdd strings, so compareTo returns 0 only when they name the
            // same day.
            if (sViewPubDay.length() > 0 && (formattedDate.compareTo(sViewPubDay) == 0) && iCountViewPubDay >= 1) {
                bViewPub = false;
            }

            if (bViewPub) {
                // The container stays hidden until onAdLoaded, so no empty banner space appears
                // while the ad loads or if loading fails.
                llPubFavoritesFragment.setVisibility(View.GONE);                                
                AdViewFavoritesFragment = getView().findViewById(R.id.iAdViewFavoritesFragment);
                AdRequest adRequest = new AdRequest.Builder().build();
                AdViewFavoritesFragment.loadAd(adRequest);
                AdViewFavoritesFragment.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                        llPubFavoritesFragment.setVisibility(View.VISIBLE);
                }

                // Closing the ad destroys the view and saves isViewPub as false, so later calls to
                // VisibleOrGonePub read false and take the else branch.
                @Override
                public void onAdClosed() {                
                    llPubFavoritesFragment.setVisibility(View.GONE);
                    if (AdViewFavoritesFragment != null) {
                        AdViewFavoritesFragment.destroy();
                    }
                    
                    bViewPub = false;
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences(getActivity().getPackageName()+ "_preferences", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("isViewPub", bViewPub);
                    // commit writes to disk synchronously on the main thread; its boolean result
                    // is not checked.
                    editor.commit();
                }                    

                public void onAdLeftApplication() {}                    
                });                
            } else {
                llPubFavoritesFragment.setVisibility(View.GONE);                    
            }

        } catch (Exception e) {           
        }

    }

    private void LoadingData(boolean isCreate) {
        SharedPreferences sharedpref = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE) ;
        // The current static value is the default, so the last known language is kept when the
        // preference is absent.
        sLanguage = sharedpref.getString("isLanguage", sLanguage);

        try {
            Resources res= getResources();
            Locale locale = new Locale(sLanguage);
            // Locale.setDefault changes the default for the whole process, and it also affects the
            // SimpleDateFormat instances created below, which do not name a locale.
            Locale.setDefault(locale);
            Configuration configuration = new Configuration();
            configuration.locale = locale;
            // The fragment's own configuration is left unchanged; only strings read through
            // localResources follow the stored language.
            localResources = new Resources(res.getAssets(), res.getDisplayMetrics(), configuration);
        } catch (Exception ignored) {

        }

        String sPathImage = "";
        try {
             // getExternalCacheDir can return null, for example when external storage is
             // unavailable. toString then throws, sPathImage stays empty, and image folders start
             // at "/folder/image".
             sPathImage = getActivity().getExternalCacheDir().toString();            
        } catch (Exception ignored) {
        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // When external storage is not mounted, no row counts as missing, iLoadedImage stays 0 and
        // startTask does nothing.
        boolean sdPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        // recipes added within the last 90 days are shown with their date
        Calendar c = Calendar.getInstance();
        // The cutoff is today minus 90 days, kept below as a yyyyMMdd string in formattedDate.
        c.add(Calendar.DATE, -90);

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        // dfn only formats the day.month.year date shown to the user.
        SimpleDateFormat dfn = new SimpleDateFormat("dd.MM.yyyy");

        Date parsedDate;
        Date dParsedDate;
        String formattedDate = df.format(c.getTime());

        Cursor cursor;
        String sql = "";
        // The query only returns rows with favorite > 0, so starting at 0 makes the first row
        // always emit a header.
        int iFavoriteOld = 0;
        recipesInfoList.clear();
        // Reset so the count reflects only this pass over the database.
        iLoadedImage = 0;
        // Ordering by favorite first keeps each level's rows together, which the header logic
        // below needs; within a level, rows are sorted by lower-case name. Rows are filtered by
        // the language string from localResources and a fixed category_lower pattern.
        sql = " SELECT * " +
                "       FROM   myrecipes " +
                "       WHERE  language like '" + localResources.getString(R.string.language).trim() + "' " +
                "       AND    favorite > 0 " +
                "       AND    category_lower not like '%повторяющий рецепт%' " +
                "       ORDER BY favorite, rec_name_lower ";
        cursor = database.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                // A header row is added each time the level changes. Levels 1, 2 and 3 map to the
                // favorite, cook-later and already-cooked strings; any other level gets an empty
                // title. For example, levels 1, 1, 2 give: header, recipe, recipe, header, recipe.
                if (iFavoriteOld != cursor.getInt(cursor.getColumnIndex("favorite"))) {
                    iFavoriteOld = cursor.getInt(cursor.getColumnIndex("favorite"));
                    String sFavoriteName = cursor.getInt(cursor.getColumnIndex("favorite"))==1 ? localResources.getString(R.string.favorite) : "";
                    sFavoriteName = cursor.getInt(cursor.getColumnIndex("favorite"))==2 ? localResources.getString(R.string.cook_later) : sFavoriteName;
                    sFavoriteName = cursor.getInt(cursor.getColumnIndex("favorite"))==3 ? localResources.getString(R.string.already_cooked) : sFavoriteName;
                    RecipesInfo recipesInfo = new RecipesInfo(sFavoriteName, "", "", "",
                            0,"","","","","", 1);
                    recipesInfoList.add(recipesInfo);
                }

                // The image location is cache dir/folder/image/<date_add_rec>/<rec_id>; MyTask
                // creates this directory and writes main.jpg into it.
                String folder = "";
                folder = sPathImage +
                        "/folder/image" +
                        "/" + cursor.getString(cursor.getColumnIndex("date_add_rec")) +
                        "/" + cursor.getInt(cursor.getColumnIndex("rec_id"));


                if (sdPresent) {
                    if (!(new File(folder + "/" + "main.jpg")).exists()) {
                        iLoadedImage = iLoadedImage + 1;
                    }
                }
                // A positive time gives "N " followed by the lower-case text_info_full_7 string;
                // zero or a negative time gives two line breaks.
                String sTime = cursor.getInt(cursor.getColumnIndex("time")) > 0 ? String.valueOf(cursor.getInt(cursor.getColumnIndex("time"))) + " " + localResources.getString(R.string.text_info_full_7).toLowerCase() : "\n\n";
                parsedDate = null;
                boolean bNewDate = false;
                dParsedDate = null;
                // Parsing date_add_rec, formatting it and parsing it again reduces it to a whole
                // day, and the cutoff is parsed the same way, so the comparison works at day
                // precision. A recipe added 30 days ago is on or after the cutoff and sets
                // bNewDate; one added 100 days ago does not. An empty or unparsable date leaves
                // bNewDate false.
                try {
                    if (cursor.getString(cursor.getColumnIndex("date_add_rec")).length() > 0) {
                        parsedDate = df.parse(cursor.getString(cursor.getColumnIndex("date_add_rec")));
                        String formattedDateParsedDate = df.format(parsedDate);

                        dParsedDate = df.parse(formattedDateParsedDate);
                        parsedDate = df.parse(formattedDate);

                        if ((dParsedDate.compareTo(parsedDate) >= 0)) {
                            bNewDate = true;
                        }
                    } else {
                        parsedDate = null;
                    }
                } catch (Exception e) {
                }

                boolean isDateNewVisible = false;
                if (bNewDate) {
                    isDateNewVisible = true;
                }

                // dParsedDate is non-null whenever bNewDate is true, so formatting it here is only
                // reached with a parsed date.
                String sDateNew = isDateNewVisible ? localResources.getString(R.string.text_info_full_6).toLowerCase() +
                        ": " + dfn.format(dParsedDate) : "";
                RecipesInfo recipesInfo = new RecipesInfo(cursor.getString(cursor.getColumnIndex("rec_name")), sTime, folder, "main.jpg",
                        Utility.GetState(cursor.getInt(cursor.getColumnIndex("view_rec")), cursor.getInt(cursor.getColumnIndex("favorite")), cursor.getString(cursor.getColumnIndex("date_add_rec")), cursor.getString(cursor.getColumnIndex("insert_date")), "V"),
                        cursor.getString(cursor.getColumnIndex("rec_id")), cursor.getString(cursor.getColumnIndex("date_add_rec")), cursor.getString(cursor.getColumnIndex("programm")), cursor.getString(cursor.getColumnIndex("category")), sDateNew, 0);
                recipesInfoList.add(recipesInfo);
            } while (cursor.moveToNext());
        }
        // The cursor and database are closed before any UI work; the background task does not
        // touch the database.
        cursor.close();        
        database.close();                

        // An empty result becomes one row showing the no-favorites text, so the list is never
        // blank.
        if (recipesInfoList.size() == 0) {
            RecipesInfo recipesInfo = new RecipesInfo(localResources.getString(R.string.no_favorite_recipes), "", "", "",
                    0,"","","","","",0);
            recipesInfoList.add(recipesInfo);
        }

        if (isCreate) {
            mRecyclerView = getView().findViewById(R.id.irvFavoritesFragment);
            // setHasFixedSize only tells the RecyclerView that adapter changes do not alter its
            // own size.
            mRecyclerView.setHasFixedSize(true);

            mLayoutManager = new LinearLayoutManager(getContext());
            mRecyclerView.setLayoutManager(mLayoutManager);

            mAdapter = new RecipesRecyclerAdapter(recipesInfoList);
            mRecyclerView.setAdapter(mAdapter);

            // The listener is attached only on the isCreate path, so onResume reloads do not add
            // duplicate listeners.
            mRecyclerView.addOnItemTouchListener(
                    new RecyclerTouchListener(getContext(), mRecyclerView, new ClickListener() {
                        @Override
                        public void onClick(final View view, int position) {
                            try {
                                if (VIEW_RECIPE == 0) {
                                    VIEW_RECIPE = 1;
                                    // cancel(false) does not interrupt a download already in
                                    // progress; the task stops at its next isCancelled check.
                                    cancelTask();
                                    // The position comes from getChildAdapterPosition and can be
                                    // -1 for a child that is not bound; get then throws, and the
                                    // catch resets VIEW_RECIPE.
                                    final RecipesInfo _RecipesInfo = recipesInfoList.get(position);
                                    REC_ID = _RecipesInfo.getRecId();
                                    if (REC_ID.length() > 0) {
                                        Intent intent = new Intent();
                                        intent.setClass(getContext(), PhoneCompositionActivity.class);
                                        intent.putExtra("rec_id", _RecipesInfo.getRecId());                                        
                                        intent.putExtra("rec_name", _RecipesInfo.getNameRecipes());
                                        startActivity(intent);                                        
                                        getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                                    } else {
                                        VIEW_RECIPE = 0;
                                    }
                                }
                            } catch (Exception ignored) {
                                VIEW_RECIPE = 0;
                            }
                        }

                        @Override
                        public void onLongClick(View view, int position) {

                        }
                    })
            );
        } else {
            // dataset changed
            if (mAdapter != null) {
                // Because the list was refilled in place, notifying the existing adapter is enough
                // to show the new rows.
                mAdapter.notifyDataSetChanged();
            }
        }        
        // Runs on both paths; it starts nothing while an earlier task is still running.
        startTask();
    }

    /**
     * The bar's maximum is the full row count, header rows included, and it starts at the count of
     * rows not missing an image. For example, 10 rows with 3 missing start the bar at 7 of 10;
     * MyTask later overwrites the progress with the row index it has reached.
     */
    private void startTask() {
        if (iLoadedImage > 0) {
            if (myTask == null) {
                try {
                    pbLoadedImageFavoritesFragment.setMax(recipesInfoList.size());
                    pbLoadedImageFavoritesFragment.setProgress(recipesInfoList.size() - iLoadedImage);
                    pbLoadedImageFavoritesFragment.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }
                myTask = new MyTask();                
                myTask.execute();
            }
        }
    }

    /**
     * Setting myTask back to null is left to onCancelled, which runs on the main thread after
     * doInBackground returns.
     */
    private void cancelTask() {
        if (myTask == null) return;
        myTask.cancel(false);
    }

    /**
     * Returns 0 when the id is "0" (no request is made), 2 when there is no connected network, 6
     * when the request, response or decoding fails, 1 after the image is saved, and 7 when writing
     * the file fails. The request is a SOAP 1.1 call with a 3000 ms transport timeout, and the
     * Image property of the reply is Base64-decoded into a bitmap.
     */
    private int DownloadImage(String iRecipesId, String language, String dateAddRec, String type, File fileImage, Integer iNumber) {
        int iError = 0;                
        if (iRecipesId.compareTo("0") != 0) {
            ConnectivityManager conMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                try {
                    SoapObject oRequest = new SoapObject(iNAMESPACE, iMETHOD_NAME);
                    oRequest.addProperty("Password", localResources.getString(R.string.password));
                    oRequest.addProperty("RecId", iRecipesId);
                    oRequest.addProperty("Language", language);
                    oRequest.addProperty("DateRecipes", dateAddRec);
                    oRequest.addProperty("Type", type);
                    oRequest.addProperty("iNumber", iNumber);

                    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    // dotNet is the ksoap2 switch for services that expect .NET-style element
                    // encoding.
                    soapEnvelope.dotNet = true;
                    soapEnvelope.setOutputSoapObject(oRequest);

                    HttpTransportSE aHttpTransportSE = new HttpTransportSE(iURL, 3000);
                    aHttpTransportSE.call(iSOAP_ACTION, soapEnvelope);

                    SoapObject oResult = (SoapObject) soapEnvelope.getResponse();
                    byte[] data = Base64.decode(oResult.getPropertyAsString("Image"), Base64.DEFAULT);
                    // decodeByteArray returns null for bytes it cannot decode; compress then
                    // throws inside the inner try, which leads to code 7.
                    Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                    // Set before writing, so a successful write leaves 1 and the inner catch
                    // replaces it with 7.
                    iError = 1;
                    try (FileOutputStream out = new FileOutputStream(fileImage)) {
                        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                    } catch (Exception e) {
                         iError = 7;
                         // A failed write deletes the partly written file, so the next pass sees
                         // it as missing and tries again.
                         fileImage.delete();
                    }

                } catch (SocketTimeoutException e) {
                    iError = 6;
                } catch (Exception ex) {
                    iError = 6;
                }
            } else {
                iError = 2;
            }
        }
        return iError;
    }

    /**
     * The Boolean parameters are not read; each progress value is a string "1.<row index>", and
     * the Integer result is a DownloadImage error code.
     */
    class MyTask extends AsyncTask<Boolean, String, Integer> {
            // LoadingData clears and refills recipesInfoList on the main thread while the task runs
            final List<RecipesInfo> recipesInfoCopy = new ArrayList<>(recipesInfoList);

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Integer doInBackground(Boolean...flag) {
                Integer iError = 0;
                // The same value of 0 is sent as the number with every request.
                Integer iNumber = 0;

                // The loop makes at most three passes. Each pass resets iLoad and iError, then
                // counts rows whose image already exists or was just saved; another pass runs
                // while that count is below the snapshot size. Rows with an empty folder add
                // nothing to iLoad.
                int iLoad = recipesInfoCopy.size();
                int iConnect = 0;
                do {
                    iConnect = iConnect + 1;
                    publishProgress("1." + 0);
                    iLoad = 0;
                    iError = 0;
                    for (int i = 0; i < recipesInfoCopy.size() ; i++) {
                        try {
                            final RecipesInfo _RecipesInfo = recipesInfoCopy.get(i);

                            if (_RecipesInfo.getFolder().toString().length() > 0) {
                                File folder = new File(_RecipesInfo.getFolder());
                                folder.mkdirs();

                                // Проверяем наличие картинки на карточке. Если она отсутствует - пробуем загрузить с сервера.
                                File fileImage = new File(_RecipesInfo.getFolder() +
                                        "/" + _RecipesInfo.getFile());
                                if (!(fileImage.exists())) {                                    
                                    int iResult = DownloadImage(_RecipesInfo.getRecId(), sLanguage, _RecipesInfo.getDateAddRec(),
                                            "main",  fileImage, iNumber);
                                    // iError keeps the first code above 1 from this pass. For
                                    // example, results 1, 6, 1 leave 6, while results 0, 1 leave
                                    // 1.
                                    if (iError <= 1) {
                                        iError = iResult;
                                    }
                                    if (iResult == 1) {
                                        iLoadedImage = iLoadedImage -1;
                                        iLoad = iLoad + 1;
                                    }
                                } else {
                                    iLoad = iLoad + 1;
                                }
                            }

                            // The published value is the row index, so the bar shows how far
                            // through the snapshot the task is, not how many images it has saved.
                            publishProgress("1." + i);

                            // After cancellation, AsyncTask calls onCancelled instead of
                            // onPostExecute, so this return value is not shown to the user.
                            if (isCancelled()) {
                                return 0;
                            }

                        } catch (Exception e) {
                        }

                    } // end for
                } while (iLoad < recipesInfoCopy.size() && iConnect < 3) ;

                return iError;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);

                // For "1.12", substring(2) gives "12" and the bar is set to 12; the adapter is
                // also refreshed so newly saved images appear.
                if (values[0].substring(0,1).compareTo("1") == 0) {
                    try {
                        pbLoadedImageFavoritesFragment.setProgress(Integer.valueOf(values[0].substring(2).trim()));
                    } catch (Exception ignored) {
                        pbLoadedImageFavoritesFragment.setProgress(0);
                    }

                    try {
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            protected void onPostExecute(Integer iError) {
                super.onPostExecute(iError);

                // Clearing the reference lets the next startTask call begin a new task.
                myTask = null;

                pbLoadedImageFavoritesFragment.setVisibility(View.GONE);
                pbLoadedImageFavoritesFragment.setProgress(0);

                 // Codes 0 and 1 clear the message, and codes 2 to 7 each show their own error
                 // string; any other code leaves the label unchanged.
                 if (iError <= 1 ) {
                            tvErrorMessageFavoritesFragment.setText("");
                            tvErrorMessageFavoritesFragment.setVisibility(View.GONE);
                 } else if (iError == 2) {                                
                            tvErrorMessageFavoritesFragment.setText(localResources.getString(R.string.error_010));
                            tvErrorMessageFavoritesFragment.setVisibility(View.VISIBLE);
                 } else if (iError == 3) {                                
                            tvErrorMessageFavoritesFragment.setText(localResources.getString(R.string.error_006));
                            tvErrorMessageFavoritesFragment.setVisibility(View.VISIBLE);
                 } else if (iError == 4) {                                
                            tvErrorMessageFavoritesFragment.setText(localResources.getString(R.string.error_003));
                            tvErrorMessageFavoritesFragment.setVisibility(View.VISIBLE);
                 } else if (iError == 5) {                                                            
                            tvErrorMessageFavoritesFragment.setText(localResources.getString(R.string.error_009));
                            tvErrorMessageFavoritesFragment.setVisibility(View.VISIBLE);                      
                 } else if (iError == 6) {
                            tvErrorMessageFavoritesFragment.setText(localResources.getString(R.string.error_011));
                            tvErrorMessageFavoritesFragment.setVisibility(View.VISIBLE);
                 } else if (iError == 7) {
                            tvErrorMessageFavoritesFragment.setText(localResources.getString(R.string.error_012));
                            tvErrorMessageFavoritesFragment.setVisibility(View.VISIBLE);
                 }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Without this, myTask would stay non-null after a cancel and startTask would
                // never run again.
                myTask = null;
            }
    }

    @Override
    public void onResume() {
        // Runs after the first onViewCreated as well, so at startup LoadingData runs twice, the
        // second time with false; a task still running from the first call blocks a second one.
        VIEW_RECIPE = 0;
        VisibleOrGonePub();

        try {            
            LoadingData(false);            
        } catch (Exception ignored) {
            tvErrorMessageFavoritesFragment.setText(localResources.getString(R.string.error_000)  + ": " +
                    localResources.getString(R.string.error_004) + "\n" +
                    localResources.getString(R.string.solution) + ": " +
                    localResources.getString(R.string.restart_app));
            tvErrorMessageFavoritesFragment.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The ad view is destroyed together with the fragment's view; it is looked up again the
        // next time VisibleOrGonePub shows an ad.
        if (AdViewFavoritesFragment != null) AdViewFavoritesFragment.destroy();
        super.onDestroyView();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Setting myTask to null right away means a later startTask does not wait for onCancelled.
        cancelTask();
        myTask = null;
    }

    /**
     * Converts raw touches on the RecyclerView into ClickListener callbacks. onSingleTapUp returns
     * true, so the gesture detector reports the up event of a tap, and onInterceptTouchEvent then
     * calls onClick on the child under it. onInterceptTouchEvent always returns false, so
     * scrolling and child views still receive every event.
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private ClickListener clicklistener;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView, final ClickListener clicklistener) {


            this.clicklistener = clicklistener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // For a long press, the child is found from the coordinates of the press
                    // itself.
                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clicklistener != null) {
                        clicklistener.onLongClick(child, recycleView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {


            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clicklistener != null && gestureDetector.onTouchEvent(e)) {
                clicklistener.onClick(child, rv.getChildAdapterPosition(child));
            }

            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Both callbacks receive the touched child view and its adapter position, which can be -1 when
     * the child is not bound.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }
}
