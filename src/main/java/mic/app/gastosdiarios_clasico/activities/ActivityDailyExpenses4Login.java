/*
 * Finds the user on the server by email and password or by Google sign-in, then uploads the
 * database while a progress dialog shows the state. The send button runs validate, then
 * requestSearchUser, which calls requestSendDatabase when the server returns a positive user id.
 * The Google path goes through onActivityResult and handleSignInResult into the ButtonGoogleLogin
 * callback, which calls requestSearchUser with an empty password. After a successful upload,
 * today's date is stored so ActivityDailyExpenses4 blocks a second upload that day. The dialog's
 * close button launches the target app's splash activity.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.google.ButtonGoogleLogin;
import mic.app.gastosdiarios_clasico.server.ServerDailyExpenses4;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;

public class ActivityDailyExpenses4Login extends Activity {
    private static final String TAG = "DAILY_EXPENSES_4";
    
    private static final String DE4 = "com.encodemx.gastosdiarios4";
    
    /**
     * Service codes passed to the server so it can tell an email/password lookup from a Google
     * lookup.
     */
    private static final int SERVICE_EMAIL      = 0;
    private static final int SERVICE_GOOGLE     = 1;
    
    /**
     * onActivityResult acts only on results carrying this request code.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1001;
    
    private SharedPreferences preferences;
    /**
     * Captured once in onCreate, so the saved transfer date is the day the screen opened. If the
     * upload finishes after midnight, the earlier date is stored.
     */
    private String dateToday;
    
    private CustomDialog customDialog;
    private ServerDailyExpenses4 serverDailyExpenses4;
    private ButtonGoogleLogin buttonGoogleLogin;
    
    // Progress
    private Dialog dlgProgress;
    /**
     * textMessage, progressAction and buttonClose are assigned only in showDialogProgress; the
     * server callbacks read them, so that dialog must be built before any request.
     */
    private TextView textMessage;
    private ProgressBar progressAction;
    private Button buttonClose;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_expenses_4_login);
        
        Functions functions = new Functions(this);
        customDialog        = new CustomDialog(this);
        serverDailyExpenses4= new ServerDailyExpenses4(this);
        preferences         = functions.getSharedPreferences();
        dateToday           = functions.getDate();
        
        EditText editEmail    = findViewById(R.id.editEmail);
        EditText editPassword = findViewById(R.id.editPassword);
        // Pre-fills the last stored user email, or leaves the field empty if none is saved.
        editEmail.setText(preferences.getString("user_email",""));
        
        // Authentication and access with Google
        buttonGoogleLogin = new ButtonGoogleLogin(this, this , (result, data) -> {
            // On success the Google data is used as the email, and the password is empty; on
            // failure nothing happens.
            if (result) requestSearchUser(data, "", SERVICE_GOOGLE);
        });
                
        findViewById(R.id.imageBack).setOnClickListener(view -> onBackPressed());
        
        findViewById(R.id.buttonSend).setOnClickListener(view -> {
            if (validate(editEmail, editPassword))
                requestSearchUser(editEmail.getText().toString(), editPassword.getText().toString(), SERVICE_EMAIL);
        });
    }
    
    /**
     * Checks the email first, then the password, so only one error shows at a time. If both are
     * empty, only the email field is flagged.
     */
    private boolean validate(EditText email, EditText password){
        String emailValue    = email.getText().toString();
        String passwordValue = password.getText().toString();
        boolean resp    = false;
        
        if (emailValue.isEmpty()) email.setError(getString(R.string.de4_message_error_email));
        else if (passwordValue.isEmpty()) password.setError(getString(R.string.message_attention_08));
            else resp = true;
        
        return resp;
    }
    
    private void requestSearchUser(String email, String password, int service){
        Log.i(TAG, "requestSearchUser()");
        
        Functions functions = new Functions(this);
        
        // Shown before the request because every callback branch dismisses this dialog or writes
        // into its views.
        showDialogProgress(email);
        serverDailyExpenses4.requestSearchUser(email, password, service, (response, found, message)-> {
            // Stops if the activity is finishing, so no dialog is touched after the user has left.
            if (isFinishing()) return; // Validate for exit from the activity
            if (response){
                if (found){
                    // When found, the message carries the user id as text. A value that parses
                    // above zero continues to the upload; anything else is shown as the message in
                    // an attention dialog.
                    int userId = functions.strToInt(message);
                    if (userId > 0) 
                        requestSendDatabase(userId, email);
                    
                    else {
                        customDialog.showDialog(R.string.text_empty, message, R.layout.dialog_attention);
                        dlgProgress.dismiss();
                    }
                }else {
                    customDialog.showDialog(R.string.de4_message_not_found, message, R.layout.dialog_attention);
                    dlgProgress.dismiss();
                }
            }else showMessageFinal(message);
        });
    }
    
    private void requestSendDatabase(int userId, String userEmail){
        Log.i(TAG, "requestSendDatabase(): start");
        
        serverDailyExpenses4.requestSendDatabase(userId, userEmail, (response, message)-> {
            Log.i(TAG, "requestSendDatabase(): response");
            if (isFinishing()) return; // Validate for exit from the activity
            
            // Posts to the main looper and waits 2000 ms after the response before swapping the
            // spinner for the result text and the close button.
            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(() -> {
                progressAction.setVisibility(View.GONE);
                buttonClose.setVisibility(View.VISIBLE);
                
                // The date written here is the value tryToSend in ActivityDailyExpenses4 compares
                // with today.
                if (response){
                    textMessage.setText(R.string.de4_message_uploaded);
                    
                    // Save date for control, the next send must be tomorrow
                    preferences.edit().putString("de4_last_transfer", dateToday).apply();
                    
                }else textMessage.setText(message);
            }, 2000);
        });
    }
    
    /**
     * Starts the target app's splash activity through an explicit component, with the boolean
     * extra "from_database_exported" set. If that activity cannot be found, the exception is only
     * logged.
     */
    private void openDailyExpenses4() {
        Log.i(TAG, "openDailyExpenses4()");
        
        if (isFinishing()) return; // Validate for exit from the activity
            
        try {
            String extraExported = "from_database_exported";// This indicates that you have exported the database
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName(DE4, "com.encodemx.gastosdiarios4.ActivitySplash"));
            intent.putExtra(extraExported, true);
            intent.setType("text/plain");
            startActivity(intent);
        }catch (ActivityNotFoundException e) {
            Log.e(TAG, "error: "+e.getMessage());
        }
    }
    
    /**
     * Replaces the spinner with the message and reveals the close button; the dialog stays open
     * until the user closes it.
     */
    private void showMessageFinal(String message){
        progressAction.setVisibility(View.GONE);
        textMessage.setText(message);
        buttonClose.setVisibility(View.VISIBLE);
    }
    
    /**
     * Creates a new dialog on each call and replaces the view fields used by the callbacks. The
     * close button stays hidden until a result arrives, and pressing it launches the target app
     * whether the upload succeeded or failed.
     */
    private void showDialogProgress(String email){
        dlgProgress = new Dialog(this);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setContentView(R.layout.dialog_connection);
        dlgProgress.setCancelable(true);
        dlgProgress.show();
        
        ImageView imageLogo = dlgProgress.findViewById(R.id.imageLogo);
        TextView textTitle  = dlgProgress.findViewById(R.id.textTitle);
        TextView textEmail  = dlgProgress.findViewById(R.id.textEmail);
        
        imageLogo.setImageResource(R.drawable.icon_daily_expenses_4);
        textTitle.setText(R.string.daily_expenses_4);
        textEmail.setText(email);
        
        progressAction = dlgProgress.findViewById(R.id.progressAction);
        textMessage    = dlgProgress.findViewById(R.id.textMessage);
        TextView textFileName = dlgProgress.findViewById(R.id.textFileName);
        
        textFileName.setVisibility(View.GONE);
        textMessage.setText(R.string.message_progress_05);
        
        buttonClose = dlgProgress.findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        
        buttonClose.setOnClickListener(v -> {
            dlgProgress.dismiss();
            openDailyExpenses4();
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes get only the super call.
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            Log.i(TAG, "REQUEST_CODE_SIGN_IN");
            if (resultCode == Activity.RESULT_OK && data != null) {
                Log.i(TAG, "Signed in successfully!");
                handleSignInResult(data);
            }else {
                Log.i(TAG, "resultCode: " + resultCode);
                // The user sees only a short toast with the raw result code; no retry is started.
                Toast.makeText(this, "requestSignInGoogle -> resultCode: "+resultCode, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * On success the account goes to buttonGoogleLogin.authWithGoogle; a failure is only logged,
     * and no dialog is shown.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
        .addOnSuccessListener(googleSignInAccount -> buttonGoogleLogin.authWithGoogle(googleSignInAccount))
        .addOnFailureListener(e -> Log.e(TAG, "handleSignInResult: "+e.getMessage()));
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the back key through onBackPressed for the right-slide transition and returns
        // false.
        if (keyCode == KeyEvent.KEYCODE_BACK) onBackPressed();
        return false;
    }
}
