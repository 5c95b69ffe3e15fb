/*
 * Runs the first-run setup chain for call screening, step by step through dialogs and system
 * requests. The chain covers the call-screening role on Android 10 and later (notification access
 * on older versions), the runtime phone, contacts and call-log permissions, a self-test of call
 * detection, and then subscription and call forwarding. Each step either shows a non-cancelable
 * dialog or starts a system request, and the host must forward its onActivityResult and
 * onRequestPermissionsResult calls so the matching request code resumes the chain. host is the
 * only link to the activity and detach clears it. selfTestDialog and subscribeDialog hold the
 * dialogs currently open, so that checkSelfTest and loadSubscriptions create each one only when
 * its field is null.
 */
package com.callavio.callblocker.login;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.SkuDetails;
import com.callverify.R;
import com.callavio.callblocker.billing.AppFeatures;
import com.callavio.callblocker.ui.BillingDialogFragment;
import com.callavio.callblocker.ui.TwoButtonDialog;
import com.callavio.callblocker.view.ActivityView;
import com.callavio.callblocker.util.AppPreferences;
import com.callavio.callblocker.service.AnalyticsHelper;
import com.callavio.callblocker.service.CallManager;
import com.callavio.callblocker.service.CallStateManager;
import com.callavio.callblocker.service.CallVerifier;
import com.callavio.callblocker.service.ContactsService;

import java.util.ArrayList;

public class SetupFlow {

    private static final String TAG = SetupFlow.class.getSimpleName();

    /**
     * Request codes tell apart the results of the system screens started here. onActivityResult
     * treats any code other than the two notification codes as a role result.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;

    private static final int NOTIFICATION_POLICY_REQUEST_CODE = 300;

    private static final int NOTIFICATION_LISTENER_REQUEST_CODE = 301;

    private static final int ROLE_REQUEST_CODE = 302;

    /**
     * Cleared by detach; methods that check it do nothing afterwards.
     */
    private ActivityView host;

    /**
     * The open self-test dialog, or null. Results rewrite this same dialog in place, and its OK
     * handler clears the field so that checkSelfTest can show a new one later.
     */
    private TwoButtonDialog selfTestDialog;

    /**
     * Set by loadSubscriptions and cleared by the dialog's close callback; while it is set,
     * refreshSubscription returns without changing call forwarding.
     */
    private BillingDialogFragment subscribeDialog;

    public SetupFlow(ActivityView host) {
        this.host = host;
    }

    /**
     * A pass on incoming calls is enough to continue: outgoingStatus only chooses between the
     * passed text and the conditional text, and OK then dismisses the dialog and refreshes the
     * subscription. An incoming failure turns the same dialog into an exit prompt with an optional
     * retry and switches forwarding off. Without an open dialog the result is dropped.
     */
    private void onSelfTestResult(boolean incomingStatus, boolean outgoingStatus) {
        if (selfTestDialog != null) {
            if (incomingStatus) {
                selfTestDialog.setMessage(getSelfTestText(outgoingStatus));
                selfTestDialog.setPositiveText(android.R.string.ok);
                selfTestDialog.setPositiveListener(new TwoButtonDialog.ActionListener() {
                    @Override
                    public void onPositive() {
                        // Checked again, because the field may have been cleared between showing
                        // the button and pressing it.
                        if (selfTestDialog != null) {
                            selfTestDialog.dismiss();
                            selfTestDialog = null;
                            refreshSubscription();
                        }
                    }
                });
                // After a pass the second button is removed, leaving OK as the only choice.
                selfTestDialog.setNegativeText(null);
                selfTestDialog.setNegativeListener(null);
            } else {
                selfTestDialog.setMessage(getHtmlText(R.string.self_test_failed_text));
                selfTestDialog.setPositiveText(R.string.self_test_exit_button);
                selfTestDialog.setPositiveListener(new TwoButtonDialog.ActionListener() {
                    @Override
                    public void onPositive() {
                        finishActivity();
                    }
                });
                // Retry is offered only while CallVerifier still allows another test; otherwise
                // exit is the only way out.
                if (CallVerifier.isRetestAllowed()) {
                    selfTestDialog.setNegativeText(R.string.self_test_try_again_button);
                    selfTestDialog.setNegativeListener(new TwoButtonDialog.ActionListener() {
                        @Override
                        public void onPositive() {
                            startSelfTest();
                        }
                    });
                } else {
                    selfTestDialog.setNegativeText(null);
                    selfTestDialog.setNegativeListener(null);
                }
                // With false, updateCallForwarding only switches forwarding off when CallManager
                // reports it enabled.
                updateCallForwarding(false);
            }
            // Hides the spinner that startSelfTest showed, for both outcomes.
            selfTestDialog.hideProgress();
        }
    }

