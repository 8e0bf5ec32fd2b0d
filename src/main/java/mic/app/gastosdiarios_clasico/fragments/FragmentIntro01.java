/*
 * An intro screen that lets the user pick a default currency and sign in with Google to look up a
 * purchased license by email. When the view is built, it seeds the currency table if it is empty
 * and applies USD. Tapping the currency label opens a list dialog that feeds the chosen ISO code
 * to setCurrency. The Google button shows a progress dialog and launches the sign-in intent. The
 * launcher callback dismisses that dialog and passes the account email to searchOnServer, which
 * either switches the screen to the licensed state or falls back to doSomething to check for an
 * installed license package or report that nothing was found.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityLicenseRegister;
import mic.app.gastosdiarios_clasico.adapters.AdapterCurrencies;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelCurrency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.RequestLicense;

public class FragmentIntro01 extends Fragment {

    private final static String TAG = "FRAGMENT_INTRO";

    /**
     * Captured in onAttach and used by every helper, so none of them can run before the fragment
     * is attached.
     */
    private Context context;
    private Database database;
    private Functions functions;
    private CustomDialog customDialog;
    /**
     * Stays null until the first sign-in attempt, which is why dismissProgress checks for null.
     */
    private ProgressDialog progressDialog;
    private TextView spinnerCurrency, textEmail, textMessage01, textMessage02;
    private Button buttonGoogle, buttonHuawei;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_intro_01, container, false);

        customDialog = new CustomDialog(context);

        database = new Database(context);
        functions = new Functions(context);

        // Runs before setCurrency at the end of this method, which works through the same database
        // object.
        if (database.isTableEmpty("table_currencies")) {
            database.createCurrencies();
        }

        spinnerCurrency = view.findViewById(R.id.spinnerCurrency);
        spinnerCurrency.setOnClickListener(v -> showDialogCurrencies());

        buttonGoogle = view.findViewById(R.id.buttonGoogle);
        buttonHuawei = view.findViewById(R.id.buttonHuawei);

        textMessage01 = view.findViewById(R.id.textMessage01);
        textMessage02 = view.findViewById(R.id.textMessage02);

        textEmail = view.findViewById(R.id.textEmail);
        // The email label and the Huawei button start hidden; only a found license makes the email
        // visible again.
        textEmail.setVisibility(View.GONE);

        buttonHuawei.setVisibility(View.GONE);

        buttonGoogle.setOnClickListener(v -> signInGoogle());

        // Every new view resets the selection to USD, replacing any earlier choice.
        setCurrency("USD");

        return view;
    }

    private void showDialogCurrencies() {
        // Uses its own CustomDialog instance, separate from the field that the license dialogs
        // use.
        CustomDialog customDialog = new CustomDialog(context);

        List<ModelCurrency> rowsListCurrencies = database.getListRowCurrencies("USD");
        Dialog dialogCurrencies = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listViewCurrencies = customDialog.setListViewDialog(R.id.listView);
        listViewCurrencies.setAdapter(new AdapterCurrencies(context, rowsListCurrencies));
        // The position indexes the same list given to the adapter, so a tap maps straight to that
        // row's ISO code.
        listViewCurrencies.setOnItemClickListener((parent, view, position, id) -> {
            setCurrency(rowsListCurrencies.get(position).getIsoCode());
            dialogCurrencies.dismiss();
        });
    }

    private void setCurrency(String currency) {
        // Clears the previous selection before storing the new code; the label is set last so it
        // shows the code just written.
        database.unSelectAllCurrencies();
        database.updateCurrencyAccounts(currency);
        // Set new ISO Code
        database.setISOCode(currency);
        // Set text of current currency code
        spinnerCurrency.setText(currency);
    }

    private void searchOnServer(String email) {
        PurchaseManager purchaseManager = new PurchaseManager(context);
        // The email is stored before the lookup, so it is kept whether or not a license is found.
        purchaseManager.setUserEmail(email);
        Log.i(TAG, "searchOnServer(): " + email);

        // On true, the intro texts switch to the purchased state and both sign-in buttons are
        // hidden so sign-in cannot be started again; on false, control passes to doSomething.
        new RequestLicense(context, true).search(email, isFound -> {
            if (isFound) {
                textMessage01.setText(R.string.promo_bought_02);
                textMessage02.setText(R.string.message_success_02);
                textEmail.setText(email);
                textEmail.setVisibility(View.VISIBLE);
                buttonGoogle.setVisibility(View.GONE);
                buttonHuawei.setVisibility(View.GONE);
                // Activate the PRO version
                functions.setScreenPRO(true);
                showDialogFound(email);
            } else {
                doSomething(email);
            }
        });
    }

    /**
     * Runs only after the server search fails. With the license package installed at 1.6.22 it
     * opens ActivityLicenseRegister; at 1.6.19 nothing is shown at all. With no package installed,
     * the not-found dialog appears.
     */
    private void doSomething(String email) {
        Functions mFunctions = new Functions(context);

        // If the license package is installed
        if (mFunctions.existPackageLicence()) {
            // Check version of license version
            if (mFunctions.licenseVersion("1.6.20")
                    || mFunctions.licenseVersion("1.6.21")
                    || mFunctions.licenseVersion("1.6.22")
                    || mFunctions.licenseVersion("1.6.23")
                    || mFunctions.licenseVersion("1.6.24")
                    || mFunctions.licenseVersion("1.6.25")
            ) {
                // The cast relies on the attach context being the host Activity, and
                // overridePendingTransition must follow startActivity to affect that transition.
                Activity activity = (Activity) context;
                Intent sendIntent = new Intent(activity, ActivityLicenseRegister.class);
                startActivity(sendIntent);
                activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
            }
        } else {
            showDialogNotFound(email);
        }
    }

    private void showDialogFound(String email) {
        // Not cancelable, so only the close button dismisses it; text1 and text2 are bound but
        // keep their layout text.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_purchased, false);
        dialog.setCancelable(false);

        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        TextView textEmailDialog = customDialog.setTextDialog(R.id.textEmail);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonClose);

        String emailText = email;

        textEmailDialog.setText(emailText);

        buttonOk.setOnClickListener(v -> dialog.dismiss());
    }

    private void showDialogNotFound(String email) {
        // Builds three lines: the not-found text, the email searched, and the version text with
        // the digit 2 appended.
        String message = getString(R.string.message_not_found_email) + "\n"
                + email + "\n"
                + getString(R.string.message_for_version) + "2";

        String message02 = getString(R.string.license_text_help) + "\n" + getString(R.string.support_email);

        // Also made non-cancelable, so the user has to press OK to close it.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_attention, false);
        dialog.setCancelable(false);

        TextView textLine01 = customDialog.setTextDialog(R.id.textLine1);
        TextView textLine02 = customDialog.setTextDialog(R.id.textLine2);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);

        textLine01.setText(message);
        textLine02.setText(message02);
        buttonOk.setText(R.string.button_ok);

        buttonOk.setOnClickListener(v -> dialog.dismiss());
    }

    private void showDialogProgress() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.message_progress_07);
        progressDialog.setMessage(getString(R.string.message_progress_05));
        progressDialog.show();
    }

    private void dismissProgress() {
        // Guards against a dismiss before any progress dialog has been created.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void showDialogMessageError(String error) {
        // Also clears the progress dialog, so an error never leaves the spinner on screen.
        customDialog.showDialog(R.string.message_error_try_again, error, R.layout.dialog_attention);
        dismissProgress();
    }

    private void signInGoogle() {
        Log.i(TAG, "signInWithGoogle()");

        // Shown before the sign-in intent starts; the result callback dismisses it first, whatever
        // the outcome.
        showDialogProgress();

        // requestEmail is needed so the returned account carries the email that searchOnServer
        // looks up.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, gso);
        requestSignInGoogle.launch(googleSignInClient.getSignInIntent());
    }

    /**
     * Registered in a field initializer, which satisfies the rule that result launchers must be
     * registered before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> requestSignInGoogle = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                dismissProgress();
                // Any non-OK result, such as a cancelled sign-in, only clears the progress dialog
                // and does nothing else.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                    try {
                        // getResult throws ApiException when sign-in failed; the catch below logs
                        // the message and shows it in a toast instead of an error dialog.
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        if (account != null) {
                            searchOnServer(account.getEmail());
                        } else {
                            showDialogMessageError(getString(R.string.message_empty_email));
                        }
                    } catch (ApiException e) {
                        // The ApiException status code indicates the detailed failure reason.
                        // Please refer to the GoogleSignInStatusCodes class reference for more information.
                        Log.e(TAG, "onActivityResult(): " + e.getMessage());
                        Toast.makeText(context, "onActivityResult(): " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
}
