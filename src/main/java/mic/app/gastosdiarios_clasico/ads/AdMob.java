/*
 * Supplies the banner size and request configuration for the app's ad views.
 */
package mic.app.gastosdiarios_clasico.ads;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.RequestConfiguration;

public class AdMob {

    private final Context context;

    public AdMob(Context context) {
        this.context = context;
    }

    // The container is 0 wide before layout; the screen width is used then.
    public AdSize getBannerSize(int containerWidthPx) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int widthPx = containerWidthPx > 0 ? containerWidthPx : metrics.widthPixels;
        // The pixel width is converted to dp; for example, 1080 px at density 2.75 gives 392 dp.
        // The result sizes an inline adaptive banner for the current orientation.
        return AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, (int) (widthPx / metrics.density));
    }

    public RequestConfiguration requestConfiguration() {
        // An empty configuration carrying only the builder's defaults.
        return new RequestConfiguration.Builder().build();
    }
}
