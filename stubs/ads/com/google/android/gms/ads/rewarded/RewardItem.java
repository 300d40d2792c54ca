// Stand-in for Google Mobile Ads' reward (the SDK is not served).
package com.google.android.gms.ads.rewarded;

/**
 * Has no amount or type, unlike the SDK's RewardItem.
 */
public class RewardItem {
}