    /**
     * Needs both host and an open dialog; otherwise nothing starts. Verification runs against the
     * host activity, and its two results are passed straight to onSelfTestResult.
     */
    private void startSelfTest() {
        if (host != null && selfTestDialog != null) {
            selfTestDialog.setMessage(getHtmlText(R.string.self_test_progress_text));
            selfTestDialog.showProgress();
            CallStateManager.getInstance().startVerification(host.getActivity(), (incomingStatus, outgoingStatus) -> {
                onSelfTestResult(incomingStatus, outgoingStatus);
            });
        }
    }

    /**
     * With true, acts only when the service is enabled in preferences: it shows the forwarding
     * rationale if forwarding is off, or starts ContactsService if forwarding is already on. With
     * false, it only switches forwarding off and never switches it on.
     */
    private void updateCallForwarding(boolean subscribed) {
        if (host != null) {
            if (subscribed) {
                if (AppPreferences.getInstance().isServiceEnabled()) {
                    if (!CallManager.getInstance().isEnabled()) {
                        showCallForwardingRationale();
                    } else {
                        ContactsService.start(host.getActivity());
                    }
                }
            } else {
                if (CallManager.getInstance().isEnabled()) {
                    CallManager.getInstance().setEnabled(host.getActivity(), false);
                }
            }
        }
    }

