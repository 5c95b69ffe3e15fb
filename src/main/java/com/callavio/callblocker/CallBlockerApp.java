package com.callavio.callblocker;

import android.app.Application;

import com.callavio.callblocker.billing.AppFeatures;
import com.callavio.callblocker.database.ItemsRepositoryProvider;
import com.callavio.callblocker.service.AnalyticsHelper;
import com.callavio.callblocker.service.CallManager;
import com.callavio.callblocker.service.CallStateManager;
import com.callavio.callblocker.util.AppPreferences;
import com.callavio.callblocker.util.CallLogger;

/**
 * Creates the app's singletons once per process, before any activity, receiver or service runs.
 */
public class CallBlockerApp extends Application {

    /**
     * The order follows the dependencies: the preferences come first (the request bodies,
     * RemoteLogger and SnoozeManager read them), the repositories and the remote logger's API
     * before CallManager, whose constructor observes the repositories and may end a snooze.
     */
    @Override
    public void onCreate() {
        // super.onCreate runs first so the Application is fully set up before any singleton takes
        // it as its context.
        super.onCreate();
        AppPreferences.initializeInstance(this);
        AnalyticsHelper.init(this);
        ItemsRepositoryProvider.initInstance(this);
        CallLogger.initApi();
        CallStateManager.init();
        // This starts the billing connection. Purchases are listed only once it reports OK, so a
        // subscription check made earlier sees none.
        AppFeatures.init(this);
        CallManager.init(this);
    }
}
