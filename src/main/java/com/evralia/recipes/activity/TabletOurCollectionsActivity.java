/*
 * Shows a landscape screen listing other apps from the local SQLite table myappinstall as rows of
 * three tiles, and a tap on a tile opens that app or its store page. onCreate reads the saved
 * language, opens the DBHelper (a closing dialog replaces the screen if that fails) and binds the
 * views. It then calls VisibleOrGonePub to decide whether the two banner ads load, and
 * LoadFirstExecut to build the grid. Ad state lives in SharedPreferences and is mirrored in the
 * static fields. onResume repeats the ad check, onStop closes the helper, and onDestroy destroys
 * both ad views.
 */
package com.evralia.recipes.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evralia.recipes.R;
import com.evralia.recipes.other.DBHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TabletOurCollectionsActivity extends Activity implements View.OnClickListener{
    DBHelper dbHelper;
    AdView adViewMF;
    AdView adViewMFL;
    ScrollView ScrollViewPrepar;
    /**
     * Resources built for the saved language in LoadFirstExecut; every visible string and every
     * language-suffixed drawable name is read through it rather than through the device locale.
     */
    Resources localResources;
    TextView tvNameAppTabOurCollection;
    ImageButton ibBackTabOurCollection;
    LinearLayout llAdsPubTabOurCollection;
    LinearLayout llAdsPubLeaderBoardTabOurCollection;
    ImageView ivCookWithLoveTabOurCollection;
    LinearLayout llOurCollectionTabOurCollection;
    /**
     * These statics mirror preference keys of the same names and are reloaded from preferences on
     * each ad check, so they hold only the latest values read or written.
     */
    public static String isLanguage = "";
    public static boolean isViewPub = true;
    public static String isViewPubDay = "";
    public static int isCountViewPubDay = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removing the title bar must happen before setContentView, which is why it comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The same preferences file is opened in every method that touches settings, so all of
        // them read and write one shared store.
        SharedPreferences sharedPref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        isLanguage = sharedPref.getString("isLanguage", "en");

        // If the helper cannot be built, the layout is never set and a dialog whose only button
        // finishes the activity is shown instead.
        try {
            dbHelper = new DBHelper(this);
        } catch (Exception e) {
            try {
                createAndShowDialog(getString(R.string.sql_lite_exception), getString(R.string.recommendation));
            } catch (Exception e1) {
                // Fallback with literal text for when the localized strings cannot be read either.
                createAndShowDialog("Restart the application", "Updating.");
            }
            return;
        }

        setContentView(R.layout.tablet_our_collections);

        tvNameAppTabOurCollection = (TextView) findViewById(R.id.itvNameAppTabOurCollection);
        ibBackTabOurCollection = (ImageButton) findViewById(R.id.iibBackTabOurCollection);
        ScrollViewPrepar = (ScrollView) findViewById(R.id.isvTabOurCollection);
        llOurCollectionTabOurCollection = (LinearLayout) findViewById(R.id.illOurCollectionTabOurCollection);
        ivCookWithLoveTabOurCollection = (ImageView) findViewById(R.id.iivCookWithLoveTabOurCollection);

        llAdsPubTabOurCollection = (LinearLayout) findViewById(R.id.illAdsPubTabOurCollection);
        llAdsPubLeaderBoardTabOurCollection = (LinearLayout) findViewById(R.id.illAdsPubLeaderBoardTabOurCollection);

        ibBackTabOurCollection.setOnClickListener(this);

        VisibleOrGonePub("");

        LoadFirstExecut();
    }

    /**
     * Decides whether ads show. If the stored day equals today and the stored counter is at least
     * 1, ads are off for that day; otherwise the stored isViewPub flag decides. This class only
     * reads the day and counter; it writes only isViewPub.
     */
    public void VisibleOrGonePub(String isTextAds) {
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            // The yyyyMMdd form makes two strings equal exactly when they name the same calendar
            // day, so compareTo(...) == 0 is a same-day test.
            String currentDay = formatter.format(calendar.getTime());

            SharedPreferences sharedPref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
            isViewPub = sharedPref.getBoolean("isViewPub", true);
            isViewPubDay = sharedPref.getString("isViewPubDay", "");
            isCountViewPubDay = sharedPref.getInt("isCountViewPubDay", 0);

            // An empty stored day, which is the default, skips the daily limit entirely.
            if (isViewPubDay.length() > 0) {
                if (currentDay.compareTo(isViewPubDay) == 0 && isCountViewPubDay >= 1) {
                    isViewPub = false;
                }
            }

            if (isViewPub) {
                // The container stays hidden until onAdLoaded fires, so a failed request never
                // leaves an empty ad box on screen.
                llAdsPubTabOurCollection.setVisibility(View.GONE);
                adViewMF = (AdView) findViewById(R.id.iAdViewTabOurCollection);
                AdRequest adRequest = new AdRequest.Builder().build();
                adViewMF.loadAd(adRequest);
                adViewMF.setAdListener(new AdListener() {
                    public void onAdLoaded() {
                        llAdsPubTabOurCollection.setVisibility(View.VISIBLE);
                    };

                    // Closing either ad hides and destroys both banners and stores isViewPub as
                    // false, so later checks keep ads off until that preference changes.
                    public void onAdClosed() {
                        llAdsPubTabOurCollection.setVisibility(View.GONE);
                        llAdsPubLeaderBoardTabOurCollection.setVisibility(View.GONE);
                        if (adViewMF != null) {
                            adViewMF.destroy();
                        }

                        if (adViewMFL != null) {
                            adViewMFL.destroy();
                        }

                        isViewPub = false;
                        SharedPreferences sharedPref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("isViewPub", isViewPub);
                        editor.commit();
                    };

                    public void onAdLeftApplication() {

                    };
                });

                // The leaderboard banner follows the same pattern: hidden until loaded, and
                // closing it turns ads off for both banners.
                llAdsPubLeaderBoardTabOurCollection.setVisibility(View.GONE);
                adViewMFL = (AdView) findViewById(R.id.iAdViewLeaderBoardSecondTabOurCollection);
                AdRequest adRequestl = new AdRequest.Builder().build();
                adViewMFL.loadAd(adRequestl);
                adViewMFL.setAdListener(new AdListener() {
                    public void onAdLoaded() {
                        llAdsPubLeaderBoardTabOurCollection.setVisibility(View.VISIBLE);
                    };

                    public void onAdClosed() {
                        llAdsPubTabOurCollection.setVisibility(View.GONE);
                        llAdsPubLeaderBoardTabOurCollection.setVisibility(View.GONE);
                        if (adViewMF != null) {
                            adViewMF.destroy();
                        }

                        if (adViewMFL != null) {
                            adViewMFL.destroy();
                        }

                        isViewPub = false;
                        SharedPreferences sharedPref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("isViewPub", isViewPub);
                        editor.commit();
                    };

                    public void onAdLeftApplication() {

                    };
                });
            }
            else {
                // With ads off, neither ad request is made and both containers stay hidden.
                llAdsPubTabOurCollection.setVisibility(View.GONE);
                llAdsPubLeaderBoardTabOurCollection.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Shows a blocking message whose only button finishes this activity, used when the database
     * cannot be opened.
     */
    private void createAndShowDialog(String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TabletOurCollectionsActivity.this.finish();
            }
        });

        builder.create().show();
    }

    private void LoadFirstExecut() {
        // Both calls return the scroll view to the top before the content is filled in.
        ScrollViewPrepar.pageScroll(ScrollView.FOCUS_UP);
        ScrollViewPrepar.fullScroll(ScrollView.FOCUS_UP);

        SharedPreferences sharedPref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        isLanguage = sharedPref.getString("isLanguage", "en");

        Resources resources = getResources();
        // A Locale from the stored code (default "en") becomes the process default and the
        // configuration of a separate Resources object. For "fr", getString would then come from
        // French resources where they exist.
        Locale locale = new Locale(isLanguage);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        localResources = new Resources(resources.getAssets(), resources.getDisplayMetrics(), configuration);

        tvNameAppTabOurCollection.setText(localResources.getString(R.string.ourcollections));

        try {
            ivCookWithLoveTabOurCollection.setVisibility(View.VISIBLE);
            // The logo name ends in the localized language string, e.g. "en" gives
            // cook_with_love_en. If lookup or decoding throws, the image is hidden instead.
            Bitmap myLogo = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("cook_with_love_" + localResources.getString(R.string.language), "drawable", getPackageName()));
            ivCookWithLoveTabOurCollection.setImageBitmap(myLogo);
        }
        catch (Exception e) {
            ivCookWithLoveTabOurCollection.setVisibility(View.GONE);
        }

        String CurrentAppPackage = "";
        try {
            // Reads this app's own package name from a localized string so the query below can
            // leave this app out of the list. If that fails, it stays empty.
            CurrentAppPackage = localResources.getString(getResources().getIdentifier("package_name", "string", getPackageName()));
        }
        catch (Exception e) {
            CurrentAppPackage = "";
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        LinearLayout llFive = new LinearLayout(this);
        int _5FoodCount = 0;
        // Loads every listed app except the one matching this app's package, ordered by
        // package_code, which sets the tile order.
        Cursor cursor5Food = db.rawQuery("SELECT * FROM myappinstall WHERE package_name not like '" + CurrentAppPackage.trim() + "' " + " ORDER BY package_code", null);
        if (cursor5Food.moveToFirst()) {
            do {
                String PackageName = cursor5Food.getString(cursor5Food.getColumnIndex("package_name"));
                // install selects both the status mark and the tap action: 0 and 2 lead to a store
                // page, 1 launches the app.
                int InstallProgramm = cursor5Food.getInt(cursor5Food.getColumnIndex("install"));

                // start a new row for every three collection entries
                if (_5FoodCount == 0) {
                    llFive = new LinearLayout(this);
                    llFive.setOrientation(LinearLayout.HORIZONTAL);
                    llFive.setGravity(Gravity.CENTER);
                    llFive.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                // One tile: the collection picture, then the status mark, then its word, laid out
                // side by side.
                LinearLayout llDisplayedFood = new LinearLayout(this);
                llDisplayedFood.setOrientation(LinearLayout.HORIZONTAL);
                llDisplayedFood.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llDisplayedFood.setLayoutParams(lLayoutParams);

                ImageView ivImageIcon = new ImageView(this);
                // Picture names combine package_code and the language string, e.g. code 3 with
                // "en" gives collection_3_en.
                Bitmap ImageId = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("collection_" + cursor5Food.getString(cursor5Food.getColumnIndex("package_code")) + "_" + localResources.getString(R.string.language), "drawable", getPackageName()));
                ivImageIcon.setImageBitmap(ImageId);
                ivImageIcon.setPadding(10, 10, 0, 0);
                ivImageIcon.setScaleType(ImageView.ScaleType.CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ivImageIcon.setLayoutParams(params);
                // Final copies let the click listener keep this row's values after the cursor has
                // moved on.
                final int _InstallProgramm = InstallProgramm;
                final String _PackageName   = PackageName;
                ivImageIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // an app removed since the start has no launch intent: its store page
                            if (_InstallProgramm == 0 || _InstallProgramm == 2 || getPackageManager().getLaunchIntentForPackage(_PackageName) == null) {
                                Intent intent1 = new Intent();
                                intent1.setAction(Intent.ACTION_VIEW);
                                intent1.addCategory(Intent.CATEGORY_BROWSABLE);
                                // A samsungapps string of "0" selects the Play Store details URL.
                                // Any other value selects the other store's URL, and both use the
                                // package name as the app id.
                                if (localResources.getString(R.string.samsungapps).compareTo("0") == 0) {
                                    intent1.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + _PackageName));
                                }
                                else {
                                    intent1.setData(Uri.parse("http://apps.samsung.com/earth/appquery/appDetail.as?appId=" + _PackageName));
                                }
                                startActivity(intent1);
                            }
                            else {
                                // Starts the other app first, then ends this process with
                                // System.exit, so nothing after startActivity in this app keeps
                                // running.
                                PackageManager manager = getPackageManager();
                                Intent i = manager.getLaunchIntentForPackage(_PackageName);
                                startActivity(i);
                                System.runFinalizersOnExit(true);
                                System.exit(0);
                            }
                        }
                        catch (Exception e) {

                        }
                    }
                });

                llDisplayedFood.addView(ivImageIcon);

                ImageView ivInstallIcon = new ImageView(this);
                // A black bitmap is the default mark, kept for install values other than 0, 1 and
                // 2.
                Bitmap ImageIdInstall = BitmapFactory.decodeResource(getResources(), R.drawable.black);
                if (cursor5Food.getInt(cursor5Food.getColumnIndex("install")) == 0) {
                    ImageIdInstall = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("our_install_" + localResources.getString(R.string.language), "drawable", getPackageName()));
                }
                if (cursor5Food.getInt(cursor5Food.getColumnIndex("install")) == 1) {
                    ImageIdInstall = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("our_open_" + localResources.getString(R.string.language), "drawable", getPackageName()));
                }
                if (cursor5Food.getInt(cursor5Food.getColumnIndex("install")) == 2) {
                    ImageIdInstall = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("our_update_" + localResources.getString(R.string.language), "drawable", getPackageName()));
                }
                ivInstallIcon.setImageBitmap(ImageIdInstall);
                ivInstallIcon.setPadding(0, 10, 10, 0);
                ivInstallIcon.setScaleType(ImageView.ScaleType.CENTER);
                llDisplayedFood.addView(ivInstallIcon);
                // the mark's word: what a tap on the picture does
                TextView tvInstallWord = new TextView(this);
                // Values outside 0 to 2 set no text, leaving the word empty.
                if (InstallProgramm == 0) tvInstallWord.setText(localResources.getString(R.string.my_app_install));
                if (InstallProgramm == 1) tvInstallWord.setText(localResources.getString(R.string.my_app_open));
                if (InstallProgramm == 2) tvInstallWord.setText(localResources.getString(R.string.my_app_update));
                llDisplayedFood.addView(tvInstallWord);

                // The tile joins the current row. The row itself is attached only when full or
                // after the loop.
                llFive.addView(llDisplayedFood);

                // A row is attached once it holds three tiles. With 7 apps, rows are attached
                // after tiles 3 and 6, leaving a count of 1.
                _5FoodCount ++;
                if (_5FoodCount == 3) {
                    llOurCollectionTabOurCollection.addView(llFive);
                    _5FoodCount = 0;
                }
            } while (cursor5Food.moveToNext());

            // Because the count resets at 3, it is 1 or 2 here when a partial row is pending. In
            // the 7-app case the last row holds one tile. A count of 0 means the last row was
            // already attached.
            if (_5FoodCount > 0 && _5FoodCount < 5) {
                llOurCollectionTabOurCollection.addView(llFive);
            }
        }
        // Cursor and database are closed once the grid is built. The grid is not rebuilt later,
        // because LoadFirstExecut runs only from onCreate.
        cursor5Food.close();

        db.close();
    }

    /**
     * The slide animation is applied after finish so the exit uses it instead of the default
     * transition.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    /**
     * The back button is the only view registered with this listener, and it behaves like the
     * system back key.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.iibBackTabOurCollection) {
            this.finish();
            this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
    }

    /**
     * Repeats the ad check on every resume, so a close or daily limit recorded meanwhile takes
     * effect. On first start it runs right after onCreate's call, so the ad requests are made
     * again.
     */
    protected void onResume() {
        try {
            VisibleOrGonePub("");
        }
        catch (Exception e) {

        }

        super.onResume();
    }

    /**
     * Closes the helper whenever the screen is no longer visible. The empty catch also absorbs the
     * case where the helper was never created.
     */
    protected void onStop() {
        try {
            dbHelper.close();
        } catch (Exception e) {

        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Destroys whichever banners were created, releasing the ad views.
        if (adViewMF != null) adViewMF.destroy();
        if (adViewMFL != null) adViewMFL.destroy();
        try {
            System.gc();
        } catch (Exception e) {

        }

        super.onDestroy();
    }
}
