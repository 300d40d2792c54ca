/*
 * Shows a list of recipe groups read from the local SQLite database and fetches each group's
 * missing cover image from a SOAP web service in the background. LoadingData builds
 * categoryInfoList, binds it to a RecyclerView and counts absent image files in the static
 * iLoadedImage. The list holds an "all recipes" entry followed by one entry per category or
 * cuisine group. startTask then runs MyTask over a snapshot of that list: each image is saved
 * under the external cache directory through DownloadImage, and the rows are redrawn as progress
 * arrives. A tap on a row cancels the task and opens the recipes screen for that group; onResume
 * restarts the download while images are still missing, and onDetach cancels it.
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
import android.net.Uri;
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

import androidx.fragment.app.ListFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evralia.recipes.R;
import com.evralia.recipes.activity.PhoneRecipesActivity;
import com.evralia.recipes.other.CategoryInfo;
import com.evralia.recipes.other.CategoryRecyclerAdapter;
import com.evralia.recipes.other.DBHelper;
import com.evralia.recipes.other.Utility;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CategoryFragment extends ListFragment {

    AdView AdViewCategoryFragment;
    LinearLayout llPubCategoryFragment;
    /**
     * Static state is shared by every instance of this fragment and outlives it.
     * iMessageCheckUpdating holds a code read from preferences: 1 shows an "updates available"
     * message, 2 shows the count in iNewRecipes, and any other value hides the message.
     */
    private static int iMessageCheckUpdating=0;
    private static int iNewRecipes=0;
    /**
     * Language code from preferences; it picks the locale for localResources and is sent with each
     * image request.
     */
    private static String sLanguage = "";
    private static boolean bViewPub = true;
    private static String sViewPubDay = "";
    private static int iCountViewPubDay = 0;
    /**
     * Number of list entries whose main.jpg was absent when LoadingData ran. startTask only starts
     * a download while it is above zero, and the task decrements it for each image it saves.
     */
    private static int iLoadedImage = 0;
    /**
     * True groups by category and false by cuisine; the choice is copied into sGrouoindType as the
     * pattern matched against the mygroups type column.
     */
    private static boolean bRecipesGrouping = true;
    private static String sGrouoindType = "";

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    TextView tvErrorMessageCategoryFragment;
    TextView tvMessageCheckUpdatingCategoryFragment;
    LinearLayout llProgresCategoryFragment;
    TextView tvOptLoadListCategoryFragment;
    ProgressBar pbProgressBarCategoryFragment;
    ProgressBar pbLoadedImageCategoryFragment;
    TextView tvProgressBarTextCategoryFragment;

    /**
     * Resources built for the locale in sLanguage, so the texts follow the app's language setting
     * rather than the device's.
     */
    Resources localResources;

    DBHelper dbHelper;

    /**
     * The running download task, or null; startTask starts one only while this is null, and
     * cancelTask and onPostExecute clear it.
     */
    MyTask myTask;

    /**
     * Namespace, endpoint, action and method name used together by DownloadImage for the image
     * request.
     */
    private final String iNAMESPACE="http://recipes-service.example/";
    private final String iURL="http://recipes-service.example/deliciousrecipes.asmx?wsdl";
    private final String iSOAP_ACTION = "http://recipes-service.example/GetImage";
    private final String iMETHOD_NAME = "GetImage";

    private RecyclerView mRecyclerView;
    private CategoryRecyclerAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Backing list handed directly to the adapter, so changes to it show only after the adapter is
     * notified or rebuilt.
     */
    List<CategoryInfo> categoryInfoList = new ArrayList<CategoryInfo>();


    public CategoryFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its task and fields, across activity recreation such as
        // rotation, so a running download is not lost or started twice.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.fragment_category, container, false);
    }


    /**
     * Every status view starts hidden; LoadingData and the task make them visible as needed.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        tvErrorMessageCategoryFragment = (TextView) getView().findViewById(R.id.itvErrorMessageCategoryFragment);
        tvErrorMessageCategoryFragment.setVisibility(View.GONE);

        tvMessageCheckUpdatingCategoryFragment = (TextView) getView().findViewById(R.id.itvMessageCheckUpdatingCategoryFragment);
        tvMessageCheckUpdatingCategoryFragment.setVisibility(View.GONE);

        llProgresCategoryFragment= (LinearLayout) getView().findViewById(R.id.illProgresCategoryFragment);
        tvOptLoadListCategoryFragment = (TextView) getView().findViewById(R.id.itvOptLoadListCategoryFragment);
        llProgresCategoryFragment.setVisibility(View.GONE);
        pbProgressBarCategoryFragment= (ProgressBar) getView().findViewById(R.id.ipbProgressBarCategoryFragment);
        pbProgressBarCategoryFragment.setVisibility(View.GONE);
        tvProgressBarTextCategoryFragment = (TextView) getView().findViewById(R.id.itvProgressBarTextCategoryFragment);
        tvProgressBarTextCategoryFragment.setText("");

        pbLoadedImageCategoryFragment= (ProgressBar) getView().findViewById(R.id.ipbLoadedImageCategoryFragment);
        pbLoadedImageCategoryFragment.setVisibility(View.GONE);


        llPubCategoryFragment = (LinearLayout) getView().findViewById(R.id.illPubCategoryFragment);

        dbHelper = new DBHelper(getContext());

        VisibleOrGonePub();

        // Any failure while querying or binding the list shows a message asking to restart the app
        // instead of crashing the screen.
        try {
            LoadingData();
        }
        catch (Exception e) {
            tvErrorMessageCategoryFragment.setText(localResources.getString(R.string.error_000)+ ": " +localResources.getString(R.string.error_004)+"\n"+localResources.getString(R.string.solution) + ": " +localResources.getString(R.string.restart_app));
            tvErrorMessageCategoryFragment.setVisibility(View.VISIBLE);

        }

    }


    /**
     * Callback for RecyclerTouchListener; the position passed is the adapter position of the
     * touched row.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }


    /**
     * Turns raw touches into row taps and long presses, reporting the row under the finger.
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{

        private GestureDetector gestureDetector;
        private ClickListener clicklistener;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView, final ClickListener clicklistener){

            this.clicklistener=clicklistener;
            gestureDetector=new GestureDetector(context,new GestureDetector.SimpleOnGestureListener(){
                // Returning true here makes gestureDetector.onTouchEvent report true for the up
                // event of a single tap, which is what triggers onClick below.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if(child != null && clicklistener != null){
                        clicklistener.onLongClick(child,recycleView.getChildAdapterPosition(child));
                    }

                }
            });

        }

        /**
         * Returns false so the RecyclerView still receives every event and scrolling keeps
         * working. A click fires only when a row lies under the touch and the detector recognised
         * a tap.
         */
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if(child != null && clicklistener != null && gestureDetector.onTouchEvent(e)){
                clicklistener.onClick(child,rv.getChildAdapterPosition(child));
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
     * Hides the ad container; an exception, for example when the view was not found, is ignored.
     */
    public void VisibleOrGonePub() {
        try {
            llPubCategoryFragment.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }


    /**
     * Rebuilds categoryInfoList from the database and rebinds the RecyclerView. The steps run in
     * order: read settings, build localResources, show the update message, add the "all recipes"
     * entry, add the non-empty groups, count missing image files, then call startTask.
     */
    private void LoadingData() {
        SharedPreferences sPref;

        int recId=0;
        String dateAddRec = "";

        // Reads the file named "<package>_preferences", the same one the default shared
        // preferences use.
        sPref = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        sLanguage = sPref.getString("isLanguage", sLanguage);
        bRecipesGrouping = sPref.getBoolean("isRecipesGrouping", true);
        iMessageCheckUpdating = sPref.getInt("iMessageCodeCheckUpdating", 0);
        iNewRecipes = sPref.getInt("iNewRecipes", 0);

        // Locale.setDefault also changes the default formatting locale, so the DecimalFormat
        // grouping separators below follow sLanguage too. If building fails, localResources keeps
        // its previous value.
        try {
            Resources res = getResources();
            Locale myLocale = new Locale(sLanguage);
            Locale.setDefault(myLocale);
            Configuration conf = new Configuration();
            conf.locale = myLocale;
            localResources = new Resources(res.getAssets(), res.getDisplayMetrics(), conf);
        }
        catch (Exception e){
        }


        if (iMessageCheckUpdating == 1) {
            tvMessageCheckUpdatingCategoryFragment.setText(localResources.getString(R.string.there_are_updates));
            tvMessageCheckUpdatingCategoryFragment.setVisibility(View.VISIBLE);
        }
        else {
            if (iMessageCheckUpdating == 2) {
                tvMessageCheckUpdatingCategoryFragment.setText(localResources.getString(R.string.count_new_recipe) + " " + String.valueOf(iNewRecipes));
                tvMessageCheckUpdatingCategoryFragment.setVisibility(View.VISIBLE);
            }
            else {
                tvMessageCheckUpdatingCategoryFragment.setText(localResources.getString(R.string.no_updates));
                tvMessageCheckUpdatingCategoryFragment.setVisibility(View.GONE);
            }
        }




        // If the cache directory is unavailable the path stays empty, and image folders then start
        // at /folder/image/.
        String sPathImage = "";

        try {
            sPathImage = getActivity().getExternalCacheDir().toString();
        }
        catch (Exception e){
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Missing images are counted only when external storage is mounted; otherwise iLoadedImage
        // stays zero and startTask does nothing.
        Boolean bExternalStorageWritable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            bExternalStorageWritable = true;
        }

        // Clearing the list and resetting the counter keep a repeated call from duplicating
        // entries or counting missing images twice.
        categoryInfoList.clear();
        iLoadedImage = 0;

        // Picks the cover for the "all recipes" entry from matching recipes that are not already
        // group covers. The largest rec_id and the largest date_add_rec are taken independently,
        // so they may come from different rows. The aggregate returns one row; with no match both
        // are NULL, giving recId 0, which DownloadImage skips.
        String sQuery = " SELECT max(rec_id)             rec_id, "+
                        "        max(date_add_rec) date_add_rec "+
                        " FROM   myrecipes "+
                        " WHERE  pub_id not in ('200001') "+
                        " AND    language like '" + localResources.getString(R.string.language).trim() + "' "+
                        " AND    category_lower not like '%повторяющий рецепт%' "+
                        " AND    image_beautiful = 1 " +
                        " AND    rec_id not in (SELECT rec_id " +
                        "                               FROM   mygroups " +
                        "                               WHERE  language like '" + localResources.getString(R.string.language).trim() + "') ";

        Cursor c1;
        c1 = db.rawQuery(sQuery, null);
        if (c1.moveToFirst()) {
            do {
                recId = c1.getInt(c1.getColumnIndex("rec_id"));
                dateAddRec = c1.getString(c1.getColumnIndex("date_add_rec"));
            } while (c1.moveToNext());
        }
        c1.close();

        // Counts all recipes in the current language outside the excluded category. The count
        // decides whether the "all recipes" entry appears and gives its displayed number.
        sQuery = " SELECT count(*) count_rec "+
                 " FROM   myrecipes "+
                 " WHERE  language like '" + localResources.getString(R.string.language).trim() + "' "+
                 " AND    category_lower not like '%повторяющий рецепт%' ";

        Cursor c2;
        c2 = db.rawQuery(sQuery, null);
        if (c2.moveToFirst()) {
            do {
                if (c2.getInt(c2.getColumnIndex("count_rec"))>0) {
                    // The image folder is <cache>/folder/image/<date_add_rec>/<rec_id>, the same
                    // layout MyTask creates and fills.
                    String sFolderRec = sPathImage + "/folder/image/" + dateAddRec + "/" + recId;
                    if (bExternalStorageWritable) {
                        if (!(new File(sFolderRec + "/" + "main.jpg").exists())) {
                            iLoadedImage++;
                        }
                    }

                    String sNumber_SF = c2.getString(c2.getColumnIndex("count_rec"));
                    try {
                        // Formats with grouping; for example 1234567 becomes "1,234,567" in an
                        // English locale. On failure the raw column text is kept.
                        DecimalFormat df = new DecimalFormat("#,###,###");
                        Integer iNumber_SF = c2.getInt(c2.getColumnIndex("count_rec"));
                        sNumber_SF = df.format(iNumber_SF);
                    }
                    catch (Exception e){
                    }


                    // Utility.GetDescRecipes yields a string resource id chosen from the count,
                    // used for the text shown with the number.
                    CategoryInfo ci = new CategoryInfo(localResources.getString(R.string.all_rec),
                            sNumber_SF,
                            localResources.getString(Utility.GetDescRecipes(c2.getInt(c2.getColumnIndex("count_rec")))),
                            sFolderRec,
                            "main.jpg",
                            R.drawable.black,
                            String.valueOf(recId),
                            dateAddRec);

                    categoryInfoList.add(ci);
                }
            } while (c2.moveToNext());
        }
        c2.close();


        try {
            // The chosen word is matched with LIKE '%…%' against mygroups.type, so any type
            // containing it is selected.
            if (bRecipesGrouping) {
                sGrouoindType = "Category";
            }
            else {
                sGrouoindType = "Cuisine";
            }

            // Lists each group of the chosen type in the current language. GROUP BY collapses
            // duplicate rows, and ORDER BY keeps the configured group_order, then the group name.
            sQuery = " SELECT         value category,          "+
                     "                 language,                "+
                     "                 rec_id,         		    "+
                     "				   date_add_rec,            "+
                     "                 count_recipes            "+
                     " FROM mygroups "+
                     " WHERE type like '%"+sGrouoindType+"%' "+
                     " AND language like '" + localResources.getString(R.string.language).trim() + "' "+
                     " GROUP BY rec_id, count_recipes, date_add_rec, language, value, group_order " +
                     " ORDER BY language, group_order, category ";
        }
        catch (Exception e){
        }

        Cursor c;
        c = db.rawQuery(sQuery, null);


        if (c.moveToFirst()) {
            do {
                // Groups with zero recipes are skipped, so they get neither a row nor a download.
                if (c.getInt(c.getColumnIndex("count_recipes"))>0) {
                    String sFolderGrouGre = sPathImage + "/folder/image/" + c.getString(c.getColumnIndex("date_add_rec")) + "/" + c.getString(c.getColumnIndex("rec_id"));
                    if (bExternalStorageWritable) {
                        if (!(new File(sFolderGrouGre + "/" + "main.jpg").exists())) {
                            iLoadedImage++;
                        }
                    }

                    String sNumber_SF = c.getString(c.getColumnIndex("count_recipes"));
                    try {
                        DecimalFormat df = new DecimalFormat("#,###,###");
                        Integer iNumber_SF = c.getInt(c.getColumnIndex("count_recipes"));
                        sNumber_SF = df.format(iNumber_SF);
                    }
                    catch (Exception e){
                    }

                    CategoryInfo ci = new CategoryInfo(c.getString(c.getColumnIndex("category")),
                            sNumber_SF,
                            localResources.getString(Utility.GetDescRecipes(c.getInt(c.getColumnIndex("count_recipes")))),
                            sFolderGrouGre,
                            "main.jpg",
                            R.drawable.black,
                            c.getString(c.getColumnIndex("rec_id")),
                            c.getString(c.getColumnIndex("date_add_rec")));

                    categoryInfoList.add(ci);
                }
            } while (c.moveToNext());
        }
        c.close();

        // The database can be closed here because the task and the click handler read only
        // categoryInfoList.
        db.close();


        mRecyclerView=(RecyclerView) getView().findViewById(R.id.irvCategoryFragment);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter holds categoryInfoList itself, so rows added or changed later appear after
        // notifyDataSetChanged.
        mAdapter = new CategoryRecyclerAdapter(categoryInfoList);
        mRecyclerView.setAdapter(mAdapter);


        // A tap cancels the download so it does not keep running behind the recipes screen;
        // onResume starts it again if images are still missing.
        mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), mRecyclerView, new ClickListener() {
            @Override
            public void onClick(View v, int position) {

                try {
                    cancelTask();

                    // If the row has no adapter position, get throws and the exception is
                    // swallowed, so nothing opens.
                    CategoryInfo ci = categoryInfoList.get(position);

                    Intent intent = new Intent();
                    intent.setClass(getContext(), PhoneRecipesActivity.class);
                    intent.putExtra("search_text", "");
                    intent.putExtra("name_category", ci.getNameCategory());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                }
                catch (Exception e){
                }

            }

            @Override
            public void onLongClick(View v, int position) {
            }
        }));

        startTask();
    }


    /**
     * Starts a download only when images are missing and no task is running. The bar starts at the
     * share already present: 10 entries with 3 missing shows 7 of 10.
     */
    private void startTask() {
        if ((iLoadedImage > 0) && (myTask == null)){
            try {
                pbLoadedImageCategoryFragment.setMax(categoryInfoList.size());
                pbLoadedImageCategoryFragment.setProgress(categoryInfoList.size() - iLoadedImage);
                pbLoadedImageCategoryFragment.setVisibility(View.VISIBLE);
            }
            catch (Exception e){
            }

            myTask = new MyTask();
            myTask.execute();
        }
    }


    /**
     * cancel(false) does not interrupt the thread; doInBackground stops at its next isCancelled
     * check. Clearing myTask lets startTask create a new task at once, even while the old one
     * finishes its current image.
     */
    private void cancelTask() {
        if (myTask == null) return;
        // пытаемся отменить выполнение задачи
        myTask.cancel(false);
        myTask = null;
    }


    /**
     * Downloads missing images off the main thread and reports progress as strings of the form
     * "1.<index>", which onProgressUpdate turns into the bar position.
     */
    class MyTask extends AsyncTask<Boolean, String, Integer> {

        // LoadingData clears and refills categoryInfoList on the main thread while the task runs
        final List<CategoryInfo> categoryInfoCopy = new ArrayList<CategoryInfo>(categoryInfoList);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns the status of the last pass: 0 or 1 when nothing failed, otherwise the first
         * error code of that pass. It returns 0 when cancelled, but then onCancelled runs instead
         * of onPostExecute.
         */
        @Override
        protected Integer doInBackground(Boolean... params) {

            Integer res = 0;

            int k=0;

            int _iLoadedImage = 0;

            // up to three passes until every image is present
            do {
                k++;

                // "1.0" moves the bar back to zero at the start of each pass.
                publishProgress("1.0");

                _iLoadedImage = 0;
                res = 0;
                for (int i = 0; i < categoryInfoCopy.size(); i++) {
                    try {
                        CategoryInfo ci = categoryInfoCopy.get(i);

                        // Entries with an empty folder path are neither downloaded nor counted as
                        // present, so with such an entry the loop condition holds and all three
                        // passes run.
                        if (ci.getFolder().toString().length() > 0) {
                            (new File(ci.getFolder().toString())).mkdirs();
                            File f = new File(ci.getFolder().toString() + "/" + ci.getFile().toString());
                            if (!f.exists()) {
                                int iRes = DownloadImage(ci.getRecId().toString(), sLanguage, ci.getDateAddRec().toString(), "main", f, 0);
                                // Within a pass the first error code sticks: results 1, 6, 2 in
                                // that order give res 1, then 6, and 6 stays.
                                if (res <= 1) {
                                    res = iRes;
                                }
                                if (iRes == 1) {
                                    // Lowering the shared counter lets a later onResume skip
                                    // starting a new task once every image is saved.
                                    iLoadedImage--;
                                    _iLoadedImage++;
                                }
                            }
                            else {
                                _iLoadedImage++;
                            }
                        }


                        // The status carries the zero-based index of the entry just handled; for
                        // example the fifth entry sends "1.4".
                        String status = "1." + String.valueOf(i);
                        publishProgress(status);

                        // Checked after every entry, so cancellation takes effect within one image
                        // download. The check sits inside the try, so an exception for an entry
                        // skips it until the next entry.
                        if (isCancelled())
                            return 0;
                    } catch (Exception e) {
                    }
                }


            } while ((_iLoadedImage < categoryInfoCopy.size()) && (k < 3));

            return res;

        }

        //если вызвать publishProgress, этот метод получает управление
        //здесь мы можем, например, вывести прогресс в ProgressBar
        //значения, которые передаются в publishProgress, попадают в метод onProgressUpdate
        @Override
        protected void onProgressUpdate(String... status) {
            // Only messages starting with "1" are handled. The text after "1." becomes the bar
            // position, and a value that does not parse resets the bar to 0.
            super.onProgressUpdate(status);
            String str = status[0].substring(0, 1);
            if (str.compareTo("1") == 0) {
                try {
                    pbLoadedImageCategoryFragment.setProgress(Integer.valueOf(status[0].substring(2).trim()));
                } catch (Exception e) {
                    pbLoadedImageCategoryFragment.setProgress(0);
                }

                try {
                    if (mAdapter != null) {
                        // Redraws every row so entries whose image was just saved can show it.
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
            }
        }




        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Clearing myTask first allows onResume or startTask to start a new task later.
            myTask = null;

            // Codes 0 and 1 mean nothing failed in the last pass and clear any earlier error.
            // Other codes hide the progress views and show the message tied to the code: 2 for no
            // network, 6 for a failed request or unreadable reply, 7 for a failed file write.
            if (result <= 1) {
                llProgresCategoryFragment.setVisibility(View.GONE);
                tvProgressBarTextCategoryFragment.setVisibility(View.GONE);
                pbProgressBarCategoryFragment.setVisibility(View.GONE);
                pbLoadedImageCategoryFragment.setVisibility(View.GONE);
                pbLoadedImageCategoryFragment.setProgress(0);

                tvErrorMessageCategoryFragment.setText("");
                tvErrorMessageCategoryFragment.setVisibility(View.GONE);
            }
            else {

                llProgresCategoryFragment.setVisibility(View.GONE);
                tvProgressBarTextCategoryFragment.setVisibility(View.GONE);
                pbProgressBarCategoryFragment.setVisibility(View.GONE);
                pbLoadedImageCategoryFragment.setVisibility(View.GONE);
                pbLoadedImageCategoryFragment.setProgress(0);

                if (result == 2) {
                    tvErrorMessageCategoryFragment.setText(localResources.getString(R.string.error_010));
                    tvErrorMessageCategoryFragment.setVisibility(View.VISIBLE);
                }
                if (result == 3) {
                    tvErrorMessageCategoryFragment.setText(localResources.getString(R.string.error_006));
                    tvErrorMessageCategoryFragment.setVisibility(View.VISIBLE);
                }
                if (result == 4) {
                    tvErrorMessageCategoryFragment.setText(localResources.getString(R.string.error_003));
                    tvErrorMessageCategoryFragment.setVisibility(View.VISIBLE);
                }
                if (result == 5) {
                    tvErrorMessageCategoryFragment.setText(localResources.getString(R.string.error_009));
                    tvErrorMessageCategoryFragment.setVisibility(View.VISIBLE);
                }
                if (result == 6) {
                    tvErrorMessageCategoryFragment.setText(localResources.getString(R.string.error_011));
                    tvErrorMessageCategoryFragment.setVisibility(View.VISIBLE);
                }
                if (result == 7) {
                    tvErrorMessageCategoryFragment.setText(localResources.getString(R.string.error_012));
                    tvErrorMessageCategoryFragment.setVisibility(View.VISIBLE);
                }
            }

        }

        //Этот метод получает управление, если выполнение задачи принудительно завершено
        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after a cancel; myTask was already cleared by
            // cancelTask.
            super.onCancelled();
            llProgresCategoryFragment.setVisibility(View.GONE);
            tvProgressBarTextCategoryFragment.setVisibility(View.GONE);
            pbProgressBarCategoryFragment.setVisibility(View.GONE);
            pbLoadedImageCategoryFragment.setVisibility(View.GONE);
            pbLoadedImageCategoryFragment.setProgress(0);
        }
    }




    /**
     * Fetches one image and saves it as a JPEG to f, returning a status code. It gives 0 when
     * sRecId is "0", 2 without an active network, 6 when the call or reply fails, 7 when writing
     * fails, and 1 on success. The sLanguage parameter shadows the static field of the same name.
     */
    private int DownloadImage(String sRecId, String sLanguage, String sDateRecipes, String sType, File f, Integer iNumber) {
        Integer RES = 0;
        SoapObject soapObj;
        SoapSerializationEnvelope envelope;
        SoapObject resultsString;

        if (sRecId.compareTo("0") != 0) {
            //Проверяем подключение к сети
            ConnectivityManager cm =
                    (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            // getActiveNetworkInfo returns null when no network is available, which counts as
            // disconnected.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (isConnected) {
                try {
                    //создаем запрос
                    soapObj = new SoapObject(iNAMESPACE, iMETHOD_NAME);

                    soapObj.addProperty("Password", localResources.getString(R.string.password));
                    soapObj.addProperty("RecId", sRecId);
                    soapObj.addProperty("Language", sLanguage);
                    soapObj.addProperty("DateRecipes", sDateRecipes);
                    soapObj.addProperty("Type", sType);
                    soapObj.addProperty("iNumber", iNumber);

                    //создаем конверт SOAP сообщения
                    envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                    // The dotNet flag makes ksoap2 format the envelope the way ASP.NET .asmx
                    // services expect.
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(soapObj);

                    //ссылка на веб сервис (ссылка на .asmx страничку)
                    HttpTransportSE transport = new HttpTransportSE(iURL, 3000);
                    // The transport times out after 3000 ms; a timeout reaches the
                    // SocketTimeoutException handler and gives code 6.
                    transport.call(iSOAP_ACTION, envelope);
                    resultsString = (SoapObject) envelope.getResponse();
                    try {
                        // The reply's Image property holds Base64 image bytes; a missing property
                        // or undecodable text gives code 6.
                        String result = resultsString.getPropertyAsString("Image");
                        byte[] decodedBytes = Base64.decode(result, Base64.DEFAULT);
                        Bitmap res = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                        // If decodeByteArray returned null, compress throws here as well. Any
                        // failure deletes the partial file, so the next pass retries it rather
                        // than treating it as present.
                        try (FileOutputStream out = new FileOutputStream(f)) {
                            res.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            RES = 1;
                        } catch (Exception e) {
                            RES = 7;
                            f.delete();
                        }
                    } catch (Exception e) {
                        RES = 6;
                    }
                } catch (SocketTimeoutException s) {
                    RES = 6;
                } catch (Exception e) {
                    RES = 6;
                }

            } else {
                // display error
                RES = 2;
            }

        }

        return RES;
    }


    /**
     * Hides the ad and resumes downloading when images are still missing and no task is running,
     * for example after returning from the recipes screen.
     */
    @Override
    public void onResume() {
        VisibleOrGonePub();

        startTask();

        super.onResume();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * Cancels the download so it stops once the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        cancelTask();
        myTask = null;
    }


}
