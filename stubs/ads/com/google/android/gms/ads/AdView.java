// Stand-in for Google Mobile Ads' banner view (the SDK is not served): fills no ad unless a test calls fillNext().
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private static int fills;
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void fillNext() {
        fills++;
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        // Unfilled, nothing is called; the SDK reports onAdFailedToLoad.
        if (fills == 0) return;
        fills--;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoaded();
        });
    }

    public void destroy() {
        listener = null;
    }
}
