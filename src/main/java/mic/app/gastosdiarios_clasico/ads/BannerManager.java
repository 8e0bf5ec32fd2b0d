/*
 * Puts an AdMob banner into the activity's layoutBanner container unless PurchaseManager reports a
 * license, and passes lifecycle calls on to that banner. setBanner finds the container, clears it
 * and destroys any earlier banner, then creates, sizes and loads a new one. Its listener shows the
 * container when an ad loads, hides it when loading fails, and requests another ad when an opened
 * ad closes. setResume, setPause and setDestroy act only on the banner held in bannerAdMob, so
 * setBanner has to run first. getItemBanner builds a separate banner that the class does not keep.
 */
package mic.app.gastosdiarios_clasico.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;

public class BannerManager {

    private static final String ADS = "AD_BANNER";

    /**
     * Must be an Activity for setBanner, because setBannerAdMob casts it to find the container.
     */
    private final Context context;
    /**
     * Stays null until setBanner runs while unlicensed.
     */
    private AdView bannerAdMob;
    /**
     * Set by setBanner; setResume and showBanner rely on it being set.
     */
    private FrameLayout layoutBanner;
    private final PurchaseManager purchaseManager;

    public BannerManager(Context context) {
        this.context = context;
        purchaseManager = new PurchaseManager(context);
    }

    public void setBanner(int idBanner) {
        setBannerAdMob(idBanner);
    }

    public AdView getItemBanner() {
        // Inline adaptive size for a fixed width of 320 in the current orientation.
        AdSize adSize = AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, 320);

        AdView banner = new AdView(context);
        // The ad unit comes from a resource, not from a parameter. The returned banner is not
        // stored, so the caller must pause, resume and destroy it.
        banner.setAdUnitId(context.getString(R.string.id_banner_reports));
        banner.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        banner.loadAd(adRequest);

        return banner;
    }

    // Inicio initializeAdMob() -------------------------------------------------------------------
    public void initializeAdMob() {
        try {
            // The completion callback is empty, so nothing here waits for initialization to
            // finish.
            MobileAds.initialize(context, initializationStatus -> {
            });
        } catch (NullPointerException error) {
            Log.e(ADS, "" + error);
        }
    }
    // Fin initializeAdMob() ----------------------------------------------------------------------

    // Inicio setResume() -------------------------------------------------------------------------
    public void setResume() {
        if (bannerAdMob != null) {
            bannerAdMob.resume();
        }
        // The license is checked again on every resume, so a purchase made while paused hides the
        // container here.
        if (purchaseManager.isLicensed()) {
            layoutBanner.setVisibility(View.GONE);
        }
    }
    // Fin setResume() ----------------------------------------------------------------------------

    // Inicio setDestroy() ------------------------------------------------------------------------
    public void setDestroy() {
        if (bannerAdMob != null) {
            bannerAdMob.destroy();
        }
    }
    // Fin setDestroy() ---------------------------------------------------------------------------

    // Inicio setPause() --------------------------------------------------------------------------
    public void setPause() {
        if (bannerAdMob != null) {
            bannerAdMob.pause();
        }
    }
    // Fin setPause() -----------------------------------------------------------------------------

    // Inicio setBannerAdMob() --------------------------------------------------------------------
    private void setBannerAdMob(int idBanner) {
        layoutBanner = ((Activity) context).findViewById(R.id.layoutBanner);
        // Clears the container so repeated setBanner() calls do not stack several banners, and
        // releases the banner that it held.
        layoutBanner.removeAllViews();
        setDestroy();

        // When licensed, no AdView is created and the container is only hidden.
        if (!purchaseManager.isLicensed()) {
            bannerAdMob = new AdView(context);
            bannerAdMob.setAdUnitId(context.getString(idBanner));

            // The banner is attached before loadBannerAdMob, which sets the size and sends the
            // request.
            layoutBanner.addView(bannerAdMob);

            loadBannerAdMob();

            bannerAdMob.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.i(ADS, "AdMob - onAdLoaded()");
                    showBanner(true);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.i(ADS, "AdMob - onAdFailedToLoad(): " + loadAdError.getMessage());
                    showBanner(false);
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClosed() {
                    // Requests a fresh ad after the user returns from an opened ad. The size was
                    // set by the first load and can't be set again.
                    bannerAdMob.loadAd(new AdRequest.Builder().build());
                }
            });
        } else {
            showBanner(false);
        }
    }
    // Fin setBannerAdMob() -----------------------------------------------------------------------

    // Inicio loadBannerAdMob() -------------------------------------------------------------------
    private void loadBannerAdMob() {
        try {
            AdMob admob = new AdMob(context);
            // The width is read from the container at call time; a view not yet laid out reports
            // 0.
            AdSize adSize = admob.getBannerSize(layoutBanner.getWidth());

            // The size must be set before loadAd, and an AdView accepts it only once.
            bannerAdMob.setAdSize(adSize);

            // Applied globally through MobileAds before the request is built.
            MobileAds.setRequestConfiguration(admob.requestConfiguration());

            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAdMob.loadAd(adRequest);
        } catch (NullPointerException error) {
            Log.i(ADS, "error: " + error.getMessage());
        }
    }
    // Fin loadBannerAdMob() ----------------------------------------------------------------------

    // Inicio showBanner() ------------------------------------------------------------------------
    private void showBanner(boolean show) {
        // GONE also removes the container's space from the layout, while VISIBLE restores it.
        layoutBanner.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    // Fin showBanner() ---------------------------------------------------------------------------

}
