/*
 * Shows the license screen and runs the one-time in-app license purchase through Google Play
 * Billing, using Google Sign-In to get the user's email first. onCreate draws the licensed or
 * unlicensed state from PurchaseManager and opens a billing connection, which then queries the
 * single product. The purchase button signs in if no email is stored and then launches the billing
 * flow; onPurchasesUpdated acknowledges each purchased item, and insertOnServer records the
 * license both locally and on the server. The restore button signs in with restorePurchase set, so
 * onActivityResult calls searchOnServer instead of the billing flow. Every billing request goes
 * through executeServiceRequest, which reconnects when isServiceConnected is false.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.common.collect.ImmutableList;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.RequestLicense;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Implements PurchasesUpdatedListener because startGooglePlayConnection builds billingClient with
 * setListener(this), so every billing flow result arrives in onPurchasesUpdated.
 */
public class ActivityLicensePurchase extends Activity implements PurchasesUpdatedListener {

    private static final String TAG = "LICENSE_PURCHASE";

    /**
     * Request code passed to startActivityForResult in signInGoogle and matched in
     * onActivityResult; a result with any other code only dismisses the progress dialog.
     */
    private static final int REQUEST_SIGN_GOOGLE = 1002;

    /**
     * Rebuilt on every startGooglePlayConnection call, so a reconnect replaces the previous client
     * instance rather than restarting it.
     */
    private BillingClient billingClient;

    private LinearLayout layoutContentBottom;
    private Button buttonPurchase;
    private TextView textOrderId;

    /**
     * Created only in showDialogProgress, so it stays null until the first sign-in;
     * dismissProgress checks for null before dismissing.
     */
    private ProgressDialog progressDialog;
    private CustomDialog customDialog;
    private PurchaseManager purchaseManager;
    private Functions functions;

    // Product's details
    private ProductDetails productDetailsLicense = null;

    /**
     * Set true only when billing setup returns OK and set false on disconnect; a failed setup
     * leaves it unchanged. executeServiceRequest reads it to decide whether to run a request now
     * or reconnect first.
     */
    private boolean isServiceConnected = false;
    /**
     * Picks the branch onActivityResult takes after sign-in: true (set by the restore button)
     * leads to searchOnServer, false (set by startPurchase) leads to the billing flow.
     */
    private boolean restorePurchase = false;

