/*
 * Connects a BillingClient on create, queries the single in-app product "icon_pack", and enables
 * the purchase button only after its details are stored in productIcons. Purchases come back
 * through onPurchasesUpdated, are acknowledged, and only a successful acknowledgement sets
 * has_icons and switches the screen to the bought state. If the pref is already set, that state
 * shows at once, before billing connects.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * Icon store: one icon pack sold through Google Play. A paid pack sets pref "has_icons".
 */
public class ActivityStore extends Activity implements PurchasesUpdatedListener {

    private BillingClient billingClient;
    private ProductDetails productIcons;
    private View buttonPurchase;
    private TextView textMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        textMessage = findViewById(R.id.textMessage);
        buttonPurchase = findViewById(R.id.buttonPurchase);
        // Stays disabled until queryProduct has stored the product details that the click listener
        // uses.
        buttonPurchase.setEnabled(false);
        buttonPurchase.setOnClickListener(view -> billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productIcons).build()))
                .build()));
        findViewById(R.id.imageBack).setOnClickListener(view -> onBackPressed());
        // Shown from the stored pref without waiting for Google Play.
        if (new Functions(this).getSharedPreferences().getBoolean("has_icons", false)) showBought();

        // enablePendingPurchases lets purchases that are not yet paid reach onPurchasesUpdated in
        // the PENDING state, which the loop there skips.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup queries the product; otherwise the purchase button stays
                // disabled.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) queryProduct();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void queryProduct() {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("icon_pack")
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(ImmutableList.of(product)).build(),
                (billingResult, list) -> {
                    // Takes the first product returned, the only one asked for.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.isEmpty()) {
                        productIcons = list.get(0);
                        buttonPurchase.setEnabled(true);
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any result other than OK, including a cancel by the user, shows the same toast and
        // nothing is stored.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(this, R.string.message_purchase_01, Toast.LENGTH_SHORT).show();
            return;
        }
        for (Purchase purchase : purchases) {
            // Only PURCHASED items are acknowledged; PENDING ones are left alone here.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // Acknowledging confirms the purchase to Google Play, which refunds in-app
                // purchases that stay unacknowledged.
                billingClient.acknowledgePurchase(params, result -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Written only after the acknowledgement succeeds. onCreate reads this
                        // pref on later visits.
                        new Functions(this).getSharedPreferences().edit().putBoolean("has_icons", true).apply();
                        showBought();
                    }
                });
            }
        }
    }

    private void showBought() {
        textMessage.setText(R.string.store_bought);
        buttonPurchase.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the activity, so this exit uses fade_in and bottom_out.
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }
}
