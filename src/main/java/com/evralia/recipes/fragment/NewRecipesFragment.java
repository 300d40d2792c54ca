/*
 * Lists recipes from the local myrecipes table that were added or inserted within the last 90 days
 * for the saved language, and shows them in a RecyclerView. Missing main images are fetched in the
 * background through a SOAP GetImage call and stored as JPEG files under the external cache
 * directory. onViewCreated decides whether to show the banner ad, then LoadingData builds the list
 * and starts the download task. onResume refreshes the state of the last opened recipe and
 * restarts the task. Static fields carry the tap guard, last clicked row, language and
 * missing-image count between the click handler, onResume and the background task.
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

public class NewRecipesFragment extends Fragment {
    /**
     * SOAP endpoint settings used only by DownloadImage: namespace plus method name form the
     * request element, the URL is the transport target, and the action is sent with the call.
     */
    private final String iNAMESPACE = "http://recipe-service.example/";
    private final String iURL = "http://recipe-service.example/deliciousrecipes.asmx?wsdl";
    private final String iSOAP_ACTION = "http://recipe-service.example/GetImage";
    private final String iMETHOD_NAME = "GetImage";

    /**
     * Static, so shared by every instance of this fragment; VisibleOrGonePub reloads all three
     * from preferences on each call.
     */
    private static boolean bViewPub = true;
    private static String sViewPubDay = "";
    private static int iCountViewPubDay = 0;

    /**
     * Created in onViewCreated; LoadingData and onResume each open a database from it and close it
     * again after their query.
     */
    DBHelper dbHelper;

    AdView AdViewNewRecipesFragment;
    LinearLayout llPubNewRecipesFragment;

    TextView tvErrorMessageNewRecipesFragment;
    ProgressBar pbLoadedImageNewRecipesFragment;

    /**
     * Read from preferences in LoadingData; used both to localise strings and as the Language
     * value sent to the image service.
     */
    private static String sLanguage = "";
    /**
     * Number of listed rows whose main.jpg was missing when the list was built; the task
     * decrements it per successful download, and startTask does nothing while it is zero.
     */
    private static int iLoadedImage = 0;
    /**
     * Tap guard: 1 after a row is tapped, so later taps are ignored until onResume sets it back to
     * 0.
     */
    private static int VIEW_RECIPE = 0;
    /**
     * Position, id and name of the last tapped row, kept so onResume can re-read that row's state
     * after returning from the detail screen.
     */
    private static int POSITION_LIST = -1;
    private static String REC_ID = "";
    private static String REC_NAME = "";

    /**
     * Resources built in LoadingData for the chosen language; every user-visible string in this
     * class is read through it.
     */
    Resources localResources;

    private RecyclerView mRecyclerView;
    private RecipesRecyclerAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Backs the adapter; LoadingData clears and refills it, and adds one placeholder row when no
     * recipe matches.
     */
    List<RecipesInfo> recipesInfoList = new ArrayList<>();

    /**
     * Non-null while a download task exists; startTask uses it to avoid a second task, and
     * onPostExecute, onCancelled and onDetach set it back to null.
     */
    MyTask myTask;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object, with its list, adapter and task field, across configuration
        // changes such as rotation, while the view itself is still recreated.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_recipes, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // getView() returns the layout inflated in onCreateView; the error text and progress bar
        // start hidden and are shown only when needed.
        tvErrorMessageNewRecipesFragment = getView().findViewById(R.id.itvErrorMessageNewRecipesFragment);
        tvErrorMessageNewRecipesFragment.setVisibility(View.GONE);

        pbLoadedImageNewRecipesFragment = getView().findViewById(R.id.ipbLoadedImageNewRecipesFragment);
        pbLoadedImageNewRecipesFragment.setVisibility(View.GONE);

        llPubNewRecipesFragment = getView().findViewById(R.id.illPubNewRecipesFragment);

        dbHelper = new DBHelper(getContext());

        // The ad decision is made before the list loads, so the banner area is set even if
        // LoadingData fails.
        VisibleOrGonePub();

        try {
            LoadingData();
        } catch (Exception ex) {
            // Any exception from LoadingData, such as a database, cursor or view lookup failure,
            // ends here; the list may be left partly built and a generic error with a restart hint
            // is shown.
            tvErrorMessageNewRecipesFragment.setText(localResources.getString(R.string.error_000)
                    + ": " + localResources.getString(R.string.error_004) + "\n" + localResources.getString(R.string.solution)
                    + ": " + localResources.getString(R.string.restart_app));
            tvErrorMessageNewRecipesFragment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the banner only when the stored isViewPub flag is true and the day counter does not
     * block it; this method writes nothing except isViewPub, and only when an ad is closed.
     */
    public void VisibleOrGonePub() {
        //Publicités
        try {
            SimpleDateFormat dateFormat8 = new SimpleDateFormat("yyyyMMdd");
            Calendar cal = Calendar.getInstance();
            String sDateRecipes = dateFormat8.format(cal.getTime());

            SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
            bViewPub = prefs.getBoolean("isViewPub", true);
            sViewPubDay = prefs.getString("isViewPubDay", "");
            iCountViewPubDay = prefs.getInt("isCountViewPubDay", 0);

            // If isViewPubDay equals today's yyyyMMdd string and isCountViewPubDay is 1 or more,
            // ads are hidden for this call even though isViewPub is true; an empty day string
            // skips the check.
            if (sViewPubDay.length() > 0) {
                if (sDateRecipes.compareTo(sViewPubDay) == 0) {
                    if (iCountViewPubDay >= 1) {
                        bViewPub = false;
                    }
                }
            }

            if (bViewPub) {
                // The container stays hidden until onAdLoaded, so no empty banner area shows while
                // the ad loads or if loading fails.
                llPubNewRecipesFragment.setVisibility(View.GONE);
                AdViewNewRecipesFragment = getView().findViewById(R.id.iAdViewNewRecipesFragment);
                final AdRequest adRequestPub = new AdRequest.Builder().build();
                AdViewNewRecipesFragment.loadAd(adRequestPub);
                AdViewNewRecipesFragment.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        llPubNewRecipesFragment.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAdClosed() {
                        llPubNewRecipesFragment.setVisibility(View.GONE);
                        if (AdViewNewRecipesFragment != null) {
                            // Closing an ad destroys the view and stores isViewPub as false; since
                            // each call reloads the flag, later calls keep the banner hidden.
                            AdViewNewRecipesFragment.destroy();
                        }
                        bViewPub = false;
                        SharedPreferences prefs1 = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor1 = prefs1.edit();
                        editor1.putBoolean("isViewPub", bViewPub);
                        // commit writes synchronously and returns only once the value is saved.
                        editor1.commit();
                    }
                    public void onAdLeftApplication() {
                    }
                });
            } else {
                llPubNewRecipesFragment.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
        }
        //Publicités
    }

    /**
     * Order matters: localResources must exist before the query, because the language filter comes
     * from R.string.language read through it; then rows are read, the list view and tap handling
     * are set up, and the download task is started.
     */
    private void LoadingData() {
        String path = "";
        boolean bIsSDPresent;
        String sNewLine;
        Cursor c;
        SQLiteDatabase db;

        //Language
        SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // The current static value is the default, so a missing key keeps whatever language was
        // used before.
        sLanguage = prefs.getString("isLanguage", sLanguage);
        //Language

        //Language
        try {
            Resources currentResources = getResources();
            Locale  locale = new Locale(sLanguage);
            // Locale.setDefault changes the default locale for the whole process, which also
            // applies to SimpleDateFormat objects created below without an explicit locale.
            Locale.setDefault(locale);
            Configuration configuration = new Configuration();
            configuration.locale = locale;
            // A separate Resources object with the chosen locale lets strings be looked up in that
            // language without changing the activity's own configuration; if this throws,
            // localResources keeps its previous value.
            localResources = new Resources(currentResources.getAssets(), currentResources.getDisplayMetrics(), configuration);
        } catch (Exception ex) {
        }
        //Language

        //Directory/folder
        try {
            // getExternalCacheDir can return null; the resulting exception is swallowed and path
            // stays empty.
            path = getActivity().getExternalCacheDir().toString();
        } catch (Exception ex) {
        }
        //Directory/folder

        db = dbHelper.getWritableDatabase();
        // Missing images are only counted when external storage is mounted; otherwise iLoadedImage
        // stays 0 and startTask starts nothing.
        bIsSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        // Clearing the list and the counter first keeps a repeated load from duplicating rows or
        // overcounting missing images.
        recipesInfoList.clear();
        iLoadedImage = 0;
        Calendar cal = Calendar.getInstance();
        // Cutoff is 90 days before now; as yyyyMMdd text, fixed-width year, month, day strings
        // compare in the same order as the dates, so the SQL can filter with >= on text.
        cal.add(Calendar.DATE, -90);
        SimpleDateFormat dateFormat8 = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat dateFormat7 = new SimpleDateFormat("dd.MM.yyyy");
        String sDateRecipes = dateFormat8.format(cal.getTime());

        // Selects rows in the localised language where either date is on or after the cutoff,
        // skipping rows whose category_lower contains the given phrase; newest date_add_rec comes
        // first, then by lower-case name.
        String sqlSelect = " SELECT * " +
                "         FROM  myrecipes " +
                "         WHERE language like '" + localResources.getString(R.string.language).trim() + "' " +
                "         AND   (date_add_rec >= '" + sDateRecipes + "' " +
                "         OR     insert_date >= '" + sDateRecipes + "' ) " +
                "        AND   category_lower not like '%повторяющий рецепт%' " +
                "         ORDER BY date_add_rec desc, rec_name_lower ";
        c = db.rawQuery(sqlSelect, null);
        if (c.moveToFirst()) {
            do {
                // Image location is cacheDir/folder/image/<date_add_rec>/<rec_id>/main.jpg; the
                // task later creates this folder and writes the file to the same path.
                String folder = path + "/folder/image/" + c.getString(c.getColumnIndex("date_add_rec")) + "/" + c.getInt(c.getColumnIndex("rec_id"));
                if (bIsSDPresent) {
                    File root = new File(folder + "/main.jpg");
                    if (!root.exists()) {
                        iLoadedImage++;
                    }
                }

                // A positive time becomes for example "45 " plus the lower-cased text_info_full_7
                // string; zero or less gives two line breaks instead.
                if (c.getInt(c.getColumnIndex("time")) > 0) {
                    sNewLine = String.valueOf(c.getInt(c.getColumnIndex("time"))) + " " + localResources.getString(R.string.text_info_full_7).toLowerCase();
                } else {
                    sNewLine = "\n\n";
                }

                Date cal1 = null;
                Date cal2 = null;
                boolean bNewDate = false;
                // an unreadable date_add_rec means the recipe is not shown as new
                boolean bDateError = false;

                try {
                    if (c.getString(c.getColumnIndex("date_add_rec")).length() > 0) {
                        cal1 = dateFormat8.parse(c.getString(c.getColumnIndex("date_add_rec")));
                    }
                    if (cal1 != null) {
                        // The cutoff is formatted and parsed back so its time of day is dropped; a
                        // recipe dated exactly on the cutoff day then compares equal and counts as
                        // new.
                        cal2 = dateFormat8.parse(dateFormat8.format(cal.getTime()));
                        if (cal1.compareTo(cal2) >= 0) {
                            bNewDate = true;
                        }
                    }
                } catch (Exception ex) {
                    bDateError = true;
                }
                // insert_date is tried only when date_add_rec parsed but did not qualify; if
                // insert_date is empty, cal1 still holds the older date_add_rec value and the
                // check fails again.
                if (!bNewDate && !bDateError) {
                    try {
                        if (c.getString(c.getColumnIndex("insert_date")).length() > 0) {
                            cal1 = dateFormat8.parse(c.getString(c.getColumnIndex("insert_date")));
                        }
                        if (cal1 != null) {
                            cal2 = dateFormat8.parse(dateFormat8.format(cal.getTime()));
                            if (cal1.compareTo(cal2) >= 0) {
                                bNewDate = true;
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
                String sDateShow = "";
                if (bNewDate) {
                    // Shows the date that qualified, e.g. the lower-cased text_info_full_6 string,
                    // ": ", then the date as dd.MM.yyyy.
                    sDateShow = localResources.getString(R.string.text_info_full_6).toLowerCase() + ": " + dateFormat7.format(cal1);
                } else {
                    sDateShow = "";
                }

                // The state value comes from Utility.GetState using the view, favourite and date
                // columns with "V"; onResume repeats this same call to refresh one row after the
                // detail screen closes.
                RecipesInfo recipesInfo = new RecipesInfo(c.getString(c.getColumnIndex("rec_name")),
                        sNewLine,
                        folder,
                        "main.jpg",
                        Utility.GetState(c.getInt(c.getColumnIndex("view_rec")),
                                c.getInt(c.getColumnIndex("favorite")),
                                c.getString(c.getColumnIndex("date_add_rec")),
                                c.getString(c.getColumnIndex("insert_date")),
                                "V"),
                        c.getString(c.getColumnIndex("rec_id")),
                        c.getString(c.getColumnIndex("date_add_rec")),
                        c.getString(c.getColumnIndex("programm")),
                        c.getString(c.getColumnIndex("category")),
                        sDateShow,
                        0
                );
                recipesInfoList.add(recipesInfo);
            } while (c.moveToNext());
        }
        // Both are closed before the view setup; onResume opens a fresh database for its own
        // query.
        c.close();
        db.close();

        // With no matching row a single placeholder is shown; its empty rec id stops the tap
        // handler from opening anything, and its empty folder makes the task skip it.
        if (recipesInfoList.size() == 0) {
            RecipesInfo  recipesInfo = new RecipesInfo(localResources.getString(R.string.no_new_recipes),
                    "",
                    "",
                    "",
                    0,
                    "",
                    "",
                    "",
                    "",
                    "",
                    0);
            recipesInfoList.add(recipesInfo);
        }

        mRecyclerView = getView().findViewById(R.id.irvNewRecipesFragment);
        // The list view's size does not depend on its contents, which lets RecyclerView skip
        // relayout when items change.
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new RecipesRecyclerAdapter(recipesInfoList);
        mRecyclerView.setAdapter(mAdapter);

        // Taps are detected on the whole RecyclerView and mapped to the row under the finger, not
        // through listeners on each item view.
        mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), mRecyclerView, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                try {
                    if (VIEW_RECIPE == 0) {
                        // Set before launching so a quick second tap cannot open the detail screen
                        // twice; the catch below resets it so a failed launch does not block
                        // further taps.
                        VIEW_RECIPE = 1;
                        // Stops downloads while the detail screen is open; onResume starts the
                        // task again if images are still missing.
                        cancelTask();
                        // An invalid position, such as -1 for a row being removed, makes get
                        // throw, which lands in the catch below.
                        RecipesInfo recipesInfo = recipesInfoList.get(position);

                        REC_ID = recipesInfo.getRecId();
                        REC_NAME = recipesInfo.getNameRecipes();
                        POSITION_LIST = position;
                        if (REC_ID.length() > 0) {
                            Intent intent = new Intent();
                            intent.setClass(getContext(), PhoneCompositionActivity.class);
                            intent.putExtra("rec_id", recipesInfo.getRecId());
                            intent.putExtra("rec_name", recipesInfo.getNameRecipes());
                            startActivity(intent);
                            // Called right after startActivity so the slide animations apply to
                            // this transition.
                            getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        }
                    }
                } catch (Exception ex) {
                    VIEW_RECIPE = 0;
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        startTask();
    }

    /**
     * Starts only when images are missing and no task exists. With 10 rows and 3 missing the bar
     * gets max 10 and progress 7, but the task's first update resets it to 0 and then follows the
     * loop index.
     */
    private void startTask() {
        if (iLoadedImage > 0) {
            if (myTask == null) {
                try {
                    pbLoadedImageNewRecipesFragment.setMax(recipesInfoList.size());
                    pbLoadedImageNewRecipesFragment.setProgress(recipesInfoList.size() - iLoadedImage);

                    pbLoadedImageNewRecipesFragment.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                }
                myTask = new MyTask();
                myTask.execute();
            }
        }
    }

    /**
     * cancel(false) only marks the task as cancelled; the loop notices it after the current row,
     * and until onCancelled runs myTask stays set, so startTask does nothing in that window.
     */
    private void cancelTask() {
        if (myTask == null) {
            return;
        }
        myTask.cancel(false);
    }

    /**
     * Downloads missing main images row by row on a background thread; progress messages are
     * "1.<index>", and the result is a status code from DownloadImage (0 none, 1 saved, 2 no
     * network, 6 call failed, 7 file write failed).
     */
    class MyTask extends AsyncTask<Boolean, String, Integer> {
        // LoadingData clears and refills recipesInfoList on the main thread while the task runs
        final List<RecipesInfo> recipesInfoCopy = new ArrayList<>(recipesInfoList);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Boolean... params) {
            // Status, rows with an image present, and pass count; the first two are reset at the
            // start of each pass, so the returned status describes the last pass only.
            int iRC = 0;
            int iCountRec = 0;

            int iCountCycle = 0;

            do {
                publishProgress("1." + 0);
                iCountRec = 0;
                iRC = 0;
                for (int i = 0; i < recipesInfoCopy.size(); i++) {
                    try {
                        RecipesInfo recipesInfo = recipesInfoCopy.get(i);
                        if (recipesInfo.getFolder().toString().length() > 0) {
                            File folder = new File(recipesInfo.getFolder());
                            // Creates the date and rec id folders if needed; if that fails,
                            // writing the file fails and DownloadImage returns 7.
                            folder.mkdirs();

                            File root = new File(recipesInfo.getFolder() + "/" + recipesInfo.getFile());
                            if (!root.exists()) {
                                int iRC1 = DownloadImage(recipesInfo.getRecId(),
                                        sLanguage,
                                        recipesInfo.getDateAddRec(),
                                        "main",
                                        root,
                                        0);
                                // Once a pass records an error above 1, later results in that pass
                                // do not overwrite it: results 1, 6, 1 leave iRC at 1, then 6,
                                // then still 6.
                                if (iRC <= 1) {
                                    iRC = iRC1;
                                }
                                if (iRC1 == 1) {
                                    // Static counter changed on the background thread and read by
                                    // startTask on the main thread.
                                    iLoadedImage--;
                                    iCountRec++;
                                }
                            } else {
                                iCountRec++;
                            }
                        }
                        publishProgress("1." + i);
                        // Cancellation is checked after each row; a cancelled AsyncTask calls
                        // onCancelled instead of onPostExecute, so this 0 is not shown.
                        if (isCancelled()) { return 0; }
                    } catch (Exception ex) {
                    }
                }
                iCountCycle++;
            } while ((iCountRec < recipesInfoCopy.size()) && (iCountCycle < 3));
            return iRC;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // Only messages starting with "1" are handled; the text after "1." is the row index,
            // e.g. "1.4" sets progress 4, and a bad number sets 0.
            if (values[0].substring(0, 1).compareTo("1") == 0) {
                try {
                    pbLoadedImageNewRecipesFragment.setProgress(Integer.valueOf(values[0].substring(2).trim()));
                } catch (Exception ex) {
                    pbLoadedImageNewRecipesFragment.setProgress(0);
                }

                try {
                    if (mAdapter != null) {
                        // Rebinding the rows lets them show images written since the last update.
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                }
            }
        }

        @Override
        protected void onPostExecute(Integer flag) {
            super.onPostExecute(flag);

            // Cleared first so a later startTask can create a new task.
            myTask = null;

            // 0 or 1 clears any error; each higher code selects its own message, and a code with
            // no branch hides the bar without changing the error text.
            if (flag <= 1) {
                pbLoadedImageNewRecipesFragment.setVisibility(View.GONE);
                pbLoadedImageNewRecipesFragment.setProgress(0);
                tvErrorMessageNewRecipesFragment.setText("");
                tvErrorMessageNewRecipesFragment.setVisibility(View.GONE);
            } else {
                pbLoadedImageNewRecipesFragment.setVisibility(View.GONE);
                pbLoadedImageNewRecipesFragment.setProgress(0);

                if (flag == 2) {
                    tvErrorMessageNewRecipesFragment.setText(localResources.getString(R.string.error_010));
                    tvErrorMessageNewRecipesFragment.setVisibility(View.VISIBLE);
                }
                if (flag == 3) {
                    tvErrorMessageNewRecipesFragment.setText(localResources.getString(R.string.error_006));
                    tvErrorMessageNewRecipesFragment.setVisibility(View.VISIBLE);
                }
                if (flag == 4) {
                    tvErrorMessageNewRecipesFragment.setText(localResources.getString(R.string.error_003));
                    tvErrorMessageNewRecipesFragment.setVisibility(View.VISIBLE);
                }
                if (flag == 5) {
                    tvErrorMessageNewRecipesFragment.setText(localResources.getString(R.string.error_009));
                    tvErrorMessageNewRecipesFragment.setVisibility(View.VISIBLE);
                }
                if (flag == 6) {
                    tvErrorMessageNewRecipesFragment.setText(localResources.getString(R.string.error_011));
                    tvErrorMessageNewRecipesFragment.setVisibility(View.VISIBLE);
                }
                if (flag == 7) {
                    tvErrorMessageNewRecipesFragment.setText(localResources.getString(R.string.error_012));
                    tvErrorMessageNewRecipesFragment.setVisibility(View.VISIBLE);
                }
            }
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Leaves the error text unchanged and clears myTask so downloads can be started again.
            myTask = null;

            pbLoadedImageNewRecipesFragment.setVisibility(View.GONE);
            pbLoadedImageNewRecipesFragment.setProgress(0);
        }
    }

    @Override
    public void onResume() {
        // Resets the tap guard on return from the detail screen, since the guard was set when a
        // row was tapped.
        VIEW_RECIPE = 0;

        //Publicités
        VisibleOrGonePub();
        //Publicités

        if ((POSITION_LIST >= 0) && (REC_ID.trim().length() > 0)) {
            int iState = R.drawable.state0;

            String sqlSelect = "SELECT * FROM myrecipes WHERE rec_id = ? and rec_name like ?  ";
            SQLiteDatabase db1 = dbHelper.getWritableDatabase();
            // The name is matched as a prefix through LIKE; if several rows match, the last row's
            // state wins, and with no match state0 is kept.
            Cursor c = db1.rawQuery(sqlSelect, new String[]{REC_ID.trim(), REC_NAME.trim() + "%"});
            if (c.moveToFirst()) {
                do {
                    iState = Utility.GetState(c.getInt(c.getColumnIndex("view_rec")),
                            c.getInt(c.getColumnIndex("favorite")),
                            c.getString(c.getColumnIndex("date_add_rec")),
                            c.getString(c.getColumnIndex("insert_date")),
                            "V");
                } while (c.moveToNext());
            }
            c.close();
            db1.close();

            try {
                // get throws if the list has changed size since the tap; the state update is then
                // skipped.
                RecipesInfo recipesInfo = recipesInfoList.get(POSITION_LIST);
                recipesInfo.setState(iState);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
            }
            startTask();
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The ad view may already have been destroyed in onAdClosed.
        if (AdViewNewRecipesFragment != null) AdViewNewRecipesFragment.destroy();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing myTask right after cancel lets a new task start at once instead of waiting for
        // onCancelled.
        cancelTask();
        myTask = null;
    }

    /**
     * Runs on the task's thread. Returns 0 for rec id "0" without any network use, 2 with no
     * connected network, 6 when the SOAP call or response handling fails, 7 when the image cannot
     * be decoded or written, and 1 once the JPEG is saved.
     */
    private int DownloadImage(String RecIds, String Language, String DateRecipes, String sType, File dstFile, Integer iNumber) {
        Boolean flag;
        int iRC = 0;

        if (RecIds.compareTo("0") == 0) {
            iRC = 0;
        } else {
            ConnectivityManager cm =
                    (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            flag = (activeNetwork != null) && (activeNetwork.isConnected());
            if (flag) {
                try {
                    SoapObject request = new SoapObject(iNAMESPACE, iMETHOD_NAME);
                    request.addProperty("Password", localResources.getString(R.string.password));
                    request.addProperty("RecId", RecIds);
                    request.addProperty("Language", Language);
                    request.addProperty("DateRecipes", DateRecipes);
                    request.addProperty("Type", sType);
                    request.addProperty("iNumber", iNumber);

                    SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    // dotNet mode makes ksoap2 encode the request the way .NET ASMX services
                    // expect.
                    soapEnvelope.dotNet = true;
                    soapEnvelope.setOutputSoapObject(request);
                    // Timeout is 3000 ms; a slow server gives code 6 and the row is retried in the
                    // next pass.
                    HttpTransportSE transport = new HttpTransportSE(iURL, 3000);
                    transport.call(iSOAP_ACTION, soapEnvelope);
                    SoapObject sResponse = (SoapObject) soapEnvelope.getResponse();

                    String sImage = sResponse.getPropertyAsString("Image");
                    // The Image property is Base64 text; it is decoded to bytes, then to a Bitmap,
                    // and saved again as JPEG at quality 100.
                    byte mytempByte[] = Base64.decode(sImage, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(mytempByte, 0, mytempByte.length);
                    try (FileOutputStream fOutputStream = new FileOutputStream(dstFile)) {
                        // If the bytes are not an image, bitmap is null and this line throws,
                        // which is handled as a write failure.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
                        fOutputStream.flush();
                        iRC = 1;
                    } catch (Exception ex) {
                        iRC = 7;
                        // Removing a partial file matters because the task treats any existing
                        // main.jpg as done and would never retry it.
                        dstFile.delete();
                    }
                } catch (SocketTimeoutException ex) {
                    iRC = 6;
                } catch (Exception ex) {
                    iRC = 6;
                }
            } else {
                iRC = 2;
            }
        }
        return iRC;
    }

    /**
     * Callback for RecyclerTouchListener with the tapped row view and its adapter position.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Turns raw touches on the RecyclerView into tap and long-press callbacks for the row under
     * the finger; positions come from getChildAdapterPosition and can be -1 for a row being
     * removed.
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private ClickListener clicklistener;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView, final ClickListener clicklistener) {
            this.clicklistener = clicklistener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report a completed single
                    // tap, which onInterceptTouchEvent turns into onClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press reports the row under the press point; nothing happens when the
                    // press is outside every row.
                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clicklistener != null) {
                        clicklistener.onLongClick(child, recycleView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clicklistener != null && gestureDetector.onTouchEvent(e)) {
                clicklistener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false never intercepts the gesture, so scrolling and the row views still
            // receive every event.
            return false;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
