/*
 * Loads a rewarded video and, after it closes, tells the listener whether the user earned the
 * reward. requestRewardedAd loads asynchronously and enables the trigger view once an ad is ready.
 * showRewardedAd plays the ad and passes the reward flag to the listener when it is dismissed. The
 * ad is used once, so each showing needs a new request.
 */
package mic.app.gastosdiarios_clasico.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import mic.app.gastosdiarios_clasico.R;

public class RewardedManager {

    private static final String TAG = "AD_REWARDED";

    public interface OnRewardedListener {
        void onRewarded(boolean rewardEarned);
    }

    private final Context context;
    private final OnRewardedListener listener;
    private RewardedAd rewardedAd;
    /**
     * Set by the reward callback during a showing and read when the ad is dismissed.
     */
    private boolean rewardEarned;

    public RewardedManager(Context context, OnRewardedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // trigger stays disabled (with its progress text) until an ad has loaded.
    public void requestRewardedAd(int adUnitStringRes, TextView trigger, int linkColor) {
        RewardedAd.load(context, context.getString(adUnitStringRes), new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        rewardedAd = ad;
                        trigger.setEnabled(true);
                        trigger.setText(R.string.rewarded_watch_video);
                        trigger.setTextColor(linkColor);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        Log.i(TAG, "onAdFailedToLoad(): " + error.getMessage());
                        // On failure the trigger is left untouched, so it stays disabled.
                        rewardedAd = null;
                    }
                });
    }

    public void showRewardedAd() {
        // Does nothing when no ad has loaded yet or the last one was already shown.
        if (rewardedAd == null) {
            return;
        }
        // Reset before each showing, so a reward from an earlier video is not reported again.
        rewardEarned = false;
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                rewardedAd = null;
                // The listener is called only on dismissal, so it receives the final flag even
                // when the reward callback fired earlier.
                listener.onRewarded(rewardEarned);
            }
        });
        // The context must be an Activity for this cast.
        rewardedAd.show((Activity) context, rewardItem -> rewardEarned = true);
    }
}
