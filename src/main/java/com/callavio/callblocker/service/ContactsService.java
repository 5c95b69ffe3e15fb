/*
 * Reloads every non-empty phone number from the contacts provider on a private worker thread and
 * replaces CallManager's contact filter with the result. Each start with READ_CONTACTS granted
 * registers, at most once, an observer on phone rows whose changes trigger the same reload.
 * Reloads and observer callbacks share one handler, so they run one at a time, in order. Stopping
 * unregisters the observer and quits the worker thread.
 */
package com.callavio.callblocker.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds the phone numbers of the device contacts to CallManager's number filter, and again each
 * time the contacts change, for as long as it runs. Without READ_CONTACTS it does nothing. Each
 * start reads them anew, so starting it after the permission is granted picks them up.
 */
public class ContactsService extends Service {

    /**
     * Created in onCreate, which runs before onStartCommand, so workHandler exists whenever a
     * start posts to it.
     */
    private HandlerThread worker;
    private Handler workHandler;
    private ContentObserver observer;

    public static void start(Context context) {
        context.startService(new Intent(context, ContactsService.class));
    }

    static void setEnabled(Context context, boolean enabled) {
        if (enabled) {
            start(context);
        } else {
            context.stopService(new Intent(context, ContactsService.class));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new HandlerThread("ContactsService");
        worker.start();
        workHandler = new Handler(worker.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the permission the start does nothing, and the filter keeps whatever contacts it
        // already had.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Repeated starts reuse the observer, so changes never trigger duplicate reloads.
            if (observer == null) {
                observer = new ContentObserver(workHandler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        loadContacts();
                    }
                };
                // true also reports changes to rows beneath this URI.
                getContentResolver().registerContentObserver(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, observer);
            }
            workHandler.post(this::loadContacts);
        }

        // START_STICKY lets the system recreate the service after killing it; the intent is never
        // read, so a null intent on restart is harmless.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Null if the permission was missing on every start.
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        worker.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the worker thread.
     */
    private void loadContacts() {
        // A fresh list on each run: no contacts gives an empty list, which still replaces the
        // filter's contents.
        List<String> numbers = new ArrayList<>();
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        // If the provider returns no cursor, the filter is left unchanged.
        if (cursor == null) {
            return;
        }

        try {
            while (cursor.moveToNext()) {
                // Index 0 is NUMBER, the only projected column.
                String number = cursor.getString(0);
                if (!TextUtils.isEmpty(number)) {
                    numbers.add(number);
                }
            }
        } finally {
            // Closed even if reading throws.
            cursor.close();
        }

        // CallManager.init runs in the Application's onCreate, before any service starts, so
        // getInstance is ready here.
        CallManager.getInstance().getContactFilter().setContacts(numbers);
    }
}
