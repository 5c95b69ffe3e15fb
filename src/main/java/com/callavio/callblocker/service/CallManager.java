/*
 * Decides for each incoming call whether it may ring or is held silent, and ends calls that stay
 * unlisted. onIncomingCall sorts the number into one of five cases: empty, emergency, unparsable,
 * allowed or unlisted. It switches do-not-disturb through setDndEnabled, records a pending
 * decision and then queries the remote service through checkSubscription. NotifyCallback acts on
 * the reply: it lifts or keeps the silence, whitelists on a passed check, or disconnects.
 * onEndCallEvent restores the saved notification policy, ringer mode and alert state and writes
 * the pending decision to the call log. init must run before getInstance, and blocked and
 * whitelist entries reach contactFilter through LiveData observers registered in the constructor.
 */
package com.callavio.callblocker.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import com.callavio.callblocker.api.ApiClient;
import com.callavio.callblocker.api.ApiService;
import com.callavio.callblocker.api.TestResult;
import com.callavio.callblocker.api.request.SubscriptionCheckRequest;
import com.callavio.callblocker.response.VerificationResponse;
import com.callavio.callblocker.callback.ResultCallback;
import com.callavio.callblocker.database.ItemsRepositoryProvider;
import com.callavio.callblocker.database.WhitelistContact;
import com.callavio.callblocker.billing.AppFeatures;
import com.callavio.callblocker.receiver.PhoneCallReceiver;
import com.callavio.callblocker.util.AppPreferences;
import com.callavio.callblocker.util.CallLogger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class CallManager {
    /**
     * Labels logged in place of the number for private, emergency and unparsable callers.
     */
    private static final String PRIVATE_NUMBER = "Private number";
    private static final String EMERGENCY_NUMBER = "Emergency number";
    private static final String INVALID_NUMBER = "Invalid number";

    /**
     * Applied to the E.164 string from formatNumber, which counts the leading plus sign and the
     * country code toward the 10 characters.
     */
    private static final int MIN_NUMBER_LENGTH = 10;
    /**
     * Multiplied by 1000L at each use, so 16 becomes a 16000 ms delay computed in long arithmetic.
     */
    private static final int END_CALL_DELAY_SEC = 16;
    private static final int SLEEP_MS = 250;
    /**
     * Delay before a private caller is ended when the ringing event is not a pre-notification.
     */
    private static final int SHORT_DELAY_MS = 200;

    private static final String TAG = CallManager.class.getSimpleName();
    /**
     * Set once by init; getInstance throws until then.
     */
    private static CallManager INSTANCE;

    /**
     * Holds -1 until the first enabling call of setDndEnabled saves the real filter, which the
     * disabling call then restores.
     */
    private int previousFilter = -1;
    private int previousRingerMode = -1;

    /**
     * Guards startRingingAlert and stopRingingAlert, so the alert is started at most once and
     * stopped only if it was started.
     */
    private boolean ringing;
    /**
     * Mirrors the last state applied by setDndEnabled. A repeated request for the same state
     * returns false, so callers can tell whether silence was actually lifted.
     */
    private boolean dndEnabled;
    private boolean enabled;
    /**
     * Set when disconnectCall needs the end-call intent before it has arrived; setEndCallIntent
     * clears it and completes the hangup.
     */
    private boolean waitingForEndCallIntent;
    /**
     * Decided once by initEndCallSupport and read by disconnectCall on devices below Android 9.
     */
    private boolean useEndCallIntent;
    private boolean endCallChecked;

    /**
     * Saved when do-not-disturb is enabled and written back unchanged when it is disabled.
     */
    private NotificationManager.Policy previousPolicy;

    /**
     * Both flags are evaluated once, in the static initializer, from Build values that do not
     * change at runtime.
     */
    private static final boolean isLegacySamsung;
    private static final boolean isSamsungApi28;

    /**
     * A Handler created without a Looper binds to the constructing thread's Looper, so init must
     * run on such a thread. Every delayed disconnect is posted here.
     */
    private Handler handler;
    private TelephonyManager telephonyManager;
    private TelecomManager telecomManager;
    private NotificationManager notificationManager;
    private PendingIntent endCallIntent;

    private NumberFilter contactFilter;
    /**
     * Filled only by addTrustedNumber; getTrustedNumbers hands out this same set.
     */
    private Set<String> trustedNumbers = new HashSet<>();
    /**
     * Refreshed in the constructor and in setEnabled; sent with every subscription check and
     * logged.
     */
    private String operatorId;
    private ResultCallback listener;
    private SnoozeManager snoozeManager;

    private AudioManager audioManager;
    private Vibrator vibrator;
    /**
     * Created only on Android O and newer. While it is null, waitBriefly, startRingingAlert and
     * stopRingingAlert do nothing.
     */
    private Ringtone ringtone;

    /**
     * One instance for the manager's lifetime, reused across calls and overwritten by each new
     * decision.
     */
    private CallDecision decision;

    private ApiService subscriptionApi;
    private PhoneNumberUtil phoneUtil;

    /**
     * Holds the latest outcome for the current call until the call ends. The methods are
     * synchronized so that setting and consuming the pending flag cannot interleave between
     * threads.
     */
    private class CallDecision {
        private String number;
        private int code;
        private boolean pending;

        /**
         * Drops the pending outcome, so the end of the call writes nothing to the call log.
         */
        synchronized void clearPending() {
            pending = false;
        }

        /**
         * Logs the stored outcome at most once; a second call finds pending false and does
         * nothing.
         */
        synchronized void flushDecision() {
            if (pending) {
                CallLogger.addCallLogData(number, null, code);
                pending = false;
            }
        }

        /**
         * Later calls overwrite earlier ones, so only the last decision before the call ends is
         * logged.
         */
        synchronized void setDecision(String number, int code) {
            this.number = number;
            this.code = code;
            pending = true;
        }
    }

    /**
     * Handles the remote reply for one number. The callback keeps the number it was created with
     * rather than reading shared state.
     */
    private class NotifyCallback implements Callback<VerificationResponse> {
        private String phoneNumber;

        NotifyCallback(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        /**
         * Prefers the number, name and time returned by the server. Without that info it stores
         * the local number stamped with the current time.
         */
        private void saveRecord(String phoneNumber, VerificationResponse.CallRecordInfo info) {
            if (info != null) {
                ItemsRepositoryProvider.getWhitelistRepository().insertOrReplaceContacts(
                        new WhitelistContact(info.getPhoneNumber(), info.getName(), info.getDateTime(), 0));
            } else {
                ItemsRepositoryProvider.getWhitelistRepository().insertOrReplaceContacts(
                        new WhitelistContact(phoneNumber, null, Calendar.getInstance().getTime(), 0));
            }
        }

        @Override
        public void onResponse(Call<VerificationResponse> call, Response<VerificationResponse> response) {
            // If the number has meanwhile become a contact or whitelisted, or snooze now allows
            // it, the reply is ignored. The call is unsilenced and logged with code 1 only when
            // this actually turned do-not-disturb off.
            if (!isUnlisted(phoneNumber) || isAllowedBySnooze(phoneNumber)) {
                if (setDndEnabled(false)) {
                    decision.setDecision(phoneNumber, 1);
                }
            } else {
                // Only an HTTP 200 reply with a body is acted on; other codes are logged, and the
                // silence and the scheduled end call stay in place.
                if (response.isSuccessful() && (response.code() == HttpURLConnection.HTTP_OK)) {
                    VerificationResponse body = response.body();
                    if (body != null) {
                        Log.d(TAG, "onResponse: subscriptionStatus: " + body.getSubscriptionStatus());
                        // The listed status values count as an active subscription. When this
                        // disagrees with the local flag, purchases are refreshed before the
                        // verification result is applied.
                        boolean current = body.getSubscriptionStatus() == 1 ||
                                body.getSubscriptionStatus() == 2 ||
                                body.getSubscriptionStatus() == 3 ||
                                body.getSubscriptionStatus() == 4 ||
                                body.getSubscriptionStatus() == 6 ||
                                body.getSubscriptionStatus() == 7 ||
                                body.getSubscriptionStatus() == 8;

                        boolean subscribed = AppFeatures.getInstance().isSubscribed();
                        if (subscribed != current) {
                            AppFeatures.getInstance().refreshPurchases();
                        }

                        CallLogger.RemoteLogger.debug(TAG, "NotifyCallback: status: " + body.getVerificationStatus());
                        if (body.getVerificationStatus().equals(TestResult.PASSED.getValue())) {
                            // Sleeps 250 ms on the callback thread, and only when a ringtone was
                            // created (Android O and newer), before blocking is lifted and the
                            // alert is started. A call that has already ended is no longer held
                            // silent: it is neither rung nor logged again.
                            waitBriefly();
                            // True only if do-not-disturb was still on, meaning the call had been
                            // held silent until now.
                            boolean silenced = setDndEnabled(false);
                            if (silenced) startRingingAlert();

                            // When both subscription views agree, the number is whitelisted in
                            // memory and in the database, so the 16 s timer's isUnlisted check and
                            // later calls let it ring. On a mismatch the call still rings, but the
                            // number is neither whitelisted nor logged.
                            if (subscribed == current) {
                                contactFilter.addToWhitelist(phoneNumber);
                                saveRecord(phoneNumber, body.getAdditionalInfo());
                                if (silenced) decision.setDecision(phoneNumber, 0);

                            } else {
                                cancelScheduledEndCall();
                                decision.clearPending();
                            }

                        } else if (body.getVerificationStatus().equals(TestResult.REQUIRED.getValue())) {
                            // Ends the call at once instead of waiting for the 16 s timer, logging
                            // code 3.
                            decision.setDecision(phoneNumber, 3);
                            disconnectCall(false);

                        } else if (body.getVerificationStatus().equals(TestResult.FAILED.getValue())) {
                            decision.setDecision(phoneNumber, 2);
                            disconnectCall(false);

                        } else if (body.getVerificationStatus().equals(TestResult.CANCELED.getValue())) {
                            // Lets the call ring like a pass, but stores no whitelist entry,
                            // cancels the scheduled end and drops the pending log entry.
                            waitBriefly();
                            if (setDndEnabled(false)) startRingingAlert();
                            cancelScheduledEndCall();
                            decision.clearPending();
                        }
                    }
                } else {
                    Log.e(TAG, "NotifyCallback: Bad response code: " + response.code());
                    CallLogger.RemoteLogger.error(TAG, "NotifyCallback: Bad response code: " + response.code());
                }
            }

            // The listener receives whatever code the decision holds, which may still be the one
            // set by onIncomingCall when the branch above set none.
            if (listener != null) {
                listener.onResult(decision.code);
            }
        }

        @Override
        public void onFailure(Call<VerificationResponse> call, Throwable t) {
            // Only logs. Do-not-disturb stays on and any scheduled end call still fires.
            Log.e(TAG, "NotifyCallback: onFailure: " + t.getMessage());
            CallLogger.RemoteLogger.error(TAG, "NotifyCallback: onFailure: " + t.getMessage());
        }
    }

    static {
        isLegacySamsung = isListedSamsungModel();
        isSamsungApi28 = isSamsungApi28Device();
    }

    /**
     * Blocked status plays no part here: a blocked number that is neither a contact nor
     * whitelisted counts as unlisted.
     */
    private boolean isUnlisted(String phoneNumber) {
        return !contactFilter.isContact(phoneNumber) && !contactFilter.isWhitelisted(phoneNumber);
    }

    /**
     * Uses the TelephonyManager method on Android Q and newer and the static PhoneNumberUtils
     * check before that.
     */
    private static boolean isEmergencyNumber(TelephonyManager telephonyManager, String number) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return telephonyManager.isEmergencyNumber(number);
        } else {
            return PhoneNumberUtils.isEmergencyNumber(number);
        }
    }

    /**
     * Evaluated once in the static initializer. startRingingAlert plays the ringtone outside
     * vibrate mode only when this is true.
     */
    private static boolean isListedSamsungModel() {
        if (Build.MANUFACTURER.equals("samsung")) {
            if (Build.MODEL.startsWith("SM-G930")) return true;
            if (Build.MODEL.startsWith("SM-G935")) return true;
            if (Build.MODEL.startsWith("SM-G891")) return true;
            if (Build.MODEL.startsWith("SM-G950")) return true;
            if (Build.MODEL.startsWith("SM-G955")) return true;
            if (Build.MODEL.startsWith("SM-G960")) return true;
            if (Build.MODEL.startsWith("SM-G965")) return true;
            if (Build.MODEL.startsWith("SM-A750")) return true;
            return true;
        }

        return false;
    }

    /**
     * On these devices setDndEnabled leaves the policy and ringer mode untouched,
     * startRingingAlert returns early and disconnectCall uses TelecomManager.
     */
    private static boolean isSamsungApi28Device() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) &&
                Build.MANUFACTURER.equals("samsung");
    }

    /**
     * Snooze lets a number through only if it is not blocked, so blocked numbers stay silenced
     * during a snooze.
     */
    private boolean isAllowedBySnooze(String phoneNumber) {
        return snoozeManager.isSnoozed() && !contactFilter.isBlocked(phoneNumber);
    }

    /**
     * onIncomingCall passes its contact flag as whitelisted, and that flag is also true for
     * numbers allowed by snooze. The reply arrives asynchronously in NotifyCallback.
     */
    private void checkSubscription(@NonNull String phoneNumber, boolean whitelisted) {
        SubscriptionCheckRequest request = new SubscriptionCheckRequest(phoneNumber, whitelisted,
                CarrierCallForwarding.getEligibleOperatorId(operatorId), AppFeatures.getInstance().getUserId());

        subscriptionApi.notifyCall(request).enqueue(new NotifyCallback(phoneNumber));
    }

    /**
     * The check runs when the timer fires, not when it is scheduled, so a number whitelisted in
     * the meantime by a passed check is not ended.
     */
    private void scheduleEndCallIfUnlisted(String phoneNumber) {
        handler.postDelayed(() -> {
            if (isUnlisted(phoneNumber)) {
                disconnectCall(false);
            }
        }, END_CALL_DELAY_SEC * 1000L);
    }

    /**
     * Registers observeForever observers that feed whitelist and blocked entries into
     * contactFilter; the singleton keeps them for the process lifetime.
     */
    private CallManager(Context context) {
        handler = new Handler();
        decision = new CallDecision();

        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        contactFilter = new NumberFilter();
        snoozeManager = new SnoozeManager(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ringtone = RingtoneManager.getRingtone(context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        subscriptionApi = ApiClient.getRetrofit().create(ApiService.class);

        // The enabled state is read from the receiver component's setting, so it persists across
        // restarts, and ContactsService is brought in line with it.
        enabled = isReceiverEnabled(context);
        ContactsService.setEnabled(context, enabled);

        ItemsRepositoryProvider.getWhitelistRepository().getAllContacts().observeForever((contacts) ->
                contactFilter.setWhitelistEntries(contacts));

        ItemsRepositoryProvider.getItemsRepository().getItems().observeForever((contacts) ->
                contactFilter.setBlockedEntries(contacts));

        operatorId = CarrierCallForwarding.updateOperator(context);
        phoneUtil = PhoneNumberUtil.getInstance();
    }

    /**
     * DONT_KILL_APP keeps the app process running while the component state changes.
     */
    private void setReceiverState(Context context, boolean enabled) {
        int state = enabled ?
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        ComponentName receiver = new ComponentName(context, PhoneCallReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(receiver, state,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Enables "do not disturb" mode using notification interruption filter.
     *
     * @param enabled true to enable, false to disable
     * @return true if do not disturb mode was modified for the call
     */
    @SuppressLint("WrongConstant")
    synchronized private boolean setDndEnabled(boolean enabled) {
        // Returning early on a repeated request keeps a second enable from overwriting the saved
        // filter, policy and ringer mode with the already silenced values.
        if (enabled == dndEnabled) return false;
        boolean canModifyAudio = false;

        // Samsung devices on Android 9 and newer keep their current mode.
        if (!isSamsungApi28) {
            if (enabled) {
                if (audioManager != null) {
                    previousRingerMode = audioManager.getRingerMode();
                }
            }

            if (notificationManager != null) {
                if (notificationManager.isNotificationPolicyAccessGranted()) {
                    if (enabled) {
                        previousFilter = notificationManager.getCurrentInterruptionFilter();
                        previousPolicy = notificationManager.getNotificationPolicy();

                        // Removing the calls and repeat-callers categories means priority mode
                        // admits no call. The contacts sender setting below only matters if a
                        // category is set again.
                        int mask = ~(NotificationManager.Policy.PRIORITY_CATEGORY_CALLS |
                                NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS);

                        int effectsMask = NotificationManager.Policy.SUPPRESSED_EFFECT_FULL_SCREEN_INTENT |
                                NotificationManager.Policy.SUPPRESSED_EFFECT_LIGHTS;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // On Android P and newer, ambient and peek are added to the suppressed
                            // effects. N through O suppress the screen-off and screen-on effects
                            // instead, and below N the three-argument constructor without visual
                            // effects is used.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                effectsMask |= NotificationManager.Policy.SUPPRESSED_EFFECT_AMBIENT |
                                        NotificationManager.Policy.SUPPRESSED_EFFECT_PEEK;

                                NotificationManager.Policy newPolicy =
                                        new NotificationManager.Policy(previousPolicy.priorityCategories & mask,
                                                NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS,
                                                previousPolicy.priorityMessageSenders,
                                                previousPolicy.suppressedVisualEffects | effectsMask);

                                notificationManager.setNotificationPolicy(newPolicy);

                            } else {
                                NotificationManager.Policy newPolicy =
                                        new NotificationManager.Policy(previousPolicy.priorityCategories & mask,
                                                NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS,
                                                previousPolicy.priorityMessageSenders,
                                                previousPolicy.suppressedVisualEffects |
                                                        NotificationManager.Policy.SUPPRESSED_EFFECT_SCREEN_OFF |
                                                        NotificationManager.Policy.SUPPRESSED_EFFECT_SCREEN_ON);

                                notificationManager.setNotificationPolicy(newPolicy);
                            }
                        } else {
                            NotificationManager.Policy newPolicy =
                                    new NotificationManager.Policy(previousPolicy.priorityCategories & mask,
                                            NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS,
                                            previousPolicy.priorityMessageSenders);

                            notificationManager.setNotificationPolicy(newPolicy);
                        }

                        // The policy is set first, so priority mode takes effect with the reduced
                        // categories.
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);

                    } else {
                        notificationManager.setNotificationPolicy(previousPolicy);
                        notificationManager.setInterruptionFilter(previousFilter);
                    }
                    // Without policy access, neither the policy nor the filter is touched, and on
                    // Android N and newer the ringer mode is also left alone.
                    canModifyAudio = true;
                } else {
                    Log.d(TAG, "Can't block incoming call. Notification Policy Access is denied.");
                    canModifyAudio = false;
                }
            }

            // From Android N, switching to silent requires notification policy access, so the
            // ringer is changed there only when access was granted; below N it is always changed.
            if (audioManager != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || canModifyAudio)) {
                // Disabling restores the mode saved at enable time rather than forcing normal.
                int newMode = enabled ?
                        AudioManager.RINGER_MODE_SILENT :
                        previousRingerMode;

                audioManager.setRingerMode(newMode);
            }
        }

        // Recorded even on the Samsung Android 9+ path, where nothing on the device changed, so
        // the method still reports true there.
        dndEnabled = enabled;

        if (CallStateManager.getInstance().isCallActive()) {
            CallLogger.RemoteLogger.debug(TAG, "setDNDEnabled: " + enabled);
        }

        return true;
    }

    /**
     * Does nothing when no ringtone exists; an interrupt is only logged and the callback
     * continues.
     */
    private void waitBriefly() {
        if (ringtone != null) {
            try {
                Thread.sleep(SLEEP_MS);
            } catch (InterruptedException e) {
                Log.e(TAG, "Thread.sleep() failed. Exception object: " + e);
            }
        }
    }

    /**
     * Shows the incoming-call screen first. It then vibrates in vibrate mode, and in other modes
     * plays the ringtone only on listed Samsung models.
     */
    private void startRingingAlert() {
        if (ringtone == null || isSamsungApi28) return;
        if (ringing) return;

        if (telecomManager != null) {
            try {
                telecomManager.showInCallScreen(false);
            } catch (SecurityException e) {
                Log.e(TAG, "FATAL ERROR: could not show incoming call screen");
                Log.e(TAG, "Exception object: " + e);
            }
        }

        int ringerMode = audioManager != null ?
                audioManager.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;

        if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            if (vibrator != null && vibrator.hasVibrator()) {
                // The pattern {0, 2000, 2000} with repeat index 1 starts at once, then alternates
                // 2 s on and 2 s off until cancel.
                vibrator.vibrate(new long[]{0, 2000, 2000}, 1);
            }
        } else {
            if (isLegacySamsung) {
                ringtone.play();
            }
        }

        ringing = true;
    }

    /**
     * Clears the flag before stopping, cancels vibration if present, and always stops the ringtone
     * even if only vibration was started.
     */
    private void stopRingingAlert() {
        if (ringtone == null || !ringing) {
            return;
        }

        ringing = false;

        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
        }

        ringtone.stop();
    }

    private static boolean isAndroidPie() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Passing null removes every pending callback and message on the handler, both the 16 s timer
     * and the private-number hangup.
     */
    private void cancelScheduledEndCall() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Below Android P it probes by actually invoking the reflective endCall. Only an
     * InvocationTargetException, meaning endCall itself threw, counts as unsupported. Other
     * exceptions are logged and still yield true, and on P and newer true is returned without
     * probing.
     */
    private boolean isEndCallSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                endCallViaReflection();
            } catch (Exception e) {
                if (e instanceof InvocationTargetException) {
                    CallLogger.RemoteLogger.debug(TAG,"checkEndCallInternal: false");
                    return false;
                } else {
                    Log.e(TAG, "Unexpected exception object: " + e);
                    CallLogger.RemoteLogger.error(TAG,"Unexpected exception object: " + e);
                }
            }
        }

        CallLogger.RemoteLogger.debug(TAG,"checkEndCallInternal: true");
        return true;
    }

    /**
     * Reads the forwarding target from preferences, changes carrier forwarding, and then switches
     * the call receiver to match.
     */
    private void setForwarding(Context context, boolean enabled) {
        AppPreferences prefs = AppPreferences.getInstance();
        String number = prefs.getString("twilio_number");

        if (enabled) {
            CarrierCallForwarding.enableForwarding(context, number);
        } else {
            CarrierCallForwarding.disableForwarding(context);
        }

        setReceiverState(context, enabled);
    }

    /**
     * Obtains the phone service binder through ServiceManagerNative and ServiceManager by
     * reflection, wraps it with the first nested class of ITelephony as its stub, and invokes
     * endCall. Any step can throw, so callers catch Exception.
     */
    private void endCallViaReflection() throws Exception {
        Class telClass = Class.forName("com.android.internal.telephony.ITelephony");
        Class telStubClass = telClass.getClasses()[0];

        Class serviceManagerClass = Class.forName("android.os.ServiceManager");
        Class serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");

        Method getService = serviceManagerClass.getMethod("getService", String.class);
        Method asInterface = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);

        Binder tmpBinder = new Binder();
        tmpBinder.attachInterface(null, "fake");

        Object serviceManagerObject = asInterface.invoke(null, tmpBinder);
        IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
        Method serviceAsInterface = telStubClass.getMethod("asInterface", IBinder.class);
        Object telephonyObject = serviceAsInterface.invoke(null, retbinder);

        Method call = telClass.getMethod("endCall");
        call.invoke(telephonyObject);
    }

    public static CallManager getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException(
                    "DND manager is not initialized, call init(...) method first.");
        }

        return INSTANCE;
    }

    private boolean isReceiverEnabled(Context context) {
        ComponentName receiver = new ComponentName(context, PhoneCallReceiver.class);
        int state = context.getPackageManager().getComponentEnabledSetting(receiver);
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Double-checked creation: only the first call constructs the manager; later calls with
     * another context are ignored.
     */
    public static void init(Context context) {
        if (INSTANCE == null) {
            synchronized (CallManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CallManager(context);
                }
            }
        }
    }

    boolean isWhitelisted(String phoneNumber) {
        return contactFilter.isWhitelisted(phoneNumber);
    }

    public boolean isBlacklisted(String phoneNumber) {
        return contactFilter.isBlocked(phoneNumber);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * True when CarrierCallForwarding recognizes the stored operator as standard or special.
     */
    public boolean isOperatorSupported() {
        return CarrierCallForwarding.isStandardOperator(operatorId) ||
                CarrierCallForwarding.isSpecialOperator(operatorId);
    }

    /**
     * Emergency numbers are accepted before parsing, since short service numbers may fail full
     * validation. Numbers without a country prefix are read as US numbers.
     */
    boolean isValidPhoneNumber(@NonNull String phoneNumber) {
        if (isEmergencyNumber(telephonyManager, phoneNumber)) return true;

        try {
            Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumber, "US");
            return phoneUtil.isValidNumber(number);

        } catch (NumberParseException e) {
            return false;
        }
    }

    /**
     * Timers are cancelled first, so no disconnect fires after the call is over. The silence is
     * lifted and the alert stopped, a stale end-call intent is dropped, and only then is the
     * decision logged.
     */
    void onEndCallEvent() {
        // The call is ended, disable do not disturb mode.
        cancelScheduledEndCall();
        setDndEnabled(false);
        stopRingingAlert();

        waitingForEndCallIntent = false;
        endCallIntent = null;

        decision.flushDecision();
        CallLogger.RemoteLogger.debug(TAG, "onEndCallEvent: isDNDEnabled: " + dndEnabled);
    }

    /**
     * Stores the first day a subscribed user receives a call, formatted as day.month.year, and
     * only while no date is stored yet.
     */
    void onIncomingCall(String phoneNumber, boolean isPreNotification) {
        String reviewDate = AppPreferences.getInstance().getString("PREF_REVIEW_START");
        Calendar calendar = Calendar.getInstance();
        String date = (new SimpleDateFormat("dd.MM.yyyy")).format(calendar.getTime());

        if (TextUtils.isEmpty(reviewDate) && AppFeatures.getInstance().isSubscribed()) {
            AppPreferences.getInstance().putString("PREF_REVIEW_START", date);
        }

        // Clears timers left from a previous call before new ones are scheduled.
        cancelScheduledEndCall();

        // An empty number is treated as a private caller. It is let through while snoozed or when
        // private numbers are allowed. Otherwise it is silenced and ended after 16 s for a
        // pre-notification, or after 200 ms if not.
        if (TextUtils.isEmpty(phoneNumber)) {
            // Snooze admits private callers here without any blocked-list check, since there is no
            // number to look up.
            if (snoozeManager.isSnoozed() || AppPreferences.getInstance().isPrivateNumbersEnabled()) {
                setDndEnabled(false); // We are allowing private numbers, show call screen.
                decision.setDecision(PRIVATE_NUMBER, 4);

            } else {
                setDndEnabled(true);
                handler.postDelayed(() -> disconnectCall(false),
                        isPreNotification ? END_CALL_DELAY_SEC * 1000L : SHORT_DELAY_MS);

                decision.setDecision(PRIVATE_NUMBER, 2);
            }

            CallLogger.RemoteLogger.debug(TAG,"onIncomingCallEvent: phoneNumber: " + CallLogger.maskNumber(phoneNumber) +
                    ", isDNDEnabled: " + dndEnabled);

            return;
        }

        // Emergency numbers always bypass blocking.
        if (isEmergencyNumber(telephonyManager, phoneNumber)) {
            setDndEnabled(false); // We are allowing emergency calls, show call screen.
            decision.setDecision(EMERGENCY_NUMBER, 1);

            CallLogger.RemoteLogger.debug(TAG,"onIncomingCallEvent: phoneNumber: " + CallLogger.maskNumber(phoneNumber) +
                    ", isDNDEnabled: " + dndEnabled);

            return;
        }

        // Normalizes to E.164 with US as the default region, so "2025550123" becomes
        // "+12025550123"; the filters are queried with this form.
        String formatted = formatNumber(phoneNumber);

        // A number that cannot be parsed is let through and logged with code 1.
        if (formatted == null) {
            setDndEnabled(false);
            decision.setDecision(INVALID_NUMBER, 1);

            CallLogger.RemoteLogger.debug(TAG,"onIncomingCallEvent: phoneNumber: " + CallLogger.maskNumber(phoneNumber) +
                    ", isDNDEnabled: " + dndEnabled);

            return;
        }

        boolean contact = contactFilter.isContact(formatted) || isAllowedBySnooze(formatted);
        boolean whitelisted = contactFilter.isWhitelisted(formatted);

        // An unlisted caller is silenced, scheduled for ending after 16 s and provisionally logged
        // with code 2; the server reply may still change all three.
        if (!contact && !whitelisted) {
            setDndEnabled(true);
            scheduleEndCallIfUnlisted(formatted);
            decision.setDecision(formatted, 2);

        } else {
            setDndEnabled(false);
            decision.setDecision(formatted, 1);
        }

        // Every parsable, non-emergency number is checked, including allowed ones, whose replies
        // NotifyCallback ignores in its first branch.
        checkSubscription(formatted, contact);
        CallLogger.RemoteLogger.debug(TAG,"onIncomingCallEvent: phoneNumber: " + CallLogger.maskNumber(phoneNumber) +
                ", isDNDEnabled: " + dndEnabled);
    }

    /**
     * When outgoing whitelisting is on, dialled numbers are added to the whitelist. Service codes
     * containing * or #, short or unparsable numbers, and numbers already listed or blocked are
     * skipped.
     */
    void onOutgoingCall(String phoneNumber) {
        AppPreferences prefs = AppPreferences.getInstance();

        if (prefs.isWhitelistOutgoingActive()) {
            if (!TextUtils.isEmpty(phoneNumber)) {
                if (!(phoneNumber.contains("*") || phoneNumber.contains("#"))) {
                    String formatted = formatNumber(phoneNumber);
                    if (formatted != null && formatted.length() >= MIN_NUMBER_LENGTH) {
                        boolean unlisted = isUnlisted(formatted);

                        if (unlisted && !contactFilter.isBlocked(formatted)) {
                            // The final argument 3 differs from the 0 used by
                            // NotifyCallback.saveRecord. The entry is written through both
                            // insertOrReplaceContacts and addContact.
                            WhitelistContact contact = new WhitelistContact(formatted, null, Calendar.getInstance().getTime(), 3);
                            ItemsRepositoryProvider.getWhitelistRepository().insertOrReplaceContacts(contact);
                            ItemsRepositoryProvider.getWhitelistRepository().addContact(contact, null);
                        }
                    }
                }
            }
        }

        CallLogger.RemoteLogger.debug(TAG,"onOutgoingCallEvent: number: " + CallLogger.maskNumber(phoneNumber));
    }

    /**
     * Refreshes the operator ID before forwarding is changed, and sets the enabled flag last.
     */
    public void setEnabled(Context context, boolean enabled) {
        ContactsService.setEnabled(context, enabled);
        operatorId = CarrierCallForwarding.updateOperator(context);
        setForwarding(context, enabled);
        this.enabled = enabled;

        CallLogger.RemoteLogger.debug(TAG,"setEnabled: enabled: " + enabled + ", Operator ID: " + operatorId);
    }

    /**
     * If disconnectCall is waiting for this intent, the deferred hangup happens now.
     */
    void setEndCallIntent(PendingIntent endCallIntent) {
        CallLogger.RemoteLogger.debug(TAG,"setEndCallIntent: intent: " + endCallIntent);
        this.endCallIntent = endCallIntent;

        if (this.waitingForEndCallIntent) {
            this.waitingForEndCallIntent = false;
            disconnectCall(false);
        }
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    /**
     * While the feature is disabled, the receiver follows this call; once enabled, setEnabled
     * controls it.
     */
    void applyBlockingMode(Context context, boolean enabled) {
        if (!this.enabled) {
            setReceiverState(context, enabled);
        }

        setDndEnabled(enabled);
    }

    /**
     * An empty number is blocked unless private numbers are allowed. Snooze is not consulted for
     * empty numbers here, unlike in onIncomingCall.
     */
    boolean shouldBlockCall(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return !AppPreferences.getInstance().isPrivateNumbersEnabled();
        }

        return isUnlisted(phone) &&
                !isAllowedBySnooze(phone) &&
                !isEmergencyNumber(telephonyManager, phone);
    }

    public void snooze(Context context, int seconds) {
        snoozeManager.snooze(context, seconds);
        CallLogger.RemoteLogger.debug(TAG,"snooze: sec: " + seconds);
    }

    boolean usesEndCallIntent() {
        return useEndCallIntent;
    }

    /**
     * Stored exactly as given, without formatting.
     */
    public void addTrustedNumber(String number) {
        trustedNumbers.add(number);
    }

    /**
     * Returns false only on Android Q and newer. Otherwise the method decides once whether the
     * end-call intent is used. A Samsung device on Android P is never probed and keeps
     * useEndCallIntent false, while other devices on P and newer set it true. Below P, the intent
     * is used only when the reflective probe fails.
     */
    public boolean initEndCallSupport() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Not supported on Android 10 and newer.
            return false;
        }

        if (!endCallChecked) {
            CallLogger.RemoteLogger.debug(TAG,"CallManager: Version: 2.1.2, Device: " + Build.MANUFACTURER + " " +
                    Build.MODEL + ", OS: " + Build.VERSION.SDK_INT + ", Operator ID: " + operatorId);

            if (isSamsungApi28Device()) {
                useEndCallIntent = !isEndCallSupported();
            } else {
                useEndCallIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P || !isEndCallSupported();
            }

            endCallChecked = true;
        }

        return true;
    }

    @SuppressLint("NewApi")
    void disconnectCall(boolean success) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Nothing to do on Android 10 and newer.
            return;
        }

        CallLogger.RemoteLogger.debug(TAG,"disconnectCall");
        if (isSamsungApi28Device() || isAndroidPie()) {
            // TelecomManager#endCall() on Android 9 and newer.
            // The call blocker app must have appropriate permissions to use the method.

            if (telecomManager != null) {
                try {
                    telecomManager.endCall();
                } catch (SecurityException e) {
                    Log.e(TAG, "FATAL ERROR: could not end call");
                    Log.e(TAG, "Exception object: " + e);
                    CallLogger.RemoteLogger.error(TAG, "FATAL ERROR: could not end call");
                }
            }
            return;
        }

        if (useEndCallIntent) {
            // Send the end call intent, or wait until it is set.

            if (endCallIntent != null) {
                try {
                    endCallIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.e(TAG, "FATAL ERROR: Can't send end call intent: " + e);
                    CallLogger.RemoteLogger.error(TAG,"FATAL ERROR: Can't send end call intent: " + e);
                }

            } else {
                // setEndCallIntent finishes this hangup when the intent arrives; onEndCallEvent
                // clears the flag if the call ends first.
                waitingForEndCallIntent = true;
                CallLogger.RemoteLogger.debug(TAG,"Waiting for end call intent");
            }
            return;
        }

        // Standard (old) hangup method.
        try {
            endCallViaReflection();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "FATAL ERROR: could not connect to telephony subsystem");
            Log.e(TAG, "Exception object: " + e);
            CallLogger.RemoteLogger.error(TAG, "FATAL ERROR: could not connect to telephony subsystem");
        }
    }

    /**
     * Returns the E.164 form, or null when parsing fails. A number written with a leading plus
     * keeps its own country code; otherwise it is read as a US number.
     */
    public String formatNumber(@NonNull String number) {
        try {
            Phonenumber.PhoneNumber parsed = phoneUtil.parse(number, "US");
            return phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);

        } catch (NumberParseException e) {
            Log.e(TAG, "formatNumber: parse error: " + e.toString());
        }

        return null;
    }

    /**
     * Returns the shared filter itself, which the LiveData observers keep updating.
     */
    public NumberFilter getContactFilter() {
        return contactFilter;
    }

    public Set<String> getTrustedNumbers() {
        return trustedNumbers;
    }

    public String getOperatorId() {
        return operatorId;
    }

    /**
     * Delegates to SnoozeManager; observers see each new snooze end time.
     */
    public LiveData<Date> getSnoozeEnd() {
        return snoozeManager.observeSnoozeEnd();
    }
}
