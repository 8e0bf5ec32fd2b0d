/*
 * Checks the Play store for a newer version as soon as the object is built and, when one is
 * available and a flexible update is allowed, starts the flexible update flow on the given
 * activity. The listener registered in the constructor calls completeUpdate once the install state
 * reaches DOWNLOADED, which installs the downloaded version. That listener stays registered until
 * unregisterListener is called, so the owner should call it when the activity goes away. Failures
 * in the lookup or the flow are only logged.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * In-app update: asks the store for a newer version, starts a flexible update when there is one, and
 * completes it once downloaded.
 */
public class UpdateManager {

    private static final String TAG = "UPDATE_MANAGER";
    /**
     * Request code handed to startUpdateFlowForResult, by which the activity's result callback can
     * tell this flow's result apart.
     */
    private static final int REQUEST_UPDATE = 1601;

    private final AppUpdateManager appUpdateManager;
    private final InstallStateUpdatedListener listener;

    public UpdateManager(Activity activity) {
        appUpdateManager = AppUpdateManagerFactory.create(activity);
        // Only DOWNLOADED triggers anything; states such as downloading or installing pass
        // through.
        listener = state -> {
            if (state.installStatus() == InstallStatus.DOWNLOADED)
                appUpdateManager.completeUpdate();
        };
        appUpdateManager.registerListener(listener);
        // The lookup is asynchronous: the constructor returns before either callback runs.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(info, activity,
                            AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE), REQUEST_UPDATE);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "update flow: " + e.getMessage());
                }
            }
        }).addOnFailureListener(e -> Log.i(TAG, "no update: " + e.getMessage()));
    }

    public void unregisterListener() {
        appUpdateManager.unregisterListener(listener);
    }
}
