// Stand-in for Google Mobile Ads' rewarded ad (the SDK is not served): no ad loads, and none pays,
// unless a test calls fillNext(); the ad it then loads pays its reward when shown.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private static int fills;

    public static void fillNext() {
        fills++;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        final boolean filled = fills > 0;
        if (filled) fills--;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (filled) callback.onAdLoaded(new RewardedAd());
            else callback.onAdFailedToLoad(new LoadAdError());
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // Pays at once and synchronously, while the SDK pays only after the user watches the ad.
        listener.onUserEarnedReward(new RewardItem());
    }
}
