// Stand-in for the Play Billing client: connects at once, lists every requested product, and answers every purchase as cancelled (nothing is ever paid here).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even with no listener, unlike Play Billing, which throws. A flow launched then
         * fails here on the null listener.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // For tests only: the sku the next launchBillingFlow reports as bought, or null (unpaid).
    private static String skuDePrueba;

    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: the next launchBillingFlow (of any client) answers OK with a PURCHASED
     * Purchase of this sku, once; null goes back to the default, where every flow is cancelled.
     */
    public static synchronized void setRespuestaDePrueba(String sku) {
        skuDePrueba = sku;
    }

    private static synchronized String takeRespuestaDePrueba() {
        String sku = skuDePrueba;
        skuDePrueba = null;
        return sku;
    }

    /** Setup always succeeds; the listener is told later, on the main thread. */
    public void startConnection(final BillingClientStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Answers OK with one SkuDetails for each requested sku. */
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        // Details come back for any sku, unlike Play Billing, which lists only products set up for
        // the app.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> details = new ArrayList<>();
                for (String sku : params.getSkusList()) {
                    details.add(new SkuDetails(sku));
                }
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    /**
     * The flow "opens" (OK is returned) and the PurchasesUpdatedListener is later told
     * USER_CANCELED with no purchases, unless a test set setRespuestaDePrueba.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String boughtSku = takeRespuestaDePrueba();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (boughtSku != null) {
                    purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                            Collections.singletonList(new Purchase(boughtSku, Purchase.PurchaseState.PURCHASED)));
                } else {
                    purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }
}
