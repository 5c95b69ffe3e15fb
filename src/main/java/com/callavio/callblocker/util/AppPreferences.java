/*
 * A process-wide singleton over two SharedPreferences files. One is a credentials file kept open
 * for most settings. The other is a global file, reopened from a caller-supplied Context, that
 * holds one-time flags for the tutorial, self check and unsupported-language report.
 * initializeInstance must run before getInstance, which throws otherwise. Several boolean settings
 * and the incoming-call count are read into fields once at construction, and their setters update
 * the field and the file together so getters answer from memory. Other values, such as snooze
 * expiry, purchase date and user id, are read from the file on every call.
 */
package com.callavio.callblocker.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Shared preferences wrapper
 */
public class AppPreferences {
    /**
     * Backs the cached fields and the generic string keys; clearAll empties only this file.
     */
    private static final String CREDS_PREFS_NAME = "com.callavio.callblocker.creds";
    /**
     * Flags in this file survive clearAll and are only reached through a Context argument, never
     * through the stored prefs field.
     */
    private static final String GLOBAL_PREFS_NAME = "com.callavio.callblocker.global";

    private static final String KEY_SERVICE_ENABLED = "service_enabled";
    private static final String KEY_WHITELIST_OUTGOING_SUPPORTED = "whitelist_outgoing_supported";
    private static final String KEY_WHITELIST_OUTGOING = "whitelist_outgoing";
    private static final String KEY_PRIVATE_NUMBERS_ENABLED = "private_numbers_enabled";
    private static final String KEY_TUTORIAL_SHOWN = "tutorial_shown";
    private static final String KEY_INCOMING_CALLS_COUNT = "incoming_calls_count";
    private static final String KEY_SELF_CHECK_ENABLED = "self_check_enabled";

    /**
     * Public key constants can be passed to the generic putString, getString and remove methods.
     */
    public static final String KEY_REVIEW_START = "PREF_REVIEW_START";
    public static final String KEY_REVIEW_SHOWED = "PREF_REVIEW_SHOWED";
    private static final String KEY_UNSUPPORTED_LANGUAGE_SEND = "PREF_UNSUPPORTED_LANGUAGE_SEND";
    @SuppressWarnings("unused")
    public static final String KEY_USER_EMAIL = "user_email";
    public static final String KEY_USER_ID = "user_id";
    /**
     * snooze expiration time
     */
    public static final String KEY_SNOOZE_EXP = "snooze_exp";
    public static final String KEY_CALLER_ID_NOTIFICATION_ENABLED = "caller_id_notification_enabled";
    public static final String KEY_PURCHASE_RATING_PROMPT_SHOWN = "purchase_rating_prompt_shown";
    public static final String KEY_TEST_NUMBER = "test_number";
    public static final String KEY_TWILIO_NUMBER = "twilio_number";
    public static final String KEY_SELF_TEST_DATA = "self_test_data";
    public static final String KEY_PURCHASE_DATE = "purchase_date";
    private static AppPreferences instance;
    /**
     * Credentials file, opened once in the constructor and used by every method that takes no
     * Context.
     */
    private final SharedPreferences prefs;
    private boolean serviceEnabled;
    private boolean callerIdNotificationEnabled;
    private boolean whitelistOutgoingSupported;
    private boolean whitelistOutgoing;
    private boolean privateNumbersEnabled;
    private int incomingCallsCount;

    /**
     * Private constructor.
     */
    private AppPreferences(Context context) {
        prefs = context.getSharedPreferences(CREDS_PREFS_NAME, Context.MODE_PRIVATE);

        // Defaults: service enabled and both outgoing-whitelist flags start true, caller-id
        // notification and private numbers start false, and the call count starts at zero.
        serviceEnabled = prefs.getBoolean(KEY_SERVICE_ENABLED, true);
        callerIdNotificationEnabled = prefs.getBoolean(KEY_CALLER_ID_NOTIFICATION_ENABLED, false);
        whitelistOutgoingSupported = prefs.getBoolean(KEY_WHITELIST_OUTGOING_SUPPORTED, true);
        whitelistOutgoing = prefs.getBoolean(KEY_WHITELIST_OUTGOING, true);
        privateNumbersEnabled = prefs.getBoolean(KEY_PRIVATE_NUMBERS_ENABLED, false);
        incomingCallsCount = prefs.getInt(KEY_INCOMING_CALLS_COUNT, 0);
    }

