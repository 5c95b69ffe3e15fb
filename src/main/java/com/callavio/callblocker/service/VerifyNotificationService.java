package com.callavio.callblocker.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.callverify.R;
import com.callavio.callblocker.util.AppPreferences;
import com.callavio.callblocker.util.CallLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VerifyNotificationService extends NotificationListenerService {
    private final static String CHANNEL_ID = "caller_id_01";
    private static final String CHANNEL_NAME = "Call Verify Identifier";
    @SuppressWarnings("unused")
    private static final String TAG = VerifyNotificationService.class.getSimpleName();

    private final static List<String> PRIVATE_NUMBER_LABELS = Arrays.asList("Private number", "Номер скрыт",
            "Скрытый номер", "Número privado", "Numero privado");
    private final static List<String> INCOMING_CALL_LABELS = Arrays.asList("Incoming call", "Call from",
            "Входящий вызов", "Вызов от", "Входящие вызовы", "Llamada entrante", "Llamada de");
    private final static List<String> DIALING_LABELS = Arrays.asList("Dialing", "Dialling", "Набор номера...", "Набор номера…",
            "Llamando", "Calling...", "Calling…", "Вызов...", "Вызов…", "Llamando...", "Llamando…");
    private final static List<String> ON_HOLD_LABELS = Arrays.asList("1 on hold", "Удерж.: 1", "1 en esp",
            "2 on hold", "Удерж.: 2", "2 en esp", "3 on hold", "Удерж.: 3", "3 en esp", "Phone", "Телефон", "Teléfono");
    private final static List<String> DECLINE_LABELS = Arrays.asList("decline", "отклонить", "rechazar",
            "hang up", "завершить...", "завершить…", "colgar", "dismiss", "отклонить", "despedir");
    private final static List<String> DIALER_PACKAGES = Arrays.asList("com.android.dialer", "com.google.android.dialer",
            "com.android.server.telecom", "com.android.phone", "com.android.incallui", "com.samsung.android.contacts",
            "com.samsung.android.incallui");

    private static final String SET_TEXT_METHOD = "setText";
    private static final int SNOOZE_DELAY_MS = 750;
    private static final long CANCEL_DELAY_MS = 4000;
    private static final int NOTIFICATION_ID = 2;

    private static final Gson SERIALIZER = new GsonBuilder().create();

    private Field remoteViewActionsField;
    private Field methodNameField;
    private Field valueField;
    private Class<?> reflectionActionClass;
    private boolean listenerConnected;

    private PendingIntent findEndCallIntent(StatusBarNotification statusBarNotification) {
        if (statusBarNotification.getNotification().actions != null) {
            for (Notification.Action action : statusBarNotification.getNotification().actions) {
                CallLogger.RemoteLogger.debug(TAG, "getEndCallIntent: action: " + action.title);
                // Titles are lower-cased before lookup, so DECLINE_LABELS must hold lower-case
                // entries only.
                if (DECLINE_LABELS.contains(action.title.toString().toLowerCase())) {
                    return action.actionIntent;
                }
            }
        }

        return null;
    }

    /**
     * Creating the channel on every call is allowed; re-creating an existing channel with the same
     * ID does not add a second one.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showForegroundCallerId(String callerId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Enables Caller ID alert that a verified call is incoming.");
        notificationManager.createNotificationChannel(channel);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_large);
        remoteViews.setTextViewText(R.id.number, callerId);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(remoteViews)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_CALL)
                .setTimeoutAfter(CANCEL_DELAY_MS)
                .setColorized(true)
                .setOnlyAlertOnce(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentTitle("Incoming Call, Verified by Call Verify")
                .setContentText(callerId)
                .setColor(getResources().getColor(R.color.colorPrimary, null))
                .setAutoCancel(true)
                .build();
        // Assigning rather than OR-ing replaces every flag set by the builder with auto-cancel
        // alone.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Runs as a foreground notification under the same ID the pre-O path uses with notify.
        startForeground(NOTIFICATION_ID, notification);

        // After CANCEL_DELAY_MS (4 s) the foreground state is dropped and the notification
        // removed; the stop is posted to the main thread. Each call's Timer thread ends once its
        // task has run.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(() -> stopForeground(true));
                timer.cancel();
            }
        }, CANCEL_DELAY_MS);
    }

    private void showCallerIdNotification(String callerId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_large);
        remoteViews.setTextViewText(R.id.number, callerId);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(remoteViews)
                .setContentTitle("Incoming Call, Verified by Call Verify")
                .setContentText(callerId)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOnlyAlertOnce(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setColor(getResources().getColor(R.color.colorPrimary, null))
                .setColorized(true)
                .build();

        notificationManager.notify(NOTIFICATION_ID, notification);

        // The plain notification is cancelled after the same 4 s delay.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(() -> notificationManager.cancel(NOTIFICATION_ID));
                timer.cancel();
            }
        }, CANCEL_DELAY_MS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    @SuppressLint("PrivateApi")
    public void onCreate() {
        super.onCreate();

        // Hidden RemoteViews internals, used to read the text set on a notification's content view
        try {
            Class<?> remoteViewsClass = Class.forName("android.widget.RemoteViews");
            reflectionActionClass = Class.forName("android.widget.RemoteViews$ReflectionAction");
            remoteViewActionsField = remoteViewsClass.getDeclaredField("mActions");
            methodNameField = reflectionActionClass.getDeclaredField("methodName");
            valueField = reflectionActionClass.getDeclaredField("value");

            remoteViewActionsField.setAccessible(true);
            methodNameField.setAccessible(true);
            valueField.setAccessible(true);

        } catch (NoSuchFieldException | ClassNotFoundException e) {
            CallLogger.RemoteLogger.error(TAG, "onCreate: error: " + e.getMessage());
        }
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Snoozing is only attempted after the system has connected this listener.
        listenerConnected = true;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        // On Q and later, posted call notifications are not handled here at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return;
        }

        // Work continues when either blocking is enabled or a verification is in progress.
        if (!CallManager.getInstance().isEnabled() && !CallStateManager.getInstance().isVerifying()) {
            return;
        }

        CallNotificationInfo callNotificationInfo = new CallNotificationInfo(statusBarNotification);
        if (callNotificationInfo.isCallNotification) {
            if (callNotificationInfo.isIncoming) {
                if (CallManager.getInstance().shouldBlockCall(callNotificationInfo.phoneNumber)) {

                    // Snoozing needs API 26 and a connected listener; it is requested only while
                    // the call is finishing, hiding the dialer notification for SNOOZE_DELAY_MS.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && listenerConnected
                            && CallStateManager.getInstance().isCallFinishing()) {
                        snoozeNotification(statusBarNotification.getKey(), SNOOZE_DELAY_MS);
                    }

                    if (CallManager.getInstance().usesEndCallIntent()) {
                        // Stores null when no action title matches DECLINE_LABELS.
                        CallManager.getInstance().setEndCallIntent(findEndCallIntent(statusBarNotification));
                    }
                } else if (AppPreferences.getInstance().isCallerIdNotificationEnabled()) {
                    // Callers on the blacklist get no caller-ID notification even when blocking
                    // does not apply to this number.
                    if (!CallManager.getInstance().isBlacklisted(PhoneNumberUtils.stripSeparators(callNotificationInfo.phoneNumber))) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showForegroundCallerId(callNotificationInfo.phoneNumber);
                        } else {
                            showCallerIdNotification(callNotificationInfo.phoneNumber);
                        }
                    }
                }
            } else if (callNotificationInfo.isDialing) {
                CallStateManager.getInstance().onOutgoingCall(callNotificationInfo.phoneNumber);
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        // Call end is reported from removed notifications only on P and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (CallManager.getInstance().isEnabled() || CallStateManager.getInstance().isVerifying()) {
                CallNotificationInfo callNotificationInfo = new CallNotificationInfo(statusBarNotification);
                if (callNotificationInfo.isIncoming) {
                    CallStateManager.getInstance().onCallEnded();
                }
            }
        }
    }

    /**
     * Parses a dialer notification into call kind and number; only notifications from
     * DIALER_PACKAGES are examined, others leave every field false or null.
     */
    private class CallNotificationInfo {
        boolean isCallNotification;
        boolean isIncoming;
        String phoneNumber;
        boolean isDialing;

        CallNotificationInfo(StatusBarNotification statusBarNotification) {
            if (DIALER_PACKAGES.contains(statusBarNotification.getPackageName())) {
                Object textAsObject = statusBarNotification.getNotification().extras.get("android.text");

                String title = statusBarNotification.getNotification().extras.getString("android.title");
                String text = null;

                if (textAsObject != null) {
                    text = textAsObject.toString();
                }

                // Falls back to the content view only when either extra is missing; any values
                // found in the extras are then discarded so that title and text come from the same
                // source.
                if (text == null || title == null) {
                    RemoteViews contentView = statusBarNotification.getNotification().contentView;

                    if (contentView != null) {
                        // Title and text are taken only from the content view's setText actions
                        title = null;
                        text = null;

                        try {
                            @SuppressWarnings("unchecked")
                            ArrayList<Object> remoteViewActions = (ArrayList<Object>) remoteViewActionsField.get(contentView);

                            if (remoteViewActions != null) {
                                // Counts the slots still to fill, title and text, so the scan can
                                // stop once both are set; only the first match for each slot is
                                // kept.
                                int fillLeft = 2;

                                for (Object action : remoteViewActions) {
                                    if (action.getClass().equals(reflectionActionClass)) {
                                        String actionName = (String) methodNameField.get(action);
                                        Object actionValue = valueField.get(action);

                                        if (SET_TEXT_METHOD.equals(actionName)) {
                                            String valueAsString = actionValue != null ? actionValue.toString() : "";

                                            // Hold counters and the bare app label are skipped
                                            // before matching, so they are never taken as a number
                                            // or a call label.
                                            if (ON_HOLD_LABELS.contains(valueAsString)) {
                                                continue;
                                            }

                                            // A phone-pattern match or a private-number label
                                            // fills the title; a call or dialing label fills the
                                            // text. Empty strings can only reach the title through
                                            // the phone pattern.
                                            if (Patterns.PHONE.matcher(valueAsString).matches() ||
                                                    (!TextUtils.isEmpty(valueAsString)) && PRIVATE_NUMBER_LABELS.contains(valueAsString)) {
                                                if (title == null) {
                                                    title = valueAsString;
                                                    fillLeft--;
                                                }
                                            } else if (INCOMING_CALL_LABELS.contains(valueAsString) || DIALING_LABELS.contains(valueAsString)) {
                                                if (text == null) {
                                                    text = valueAsString;
                                                    fillLeft--;
                                                }
                                            }

                                            if (fillLeft == 0) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            CallLogger.RemoteLogger.error(TAG, "CallNotification: error: " + e.getMessage());
                        }
                    }
                }

                // The whole notification is dumped only while a call is active and a field is
                // still empty, to capture dialer layouts the labels do not cover.
                if (CallStateManager.getInstance().isCallActive()) {
                    CallLogger.RemoteLogger.debug(TAG, "CallNotification: text: " + text + ", title: " + title);

                    if (TextUtils.isEmpty(text) || TextUtils.isEmpty(title)) {
                        try {
                            CallLogger.RemoteLogger.debug(TAG, "CallNotification: SBN: " +
                                    SERIALIZER.toJson(statusBarNotification));

                        } catch (Exception e) {
                            CallLogger.RemoteLogger.error(TAG, "CallNotification: error: " + e.getMessage());
                        }

                        CallLogger.RemoteLogger.debug(TAG, "CallNotification: extras: " +
                                statusBarNotification.getNotification().extras);
                    }
                }

                if (!TextUtils.isEmpty(text)) {
                    // Incoming takes precedence; isDialing is checked only when the text is not an
                    // incoming label.
                    isIncoming = INCOMING_CALL_LABELS.contains(text);
                    if (!isIncoming) {
                        isDialing = DIALING_LABELS.contains(text);
                    }

                    if ((isIncoming || isDialing) && !TextUtils.isEmpty(title)) {
                        // A private-number title still marks a call notification, but phoneNumber
                        // stays null.
                        if (!PRIVATE_NUMBER_LABELS.contains(title)) {
                            // A title that fails number validation leaves isCallNotification
                            // false, so the notification is ignored.
                            if (!CallManager.getInstance().isValidPhoneNumber(title)) {
                                return;
                            }

                            phoneNumber = PhoneNumberUtils.stripSeparators(title);
                        }

                        isCallNotification = true;
                    }
                }
            }
        }
    }
}
