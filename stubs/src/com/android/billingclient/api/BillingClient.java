// Stand-in for the Google Play Billing library (not served here): a billing service that answers
// unpaid. It is connected at once; it lists the app's two subscriptions ("monthly_subscription",
// "annual_subscription", with placeholder text and prices); it holds no purchase; a purchase flow
// ends as if the user cancelled it. Only a test's own call, recordPurchaseForTest, records a
// purchase. Results are handed to listeners on the main thread, except the test's own record,
// which is handed on on the caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface SkuType {
        String SUBS = "subs";
    }

    private static final List<Purchase> recordedPurchases = new ArrayList<>();
    private static final List<BillingClient> clients = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: records the purchase as if the user had paid, and hands it to every
     * client's PurchasesUpdatedListener with OK. Null clears the recorded purchases. The record
     * lasts as long as the process (the JVM).
     */
    public static void recordPurchaseForTest(Purchase purchase) {
        List<BillingClient> targets;
        synchronized (BillingClient.class) {
            if (purchase == null) {
                recordedPurchases.clear();
                return;
            }
            recordedPurchases.add(purchase);
            targets = new ArrayList<>(clients);
        }
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        for (BillingClient client : targets) {
            if (client.listener != null) {
                client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
            }
        }
    }

    /**
     * This calls the listener at once on the caller's thread, unlike Play Billing, which connects
     * asynchronously.
     */
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>(recordedPurchases));
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        if (SkuType.SUBS.equals(params.skuType)) {
            for (String sku : params.skusList) {
                if ("monthly_subscription".equals(sku)) {
                    skuDetailsList.add(new SkuDetails(sku, "Monthly subscription",
                            "Call screening, billed every month", "$2.99"));
                } else if ("annual_subscription".equals(sku)) {
                    skuDetailsList.add(new SkuDetails(sku, "Annual subscription",
                            "Call screening, billed every year", "$29.99"));
                }
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(
                new BillingResult(BillingResponseCode.OK, ""), skuDetailsList));
    }

    /**
     * This returns USER_CANCELED at once and shows no purchase screen; Play Billing returns OK
     * once the flow starts and reports the outcome only to the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED,
                "Billing stand-in: no purchase is made");
        if (listener != null) {
            mainHandler.post(() -> listener.onPurchasesUpdated(result, null));
        }
        return result;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            BillingClient client = new BillingClient(listener);
            synchronized (BillingClient.class) {
                clients.add(client);
            }
            return client;
        }
    }
}
