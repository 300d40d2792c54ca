/*
 * Offers a button that shows a rewarded ad. After each earned reward it records a count, a day
 * stamp and a next-allowed time in shared preferences; the same stamp and count also suppress the
 * banner ad here and in OurCollectionsFragment. VisibleOrGonePub reads those values, loads or
 * hides the banner, enables or disables the button from the stored time, and starts loading the
 * rewarded ad that onClick later shows. LoadingData builds resources for the stored language and
 * sets the labels. onResume reruns VisibleOrGonePub, so the state is refreshed whenever the
 * fragment returns to the foreground.
 */
package com.evralia.recipes.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evralia.recipes.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RemoveAdsFragment extends Fragment implements View.OnClickListener {

    LinearLayout llPubBannerRemoveAds;

    /**
     * Public static copies of the stored ad state, shared by all instances and visible to other
     * classes; VisibleOrGonePub reloads them from preferences on each call.
     */
    public static String isLanguage = "";
    public static int isCountViewPubDay = 0;
    public static String isViewPubTime = "";
    public static String isViewPubDay = "";
    public static boolean isViewPub = true;    //Remove Ads - false

    TextView tvViewAdsDescRemoveAds;
    Button bViewAdsRemoveAds;
    TextView tvViewAdsRemoveAds;

    AdView adView;

    RewardedAd mRewardedAd;

    Resources localResources;

    public RemoveAdsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_remove_ads, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        tvViewAdsRemoveAds = getView().findViewById(R.id.itvViewAdsRemoveAds);
        bViewAdsRemoveAds = getView().findViewById(R.id.ibViewAdsRemoveAds);

        tvViewAdsDescRemoveAds = getView().findViewById(R.id.itvViewAdsDescRemoveAds);

        llPubBannerRemoveAds = getView().findViewById(R.id.illPubBannerRemoveAds);

        bViewAdsRemoveAds.setOnClickListener(this);

        VisibleOrGonePub();

        LoadingData();
    }

    /**
     * Applies the same banner rule as OurCollectionsFragment: no banner if isViewPub is false, or
     * if the day stamp equals today and at least one reward was earned. It then sets the button
     * state and finally requests a rewarded ad. An exception thrown before that request skips it,
     * because the outer catch ends the method.
     */
    public void VisibleOrGonePub() {
        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat sdf2 = new SimpleDateFormat ("HHmm");

            String ssCurrentDay = sdf1.format(cal.getTime());
            String ssCurrentTime = sdf2.format(cal.getTime());

            String sName = getActivity().getPackageName() + "_preferences";
            SharedPreferences sPref = getActivity().getSharedPreferences(sName, getActivity().MODE_PRIVATE);
            // Visible Pub
            isViewPub = sPref.getBoolean("isViewPub", true);
            isViewPubDay = sPref.getString("isViewPubDay", "");
            // The HHmm default of "0001" treats a user who has never been rewarded as past the
            // wait; an empty stored value is replaced the same way just below.
            isViewPubTime = sPref.getString("isViewPubTime", "0001");
            isCountViewPubDay = sPref.getInt("isCountViewPubDay", 0);

            if( isViewPubTime.length() == 0 ) {
                isViewPubTime = "0001";
            }

            if( isViewPubDay.length() > 0 ) {
                if( ssCurrentDay.compareTo(isViewPubDay)==0 ) {
                    if( isCountViewPubDay >=1 ) {
                        isViewPub = false;
                    }
                }
            }

            if( isViewPub ) {
                llPubBannerRemoveAds.setVisibility(View.GONE);

                adView  = (AdView) getView().findViewById(R.id.iAdViewRemoveAds);
                AdRequest adRequest;
                adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {

                    @Override
                    public void onAdLoaded() {
                        llPubBannerRemoveAds.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAdClosed() {
                        llPubBannerRemoveAds.setVisibility(View.GONE);
                        if(adView != null) {
                            adView.destroy();
                        }
                        isViewPub = false;
                        String sName =  getActivity().getPackageName() + "_preferences";
                        SharedPreferences sPref = getActivity().getSharedPreferences(sName, getActivity().MODE_PRIVATE);
                        SharedPreferences.Editor ed = sPref.edit();
                        ed.putBoolean("isViewPub", isViewPub);
                        ed.commit();
                    }
                    public void onAdLeftApplication() {
                    }
                });
            } else {
                llPubBannerRemoveAds.setVisibility(View.GONE);
            }

            try {
                SimpleDateFormat sdf = new SimpleDateFormat ("HHmm");
                Date d1 = null;
                Date d2 = null;

                // Both times are parsed from hours and minutes only, so they land on the same base
                // day and their difference is in clock minutes. Stored 1430 with now 1427 gives 3,
                // which disables the button; now 1431 gives -1, which enables it.
                d1 = sdf.parse(ssCurrentTime);
                d2 = sdf.parse(isViewPubTime);

                long diff = d2.getTime() - d1.getTime();
                long diffMinutes = diff / (60 * 1000);

                if( diffMinutes <= 0 ) {
                    bViewAdsRemoveAds.setEnabled(true);
                    bViewAdsRemoveAds.setText(localResources.getString(R.string.view_ads) + " ( " +  String.valueOf(isCountViewPubDay) + " ) ");
                    bViewAdsRemoveAds.setBackgroundResource(R.drawable.button_green_selector);
                    tvViewAdsDescRemoveAds.setText(localResources.getString(R.string.view_ads_desc));

                } else {
                    bViewAdsRemoveAds.setEnabled(false);
                    bViewAdsRemoveAds.setText(localResources.getString(R.string.view_ads) + " ( " +  String.valueOf(isCountViewPubDay) + " ) ");
                    bViewAdsRemoveAds.setBackgroundResource(R.drawable.button_gray_selector);

                    // The remaining minutes pick a string resource by name; for example, 3 looks
                    // up view_ads_desc_activ_3_minuts. If none exists, getIdentifier gives 0,
                    // getString throws, and the catch below re-enables the button as if the wait
                    // were over. This text comes from the fragment's own resources, not
                    // localResources.
                    int iPicDrawId = getResources().getIdentifier("view_ads_desc_activ_" + diffMinutes + "_minuts", "string", getActivity().getPackageName());
                    String sStatus = getString(iPicDrawId);
                    tvViewAdsDescRemoveAds.setText(localResources.getString(R.string.view_ads_desc) + sStatus);
                }
            } catch (Exception ex) {
                bViewAdsRemoveAds.setEnabled(true);
                bViewAdsRemoveAds.setText(localResources.getString(R.string.view_ads) + " ( " +  String.valueOf(isCountViewPubDay) + " ) ");
                bViewAdsRemoveAds.setBackgroundResource(R.drawable.button_green_selector);
                tvViewAdsDescRemoveAds.setText(localResources.getString(R.string.view_ads_desc));
            }

            // A successful load stores the ad for onClick, and a failed load clears it so a click
            // falls back to the connectivity check. Since this runs on every resume, a new ad is
            // requested each time.
            RewardedAd.load(getContext(), localResources.getString(R.string.UnitId1DayNoAds).toString(),
                    new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mRewardedAd = null;
                        }
                    });

        } catch (Exception ex) {
        }
    }

    /**
     * Builds localResources for the stored language, defaulting to "en", and sets the three
     * labels. Locale.setDefault also changes the process-wide default locale.
     */
    private  void LoadingData() {

        String sName = getActivity().getPackageName() + "_preferences";
        SharedPreferences sPref = getActivity().getSharedPreferences(sName, getActivity().MODE_PRIVATE);
        isLanguage = sPref.getString("isLanguage", "en");

        localResources = getResources();
        Locale locale = new Locale(isLanguage);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        localResources = new Resources(localResources.getAssets(), localResources.getDisplayMetrics(), config);

        tvViewAdsRemoveAds.setText(localResources.getString(R.string.disable_view_ads));
        // VisibleOrGonePub ran just before this and already read the stored count, so the label
        // shows that count.
        bViewAdsRemoveAds.setText(localResources.getString(R.string.view_ads)+ " ( " +  String.valueOf(isCountViewPubDay) + " ) ");
        tvViewAdsDescRemoveAds.setText(localResources.getString(R.string.view_ads_desc));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibViewAdsRemoveAds) {
            // mRewardedAd stays null until a load has succeeded.
            if (mRewardedAd != null) {
                mRewardedAd.show(getActivity(), new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {


                                    // The stored time is now plus 5 minutes, so VisibleOrGonePub
                                    // will find a positive difference and keep the button disabled
                                    // for about 5 minutes. The day stamp is taken from that same
                                    // shifted time. The count goes up from its static value, and
                                    // isViewPub is written back unchanged. Once the count is at
                                    // least 1 with today's stamp, later checks hide the banner.
                                    Calendar cal = Calendar.getInstance();
                                    cal.add(Calendar.MINUTE, 5);

                                    SimpleDateFormat sdf1 = new SimpleDateFormat("HHmm");
                                    String ssCurrentTime = sdf1.format(cal.getTime());

                                    sdf1 = new SimpleDateFormat("yyyyMMdd");
                                    String ssCurrentDay = sdf1.format(cal.getTime());
                                    isCountViewPubDay++;

                                    String sName = getActivity().getPackageName() + "_preferences";
                                    SharedPreferences sPref = getActivity().getSharedPreferences(sName, getActivity().MODE_PRIVATE);
                                    SharedPreferences.Editor ed = sPref.edit();
                                    ed.putBoolean("isViewPub", isViewPub);
                                    ed.putString("isViewPubDay", ssCurrentDay);
                                    ed.putString("isViewPubTime", ssCurrentTime);
                                    ed.putInt("isCountViewPubDay", isCountViewPubDay);
                                    ed.commit();
                                    bViewAdsRemoveAds.setText(localResources.getString(R.string.view_ads) + " ( " + String.valueOf(isCountViewPubDay) + " ) ");
                        }
                    });
            } else {
                ConnectivityManager cm =
                        (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnected();

                // With a connection but no loaded ad, the click does nothing visible.
                if( !isConnected ) {
                    Toast.makeText(getContext(), localResources.getString(R.string.error_001), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Rereads the stored stamp and time each time the screen returns, so the button re-enables
        // once the 5-minute wait has passed and a fresh rewarded ad is requested.
        VisibleOrGonePub();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) adView.destroy();
        super.onDestroy();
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
