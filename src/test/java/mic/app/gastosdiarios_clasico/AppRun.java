package mic.app.gastosdiarios_clasico;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mic.app.gastosdiarios_clasico.activities.ActivityLicenseRegister;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * Runs the app as a user does: ActivityMain from the launcher, sections opened from the home menu.
 */
public final class AppRun {

    private AppRun() {
    }

    /** Starts ActivityMain and waits for the start-up work to put the home menu on screen. */
    public static ActivityMain launch() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        for (int i = 0; i < 100 && section(activity) == null; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            idle();
        }
        return activity;
    }

    /** The licence app, installed on the device, hands its e-mail to ActivityLicenseRegister. */
    public static void licence() {
        PackageInfo app = new PackageInfo();
        app.packageName = "mic.app.gastosdiarios_licencia";
        app.versionName = "1.6.25";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        Robolectric.buildActivity(ActivityLicenseRegister.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "user@example.com")).setup();
    }

    /** Clicks a home button; the licensed ones show in the full screen mode, switched on first. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T open(ActivityMain activity, int button) {
        if (!new Functions(activity).isScreenPRO()) {
            click(activity, R.id.imageCertificate);
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
            idle();
        }
        click(activity, button);
        return (T) section(activity);
    }

    public static Fragment section(ActivityMain activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    public static void click(ActivityMain activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
