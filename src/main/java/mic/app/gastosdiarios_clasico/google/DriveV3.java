/*
 * Shows a connection dialog and uploads one local file to Drive on a background thread, returning
 * RESULT_OK or RESULT_CANCELED to the caller. The intent extras "drive_action", "file_drive" (the
 * name given on Drive) and "file_path" control it. Only the upload action does any work. The
 * network call runs on its own thread, and the outcome comes back to the UI thread through
 * runOnUiThread.
 */
package mic.app.gastosdiarios_clasico.google;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.server.ServerApi;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * Google Drive v3 upload for the account signed in with Google. Without one it ends with
 * RESULT_CANCELED. The Drive requests go to the configured server URL.
 */
public class DriveV3 extends Activity {
    private static final String TAG = "DRIVE_V3";
    /**
     * The only action handled; any other drive_action value leaves the dialog open with nothing
     * sent.
     */
    private static final int UPLOAD_FILE = 0;
    private TextView textMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setContentView(R.layout.dialog_connection);
        ((ImageView) findViewById(R.id.imageLogo)).setImageResource(R.drawable.drive);
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.drive);
        ((TextView) findViewById(R.id.textEmail)).setText(account.getEmail());
        textMessage = findViewById(R.id.textMessage);
        findViewById(R.id.buttonClose).setOnClickListener(view -> finish());
        // A missing drive_action extra defaults to upload.
        if (getIntent().getIntExtra("drive_action", UPLOAD_FILE) == UPLOAD_FILE)
            uploadFile(getIntent().getStringExtra("file_drive"), getIntent().getStringExtra("file_path"));
    }

    private void uploadFile(String name, String path) {
        ((TextView) findViewById(R.id.textFileName)).setText(name);
        textMessage.setText(R.string.export_sending);
        // The MIME type comes from a preference and falls back to generic binary when it is unset.
        String mimeType = new Functions(this).getSharedPreferences().getString("file_mime_type", "application/octet-stream");
        // No access token is asked of Google sign-in, so requests carry none.
        Drive drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setRootUrl(ServerApi.getServerUrl(this))
                .setApplicationName(getString(R.string.app_name)).build();
        // Android forbids network calls on the main thread, so the request runs on a separate
        // thread.
        new Thread(() -> {
            boolean uploaded;
            try {
                // Only IOException is caught, which is turned into the not-sent message and
                // RESULT_CANCELED.
                drive.files().create(new File().setName(name), new FileContent(mimeType, new java.io.File(path))).execute();
                uploaded = true;
            } catch (IOException e) {
                Log.e(TAG, "uploadFile(): " + e.getMessage());
                uploaded = false;
            }
            // Copied into an effectively final local so the UI lambda can read it.
            boolean result = uploaded;
            // Views and the activity result are touched only on the UI thread.
            runOnUiThread(() -> {
                setResult(result ? RESULT_OK : RESULT_CANCELED);
                findViewById(R.id.progressAction).setVisibility(View.GONE);
                textMessage.setText(result ? R.string.export_sent : R.string.export_not_sent);
            });
        }).start();
    }
}
