package com.callavio.callblocker.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.lifecycle.LiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.callavio.callblocker.AppTestBase;
import com.callavio.callblocker.api.ApiClient;
import com.callavio.callblocker.api.ApiService;
import com.callavio.callblocker.api.request.AccountRequest;
import com.callavio.callblocker.api.request.LoginRequest;
import com.callavio.callblocker.api.request.PurchaseRequest;
import com.callavio.callblocker.database.CallLog;
import com.callavio.callblocker.database.ItemsRepositoryProvider;
import com.callavio.callblocker.database.WhitelistContact;
import com.callavio.callblocker.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

/** Helpers for the call tests: a user on the backend stand-in, a paid purchase, phone states. */
public abstract class CallTestBase extends AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    /** Held here: the call log table's tracker holds its live data only weakly. */
    private LiveData<List<CallLog>> callLogData;
    private List<CallLog> callLog;
    private List<WhitelistContact> whitelist;
    /** How many NotifyCall answers CallManager has handled. */
    protected int answers;

    @Before
    public void countAnswers() {
        // Counts answers for this test only; call() and waitFor conditions compare against it.
        CallManager.getInstance().setListener(code -> answers++);
    }

    @After
    public void clearPurchase() {
        // Clears the purchase so it cannot carry into another test's unpaid run.
        BillingClient.recordPurchaseForTest(null);
    }

    protected static ApiService api() {
        return ApiClient.getRetrofit().create(ApiService.class);
    }

    /** Registers a new account on the backend stand-in and stores its user id, as login does. */
    protected static String signUp() throws Exception {
        // A random email makes every signUp a new account.
        String email = UUID.randomUUID() + "@example.com";
        api().register(new AccountRequest(email, "2025550199", "secret", null)).execute();
        String userId = api().login(new LoginRequest(email, "secret")).execute().body().getUserId();
        AppPreferences.getInstance().putString(AppPreferences.KEY_USER_ID, userId);
        return userId;
    }

    /** The only way past the purchase check: the test's own purchase in the billing stand-in. */
    protected static void pay() throws Exception {
        BillingClient.recordPurchaseForTest(new Purchase(
                "{\"productId\":\"monthly_subscription\",\"purchaseToken\":\"token-1\"}", ""));
        // The app posts the purchase too, asynchronously; this makes sure the backend has it first.
        api().postPurchase(new PurchaseRequest("monthly_subscription", "token-1")).execute();
    }

    /** The PHONE_STATE broadcast as the platform sends it, to the manifest receiver. */
    protected void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        // Leaves the extra out instead of putting null, as for a ring without a number.
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // Runs the receiver before returning, so callers can assert right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One call from ringing to idle; a verified call ends after the backend's answer. */
    protected void call(String number, boolean verified) {
        int before = answers;
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        // Waits so the verdict arrives while the call still rings; an unverified call ends at
        // once.
        if (verified) waitFor(() -> answers > before);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    /** The call log, newest first, once it holds at least count rows. */
    protected List<CallLog> callLog(int count) {
        // Observes once per test; observeForever because a test has no lifecycle owner.
        if (callLogData == null) {
            callLogData = ItemsRepositoryProvider.getCallLogRepository().getAllLiveData();
            callLogData.observeForever(l -> callLog = l);
        }
        // Rows are newest first, so get(0) is the latest call; older rows stay, hence "at least".
        waitFor(() -> callLog != null && callLog.size() >= count);
        return callLog;
    }

    /** The local white list once it holds at least count rows. */
    protected List<WhitelistContact> whitelist(int count) {
        if (whitelist == null) {
            ItemsRepositoryProvider.getWhitelistRepository().getAllContacts().observeForever(l -> whitelist = l);
        }
        waitFor(() -> whitelist != null && whitelist.size() >= count);
        return whitelist;
    }
}
