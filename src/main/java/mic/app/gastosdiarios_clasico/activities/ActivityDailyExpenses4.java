/*
 * Guides the user through three steps toward the app whose package is held in DE4: open its store
 * listing, launch it if installed, and upload data through the login screen. The upload step is
 * limited to once per day. tryToSend compares the date saved under "de4_last_transfer" with
 * today's date from functions.getDate(). ActivityDailyExpenses4Login writes that key, using the
 * same getDate() format, after a successful upload.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;

public class ActivityDailyExpenses4 extends Activity {
    private static final String TAG = "DAILY_EXPENSES_4";
    
    /**
     * Package name of the target app, used both to build the store links and to look up its launch
     * intent.
     */
    private static final String DE4 = "com.encodemx.gastosdiarios4";
    
    private CustomDialog customDialog;
    private SharedPreferences preferences;
    private Functions functions;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_expenses_4);
        customDialog = new CustomDialog(this);
        functions  	 = new Functions(this);
        preferences  = functions.getSharedPreferences();
        
        TextView textVersion = findViewById(R.id.textVersion);
        String text = getString(R.string.database_version) + " " + functions.getAppVersion();
        textVersion.setText(text);
                
        findViewById(R.id.imageBack).setOnClickListener(v ->  onBackPressed());
        
        findViewById(R.id.buttonStep01).setOnClickListener(v -> openGooglePlay());
        findViewById(R.id.buttonStep02).setOnClickListener(v -> openDailyExpenses4());
        findViewById(R.id.buttonStep03).setOnClickListener(v -> tryToSend());
    }
    
    private void tryToSend(){
        // Returns "" when no upload was ever recorded, so the login screen opens unless the stored
        // string matches today's date exactly.
        String dateLastTransfer = preferences.getString("de4_last_transfer", "");
        String dateToday = functions.getDate();
        if (!dateToday.equals(dateLastTransfer)){
            startActivityLogin();
        }
        else {
            String message = getString(R.string.de4_message_try_tomorrow);
            customDialog.showDialog(R.string.de4_message_uploaded, message, R.layout.dialog_information);
        }
    }
    
    private void openGooglePlay(){
        try {
            // The market: scheme is opened by a store app; if no activity handles it, the catch
            // falls back to the web listing for the same package id.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+DE4)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+DE4)));
        }
    }
    
    private void openDailyExpenses4(){
        Log.i(TAG, "openDailyExpenses4()");
        
        try {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity, which leads to the attention dialog below.
            Intent intent = getPackageManager().getLaunchIntentForPackage(DE4);
            if (intent != null){
                intent.setType("text/plain");
                startActivity(intent);
            }else {
                customDialog.showDialog(R.string.de4_message_error_01, "", R.layout.dialog_attention);
                Log.i(TAG, "Package not found: "+DE4);
            }
        }catch (ActivityNotFoundException e) {
            Log.e(TAG, "error: "+e.getMessage());
        }
    }
    
    private void startActivityLogin(){
        Intent intent = new Intent(this, ActivityDailyExpenses4Login.class);
        startActivity(intent);
        // Slides left on the way in; onBackPressed uses the right_* pair for the reverse motion.
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through onBackPressed so the reverse slide is applied; returning false
        // reports the event as not consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) onBackPressed();
        return false;
    }
}
