/*
 * Uploads a file to a Dropbox account through the Dropbox v2 SDK, using the access token kept in
 * the shared preferences. startUploadFile checks the token first. With no token it records whether
 * the export should resume and opens the settings screen; with a token it runs upload on a new
 * thread and posts the result toast back to the main looper. upload streams the file to a root
 * path named after the file. getClient builds a client whose HTTP requestor rewrites each
 * request's scheme and host to the configured server URL.
 */
package mic.app.gastosdiarios_clasico.dropbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityDropboxSettings;
import mic.app.gastosdiarios_clasico.server.ServerApi;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * Dropbox API v2 uploads with the account linked in ActivityDropboxSettings (pref
 * "dropbox_access_token"). The requests go to the configured server URL.
 */
public class DropboxV2 {
    private static final String TAG = "DROPBOX_V2";
    private final Context context;
    private final SharedPreferences preferences;

    public DropboxV2(Context context) {
        this.context = context;
        this.preferences = new Functions(context).getSharedPreferences();
    }

    public void startUploadFile(File file) {
        // An empty default means a missing preference is handled the same as an account that is
        // not linked.
        String token = preferences.getString("dropbox_access_token", "");
        if (token.isEmpty()) {
            // Only FragmentMovementList (current_fragment 3) runs the export again when the user
            // comes back linked; the reports' exports are started again by hand.
            preferences.edit().putBoolean("dropbox_continue", preferences.getInt("current_fragment", -1) == 3).apply();
            // The method returns right after opening settings, so this call uploads nothing and
            // does not keep the file.
            context.startActivity(new Intent(context, ActivityDropboxSettings.class));
            return;
        }
        // Bound to the main looper so the toast raised from the worker thread is shown on the UI
        // thread, while the network call stays off it.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean uploaded = upload(token, file);
            handler.post(() -> Toast.makeText(context, uploaded ? R.string.export_sent : R.string.export_not_sent, Toast.LENGTH_SHORT).show());
        }).start();
    }

    private boolean upload(String token, File file) {
        try (InputStream in = new FileInputStream(file)) {
            // The path is the file name at the root, and OVERWRITE replaces an existing file of
            // that name. For example, exporting report.csv twice leaves a single /report.csv.
            getClient(token).files().uploadBuilder("/" + file.getName()).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
            return true;
        } catch (DbxException | IOException e) {
            Log.e(TAG, "upload(): " + e.getMessage());
            return false;
        }
    }

    private DbxClientV2 getClient(String token) {
        String serverUrl = ServerApi.getServerUrl(context);
        // The SDK builds https://<dropbox host>/2/...; the host part is replaced by the server URL.
        StandardHttpRequestor requestor = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            @Override
            protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                return super.prepRequest(url.replaceFirst("^https://[^/]+/", serverUrl), headers, streaming);
            }
        };
        // The app name is sent as the client identifier, and a new client is built for every
        // upload.
        DbxRequestConfig config = DbxRequestConfig.newBuilder(context.getString(R.string.app_name))
                .withHttpRequestor(requestor).build();
        return new DbxClientV2(config, token);
    }
}
