package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Links (stores the access token of the account, pref "dropbox_access_token", which DropboxV2
 * sends) and unlinks the cloud storage account. The sign-in that hands out the token is not part
 * of the app: the token is pasted here.
 */
public class ActivityDropboxSettings extends Activity {

    private SharedPreferences preferences;
    private TextView textStatus;
    private EditText editToken;
    private Button buttonLink, buttonUnlink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox_settings);

        preferences = new Functions(this).getSharedPreferences();
        Theme theme = new Theme(this, findViewById(android.R.id.content));

        theme.setLayoutMain(R.id.layoutMain);
        theme.setToolbarTitle(R.id.textTitle);
        textStatus = theme.setTextView(R.id.textStatus);
        editToken = theme.setEditText(R.id.editToken);
        buttonLink = theme.setButton(R.id.buttonLink);
        buttonUnlink = theme.setButton(R.id.buttonUnlink);

        buttonLink.setOnClickListener(v -> link());
        buttonUnlink.setOnClickListener(v -> {
            preferences.edit().remove("dropbox_access_token").apply();
            updateViews();
        });
        updateViews();
    }

    private void link() {
        String token = editToken.getText().toString().trim();
        if (token.isEmpty()) {
            new CustomDialog(this).showDialog(R.string.dropbox_not_linked, "", R.layout.dialog_attention);
            return;
        }
        preferences.edit().putString("dropbox_access_token", token).apply();
        editToken.setText("");
        // An export waiting for the link (pref "dropbox_continue") runs again when its list resumes.
        if (preferences.getBoolean("dropbox_continue", false)) finish();
        else updateViews();
    }

    private void updateViews() {
        boolean linked = !preferences.getString("dropbox_access_token", "").isEmpty();
        textStatus.setText(linked ? R.string.dropbox_linked : R.string.dropbox_not_linked);
        editToken.setVisibility(linked ? View.GONE : View.VISIBLE);
        buttonLink.setVisibility(linked ? View.GONE : View.VISIBLE);
        buttonUnlink.setVisibility(linked ? View.VISIBLE : View.GONE);
    }
}
