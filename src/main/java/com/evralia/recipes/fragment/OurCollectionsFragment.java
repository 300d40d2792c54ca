/*
 * Shows a list of other apps read from the local myappinstall table, grouped by install state,
 * with an optional banner ad above it. onViewCreated first decides from shared preferences whether
 * the banner may load. LoadingData then queries the table, adds a header entry each time the
 * install state changes plus an entry per row, and binds the list to a RecyclerView. A touch
 * listener turns taps into positions in that same list, and the click handler either launches an
 * installed app or opens a store page. The ad flags and language sit in static fields shared by
 * all instances and are reread from preferences each time the view is created.
 */
package com.evralia.recipes.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evralia.recipes.R;
import com.evralia.recipes.other.DBHelper;
import com.evralia.recipes.other.OurCollectionsInfo;
import com.evralia.recipes.other.OurCollectionsRecyclerAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class OurCollectionsFragment extends Fragment {

    LinearLayout llPubOurCollectionFragment;

    /**
     * Ad-display state copied from the app's preferences file; because these fields are static,
     * every instance of this fragment shares them.
     */
    private static boolean bViewPub = true;
    private static String sViewPubDay = "";
    private static int iCountViewPubDay = 0;
    private static String sLanguage = "";

    AdView AdViewOurCollectionFragment;

    DBHelper dbHelper;

    Resources localResources;

    /**
     * Backing list for the adapter; click positions from the touch listener index straight into
     * it, so its order must match what the adapter shows.
     */
    List<OurCollectionsInfo> ourCollectionsInfoList = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private OurCollectionsRecyclerAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    public OurCollectionsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_our_collections, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Looked up before VisibleOrGonePub runs, because that method hides or shows this
        // container.
        llPubOurCollectionFragment = getView().findViewById(R.id.illPubOurCollectionFragment);
        dbHelper = new DBHelper(getContext());
        VisibleOrGonePub();
        LoadingData();
    }

    /**
     * Decides whether to load the banner. It is suppressed when the stored isViewPub flag is
     * false, or when the stored day stamp equals today's yyyyMMdd string and the stored count is
     * at least 1. For example, a stamp from today with count 1 hides it, while a stamp from an
     * earlier day leaves the stored flag in charge. Any exception is swallowed and leaves the
     * container as it was.
     */
    public void VisibleOrGonePub() {
        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");

            String ssCurrentDay = sdf1.format(cal.getTime());
            // Same preferences file that RemoveAdsFragment writes its reward day stamp and count
            // to, so rewards earned there hide the banner here.
            String sName = getActivity().getPackageName() + "_preferences";
            SharedPreferences sPref = getActivity().getSharedPreferences(sName, getActivity().MODE_PRIVATE);
            // Visible Pub
            bViewPub = sPref.getBoolean("isViewPub", true);
            sViewPubDay = sPref.getString("isViewPubDay", "");
            iCountViewPubDay = sPref.getInt("isCountViewPubDay", 0);

            if( sViewPubDay.length() > 0 ) {
                if( ssCurrentDay.compareTo(sViewPubDay)==0 ) {
                    if( iCountViewPubDay >=1 ) {
                        bViewPub = false;
                    }
                }
            }

            if( bViewPub ) {
                // Kept hidden until an ad actually arrives, so no empty space shows while loading
                // or after a failed load.
                llPubOurCollectionFragment.setVisibility(View.GONE);

                AdViewOurCollectionFragment  = (AdView) getView().findViewById(R.id.iAdViewOurCollectionFragment);
                AdRequest adRequest;
                adRequest = new AdRequest.Builder().build();
                AdViewOurCollectionFragment.loadAd(adRequest);
                AdViewOurCollectionFragment.setAdListener(new AdListener() {

                    @Override
                    public void onAdLoaded() {
                        llPubOurCollectionFragment.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAdClosed() {
                        llPubOurCollectionFragment.setVisibility(View.GONE);
                        if(AdViewOurCollectionFragment != null) {
                            AdViewOurCollectionFragment.destroy();
                        }
                        // Persisting false means later calls read isViewPub as false and skip the
                        // banner, both here and in RemoveAdsFragment, which reads the same key.
                        bViewPub = false;
                        String sName =  getActivity().getPackageName() + "_preferences";
                        SharedPreferences sPref = getActivity().getSharedPreferences(sName, getActivity().MODE_PRIVATE);
                        SharedPreferences.Editor ed = sPref.edit();
                        ed.putBoolean("isViewPub", bViewPub);
                        ed.commit();
                    }
                    public void onAdLeftApplication() {
                    }
                });
            } else {
                llPubOurCollectionFragment.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds the list from the database each time the view is created. It resolves the language,
     * queries the rows, and adds a header entry per install state plus an entry per row that has a
     * matching drawable. It then wires up the RecyclerView and click handling.
     */
    private  void LoadingData() {

        int iPicDrawId = 0;
        int iPicDrawIdCapture = 0;
        String sPackageLink = "";
        String sMyState = "";

        String sName = getActivity().getPackageName() + "_preferences";
        SharedPreferences sPref = getActivity().getSharedPreferences(sName, getActivity().MODE_PRIVATE);
        // The previous static value is the default, so a missing key keeps whatever language an
        // earlier instance loaded.
        sLanguage = sPref.getString("isLanguage", sLanguage);

        try {
            Resources resources = getResources();
            // localResources is a copy of the app resources pinned to the stored language. Labels
            // and the language and store switches are read through it, while drawables still come
            // from getResources(). Locale.setDefault also changes the process-wide default. If
            // construction throws, localResources keeps its previous value.
            Locale locale = new Locale(sLanguage);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            localResources = new Resources(resources.getAssets(), resources.getDisplayMetrics(), config);
        } catch (Exception e) {
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sMyPackageName = "";
        try {
            // The app's own package name is excluded by the query below so the list does not
            // include this app; if the lookup throws, an empty pattern is used instead.
            sMyPackageName = localResources.getString(getResources().getIdentifier("package_name", "string", getContext().getPackageName()));
        } catch (Exception ex) {
            sMyPackageName = "";
        }

        ourCollectionsInfoList.clear();
        Cursor c;
        // Ordering by install first keeps each install state in one contiguous run, which the
        // header logic below relies on.
        c = db.rawQuery("SELECT * FROM myappinstall WHERE package_name not like ? ORDER BY install, package_code", new String[]{ sMyPackageName.trim() });

        // Starting at -1 makes the first row open a group unless its install value is itself -1.
        int mInstall = -1;

        if (c.moveToFirst()) {
            do {
                // A change of install value starts a new group; for example, install values 0, 0,
                // 1 produce header, row, row, header, row. Values other than 0, 1 or 2 get a
                // header with an empty label.
                if( mInstall != c.getInt(c.getColumnIndex("install")) ) {
                    mInstall = c.getInt(c.getColumnIndex("install"));
                    sMyState = "";
                    if( c.getInt(c.getColumnIndex("install")) == 0 ) { sMyState = localResources.getString(R.string.my_app_install);}
                    if( c.getInt(c.getColumnIndex("install")) == 1 ) { sMyState = localResources.getString(R.string.my_app_open);}
                    if( c.getInt(c.getColumnIndex("install")) == 2 ) { sMyState = localResources.getString(R.string.my_app_update);}

                    // Group header row
                    OurCollectionsInfo collectionsInfo = new OurCollectionsInfo(0, 0, "", "", sMyState, 1);
                    ourCollectionsInfoList.add(collectionsInfo);
                }
                try {
                // Drawable names are built from package_code plus a language suffix: a language
                // string of "en" picks the _en set, and any other value picks the _ru set.
                // getIdentifier returns 0 for a missing name, and that drops the row below.
                // iPicDrawIdCapture is not reset per row, so an install value outside 0 to 2
                // reuses the previous row's badge.
                if( localResources.getString(R.string.language).compareTo("en")==0 ) {
                    iPicDrawId = getResources().getIdentifier("collection_" + c.getString(c.getColumnIndex("package_code"))+ "_en" , "drawable", getContext().getPackageName());
                    if( c.getInt(c.getColumnIndex("install")) == 0 ) { iPicDrawIdCapture = getResources().getIdentifier("our_install_en", "drawable", getContext().getPackageName());}
                    if( c.getInt(c.getColumnIndex("install")) == 1 ) { iPicDrawIdCapture = getResources().getIdentifier("our_open_en", "drawable", getContext().getPackageName());}
                    if( c.getInt(c.getColumnIndex("install")) == 2 ) { iPicDrawIdCapture = getResources().getIdentifier("our_update_en", "drawable", getContext().getPackageName());}
                } else {
                    iPicDrawId = getResources().getIdentifier("collection_" + c.getString(c.getColumnIndex("package_code"))+ "_ru" , "drawable", getContext().getPackageName());
                    if( c.getInt(c.getColumnIndex("install")) == 0 ) { iPicDrawIdCapture = getResources().getIdentifier("our_install_ru", "drawable", getContext().getPackageName());}
                    if( c.getInt(c.getColumnIndex("install")) == 1 ) { iPicDrawIdCapture = getResources().getIdentifier("our_open_ru", "drawable", getContext().getPackageName());}
                    if( c.getInt(c.getColumnIndex("install")) == 2 ) { iPicDrawIdCapture = getResources().getIdentifier("our_update_ru", "drawable", getContext().getPackageName());}
                }
                } catch (Exception ex) {
                    // If a lookup throws, both images fall back to the black drawable so the row
                    // can still be shown.
                    iPicDrawId = getResources().getIdentifier("black", "drawable", getContext().getPackageName());
                    iPicDrawIdCapture = getResources().getIdentifier("black", "drawable", getContext().getPackageName());
                }

                if( iPicDrawId > 0 ) {

                    // A samsungapps string equal to "0" selects the first store URL format, and
                    // any other value selects the second; both append the trimmed package_name.
                    if( localResources.getString(R.string.samsungapps).compareTo("0") == 0 ) {
                        sPackageLink = "https://play.google.com/store/apps/details?id=" + c.getString(c.getColumnIndex("package_name")).trim();
                    } else {
                        sPackageLink = "http://apps.samsung.com/earth/appquery/appDetail.as?appId=" + c.getString(c.getColumnIndex("package_name")).trim();
                    }
                    OurCollectionsInfo collectionsInfo = new OurCollectionsInfo(iPicDrawId, iPicDrawIdCapture, c.getString(c.getColumnIndex("package_name")).trim(), sPackageLink, "", 0);
                        ourCollectionsInfoList.add(collectionsInfo);
                }
            } while (c.moveToNext());
        }

        c.close();
        // Closed before the adapter is built; the list already holds every value read from the
        // cursor.
        db.close();

        mRecyclerView = (RecyclerView) getView().findViewById(R.id.irvOurCollectionsFragment);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new OurCollectionsRecyclerAdapter(ourCollectionsInfoList);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnItemTouchListener(new OurCollectionsFragment.RecyclerTouchListener(getContext(), mRecyclerView, new OurCollectionsFragment.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                try {
                    // position comes from getChildAdapterPosition and can be NO_POSITION (-1)
                    // during layout changes; get then throws and the outer catch swallows it.
                    OurCollectionsInfo ourCollectionsInfo = ourCollectionsInfoList.get(position);

                    String sPackageName = "";
                    try {
                        sPackageName = ourCollectionsInfo.getPackageName();
                    } catch (Exception ex) { }

                    String sDef = "";
                    try {
                        // The badge drawable id is mapped back to its resource entry name to learn
                        // the row's state. For an id that is not a resource, such as 0, this
                        // throws and sDef stays empty, which sends the click to the link branch.
                        sDef =  getResources().getResourceEntryName(ourCollectionsInfo.getCState());
                    } catch (Exception ex) { }

                    // Only rows badged as open that also have a package name try to launch the app
                    // directly.
                    if( (sDef.compareTo("our_open_en")==0 ||
                            sDef.compareTo("our_open_ru")==0) && sPackageName.length() > 0 ) {
                        PackageManager manager = getContext().getPackageManager();
                        Intent i = manager.getLaunchIntentForPackage(sPackageName.trim());
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launcher activity.
                        if (i == null) {
                            // no longer installed: its store page, as for an app to install
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ourCollectionsInfo.getLink().toString())));
                            return;
                        }
                        startActivity(i);
                        // After the other app is started, this whole process is terminated rather
                        // than left in the background.
                        System.runFinalizersOnExit(true);
                        System.exit(0);
                    } else {
                        Uri uri = Uri.parse(ourCollectionsInfo.getLink().toString());
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                } catch (Exception ex) {}
            }
            @Override
            public void onLongClick(View view, int position) {}
        }));
    }

    /**
     * Callback pair that RecyclerTouchListener reports the touched child view and its adapter
     * position to.
     */
    public static interface ClickListener {
        public void onClick(View view, int position);
        public void onLongClick(View view, int position);
    }

    /**
     * Detects taps and long presses on list rows through a GestureDetector and forwards the row
     * under the finger together with its adapter position.
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private OurCollectionsFragment.ClickListener clicklistener;
        private GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView, final OurCollectionsFragment.ClickListener clicklistener) {

            this.clicklistener = clicklistener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true on tap-up is what makes the detector's onTouchEvent report a
                    // completed single tap to onInterceptTouchEvent. Down, scroll and fling events
                    // return false there.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clicklistener != null) {
                        clicklistener.onLongClick(child, recycleView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            // Every touch event passes through here, and a click fires only when the detector
            // reports a tap over a child. Returning false means the listener never intercepts, so
            // the RecyclerView keeps scrolling and child views still receive events.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clicklistener!=null && gestureDetector.onTouchEvent(e)) {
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

    @Override
    public void onDestroyView() {
        // Releases the banner when the view hierarchy holding the AdView is torn down.
        if (AdViewOurCollectionFragment != null) AdViewOurCollectionFragment.destroy();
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
