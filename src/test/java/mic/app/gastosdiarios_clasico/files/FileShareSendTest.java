/*
 * Starts one server process for the whole class and points the app's server_url preference at it.
 * Each test then exports the movement list under a licence with a different share_way and follows
 * the hand-off to the next screen: server mail, Dropbox linking, Drive upload or a system chooser.
 * Uploads are checked by polling the server's store directory for a file with the same bytes under
 * a per-service folder. The server, its store and the URL are static, set in startServer and
 * shared by every test.
 */
package mic.app.gastosdiarios_clasico.files;

import static mic.app.gastosdiarios_clasico.files.FileShareTest.addMovements;
import static mic.app.gastosdiarios_clasico.files.FileShareTest.export;
import static mic.app.gastosdiarios_clasico.files.FileShareTest.latest;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import mic.app.gastosdiarios_clasico.AppRun;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityDropboxSettings;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.google.DriveV3;
import mic.app.gastosdiarios_clasico.server.ServerApi;
import mic.app.gastosdiarios_clasico.utils.Functions;

// Licensed exports through the licence app's hand-off, sent to the stand-in server (stubs/server).
@RunWith(RobolectricTestRunner.class)
public class FileShareSendTest {

    private static Process server;
    private static File store;
    private static String url;
    private ActivityMain activity;
    private SharedPreferences preferences;

    @BeforeClass
    public static void startServer() throws Exception {
        store = Files.createTempDirectory("store").toFile();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StubServer.java", "0",
                store.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The server is given port 0 and reports the port it actually bound as its first stdout
        // line.
        url = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(server.getInputStream())).readLine() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() {
        // The send side needs the licence, because FileShareTest shows that an unlicensed export
        // stops at a gate and starts nothing.
        AppRun.licence();
        activity = AppRun.launch();
        preferences = new Functions(activity).getSharedPreferences();
        // Sends every upload to the server process started for this class.
        preferences.edit().putString("server_url", url).apply();
        addMovements(activity, new Functions(activity).getDate());
    }

    private File exportTo(int shareWay) {
        // The tests below show the mapping: 1 opens ServerApi, 2 opens Dropbox settings, 3 opens
        // Drive and 4 opens a chooser. Passing false to export keeps the default XLS format.
        preferences.edit().putInt("share_way", shareWay).apply();
        return export(activity, false);
    }

    private static void assertStored(File file, String service) throws Exception {
        File stored = new File(store, service + "/" + file.getName());
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The upload finishes on another thread, so this polls up to 100 times at 100 ms (about 10
        // s) for identical bytes. The final assert then reports a mismatch, or throws if the file
        // never appeared.
        for (int i = 0; i < 100 && !(stored.exists() && Arrays.equals(bytes, Files.readAllBytes(stored.toPath()))); i++)
            Thread.sleep(100);
        assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void mailThroughTheServerLeavesTheFileInTheStore() throws Exception {
        File file = exportTo(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServerApi.class.getName(), intent.getComponent().getClassName());
        // Setting up ServerApi with the hand-off intent is what uploads the file into the mail
        // folder.
        Robolectric.buildActivity(ServerApi.class, intent).setup();
        assertStored(file, "mail");
    }

    @Test
    public void dropboxAsksToLinkFirstThenTheResumedListUploadsTheFile() throws Exception {
        exportTo(2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // With no Dropbox token stored, the export first opens the linking screen instead of
        // uploading.
        assertEquals(ActivityDropboxSettings.class.getName(), intent.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(ActivityDropboxSettings.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.editToken)).setText("token");
        settings.findViewById(R.id.buttonLink).performClick();

        // Back from linking, the movement list resumes.
        FragmentManager manager = activity.getSupportFragmentManager();
        // Stepping the list section to STARTED and then RESUMED replays the resume it gets on
        // returning from linking. That resume is where the pending export is picked up and
        // dropbox_continue is cleared.
        manager.beginTransaction().setMaxLifecycle(AppRun.section(activity), Lifecycle.State.STARTED).commitNow();
        manager.beginTransaction().setMaxLifecycle(AppRun.section(activity), Lifecycle.State.RESUMED).commitNow();
        assertFalse(preferences.getBoolean("dropbox_continue", true));
        Dialog dialog = latest();
        // The export helper's return value was not used here, so the file name is read from the
        // dialog the resumed list shows.
        File file = new File(new FileManager(activity).getFolderTemporary(),
                ((TextView) dialog.findViewById(R.id.textFileName)).getText().toString());
        dialog.findViewById(R.id.buttonSend).performClick();
        assertStored(file, "dropbox");
    }

    @Test
    public void dropboxLinkedFromAReportLeavesNoExportForTheMovementListLater() {
        preferences.edit().putInt("share_way", 2).apply();
        View report = AppRun.open(activity, R.id.buttonReportsByCategory).requireView();
        // The report loads asynchronously, so the main looper is advanced in 10 ms steps, up to
        // 500 times, until its export button is enabled.
        for (int i = 0; i < 500 && !report.findViewById(R.id.buttonExport).isEnabled(); i++)
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        report.findViewById(R.id.buttonExport).performClick();
        latest().findViewById(R.id.buttonSend).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityDropboxSettings.class.getName(), intent.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(ActivityDropboxSettings.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.editToken)).setText("token");
        settings.findViewById(R.id.buttonLink).performClick();

        Dialog before = latest();
        activity.onBackPressed();
        AppRun.idle();
        AppRun.click(activity, R.id.buttonMovementList);
        // Going back and opening the movement list must show no new dialog, so the latest dialog
        // is still the one from before linking.
        assertSame(before, latest());
    }

    @Test
    public void driveUploadLeavesTheFileInTheStoreOnlyWithAGoogleAccount() throws Exception {
        File file = exportTo(3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The Drive hand-off carries the exported file's path as file_path.
        assertEquals(file.getPath(), intent.getStringExtra("file_path"));

        // The account store of the Google sign-in screen (play-services-auth 20.7.0), emptied first.
        zbn signIn = zbn.zbc(activity);
        signIn.zbd();
        Activity drive = Robolectric.buildActivity(DriveV3.class, intent).setup().get();
        // Without a signed-in account, DriveV3 finishes at once with RESULT_CANCELED.
        assertTrue(drive.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(drive).getResultCode());

        signIn.zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, GoogleSignInAccount.fromAccount(new Account("user@example.com", "com.google")));
        drive = Robolectric.buildActivity(DriveV3.class, intent).setup().get();
        assertStored(file, "drive");
        // RESULT_OK is set only after the upload completes, so the looper is idled for up to 50
        // rounds of 100 ms.
        for (int i = 0; i < 50 && shadowOf(drive).getResultCode() != Activity.RESULT_OK; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The account is cleared before the assertion so it does not stay behind even if the
        // assertion fails.
        signIn.zbd();
        assertEquals(Activity.RESULT_OK, shadowOf(drive).getResultCode());
    }

    @Test
    public void otherAppsGetAChooserWithTheFilesContentUri() throws Exception {
        File file = exportTo(4);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's content provider authority, and reading the URI
        // back gives the same bytes as the file.
        assertEquals("mic.app.gastosdiarios_clasico.provider", uri.getAuthority());
        assertArrayEquals(Files.readAllBytes(file.toPath()), activity.getContentResolver().openInputStream(uri).readAllBytes());
    }
}