    private void showCallForwardingRationale() {
        if (host != null) {
            // The operator check picks the text: an unsupported operator gets
            // call_forwarding_rationale, a supported one the operator-specific text.
            int resId = !CallManager.getInstance().isOperatorSupported() ?
                    R.string.call_forwarding_rationale : R.string.verizon_or_sprint_forwarding_rationale;
            // Not cancelable, so OK is the only way out; it enables forwarding only if host is
            // still attached when the button is pressed.
            new AlertDialog.Builder(host.getActivity())
                    .setMessage(Html.fromHtml(host.getActivity().getString(resId)))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        if (host != null) {
                            CallManager.getInstance().setEnabled(host.getActivity(), true);
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * On Q and later this explains the call-screener role; earlier versions show the notification
     * policy text. Either way, OK goes to requestCallScreeningRole, which below Q moves on to
     * notification access.
     */
    private void showCallScreenerRationale() {
        if (host != null) {
            new AlertDialog.Builder(host.getActivity())
                    .setMessage(Html.fromHtml(host.getActivity().getString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                            R.string.default_call_screener_rationale : R.string.notification_policy_rationale)))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> requestCallScreeningRole())
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * OK opens the listener settings screen, and the result returns through onActivityResult with
     * NOTIFICATION_LISTENER_REQUEST_CODE.
     */
    private void showNotificationListenerRationale() {
        if (host != null) {
            new AlertDialog.Builder(host.getActivity())
                    .setMessage(Html.fromHtml(host.getActivity().getString(R.string.notification_listener_rationale)))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> openNotificationListenerSettings())
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * OK leads to openNotificationPolicySettings, which starts a screen only below Q.
     */
    private void showNotificationPolicyRationale() {
        if (host != null) {
            new AlertDialog.Builder(host.getActivity())
                    .setMessage(Html.fromHtml(host.getActivity().getString(R.string.default_phone_app_rationale)))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> openNotificationPolicySettings())
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * Shown after a denial that the system will no longer prompt for again. One button opens this
     * app's details page in system settings, and the other finishes the activity. host must be
     * attached here.
     */
    private void showPermissionSettingsDialog() {
        new AlertDialog.Builder(host.getActivity())
                .setMessage(R.string.permission_settings_message)
                .setPositiveButton(R.string.permission_settings_button, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package" URI carrying the app's own package name points the settings
                    // screen at this app.
                    intent.setData(Uri.fromParts("package", host.getActivity().getPackageName(), null));
                    host.getActivity().startActivity(intent);
                })
                .setNegativeButton(R.string.permission_exit_button, (dialog, which) -> host.getActivity().finish())
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Pages through the rationales in one non-cancelable dialog and requests the permissions when
     * the last page is confirmed. Views are looked up in onShow because the custom layout exists
     * only after the dialog is shown.
     */
    private void showPermissionRationale(ArrayList<String> rationales, ArrayList<String> permissions) {
        AlertDialog dialog = new AlertDialog.Builder(host.getActivity())
                .setTitle(R.string.permission_rationale_title)
                .setView(R.layout.dialog_permission_rationale)
                .setCancelable(false)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            private TextView textView, counterView;

            private Button button;

            // Index of the next rationale to display, advanced after each one.
            private int index;

            @Override
            public void onShow(DialogInterface dialogInterface) {
                textView = dialog.findViewById(R.id.rationale_text);
                counterView = dialog.findViewById(R.id.rationale_count);
                button = dialog.findViewById(R.id.rationale_button);

                // The first page appears at once. With three rationales, onShow shows page 0 and
                // sets index to 1, two presses show pages 1 and 2 and move index to 3, and the
                // third press requests the permissions and dismisses the dialog.
                showRationale(index++);
                button.setOnClickListener(view -> {
                    if (index < rationales.size()) {
                        showRationale(index++);
                    } else {
                        requestPermissions(permissions);
                        dialog.dismiss();
                    }
                });
            }

            private void showRationale(int position) {
                textView.setText(Html.fromHtml(rationales.get(position)));
                // The counter gets a one-based position and the total; position 2 of 3 rationales
                // passes 3 and 3.
                counterView.setText(host.getActivity().getString(R.string.permission_rationale_count, position + 1, rationales.size()));
                // Only the last page relabels the button as OK; earlier pages keep the layout's
                // label.
                if (position + 1 == rationales.size()) {
                    button.setText(android.R.string.ok);
                }
            }
        });
        dialog.show();
    }

    /**
     * Subscribed with the billing dialog open: returns and leaves forwarding to that dialog's
     * close handler. Subscribed with no dialog open: continues to forwarding setup. Not
     * subscribed: opens the billing dialog and switches forwarding off.
     */
    private void refreshSubscription() {
        AppFeatures.getInstance().refreshPurchases();
        boolean subscribed = false;
        if (AppFeatures.getInstance().isSubscribed()) {
            if (subscribeDialog != null) {
                return;
            } else {
                subscribed = true;
            }
        } else {
            loadSubscriptions();
        }
        updateCallForwarding(subscribed);
    }

    /**
     * Used when an earlier self-test failed. The exit button finishes the activity. A try-again
     * button is passed only while retesting is allowed; otherwise its text and listener are both
     * null.
     */
    private void showSelfTestFailedDialog() {
        TwoButtonDialog.ActionListener positiveListener = null;
        String positiveButton = null;
        if (CallVerifier.isRetestAllowed()) {
            positiveButton = host.getActivity().getString(R.string.self_test_try_again_button);
            positiveListener = new TwoButtonDialog.ActionListener() {
                @Override
                public void onPositive() {
                    startSelfTest();
                }
            };
        }
        selfTestDialog = TwoButtonDialog.newInstanceWithNegative(0, null,
                Html.fromHtml(host.getActivity().getString(R.string.self_test_failed_text)),
                host.getActivity().getString(R.string.self_test_exit_button), new TwoButtonDialog.ActionListener() {
                    @Override
                    public void onPositive() {
                        finishActivity();
                    }
                }, positiveButton, positiveListener);
        // The host activity must be an AppCompatActivity, because the dialog is shown through its
        // support fragment manager.
        selfTestDialog.show(((AppCompatActivity) host.getActivity()).getSupportFragmentManager(), null);
    }

    /**
     * The prompt shown before the first self-test; its single button starts the test.
     */
    private void showSelfTestStartDialog() {
        selfTestDialog = TwoButtonDialog.newInstance(0, null, Html.fromHtml(host.getActivity().getString(R.string.self_test_start_text)),
                host.getActivity().getString(R.string.self_test_start_button), new TwoButtonDialog.ActionListener() {
                    @Override
                    public void onPositive() {
                        startSelfTest();
                    }
                });
        selfTestDialog.show(((AppCompatActivity) host.getActivity()).getSupportFragmentManager(), null);
    }

    /**
     * Covers three cases. If a test is still needed, the start prompt is shown once. If a test was
     * done and failed, the failed dialog is shown once and forwarding is switched off. If it
     * passed, the subscription is refreshed. If CallStateManager is already verifying when a
     * dialog is created, the ready listener calls startSelfTest, because that method needs the
     * dialog to exist.
     */
    private void checkSelfTest() {
        if (host != null) {
            if (CallVerifier.needsSelfTest()) {
                if (selfTestDialog == null) {
                    showSelfTestStartDialog();
                    if (CallStateManager.getInstance().isVerifying()) {
                        selfTestDialog.setReadyListener(() -> startSelfTest());
                    }
                }
            } else {
                boolean ok = CallVerifier.isSelfTestPassed();
                if (!ok && selfTestDialog == null) {
                    showSelfTestFailedDialog();
                    if (CallStateManager.getInstance().isVerifying()) {
                        selfTestDialog.setReadyListener(() -> startSelfTest());
                    }
                }
                if (ok) {
                    refreshSubscription();
                } else {
                    // Runs on each check after a failure, even when the failed dialog is already
                    // open.
                    updateCallForwarding(false);
                }
            }
        }
    }

    /**
     * On Q and later this asks the system for the call-screening role, and the answer arrives in
     * onActivityResult with ROLE_REQUEST_CODE. Earlier versions have no such role and continue to
     * notification access.
     */
    private void requestCallScreeningRole() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = (RoleManager) host.getActivity().getSystemService(Context.ROLE_SERVICE);
            Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
            host.getActivity().startActivityForResult(intent, ROLE_REQUEST_CODE);
        } else {
            ensureNotificationAccess();
        }
    }

    private void requestPermissions(ArrayList<String> permissions) {
        // toArray with an empty array returns a new String[] sized to the list; the results come
        // back through onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
        String[] permissionArray = permissions.toArray(new String[0]);
        ActivityCompat.requestPermissions(host.getActivity(), permissionArray, PERMISSION_REQUEST_CODE);
    }

    private void openNotificationListenerSettings() {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        host.getActivity().startActivityForResult(intent, NOTIFICATION_LISTENER_REQUEST_CODE);
    }

    /**
     * Continues to the self-test if access already exists; otherwise the rationale leads to
     * settings, and onActivityResult checks again on return.
     */
    private void ensureNotificationListener() {
        if (!isNotificationListenerEnabled()) {
            showNotificationListenerRationale();
        } else {
            checkSelfTest();
        }
    }

    private void openNotificationPolicySettings() {
        // Only below Q does this start a settings screen and expect a result; from Q on, nothing
        // is started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
            host.getActivity().startActivityForResult(intent, NOTIFICATION_POLICY_REQUEST_CODE);
        }
    }

