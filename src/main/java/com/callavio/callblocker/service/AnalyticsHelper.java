package com.callavio.callblocker.service;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {
    private static AnalyticsHelper instance;

    FirebaseAnalytics analytics;

    private AnalyticsHelper(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Throws until init has been called once; callers must initialise first.
     */
    public static AnalyticsHelper getInstance() {
        if (instance != null) {
            return instance;
        }

        throw new IllegalStateException("DND manager is not initialized, call init(...) method first.");
    }

    /**
     * Only the first context passed is kept; later calls do nothing.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (AnalyticsHelper.class) {
                if (instance == null) {
                    instance = new AnalyticsHelper(context);
                }
            }
        }
    }

    public void logEvent(String name, Bundle bundle) {
        analytics.logEvent(name, bundle);
    }
}
