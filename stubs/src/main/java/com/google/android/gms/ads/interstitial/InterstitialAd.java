// Stand-in for Google Mobile Ads (play-services-ads): InterstitialAd. load() always reports a failure,
// so no instance is ever made.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        MobileAds.postNoAd(callback);
    }

    public abstract void show(Activity activity);
}