    private void ensureNotificationPolicy() {
        if (!isNotificationPolicyGranted()) {
            showNotificationPolicyRationale();
        } else {
            checkSelfTest();
        }
    }

    /**
     * initEndCallSupport decides which access is needed: true requires the notification listener,
     * false requires notification policy access. Both paths reach checkSelfTest once that access
     * is granted.
     */
    private void ensureNotificationAccess() {
        if (CallManager.getInstance().initEndCallSupport()) {
            ensureNotificationListener();
        } else {
            ensureNotificationPolicy();
        }
    }

    /**
     * Collects the permissions still missing on this version. It also collects rationale text for
     * those the system says need explaining, adding each text once. Three permissions share the
     * phone rationale, so if CALL_PHONE and READ_PHONE_STATE both need explaining, one phone page
     * is shown.
     */
    private void startPermissionFlow() {
        ArrayList<PermissionItem> items = new ArrayList<>();
        items.add(new PermissionItem(Manifest.permission.READ_CONTACTS, R.string.permission_rationale_contacts));
        items.add(new PermissionItem(Manifest.permission.CALL_PHONE, R.string.permission_rationale_phone));
        items.add(new PermissionItem(Manifest.permission.READ_PHONE_STATE, R.string.permission_rationale_phone));
        // READ_CALL_LOG is added above O_MR1, and ANSWER_PHONE_CALLS from P on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            items.add(new PermissionItem(Manifest.permission.READ_CALL_LOG, R.string.permission_rationale_call_logs));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            items.add(new PermissionItem(Manifest.permission.ANSWER_PHONE_CALLS, R.string.permission_rationale_phone));
        }
        ArrayList<String> permissions = new ArrayList<>();
        ArrayList<String> rationales = new ArrayList<>();
        for (PermissionItem item : items) {
            if (ContextCompat.checkSelfPermission(host.getActivity(), item.permission) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(host.getActivity(), item.permission)) {
                    if (!rationales.contains(item.rationale)) {
                        rationales.add(item.rationale);
                    }
                }
                permissions.add(item.permission);
            }
        }
        // On Q and later the role comes first: without it the flow asks for the role and returns,
        // to resume from onActivityResult. After that, rationales come before the request, and
        // with nothing missing the flow goes to the self-test. Below Q, nothing missing goes to
        // notification access instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!isCallScreenerRoleHeld()) {
                requestCallScreeningRole();
                return;
            }
            if (!rationales.isEmpty()) {
                // A closing page is added after the specific rationales, so the dialog shows at
                // least two pages.
                rationales.add(host.getActivity().getString(R.string.permission_rationale_all));
                showPermissionRationale(rationales, permissions);
                return;
            } else if (permissions.isEmpty()) {
                checkSelfTest();
                return;
            }
        } else if (!rationales.isEmpty()) {
            rationales.add(host.getActivity().getString(R.string.permission_rationale_all));
            showPermissionRationale(rationales, permissions);
            return;
        }
        else if (permissions.isEmpty()) {
            ensureNotificationAccess();
            return;
        }
        // Reached only with missing permissions and no rationale to show first.
        requestPermissions(permissions);
    }

    private void finishActivity() {
        if (host != null) {
            host.getActivity().finish();
        }
    }

    /**
     * Returns null once detached; otherwise parses the resource's HTML markup into styled text.
     */
    private CharSequence getHtmlText(@StringRes int id) {
        if (host != null) {
            CharSequence message = host.getActivity().getString(id);
            return Html.fromHtml(message.toString());
        } else {
            return null;
        }
    }

    /**
     * Only called after incoming detection passed, so false here means incoming passed and
     * outgoing did not.
     */
    private CharSequence getSelfTestText(boolean outgoingStatus) {
        return getHtmlText(outgoingStatus ? R.string.self_test_passed_text :
                R.string.self_test_conditional_text);
    }

    /**
     * Below Q there is no role, so notification listener access is checked instead, the same test
     * as isNotificationListenerEnabled.
     */
    private boolean isCallScreenerRoleHeld() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = (RoleManager) host.getActivity().getSystemService(Context.ROLE_SERVICE);
            return roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
        } else {
            String pkgName = host.getActivity().getPackageName();
            return NotificationManagerCompat.getEnabledListenerPackages(host.getActivity()).contains(pkgName);
        }
    }

    /**
     * permissions and grantResults are parallel arrays. An entry counts as permanently denied when
     * it was not granted and the system no longer offers a rationale for it. Returns at the first
     * such entry.
     */
    private boolean hasPermanentlyDeniedPermission(@NonNull String[] permissions, @NonNull int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (!ActivityCompat.shouldShowRequestPermissionRationale(host.getActivity(), permission) &&
                    grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    private boolean isNotificationListenerEnabled() {
        String pkgName = host.getActivity().getPackageName();
        return NotificationManagerCompat.getEnabledListenerPackages(host.getActivity()).contains(pkgName);
    }

    /**
     * Below M there is no policy access to grant, so it counts as granted; a missing
     * NotificationManager counts as not granted.
     */
    private boolean isNotificationPolicyGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) host.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager != null && notificationManager.isNotificationPolicyAccessGranted();
        } else {
            return true;
        }
    }

    /**
     * The two notification codes check access again and either continue to the self-test or show a
     * toast, which leaves the flow stopped until the next trigger. Any other code is treated as a
     * role result.
     */
    public void onActivityResult(int requestCode, int resultCode) {
        if (requestCode == NOTIFICATION_POLICY_REQUEST_CODE) {
            if (isNotificationPolicyGranted()) {
                checkSelfTest();
            } else {
                Toast.makeText(host.getActivity(), R.string.notification_policy_access_denied, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == NOTIFICATION_LISTENER_REQUEST_CODE) {
            if (isNotificationListenerEnabled()) {
                checkSelfTest();
            } else {
                Toast.makeText(host.getActivity(), R.string.notification_listener_access_denied, Toast.LENGTH_LONG).show();
            }
        } else {
            // && binds tighter than ||, so a held role continues the flow whatever the request
            // code; otherwise only RESULT_OK on ROLE_REQUEST_CODE does. Anything else shows the
            // screener rationale again.
            if (requestCode == ROLE_REQUEST_CODE && resultCode == Activity.RESULT_OK || isCallScreenerRoleHeld()) {
                startPermissionFlow();
            } else {
                showCallScreenerRationale();
            }
        }
    }

    /**
     * Every result must be granted, and an empty grantResults counts as granted because the loop
     * never runs. When granted, Q and later go to the self-test since the role is already held,
     * and earlier versions go to notification access. When something is denied, a toast appears,
     * then either the settings dialog (for a permanent denial) or startPermissionFlow again, which
     * now shows rationales.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    checkSelfTest();
                } else {
                    ensureNotificationAccess();
                }
                return;
            } else {
                Toast.makeText(host.getActivity(), R.string.permission_not_granted, Toast.LENGTH_LONG).show();
                if (hasPermanentlyDeniedPermission(permissions, grantResults)) {
                    showPermissionSettingsDialog();
                    return;
                }
            }
        } else if (requestCode == ROLE_REQUEST_CODE) {
            // Only the first result is read; a granted one falls through to restart the permission
            // flow.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } else {
            // Other request codes are ignored.
            return;
        }
        startPermissionFlow();
    }

    /**
     * After this, every method that checks host does nothing.
     */
    public void detach() {
        this.host = null;
    }

    /**
     * Opens the billing dialog only when none is open. Choosing a plan that is already active does
     * nothing. Choosing the other plan passes the currently active plan's id as the old SKU:
     * picking annual while monthly is active passes "monthly_subscription". Product ids other than
     * these two are ignored.
     */
    public void loadSubscriptions() {
        if (host != null && subscribeDialog == null) {
            subscribeDialog = BillingDialogFragment.newInstance(new BillingDialogFragment.ProductSelectListener() {
                @Override
                public void onProductSelected(SkuDetails product) {
                    String productId = product.getSku();
                    if ("monthly_subscription".equals(productId)) {
                        if (AppFeatures.getInstance().isMonthlySubscriptionActive()) {
                            return;
                        }
                        String oldSkuId = !AppFeatures.getInstance().isAnnualSubscriptionActive() ? null : "annual_subscription";
                        AppFeatures.getInstance().launchPurchase(host.getActivity(), product, oldSkuId);
                        AnalyticsHelper.getInstance().logEvent("subscription_initiate_monthly", null);
                    } else if ("annual_subscription".equals(productId)) {
                        if (AppFeatures.getInstance().isAnnualSubscriptionActive()) {
                            return;
                        }
                        String oldSkuId = !AppFeatures.getInstance().isMonthlySubscriptionActive() ? null : "monthly_subscription";
                        AppFeatures.getInstance().launchPurchase(host.getActivity(), product, oldSkuId);
                        AnalyticsHelper.getInstance().logEvent("subscription_initiate_annual", null);
                    }
                }

                @Override
                public void onCloseClicked() {
                    // Closing while subscribed continues to forwarding setup. Clearing the field
                    // lets the dialog open again and lets refreshSubscription proceed past its
                    // early return.
                    if (AppFeatures.getInstance().isSubscribed()) {
                        updateCallForwarding(true);
                    }
                    subscribeDialog = null;
                }
            });
            subscribeDialog.show(((AppCompatActivity) host.getActivity()).getSupportFragmentManager(), null);
            AnalyticsHelper.getInstance().logEvent("subscription_view", null);
        }
    }

    /**
     * Pairs a permission with its resolved rationale text, so duplicate checks compare strings. It
     * is an inner class so that the constructor can use host to read the resource, which means
     * host must be attached when items are built.
     */
    private class PermissionItem {

        @NonNull
        String permission;

        @NonNull
        String rationale;

        PermissionItem(@NonNull String permission, int rationale) {
            this.permission = permission;
            this.rationale = host.getActivity().getString(rationale);
        }
    }
}
