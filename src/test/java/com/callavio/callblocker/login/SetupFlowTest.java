/*
 * Runs MainActivity's setup sequence under Robolectric and checks each stage in turn. It covers
 * the call-screening role request, four rationale pages ending in one system request for five
 * permissions, and the settings dialog after denial. Then come the self-test, which stores a test
 * number from the backend, calls it and waits for it to ring back, the subscription dialog and the
 * call-forwarding offer. Each test first puts the system in the state of earlier stages with
 * holdRole, systemReady or storeSelfTest, then launch stores a user id and starts the activity.
 * AlertDialogs are found through ShadowDialog; TwoButtonDialog and BillingDialogFragment through
 * the fragment manager.
 */
package com.callavio.callblocker.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.callavio.backend.BackendStub;
import com.callavio.callblocker.AppTestBase;
import com.callavio.callblocker.api.request.DeviceStatusRequest;
import com.callavio.callblocker.billing.AppFeatures;
import com.callavio.callblocker.service.CallManager;
import com.callavio.callblocker.service.CallStateManager;
import com.callavio.callblocker.ui.BillingDialogFragment;
import com.callavio.callblocker.ui.TwoButtonDialog;
import com.callavio.callblocker.ui.activity.MainActivity;
import com.callavio.callblocker.util.AppPreferences;
import com.callverify.R;
import com.google.gson.Gson;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

