package mic.app.gastosdiarios_clasico.server;

import android.app.Activity;
import android.content.Context;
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
import java.nio.file.Files;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;

/**
 * Requests to the app's server that show their progress. Action 5 sends the export file by e-mail
 * to the user's address.
 */
public class ServerApi extends Activity {
    private static final String TAG = "SERVER_API";
    private static final int SEND_MAIL = 5;
    private TextView textMessage;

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
        if (getIntent().getIntExtra("server_action", 0) == SEND_MAIL)
            sendMail(new File(getIntent().getStringExtra("server_file_path")));
    }

    private void sendMail(File file) {
        String email = new PurchaseManager(this).getUserEmail();
        ((TextView) findViewById(R.id.textEmail)).setText(email);
        ((TextView) findViewById(R.id.textFileName)).setText(file.getName());
        if (email.isEmpty()) {
            showResult(R.string.message_empty_email);
            return;
        }
        textMessage.setText(R.string.export_sending);
        String url = getServerUrl(this) + "mail?to=" + Uri.encode(email) + "&file=" + Uri.encode(file.getName());
        new Thread(() -> {
            boolean sent = post(url, file);
            runOnUiThread(() -> showResult(sent ? R.string.export_sent : R.string.export_not_sent));
        }).start();
    }

    private boolean post(String url, File file) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                Files.copy(file.toPath(), out);
            }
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
