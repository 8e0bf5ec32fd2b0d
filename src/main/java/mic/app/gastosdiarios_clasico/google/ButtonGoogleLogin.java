/*
 * Wires the login screen's Google button to Google Sign-In with the email scope requested. It then
 * turns a returned account into a success flag plus email for the listener. Launching and handling
 * the result are split across the button click and authWithGoogle.
 */
package mic.app.gastosdiarios_clasico.google;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import mic.app.gastosdiarios_clasico.R;

/**
 * Google sign-in button of the login screen. The activity receives the result (request 1001) and
 * passes the account to authWithGoogle().
 */
public class ButtonGoogleLogin {

    private static final int REQUEST_CODE_SIGN_IN = 1001;

    private final OnLoginListener listener;

    public ButtonGoogleLogin(Context context, Activity activity, OnLoginListener listener) {
        this.listener = listener;
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // The options are built once, but a new sign-in client is created on each click to get the
        // intent.
        activity.findViewById(R.id.buttonGoogle).setOnClickListener(view ->
                activity.startActivityForResult(GoogleSignIn.getClient(context, options).getSignInIntent(), REQUEST_CODE_SIGN_IN));
    }

    public void authWithGoogle(GoogleSignInAccount account) {
        String email = account.getEmail();
        // Success means only that the account carries an email; data is that email, or null on
        // failure.
        listener.onResult(email != null, email);
    }

    public interface OnLoginListener {
        void onResult(boolean result, String data);
    }
}
