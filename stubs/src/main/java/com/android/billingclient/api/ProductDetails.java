// Stand-in for Google Play Billing (com.android.billingclient:billing): ProductDetails.
package com.android.billingclient.api;

/**
 * There are no getters here; Play Billing's ProductDetails exposes id, type, title and offer
 * details.
 */
public class ProductDetails {

    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", productType=" + productType + "}";
    }
}
