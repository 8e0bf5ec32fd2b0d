/*
 * Shows the license-register screen, which either invites the user to open the license package
 * named in startAppLicense or confirms a registration that package sends back. onCreate wires the
 * open button and the support-email link, then searchIntent looks at the launching Intent. When
 * that Intent carries an EXTRA_TEXT string, the screen stores it as the user email, sets the APK
 * and general license flags, switches its texts to a success message and rebinds the button to
 * return to ActivityMain. startAppLicense starts the other package with ACTION_SEND and closes
 * this screen, while showDialogEmail and sendEmail build a support message with device info
 * appended.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;

public class ActivityLicenseRegister extends Activity {

    private static final String TAG = "LICENSE_REGISTER";

    private Functions functions;

    /**
     * Kept as a field so searchIntent can change its label and replace the click listener set in
     * onCreate.
     */
    private Button buttonOpenLicense;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_register);

        functions = new Functions(this);

        buttonOpenLicense = findViewById(R.id.buttonOpenLicense);
        buttonOpenLicense.setOnClickListener(v -> startAppLicense());

        TextView textEmail = findViewById(R.id.textEmail);
        textEmail.setOnClickListener(view -> showDialogEmail());

        TextView textAppVersion = findViewById(R.id.textAppVersion);
        textAppVersion.setText(functions.getAppVersion());

        searchIntent();
    }
    // ----------------------------------
    private void searchIntent() {
        Log.i(TAG, "searchIntent()");

        Intent intent = getIntent();
        String action = intent.getAction();
        Log.i(TAG, "action: " + action);

        String extraText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (extraText != null) {
            PurchaseManager purchaseManager = new PurchaseManager(this);
            purchaseManager.setUserEmail(extraText);
            purchaseManager.setApkLicense(true);
            purchaseManager.setLicense(true);
            functions.setScreenPRO(true);

            String message01 = getString(R.string.message_found_01) + " " + extraText;
            // The literal " 2" is appended to the text.
            String message02 = getString(R.string.message_found_02) + " 2";
            String message03 = getString(R.string.message_success_01);

            TextView textTitle = findViewById(R.id.textTitle);
            TextView textMessage01 = findViewById(R.id.textMessage01);
            TextView textMessage02 = findViewById(R.id.textMessage02);
            TextView textMessage03 = findViewById(R.id.textMessage03);
            TextView textMessage04 = findViewById(R.id.textMessage04);

            textTitle.setText(R.string.title_success);
            textMessage01.setText(message01);
            textMessage02.setText(message02);
            textMessage03.setText(message03);
            textMessage04.setVisibility(View.GONE);

            buttonOpenLicense.setText(R.string.button_back);
            buttonOpenLicense.setOnClickListener(view -> startActivityMain());
        }
    }
    // -------------------------------------------------------
    private void startActivityMain() {
        Intent intent = new Intent(this, ActivityMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    // -------------------------------------------------------
    private void startAppLicense() {
        String packageName = "mic.app.gastosdiarios_licencia";
        PackageManager manager = getPackageManager();

        Intent intent = manager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, true);
            intent.putExtra("app_version", "2");
            intent.setType("text/plain");
            startActivity(intent);
            finish();
        } else {
            Log.i(TAG, "Package not found: " + packageName);
        }
    }
    // ---------------------------------------------------------------------------------------------
    private void showDialogEmail() {
        CustomDialog customDialog = new CustomDialog(this);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_send_mail, true);

        customDialog.setTextDialog(R.id.textTitle);
        customDialog.setTextDialog(R.id.textSendTo);

        View layoutSubject = dialog.findViewById(R.id.layoutSubject);
        layoutSubject.setVisibility(View.GONE);

        EditText editSendTo = customDialog.setEditDialog(R.id.editSendTo);
        EditText editBody = dialog.findViewById(R.id.editBody);
        Button buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        editSendTo.setText(R.string.support_email);
        editSendTo.setEnabled(false);

        buttonSend.setEnabled(false);
        editBody.addTextChangedListener(functions.getWatcher(editBody, buttonSend));
        buttonSend.setOnClickListener(view -> {
            sendEmail(editBody);
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }
    // --------------------------------------
    private void sendEmail(EditText body) {
        String message = body.getText().toString();
        String messageFinal = message + "\n \n" + functions.getDeviceInfo();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, functions.getAppNameAndVersion());
        intent.putExtra(Intent.EXTRA_TEXT, messageFinal);
        intent.setType("message/rfc822");

        Intent chooser = Intent.createChooser(intent, getString(R.string.app_name));
        ActivityLicenseRegister.this.startActivity(chooser);
    }
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }
    // -------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) onBackPressed();
        return false;
    }
}
