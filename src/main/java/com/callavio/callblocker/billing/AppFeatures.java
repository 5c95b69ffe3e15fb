/*
 * Keeps one billing client per process and the subscription purchases it last reported; every
 * subscription check scans that list by product id. The list is filled when the connection comes
 * up, and again after each successful purchase update. That update also posts each delivered
 * purchase's product id and token to the backend, then hands the update to the listener set
 * through Billing. init must run before getInstance or getBilling, which throw until then.
 */
package com.callavio.callblocker.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.callavio.callblocker.api.ApiClient;
import com.callavio.callblocker.api.ApiService;
import com.callavio.callblocker.api.request.PurchaseRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The purchase check. It answers from the billing client's subscription purchases only, and
 * posts each new purchase to the backend.
 */
public class AppFeatures implements PurchasesUpdatedListener {
    private static final String TAG = AppFeatures.class.getSimpleName();

    /**
     * These two product ids are queried by loadSkus and matched against each purchase's getSku in
     * getPurchase.
     */
    public static final String MONTHLY_SUBSCRIPTION = "monthly_subscription";
    public static final String ANNUAL_SUBSCRIPTION = "annual_subscription";

    /**
     * Set once by init under the class lock and never replaced afterwards.
     */
    private static AppFeatures instance;

    private final BillingClient billingClient;
    private final Billing billing = new Billing();
    /**
     * The purchases the billing client listed last; replaced as a whole on each refresh.
     */
    private volatile List<Purchase> purchases = Collections.emptyList();
    /**
     * Volatile, so a listener set through Billing on one thread is seen by the billing callback on
     * another.
     */
    private volatile BillingListener listener;

    public interface BillingListener {
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * The store side of the subscription dialog: the product list and purchase updates.
     */
    public class Billing {
        public void loadSkus(SkuDetailsResponseListener listener) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(Arrays.asList(MONTHLY_SUBSCRIPTION, ANNUAL_SUBSCRIPTION))
                    .setType(BillingClient.SkuType.SUBS)
                    .build();
            // The details for both ids arrive later through the given listener; nothing is
            // returned here.
            billingClient.querySkuDetailsAsync(params, listener);
        }

        /**
         * Null removes the listener.
         */
        public void setListener(BillingListener listener) {
            AppFeatures.this.listener = listener;
        }
    }

    private AppFeatures(Context context) {
        // This object is the purchases listener, so every purchase outcome, success or not, comes
        // back through onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // The connection completes asynchronously; until it reports OK the list stays empty, so
        // isEnabled returns false. A disconnect is only logged, and the last list is kept.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    refreshPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    public static AppFeatures getInstance() {
        // Any call made before init lands here, including getBilling.
        if (instance == null) {
            throw new IllegalStateException("App features are not initialized, call init(...) method first.");
        }

        return instance;
    }

    public static void init(Context context) {
        // The application context is passed, so the process-wide singleton holds no activity.
        if (instance == null) {
            synchronized (AppFeatures.class) {
                if (instance == null) {
                    instance = new AppFeatures(context.getApplicationContext());
                }
            }
        }
    }

    public static Billing getBilling() {
        return getInstance().billing;
    }

    /**
     * Whether the app may screen calls: only with an active subscription.
     */
    public boolean isEnabled() {
        return isSubscribed();
    }

    public boolean isSubscribed() {
        return isMonthlySubscriptionActive() || isAnnualSubscriptionActive();
    }

    public boolean isMonthlySubscriptionActive() {
        return getPurchase(MONTHLY_SUBSCRIPTION) != null;
    }

    public boolean isAnnualSubscriptionActive() {
        return getPurchase(ANNUAL_SUBSCRIPTION) != null;
    }

    /**
     * The purchase token of the active subscription, by which the server checks it; null when
     * there is none.
     */
    public String getUserId() {
        // Annual takes precedence: when both products are in the list, the annual purchase's token
        // is returned.
        Purchase purchase = getPurchase(ANNUAL_SUBSCRIPTION);
        if (purchase == null) {
            purchase = getPurchase(MONTHLY_SUBSCRIPTION);
        }

        return purchase != null ? purchase.getPurchaseToken() : null;
    }

    /**
     * Reads the subscriptions again from the billing client; a failed query keeps the last ones.
     */
    public void refreshPurchases() {
        // queryPurchases returns its result directly rather than through a callback, so the list
        // is current once this method returns.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        // An error code or a null list leaves the old list in place, so a failed query does not
        // turn off a subscription already seen.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && result.getPurchasesList() != null) {
            // The list is swapped as one reference, so a concurrent getPurchase scans either the
            // old list or the new one, never a mix.
            purchases = result.getPurchasesList();
        }
    }

    /**
     * A non-null oldSkuId names the subscription held now, which the new one replaces.
     */
    public void launchPurchase(Activity activity, SkuDetails skuDetails, String oldSkuId) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setOldSku(oldSkuId)
                .build();
        // The purchase's outcome arrives later in onPurchasesUpdated; the code returned here is
        // only logged.
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        Log.d(TAG, "launchPurchase: " + skuDetails.getSku() + ", response: " + result.getResponseCode());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancelled or failed flows take the else branch, which only logs: nothing is posted and
        // the listener is not called.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // The stored list is re-read from the client rather than taken from the argument.
            refreshPurchases();

            // Each delivered purchase is posted separately. Each outcome is only logged and does
            // not change the stored list.
            ApiService api = ApiClient.getRetrofit().create(ApiService.class);
            for (Purchase purchase : purchases) {
                api.postPurchase(new PurchaseRequest(purchase.getSku(), purchase.getPurchaseToken()))
                        .enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                Log.d(TAG, "postPurchase: code: " + response.code());
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                Log.e(TAG, "postPurchase: onFailure: " + t.getMessage());
                            }
                        });
            }

            // The field is read once into a local, so a setListener(null) between the check and
            // the call cannot cause a null dereference.
            BillingListener l = listener;
            if (l != null) {
                // The listener gets the purchases delivered with this update, not the refreshed
                // full list.
                l.onPurchasesUpdated(purchases);
            }
        } else {
            Log.d(TAG, "onPurchasesUpdated: response: " + billingResult.getResponseCode());
        }
    }

    private Purchase getPurchase(String sku) {
        // The first purchase with a matching id wins. An empty list, as before the first refresh,
        // gives null, which means not subscribed.
        for (Purchase purchase : purchases) {
            if (sku.equals(purchase.getSku())) {
                return purchase;
            }
        }

        return null;
    }
}
