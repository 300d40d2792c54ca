// Stand-in for Google Mobile Ads' load error (the SDK is not served).
package com.google.android.gms.ads;

public class LoadAdError {
}
