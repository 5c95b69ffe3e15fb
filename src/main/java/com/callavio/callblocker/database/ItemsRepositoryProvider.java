/*
 * Process-wide holder of the three repositories, built once by initInstance and read through
 * static getters that throw until then. The constructor creates one Retrofit API service and one
 * single-thread executor, which the whitelist and blacklist repositories share. The call-log
 * repository gets only the database. clearAll empties all three tables from one background task.
 */
package com.callavio.callblocker.database;

import android.content.Context;
import android.os.AsyncTask;

import com.callavio.callblocker.api.ApiClient;
import com.callavio.callblocker.api.ApiService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ItemsRepositoryProvider {
    private static ItemsRepositoryProvider instance;

    private final ContactRepository whitelistRepository;
    private final BlacklistRepository itemsRepository;
    private final CallLogRepository callLogRepository;

    private ItemsRepositoryProvider(Context context) {
        ApiService apiService = ApiClient.getRetrofit().create(ApiService.class);
        // A single-thread executor runs submitted tasks one at a time, in order.
        ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();

        ItemsRoomDatabase db = ItemsRoomDatabase.getInstance(context);

        whitelistRepository = new ContactRepository(apiService, databaseExecutor, db);
        itemsRepository = new BlacklistRepository(apiService, databaseExecutor, db);
        callLogRepository = new CallLogRepository(db);
    }

    public static BlacklistRepository getItemsRepository() {
        return getInstance().itemsRepository;
    }

    public static CallLogRepository getCallLogRepository() {
        return getInstance().callLogRepository;
    }

    public static ItemsRepositoryProvider getInstance() {
        if (instance == null) {
            // Throwing here makes a missing initInstance call fail at first use instead of
            // yielding a null repository.
            throw new IllegalStateException("Database is not initialized, call initInstance(...) method first.");
        }
        return instance;
    }

    public static ContactRepository getWhitelistRepository() {
        return getInstance().whitelistRepository;
    }

    /**
     * Only the first call builds the provider; later calls, even with another Context, are
     * ignored.
     */
    public static void initInstance(Context context) {
        if (instance == null) {
            synchronized (ItemsRepositoryProvider.class) {
                // This second check, inside the lock, stops two threads that both passed the outer
                // check from each building a provider.
                if (instance == null) {
                    instance = new ItemsRepositoryProvider(context);
                }
            }
        }
    }

    /**
     * Runs asynchronously and reports nothing back, so callers cannot tell when the tables are
     * empty.
     */
    public void clearAll() {
        new ClearAllTask(whitelistRepository, itemsRepository, callLogRepository).execute();
    }

    private static class ClearAllTask extends AsyncTask<Void, Void, Void> {
        private WhitelistContactDao whitelistDao;
        private BlacklistDao itemsDao;
        private CallLogDao callLogDao;


        ClearAllTask(ContactRepository whitelistRepository, BlacklistRepository itemsRepository,
                     CallLogRepository callLogRepository) {
            whitelistDao = whitelistRepository.getDao();
            itemsDao = itemsRepository.getDao();
            callLogDao = callLogRepository.getDao();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Tables are cleared in turn, whitelist, blacklist and then call log, with no shared
            // transaction. A failure partway leaves the later tables untouched.
            if (whitelistDao != null) {
                whitelistDao.deleteAll();
            }
            if (itemsDao != null) {
                itemsDao.deleteAll();
            }
            if (callLogDao != null) {
                callLogDao.deleteAll();
            }
            return null;
        }
    }
}
