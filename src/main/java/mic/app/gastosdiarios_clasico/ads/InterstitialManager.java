/*
 * Loads and shows interstitial ads for unlicensed users. requestNewInterstitial starts an
 * asynchronous load whose result lands in interstitialAd. showInterstitial counts each call in the
 * shared preferences and shows the loaded ad only once the count allows it and the shown flag is
 * clear. A shown ad is dropped, so each showing needs a new request first.
 */
package mic.app.gastosdiarios_clasico.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;

/**
 * Shows at most one interstitial between two visits of the home screen (FragmentHome resets
 * "interstitial_counter" and "interstitial_show"), and only from the CALLS_BEFORE_AD-th request on.
 */
public class InterstitialManager {

    private static final String TAG = "AD_INTERSTITIAL";
    private static final int CALLS_BEFORE_AD = 3;

    private final Context context;
    private final SharedPreferences preferences;
    private final PurchaseManager purchaseManager;
    /**
     * Null until a load succeeds, and again after a failed load or after showing.
     */
    private InterstitialAd interstitialAd;

    public InterstitialManager(Context context) {
        this.context = context;
        preferences = new Functions(context).getSharedPreferences();
        purchaseManager = new PurchaseManager(context);
    }

    public void requestNewInterstitial(int adUnitStringRes) {
        if (purchaseManager.isLicensed()) {
            return;
        }
        InterstitialAd.load(context, context.getString(adUnitStringRes), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        Log.i(TAG, "onAdFailedToLoad(): " + error.getMessage());
                        interstitialAd = null;
                    }
                });
    }

    public void showInterstitial() {
        if (purchaseManager.isLicensed()) {
            return;
        }
        // The counter is stored before the check, so calls made while no ad is loaded still count;
        // starting from 0, the third call reaches 3 and may show the ad.
        int counter = preferences.getInt("interstitial_counter", 0) + 1;
        preferences.edit().putInt("interstitial_counter", counter).apply();

        if (interstitialAd != null && counter >= CALLS_BEFORE_AD
                && !preferences.getBoolean("interstitial_show", false)) {
            // The flag is set before showing, so any later call skips the ad until the flag is
            // reset.
            preferences.edit().putBoolean("interstitial_show", true).apply();
            // The context given to the constructor must be an Activity for this cast.
            interstitialAd.show((Activity) context);
            // An interstitial is shown only once, so it is dropped and a new one must be
            // requested.
            interstitialAd = null;
        }
    }
}
