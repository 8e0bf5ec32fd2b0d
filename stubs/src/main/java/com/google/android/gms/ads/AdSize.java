// Stand-in for Google Mobile Ads (play-services-ads): AdSize; no ad is ever shown, so it holds no size.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    public static AdSize getCurrentOrientationInlineAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
