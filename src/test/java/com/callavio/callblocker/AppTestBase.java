package com.callavio.callblocker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callavio.backend.BackendStub;
import com.callavio.callblocker.api.ApiClient;
import com.callavio.callblocker.billing.AppFeatures;
import com.callavio.callblocker.database.ItemsRepositoryProvider;
import com.callavio.callblocker.database.ItemsRoomDatabase;
import com.callavio.callblocker.service.AnalyticsHelper;
import com.callavio.callblocker.service.CallManager;
import com.callavio.callblocker.service.CallStateManager;
import com.callavio.callblocker.service.CallVerifier;
import com.callavio.callblocker.util.AppPreferences;
import com.callavio.callblocker.util.CallLogger;

import org.junit.After;
import org.junit.BeforeClass;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Robolectric keeps a class's statics from one test to the next, while each test gets a new
 * Application: the app's singletons are dropped after each test, so the next Application builds
 * them anew. All tests talk to one backend stand-in on 127.0.0.1.
 */
public abstract class AppTestBase {

    protected static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started once and then shared by every subclass through this static; it is never stopped
        // here.
        if (backend == null) {
            backend = new BackendStub(0);
            backend.start();
        }
        System.setProperty("callverify.api.url", backend.getUrl());
    }

    @After
    public void dropSingletons() throws Exception {
        // The database is closed before its singleton is dropped, so its connections do not
        // outlive the test.
        ItemsRoomDatabase database = (ItemsRoomDatabase) get(ItemsRoomDatabase.class, "instance");
        if (database != null) database.close();
        Class<?>[] classes = {AppPreferences.class, AnalyticsHelper.class, ItemsRepositoryProvider.class,
                ItemsRoomDatabase.class, CallStateManager.class, AppFeatures.class};
        // These names must match the private static fields. After a rename, getDeclaredField
        // throws NoSuchFieldException and every test fails here.
        for (Class<?> c : classes) set(c, "instance", null);
        set(CallManager.class, "INSTANCE", null);
        set(ApiClient.class, "retrofit", null);
        set(CallLogger.class, "apiService", null);
        set(CallVerifier.class, "lastResult", null);
    }

    /** Runs the main looper until cond holds; Room and OkHttp work on their own threads. */
    protected static void waitFor(BooleanSupplier cond) {
        // Waits at most 10 s, then fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            // Results that background threads post back only arrive while the paused main looper
            // is idled.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // The receiver is null, so only static fields can be read or written this way.
        return f.get(null);
    }

    protected static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