    /**
     * Tap count for the seal image. Starting at 1, taps raise it to 2, 3, 4 and 5, and the fifth
     * tap fires consumePurchaseOnGooglePlay. It then jumps to 100, so later taps only count
     * upward.
     */
    private int counter = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_purchase);

        functions = new Functions(this);
        customDialog = new CustomDialog(this);
        purchaseManager = new PurchaseManager(this);

        Theme theme = new Theme(this, findViewById(android.R.id.content));

        layoutContentBottom = findViewById(R.id.layoutContentBottom);
        theme.setTextView(R.id.text13);
        theme.setTextView(R.id.text14);
        theme.setTextView(R.id.text15);
        theme.setTextView(R.id.text16);
        theme.setTextView(R.id.text17);
        theme.setTextView(R.id.text18);
        theme.setTextView(R.id.text19);
        theme.setTextView(R.id.text20);
        theme.setTextView(R.id.text21);
        theme.setTextView(R.id.text22);
        theme.setTextView(R.id.text23);

        textOrderId = theme.setTextView(R.id.textOrderId);
        buttonPurchase = findViewById(R.id.buttonPurchase);
        // A tap only starts a purchase if productDetailsLicense has already been filled by the
        // product query started at the end of onCreate.
        buttonPurchase.setOnClickListener(v -> startPurchase());

        View imageSeal = findViewById(R.id.imageSeal);
        imageSeal.setOnClickListener(v -> consumePurchase());

        Button buttonGoogle = findViewById(R.id.buttonGoogle);
        Button buttonHuawei = findViewById(R.id.buttonHuawei);
        buttonHuawei.setVisibility(View.GONE);

        // The flag is set before sign-in because onActivityResult reads it only after the sign-in
        // activity returns.
        buttonGoogle.setOnClickListener(v -> {
            restorePurchase = true;
            signInGoogle();
        });

        // The first screen state comes from the locally stored flag. The connection started next
        // runs queryGooglePlayProducts once setup succeeds.
        boolean isLicensed = purchaseManager.isLicensed();
        updateMessagePurchased(isLicensed);
        startGooglePlayConnection(this::queryGooglePlayProducts);
    }
    // -------------------------------------------------------
    private void updateMessagePurchased(boolean status) {
        TextView textMessagePurchased = findViewById(R.id.textMessagePurchased);
        if (status) {
            textMessagePurchased.setVisibility(View.VISIBLE);
            layoutContentBottom.setVisibility(View.GONE);
            buttonPurchase.setVisibility(View.GONE);

            // Current order Id
            String orderId = purchaseManager.getOrderId();
            // An empty stored order Id leaves textOrderId untouched. The stored value is only set
            // by insertOnServer from a Play purchase.
            if (! orderId.isEmpty()) {
                textOrderId.setVisibility(View.VISIBLE);
                textOrderId.setText(orderId);
            }
        } else {
            textMessagePurchased.setVisibility(View.GONE);
            layoutContentBottom.setVisibility(View.VISIBLE);
            buttonPurchase.setVisibility(View.VISIBLE);
        }
    }
    // -------------------------------------------------------
    private void searchOnServer() {
        String email = purchaseManager.getUserEmail();
        Log.i(TAG, "searchOnServer(): " + email);

        RequestLicense requestLicense = new RequestLicense(this, true);
        requestLicense.search(email, isFound -> {
            // Posting to a Handler on the main looper keeps the view and dialog work below on the
            // UI thread.
            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(() -> {
                if (isFound) {
                    updateMessagePurchased(true);
                    showDialogAlreadyOwner();
                } else {
                    doSomething(email);
                }
            }, 1000);
        });
    }
    // -------------------------------------------------------
    private void doSomething(String email) {
        Functions functions = new Functions(this);
        if (functions.existPackageLicence()) {
            if (functions.licenseVersion("1.6.20") || functions.licenseVersion("1.6.21") ||
                    functions.licenseVersion("1.6.22") || functions.licenseVersion("1.6.23") ||
                    functions.licenseVersion("1.6.24") || functions.licenseVersion("1.6.25")) {
                // Start Activity License Register
                Intent intent = new Intent(this, ActivityLicenseRegister.class);
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
            }
        } else {
            // None register found.
            showDialogNotFound(email);
        }
    }
    // -------------------------------------------------------
    private void insertOnServer(String orderId) {
        Log.i(TAG, "insertOnServer()");
        // Save Google Orden Id on local register
        purchaseManager.setLicense(true);
        purchaseManager.setInAppLicense(true);
        purchaseManager.setBuyLicenseOnce(true);
        purchaseManager.setOrderId(orderId);
        purchaseManager.setStore("1");

        // Records are presented in P.R.O. version
        functions.setScreenPRO(true);

        String email = purchaseManager.getUserEmail();
        RequestLicense requestLicense = new RequestLicense(this, true);
        requestLicense.insert(email, "1", orderId, isSuccess -> {
            Log.i(TAG, "new RequestLicense().insert(): " + isSuccess);
            purchaseManager.setSavedOnServer(isSuccess);
            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(() -> {
                updateMessagePurchased(true);
                showDialogThanks();
            }, 1000);
        });
    }
    // -------------------------------------------------------
    private void startPurchase() {
        Log.i(TAG, "startPurchase()");
        String email = purchaseManager.getUserEmail();

        if (email.isEmpty()) {
            restorePurchase = false;
            signInGoogle();
        } else {
            startGooglePlayPurchase();
        }
    }
    // -----------------------------------------
    private void restoreInAppLicense() {
        Log.i(TAG, "restoreInAppLicense()");
        functions.setScreenPRO(true);
        purchaseManager.setInAppLicense(true);
        purchaseManager.setLicense(true);

        showDialogAlreadyOwner();
        String userEmail = purchaseManager.getUserEmail();
        RequestLicense requestLicenseA = new RequestLicense(this, false);
        requestLicenseA.search(userEmail, isFound -> {
            if (isFound) {
                Log.i(TAG, "License is restored!");
            }
        });
    }
    // ---------------------------------------------------------------------------------------------
    private void consumePurchase() {
        if (counter == 5) {
            consumePurchaseOnGooglePlay();
            counter = 100;
        } else {
            counter++;
        }
    }
    // ------------------------------------------
    private void showDialogProgress() {
        // Stays visible through sign-in until onActivityResult or onPurchasesUpdated calls
        // dismissProgress.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.message_progress_07);
        progressDialog.setMessage(getString(R.string.message_progress_05));
        progressDialog.show();
    }
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        Log.i(TAG, "onPointerCaptureChanged()");
    }
    // ---------------------------------------------------------------------------------------------
    private void showDialogThanks() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_purchased, false);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(dialogInterface -> finish());

        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        TextView textEmail = customDialog.setTextDialog(R.id.textEmail);
        textEmail.setText(purchaseManager.getUserEmail());

        Button buttonOk = customDialog.setButtonDialog(R.id.buttonClose);
        buttonOk.setOnClickListener(view -> dialog.dismiss());
    }
    // ---------------------------------------------------------------------------------------------
    private void showDialogAlreadyOwner() {
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(() -> {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_information, false);
            dialog.setCancelable(false);
            dialog.setOnDismissListener(dialogInterface -> finish());

            TextView textLine1 = customDialog.setTextDialog(R.id.textLine1);
            TextView textLine2 = customDialog.setTextDialog(R.id.textLine2);
            Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);

            textLine1.setText(R.string.promo_bought_01);
            textLine2.setText(R.string.promo_bought_02);
            buttonOk.setText(R.string.button_ok);
            buttonOk.setOnClickListener(view -> dialog.dismiss());
        }, 500);
    }
    // ---------------------------------------------------------------------------------------------
    private void showDialogNotFound(String email) {
        String message = getString(R.string.message_not_found_email) + "\n" + email;
        String version = getString(R.string.message_for_version) + "2";
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_not_found, false);
        dialog.setCancelable(false);

        TextView textLine1 = customDialog.setTextDialog(R.id.textLine1);
        TextView textLine2 = customDialog.setTextDialog(R.id.textLine2);
        customDialog.setTextDialog(R.id.textLine3);

        // Looked up on the dialog directly rather than through customDialog, and only given the
        // click handler that opens the article.
        TextView textOpenArticle = dialog.findViewById(R.id.textOpenArticle);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);

        textLine1.setText(message);
        textLine2.setText(version);
        textOpenArticle.setOnClickListener(view -> openArticle());
        buttonOk.setText(R.string.button_ok);
        buttonOk.setOnClickListener(view -> dialog.dismiss());
    }
    // ----------------------------------
    private void openArticle() {
        try {
            String language = ActivityLicensePurchase.this.getString(R.string.language);
            String website = ActivityLicensePurchase.this.getString(R.string.website);

            String urlEn;
            String urlEs = "license-register-v3/";
            String urlPt = "license-register-v3/?lang=pt-br";
            if (language.equals("spanish")) {
                urlEn = urlEs;
            } else if (language.equals("portuguese")) {
                urlEn = urlPt;
            } else {
                // English and others
                urlEn = "license-register-v3/?lang=en";
            }

            Uri uri = Uri.parse("https://" + website + "/" + urlEn);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ActivityLicensePurchase.this.startActivity(intent);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(ActivityLicensePurchase.this, R.string.message_attention_35, Toast.LENGTH_LONG).show();
            Log.e(TAG, "error: " + error.getMessage());
        }
    }
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // The exit animation is applied after the default back handling has finished the activity.
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }
    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on key down by calling onBackPressed; every key, back included, returns
        // false.
        if (keyCode == KeyEvent.KEYCODE_BACK) onBackPressed();
        return false;
    }
    // *********************************************************************************************
    //                                        Google Play
    // *********************************************************************************************
    // -------------------------------------
    private void startGooglePlayConnection(Runnable runnable) {
        Log.i(TAG, "startGooglePlayConnection()");

        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    Log.i(TAG, "BillingClient is ready.");

                    // Execute instruction after connect to Google Play
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }
            // Only clears the flag, so the next executeServiceRequest rebuilds the client and
            // passes its request to the new connection.
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request
                isServiceConnected = false;
                Log.i(TAG, "Try to restart the connection on the next request to " +
                        "Google Play by calling the startConnection() method.");
            }
        });
    }
    // -------------------------------------
    private void executeServiceRequest(Runnable runnable) {
        Log.i(TAG, "executeServiceRequest()");
        if (isServiceConnected) {
            runnable.run();
        } else {
            startGooglePlayConnection(runnable);
        }
    }
    // -------------------------------------
    private void queryGooglePlayProducts() {
        Log.i(TAG, "queryGooglePlayProducts()");
        Runnable queryProducts = () -> billingClient.queryProductDetailsAsync(getQueryParams(), (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (!skuDetailsList.isEmpty()) {
                    productDetailsLicense = skuDetailsList.get(0);
                } else {
                    Log.e(TAG, "queryGooglePlayProducts: skuDetailsList is empty!");
                }
            } else {
                Log.i(TAG, "Failed to access inventory: " + billingResult);
            }
        });

        executeServiceRequest(queryProducts);
    }
    // -------------------------------------
    private QueryProductDetailsParams getQueryParams() {
        QueryProductDetailsParams.Product product1 = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("daily_expenses_license")
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        return QueryProductDetailsParams.newBuilder()
                .setProductList(ImmutableList.of(product1))
                .build();
    }
    // -------------------------------------
    private void startGooglePlayPurchase() {
        Log.i(TAG, "startGooglePlayPurchase()");
        if (productDetailsLicense != null) {
            billingGooglePlayFlow();
        } else {
            Log.i(TAG, "skuDetails is null.");
        }
    }
    // -------------------------------------
    private void billingGooglePlayFlow() {
        Log.i(TAG, "billingGooglePlayFlow()");
        Log.i(TAG, "productDetailsLicense: " + productDetailsLicense);

        BillingFlowParams.ProductDetailsParams productDetailsParamsList =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetailsLicense)
                        .build();

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(ImmutableList.of(productDetailsParamsList))
                .build();

        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * The progress dialog is dismissed before the result is checked. OK leads to acknowledgment, a
     * user cancel shows a toast, already-owned restores the license locally, and any other code
     * shows an error dialog with the number.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.i(TAG, "onPurchasesUpdated() -> Google Play");
        dismissProgress();
        int responseCode = billingResult.getResponseCode();
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                handleGooglePlayPurchases(purchases);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "User cancelled the purchase flow.");
                Toast.makeText(this, R.string.message_purchase_01, Toast.LENGTH_SHORT).show();
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                restoreInAppLicense();
                break;
            default:
                Log.w(TAG, "responseCode: " + responseCode);
                showDialogMessageError("responseCode: " + responseCode);
                break;
        }
    }
    // -------------------------------------
    private void handleGooglePlayPurchases(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Acknowledge purchases
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    Log.i(TAG, "Purchase successful! (" + purchase.getOrderId() + ")");
                                    insertOnServer(purchase.getOrderId());
                                }
                            });
                }
            }
        }
    }
    // -------------------------------------
    private void consumePurchaseOnGooglePlay() {
        Log.i(TAG, "consumePurchaseOnGooglePlay()");
        Toast.makeText(this, "consumePurchaseOnGooglePlay()", Toast.LENGTH_SHORT).show();
        String token = "PURCHASE_TOKEN_PLACEHOLDER";
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder().setPurchaseToken(token).build();

        billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
            purchaseManager.setUserEmail("");
            purchaseManager.setLicense(false);
            functions.setScreenPRO(false);

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, "daily_expenses_license: is consumed!");
            } else {
                Log.i(TAG, "responseCode: " + billingResult.getResponseCode());
            }
        });
    }
    // *********************************************************************************************
    //                                           Google
    // *********************************************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent nullableIntent) {
        super.onActivityResult(requestCode, resultCode, nullableIntent);
        dismissProgress();
        if (requestCode == REQUEST_SIGN_GOOGLE) {
            dismissProgress();
            if (resultCode == Activity.RESULT_OK) {
                Task<GoogleSignInAccount> task =
                        GoogleSignIn.getSignedInAccountFromIntent(nullableIntent);
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    if (account != null) {
                        String email = account.getEmail();
                        purchaseManager.setUserEmail(email);
                        if (restorePurchase) {
                            searchOnServer();
                        } else {
                            // Go to biling flow on Google Play
                            startGooglePlayPurchase();
                        }
                    } else {
                        showDialogMessageError(getString(R.string.message_empty_email));
                    }
                } catch (ApiException error) {
                    Log.e(TAG, "onActivityResult(): " + error.getMessage());
                    Toast.makeText(this, "onActivityResult(): " + error.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "onActivityResult() -> resultCode: " + resultCode, Toast.LENGTH_SHORT).show();
            }
        }
    }
    // -------------------------------------
    private void showDialogMessageError(String message) {
        customDialog.showDialog(R.string.message_error_try_again, message, R.layout.dialog_attention);
        dismissProgress();
    }
    // ---------------------------
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    // -------------------------------------
    private void signInGoogle() {
        Log.i(TAG, "signInWithGoogle()");
        showDialogProgress();

        GoogleSignInOptions signInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        GoogleSignInClient signInClient = GoogleSignIn.getClient(this, signInOptions);
        Intent signIntent = signInClient.getSignInIntent();
        startActivityForResult(signIntent, REQUEST_SIGN_GOOGLE);
    }
}
