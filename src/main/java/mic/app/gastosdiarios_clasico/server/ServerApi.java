/*
 * Activity shown as a connection dialog that posts a file to the server's mail endpoint and
 * reports the outcome on screen. onCreate reads the action extra and routes either to sendMail
 * with the user's e-mail and a file path from the intent, or to sendPassword, which first writes
 * the stored password to a cache file. sendMail builds the request URL, runs post on a background
 * thread and returns to the UI thread to hide the progress bar and show the result text.
 */
package mic.app.gastosdiarios_clasico.server;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;

/**
 * Requests to the app's server that show their progress. Action 5 sends the export file by e-mail
 * to the user's address; action 6 sends the app's password to the address saved with it.
 */
public class ServerApi extends Activity {
    private static final String TAG = "SERVER_API";
    public static final int SEND_MAIL = 5;
    public static final int SEND_PASSWORD = 6;
    private TextView textMessage;
    private int action;

    /**
     * Base URL of the outside services: pref "server_url", else the string resource.
     */
    public static String getServerUrl(Context context) {
        return new Functions(context).getSharedPreferences().getString("server_url", context.getString(R.string.server_url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connection);
        ((ImageView) findViewById(R.id.imageLogo)).setImageResource(R.drawable.email_big);
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.email);
        textMessage = findViewById(R.id.textMessage);
        findViewById(R.id.buttonClose).setOnClickListener(view -> finish());
        // Without the extra the action is 0, which matches neither constant, so the dialog stays
        // open and no request starts.
        action = getIntent().getIntExtra("server_action", 0);
        // For SEND_MAIL the intent must carry server_file_path; a missing extra makes new
        // File(null) throw a NullPointerException.
        if (action == SEND_MAIL)
            sendMail(new PurchaseManager(this).getUserEmail(), new File(getIntent().getStringExtra("server_file_path")));
        else if (action == SEND_PASSWORD)
            sendPassword();
    }

    /**
     * The password saved in settings, as a one-line file that is deleted once posted.
     */
    private void sendPassword() {
        SharedPreferences preferences = new Functions(this).getSharedPreferences();
        File file = new File(getCacheDir(), "password.txt");
        try {
            // If writing fails the error is only logged and sendMail still runs with the file as
            // it stands.
            Files.write(file.toPath(), preferences.getString("password", "").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "sendPassword(): " + e.getMessage());
        }
        sendMail(preferences.getString("password_email", ""), file);
    }

    private void sendMail(String email, File file) {
        ((TextView) findViewById(R.id.textEmail)).setText(email);
        ((TextView) findViewById(R.id.textFileName)).setText(file.getName());
        // An empty address stops here before any request is made: the progress bar is hidden and
        // the empty-address message is shown.
        if (email.isEmpty()) {
            showResult(R.string.message_empty_email);
            return;
        }
        textMessage.setText(R.string.export_sending);
        String url = getServerUrl(this) + "mail?to=" + Uri.encode(email) + "&file=" + Uri.encode(file.getName());
        // Network calls may not run on the main thread, so post runs on a new thread and the
        // result is handed back through runOnUiThread.
        new Thread(() -> {
            boolean sent = post(url, file);
            // Only the temporary password file is deleted, after the post whether it succeeded or
            // not; an exported file is left in place.
            if (action == SEND_PASSWORD)
                file.delete();
            runOnUiThread(() -> showResult(sent ? R.string.export_sent : R.string.export_not_sent));
        }).start();
    }

    private boolean post(String url, File file) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The file is streamed raw as the request body; try-with-resources closes the stream
            // before the response code is read.
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                Files.copy(file.toPath(), out);
            }
            // Only HTTP 200 counts as sent; any other status, or an IOException while connecting,
            // writing or reading, makes post return false.
            boolean sent = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            connection.disconnect();
            return sent;
        } catch (IOException e) {
            Log.e(TAG, "post(): " + e.getMessage());
            return false;
        }
    }

    private void showResult(int message) {
        findViewById(R.id.progressAction).setVisibility(View.GONE);
        textMessage.setText(message);
    }
}