    public static AppPreferences getInstance() {
        if (instance == null) {
            // Throws rather than returning null, so a missing initializeInstance call shows up at
            // the first use.
            throw new IllegalStateException(AppPreferences.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public static void initializeInstance(Context context) {
        // Only the first call creates the instance; later calls, even with another Context, keep
        // it.
        if (instance == null) {
            synchronized (AppPreferences.class) {
                // The second check inside the lock stops two threads that both passed the outer
                // check from each building an instance.
                if (instance == null) {
                    instance = new AppPreferences(context);
                }
            }
        }
    }

    public void markTutorialShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GLOBAL_PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread, so the flag is on disk when the
        // method returns.
        prefs.edit().putBoolean(KEY_TUTORIAL_SHOWN, true).commit();
    }

    public void markUnsupportedLanguageSent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GLOBAL_PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_UNSUPPORTED_LANGUAGE_SEND, true).commit();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void setWhitelistOutgoing(boolean whitelistOutgoing) {
        // Field and file change together, so the cached value matches what a new instance would
        // load.
        this.whitelistOutgoing = whitelistOutgoing;
        prefs.edit().putBoolean(KEY_WHITELIST_OUTGOING, whitelistOutgoing).commit();
    }

    public void setWhitelistOutgoingSupported(boolean whitelistOutgoingSupported) {
        this.whitelistOutgoingSupported = whitelistOutgoingSupported;
        prefs.edit().putBoolean(KEY_WHITELIST_OUTGOING_SUPPORTED, whitelistOutgoingSupported).commit();
    }

    /**
     * Clear all stored preference data
     */
    public void clearAll() {
        // Removes every key in the credentials file, including the user id, which stops
        // RemoteLogger from sending.
        prefs.edit()
                .clear()
                .commit();
    }

    public int getIncomingCallsCount() {
        return incomingCallsCount;
    }

    public boolean isPurchaseRatingPromptShown() {
        return prefs.getBoolean(KEY_PURCHASE_RATING_PROMPT_SHOWN, false);
    }

    public Date getPurchaseDate() {
        // When nothing is stored the default is the current time, so an unset purchase date reads
        // as now and differs on each call.
        long timeStamp = prefs.getLong(KEY_PURCHASE_DATE, new Date().getTime());
        return new Date(timeStamp);
    }

    public long getSnoozeExpiration() {
        // Zero when no snooze has been stored.
        return prefs.getLong(KEY_SNOOZE_EXP, 0);
    }

    public String getUserId() {
        return getString(KEY_USER_ID);
    }

    /**
     * Get string preference value
     * @param key preference name
     * @return preference string value
     */
    public String getString(String key) {
        // Null when the key is absent.
        return prefs.getString(key, null);
    }


    public boolean isCallerIdNotificationEnabled() {
        return callerIdNotificationEnabled;
    }

    public boolean isPrivateNumbersEnabled() {
        return privateNumbersEnabled;
    }

    public boolean isSelfCheckEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GLOBAL_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_SELF_CHECK_ENABLED, false);
    }

    public boolean isServiceEnabled() {
        return serviceEnabled;
    }

    public boolean isTutorialShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GLOBAL_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_TUTORIAL_SHOWN, false);
    }

    public boolean isUnsupportedLanguageSent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GLOBAL_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_UNSUPPORTED_LANGUAGE_SEND, false);
    }

    public boolean isWhitelistOutgoingActive() {
        // Both flags must be true; since both default to true, the feature stays active until
        // either one is turned off.
        return whitelistOutgoing && whitelistOutgoingSupported;
    }

    public boolean isWhitelistOutgoingSupported() {
        return whitelistOutgoingSupported;
    }

    public void remove(String key) {
        // apply queues the disk write in the background, unlike the commit used by most setters,
        // but getters see the change at once.
        prefs.edit().remove(key).apply();
    }

    public void setCallerIdNotificationEnabled(boolean callerIdNotificationEnabled) {
        this.callerIdNotificationEnabled = callerIdNotificationEnabled;
        prefs.edit().putBoolean(KEY_CALLER_ID_NOTIFICATION_ENABLED, callerIdNotificationEnabled).commit();
    }

    public void setIncomingCallsCount(int count) {
        incomingCallsCount = count;
        // The count is cached in memory and written to disk asynchronously.
        prefs.edit().putInt(KEY_INCOMING_CALLS_COUNT, count).apply();
    }

    public void setPurchaseDate(Date date) {
        // Not cached: getPurchaseDate reads the file on each call.
        prefs.edit().putLong(KEY_PURCHASE_DATE, date.getTime()).apply();
    }

    public void setPurchaseRatingPromptShown(boolean val) {
        prefs.edit().putBoolean(KEY_PURCHASE_RATING_PROMPT_SHOWN, val).apply();
    }

    public void setPrivateNumbersEnabled(boolean flag) {
        privateNumbersEnabled = flag;
        prefs.edit().putBoolean(KEY_PRIVATE_NUMBERS_ENABLED, flag).commit();
    }

    public void markSelfCheckEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GLOBAL_PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_SELF_CHECK_ENABLED, true).commit();
    }

    public void setServiceEnabled(boolean flag) {
        serviceEnabled = flag;
        prefs.edit().putBoolean(KEY_SERVICE_ENABLED, flag).commit();
    }

    public void setSnoozeExpiration(long value) {
        prefs.edit().putLong(KEY_SNOOZE_EXP, value).commit();
    }
}