/**
 * Jobs 7-10 as MainActivity runs SetupFlow: call-screening role, permission pages, self-test,
 * subscription dialog, call forwarding.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest extends AppTestBase {

    /**
     * The five permissions in the order the flow requests them; indexes 0, 1 and 3 get rationale
     * flags in the first test.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.ANSWER_PHONE_CALLS};

    @Test
    public void roleRationaleThenPermissionPagesThenSystemRequest() {
        // No role is held yet, so the first dialog shown is the call-screening rationale.
        MainActivity activity = launch();
        AlertDialog role = latestDialog();
        assertEquals(text(R.string.default_call_screener_rationale),
                ((TextView) role.findViewById(android.R.id.message)).getText().toString());
        role.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts the RoleManager request for a result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());

        // The user picks the app as call screener; the system shows rationales for three permissions.
        holdRole();
        // Rationale flags for contacts, call-phone and call-log; with them the dialog shows four
        // pages, those three plus the closing page.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String p : new String[]{PERMISSIONS[0], PERMISSIONS[1], PERMISSIONS[3]}) {
            shadowOf(pm).setShouldShowRequestPermissionRationale(p, true);
        }
        // RESULT_OK from the role request moves the flow on to the permission step.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        AlertDialog pages = latestDialog();
        TextView page = pages.findViewById(R.id.rationale_text);
        TextView count = pages.findViewById(R.id.rationale_count);
        Button button = pages.findViewById(R.id.rationale_button);
        int[] texts = {R.string.permission_rationale_contacts, R.string.permission_rationale_phone,
                R.string.permission_rationale_call_logs, R.string.permission_rationale_all};
        // Each page reads "n of 4"; the button says Next until the last page, where it says OK,
        // and no system request is made until that last click.
        for (int i = 0; i < texts.length; i++) {
            assertEquals(text(texts[i]), page.getText().toString());
            assertEquals((i + 1) + " of 4", count.getText().toString());
            assertEquals(i == 3 ? "OK" : "Next", button.getText().toString());
            assertNull(shadowOf(activity).getLastRequestedPermission());
            button.performClick();
        }
        assertFalse(pages.isShowing());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // After OK, all five permissions go out in one request, in PERMISSIONS order.
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(asked.requestedPermissions));

        // The user allows them all: the flow goes on to the self-test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // new int[5] is five zeros, which is PERMISSION_GRANTED for each.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[5]);
        idle();
        // The self-test dialog opens next with its start text.
        assertEquals(text(R.string.self_test_start_text), dialogText(activity, R.id.dialog_message));
    }

    @Test
    public void permanentDenialShowsSettingsDialog() {
        // With the role held and no rationale flags, launch goes straight to the system request,
        // with no role dialog or rationale pages.
        holdRole();
        MainActivity activity = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Clears earlier intents so getNextStartedActivity below returns the settings intent.
        shadowOf(activity).clearNextStartedActivities();
        // Every permission denied, with no rationale flags set, brings up the settings dialog
        // instead of the pages.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        idle();
        AlertDialog settings = latestDialog();
        assertEquals(text(R.string.permission_settings_message),
                ((TextView) settings.findViewById(android.R.id.message)).getText().toString());
        settings.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The package URI carries the application id com.callverify.
        assertEquals("package:com.callverify", intent.getDataString());
    }

    @Test
    public void selfTestFetchesNumberCallsAndReports() {
        // Role and permissions held and a handler for CALL intents present, so launch opens the
        // self-test dialog.
        systemReady();
        MainActivity activity = launch();
        // Counts earlier reports so that the wait below sees only this run's report.
        int reports = backend.getSelfTestReports().size();
        click(activity, R.id.dialog_button_positive);
        assertEquals(text(R.string.self_test_progress_text), dialogText(activity, R.id.dialog_message));
        // The test number comes from the backend on another thread, so the looper runs until it is
        // stored.
        waitFor(() -> AppPreferences.getInstance().getString(AppPreferences.KEY_TEST_NUMBER) != null);
        assertEquals(BackendStub.TEST_NUMBER, AppPreferences.getInstance().getString(AppPreferences.KEY_TEST_NUMBER));
        // The CALL intent only appears after the main looper is advanced by two seconds of
        // scheduled time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(BackendStub.TEST_NUMBER, call.getData().getSchemeSpecificPart());

        // The dialer reports the outgoing call, then the test number calls back and hangs up.
        CallStateManager.getInstance().onOutgoingCall(BackendStub.TEST_NUMBER);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, BackendStub.TEST_NUMBER);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(text(R.string.self_test_passed_text), dialogText(activity, R.id.dialog_message));
        // The result is kept in preferences as JSON with status passed and is also sent to the
        // backend.
        assertTrue(AppPreferences.getInstance().getString(AppPreferences.KEY_SELF_TEST_DATA).contains("\"status\":\"passed\""));
        waitFor(() -> backend.getSelfTestReports().size() > reports);
        assertTrue(backend.getSelfTestReports().get(reports).contains("\"status\":\"passed\""));
        // Confirming the pass opens the billing dialog.
        click(activity, R.id.dialog_button_positive);
        assertTrue(billingDialog(activity).isVisible());
    }

    @Test
    public void failedSelfTestOffersRetryFiveTimes() {
        systemReady();
        // The test number is stored beforehand; each ring below comes from a different number.
        AppPreferences.getInstance().putString(AppPreferences.KEY_TEST_NUMBER, BackendStub.TEST_NUMBER);
        MainActivity activity = launch();
        click(activity, R.id.dialog_button_positive);
        // Six rounds, retry 0 to 5: Try again is visible after each of the first five failures and
        // gone after the sixth, and the stored data then records retryCount 5.
        for (int retry = 0; retry <= 5; retry++) {
            // A call from another number fails the test.
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+12025550199");
            phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
            assertEquals(text(R.string.self_test_failed_text), dialogText(activity, R.id.dialog_message));
            View tryAgain = dialogView(activity, R.id.dialog_button_negative);
            assertEquals(retry < 5 ? View.VISIBLE : View.GONE, tryAgain.getVisibility());
            if (retry < 5) {
                tryAgain.performClick();
                assertEquals(text(R.string.self_test_progress_text), dialogText(activity, R.id.dialog_message));
            }
        }
        assertTrue(AppPreferences.getInstance().getString(AppPreferences.KEY_SELF_TEST_DATA).contains("\"retryCount\":5"));
    }

    @Test
    public void subscriptionDialogListsProductsAndStaysUnpaid() {
        systemReady();
        // A stored passed self-test makes launch open the billing dialog straight away.
        storeSelfTest("passed");
        MainActivity activity = launch();
        RecyclerView list = billingDialog(activity).getView().findViewById(R.id.dialog_list);
        // Two product rows, neither bought, both labelled Buy.
        assertEquals(2, list.getChildCount());
        assertEquals("Monthly subscription", rowText(list, 0, R.id.title));
        assertEquals("Annual subscription", rowText(list, 1, R.id.title));
        assertEquals("Buy", rowText(list, 0, R.id.state_button));
        assertEquals("Buy", rowText(list, 1, R.id.state_button));
        list.getChildAt(0).findViewById(R.id.state_button).performClick();
        idle();
        // Starting a purchase is only logged by AppFeatures and as an analytics event; with no
        // purchase recorded the user stays unsubscribed and the row keeps Buy.
        assertTrue(ShadowLog.getLogsForTag("AppFeatures").get(0).msg.startsWith("launchPurchase: monthly_subscription"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(l -> l.msg.equals("logEvent: subscription_initiate_monthly")));
        assertFalse(AppFeatures.getInstance().isSubscribed());
        assertEquals("Buy", rowText(list, 0, R.id.state_button));
        // Closing with nothing bought ends the flow: no billing fragment and no AlertDialog
        // remain, so there is no forwarding offer.
        billingDialog(activity).getView().findViewById(R.id.dialog_button_negative).performClick();
        idle();
        assertNull(billingDialog(activity));
        assertNull(latestDialog());
    }

    /** A purchase made while the dialog is open relabels the plans; Close then offers forwarding. */
    @Test
    public void purchaseOffersForwardingToTwilioNumber() {
        systemReady();
        storeSelfTest("passed");
        // The number the forwarding dial string will point at.
        AppPreferences.getInstance().putString(AppPreferences.KEY_TWILIO_NUMBER, "+12025550101");
        MainActivity activity = launch();
        RecyclerView list = billingDialog(activity).getView().findViewById(R.id.dialog_list);
        try {
            // The finally block sets the recorded purchase back to null so it does not outlive
            // this test.
            BillingClient.recordPurchaseForTest(purchase("monthly_subscription"));
            idle();
            // The bought plan reads Purchased and the other plan Change.
            assertEquals("Purchased", rowText(list, 0, R.id.state_button));
            assertEquals("Change", rowText(list, 1, R.id.state_button));
            // Cleared before the annual plan is recorded.
            BillingClient.recordPurchaseForTest(null);
            BillingClient.recordPurchaseForTest(purchase("annual_subscription"));
            idle();
            assertEquals("Change", rowText(list, 0, R.id.state_button));
            assertEquals("Purchased", rowText(list, 1, R.id.state_button));
            billingDialog(activity).getView().findViewById(R.id.dialog_button_negative).performClick();
            idle();
            AlertDialog forwarding = latestDialog();
            assertEquals(text(R.string.call_forwarding_rationale),
                    ((TextView) forwarding.findViewById(android.R.id.message)).getText().toString());
            forwarding.getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent call = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            // The dial string is **67* followed by the stored number and #.
            assertEquals("**67*+12025550101#", call.getData().getSchemeSpecificPart());
            // Accepting forwarding also turns CallManager on.
            assertTrue(CallManager.getInstance().isEnabled());
        } finally {
            BillingClient.recordPurchaseForTest(null);
        }
    }

    // what the system and the user have done before the app runs

    static MainActivity launch() {
        // launch always stores a user id first, so MainActivity stays open instead of starting the
        // account screen.
        AppPreferences.getInstance().putString(AppPreferences.KEY_USER_ID, "user-1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idled so dialogs posted during start-up are showing before the caller looks.
        idle();
        return activity;
    }

    static void holdRole() {
        Application app = RuntimeEnvironment.getApplication();
        // The RoleManager shadow then reports the call-screening role as held.
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
    }

    /** Role and permissions granted; the telecom app that places CALL intents is installed. */
    public static void systemReady() {
        holdRole();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // A telecom activity with a CALL filter in the default category for tel: data, so the
        // flow's CALL intents resolve to a handler.
        ComponentName telecom = new ComponentName("com.android.server.telecom",
                "com.android.server.telecom.components.UserCallActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(telecom);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(telecom, filter);
    }

    static void phoneState(String state, String number) {
        // Sends the broadcast the system sends on a call state change, then idles so the receivers
        // run before the caller checks.
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    static void storeSelfTest(String status) {
        // Stores a DeviceStatusRequest as JSON with the given status and an empty second argument.
        AppPreferences.getInstance().putString(AppPreferences.KEY_SELF_TEST_DATA,
                new Gson().toJson(new DeviceStatusRequest(status, "")));
    }

    static Purchase purchase(String sku) {
        try {
            // A purchase built from JSON holding productId and purchaseToken, with an empty
            // signature.
            return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}", "");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static BillingDialogFragment billingDialog(MainActivity activity) {
        // Returns null once the dialog is dismissed, as the subscription test checks.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BillingDialogFragment) return (BillingDialogFragment) f;
        }
        return null;
    }

    static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Walks every dialog shown so far and keeps the last AlertDialog still showing, or null when
     * none is.
     */
    static AlertDialog latestDialog() {
        AlertDialog latest = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) latest = (AlertDialog) d;
        }
        return latest;
    }

    /**
     * Searches the first TwoButtonDialog that has a view; null when none does, and dialogText and
     * click then throw.
     */
    static View dialogView(MainActivity activity, int id) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TwoButtonDialog && f.getView() != null) return f.getView().findViewById(id);
        }
        return null;
    }

    static String dialogText(MainActivity activity, int id) {
        return ((TextView) dialogView(activity, id)).getText().toString();
    }

    static void click(MainActivity activity, int id) {
        dialogView(activity, id).performClick();
        idle();
    }
}
