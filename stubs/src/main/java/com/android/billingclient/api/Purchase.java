// Stand-in for Google Play Billing (com.android.billingclient:billing): Purchase.
package com.android.billingclient.api;

public class Purchase {

    /**
     * Only PURCHASED is defined; Play Billing also has pending and unspecified states.
     */
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final int purchaseState;
    private final String purchaseToken;
    private final String orderId;

    Purchase(int purchaseState, String purchaseToken, String orderId) {
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }
}
