/*
 * Mediates between callers and two stores of blacklist entries. The local Room table is reached
 * through AsyncTask subclasses that call the DAO off the main thread. The backend ApiService calls
 * are built on the injected executor and enqueued with one Retrofit callback class per operation.
 * The remote add, delete and refresh calls change nothing locally; their results reach the caller
 * only through BlacklistCallback, and the view model writes fetched items back with
 * insertItemsLocal.
 */
package com.callavio.callblocker.database;

import android.os.AsyncTask;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.callavio.callblocker.api.ApiService;
import com.callavio.callblocker.api.Result;
import com.callavio.callblocker.api.request.BlockReportRequest;
import com.callavio.callblocker.api.request.PhoneNumberRequest;
import com.callavio.callblocker.util.AppPreferences;

import java.util.List;
import java.util.concurrent.Executor;

public class BlacklistRepository {
    /**
     * Package-visible so the Retrofit callback classes log under the same tag.
     */
    static final String TAG = BlacklistRepository.class.getSimpleName();

    private final BlacklistDao dao;
    private final ApiService api;
    private final Executor executor;

    BlacklistRepository(ApiService remoteApi, Executor executor, ItemsRoomDatabase database) {
        this.api = remoteApi;
        this.executor = executor;

        this.dao = database.getBlacklistDao();
    }

    public LiveData<List<BlacklistItem>> getItems() {
        return dao.getAll();
    }

    public void insertItemsLocal(BlacklistItem... items) {
        new ModifyItemsTask(dao, false).execute(items);
    }

    public void deleteItemsLocal(BlacklistItem... items) {
        new ModifyItemsTask(dao, true).execute(items);
    }

    /**
     * The callback receives the first match, or a null item when nothing matches; the number is
     * used as a LIKE pattern.
     */
    public void findItemByNumber(String number, BlacklistCallback callback) {
        new QueryItemTask(dao, callback).execute(number);
    }

    public void addItem(BlacklistItem item, BlacklistCallback listener) {
        // The request object is built and enqueued on the executor; enqueue returns at once and
        // AddItemCallback receives the reply later.
        executor.execute(() -> {
            api.reportBlacklist(new BlockReportRequest(item.getPhoneNumber(), item.getReason(), item.getNotes()))
                    .enqueue(new AddItemCallback(this, listener));
        });
    }

    public void deleteItem(BlacklistItem item, BlacklistCallback listener) {
        executor.execute(() -> {
            api.deleteBlacklistReport(new PhoneNumberRequest(item.getPhoneNumber()))
                    .enqueue(new DeleteItemCallback(this, listener));
        });
    }

    public void refreshItems(BlacklistCallback listener) {
        executor.execute(() -> {
            // Reports are fetched for the user id held in AppPreferences at the moment the task
            // runs, not when refreshItems is called.
            api.getBlacklistReports(AppPreferences.getInstance().getUserId())
                    .enqueue(new RefreshItemsCallback(this, listener));
        });
    }

    public BlacklistDao getDao() {
        return dao;
    }

    /**
     * onSuccess carries no items for add and delete, the fetched items for refresh, and one
     * possibly null item for findItemByNumber.
     */
    public interface BlacklistCallback {
        void onSuccess(@Nullable BlacklistItem... items);

        void onError(Result result);
    }

    private static class ModifyItemsTask extends AsyncTask<BlacklistItem, Void, Void> {

        private boolean delete;
        private BlacklistDao dao;

        ModifyItemsTask(BlacklistDao dao, boolean delete) {
            this.dao = dao;
            this.delete = delete;
        }

        @Override
        protected Void doInBackground(BlacklistItem... items) {
            if (dao != null) {
                if (delete) {
                    // deleteAll runs only when the array itself is null; calling deleteItemsLocal
                    // with no arguments passes an empty array and deletes nothing.
                    if (items == null) {
                        // delete all
                        dao.deleteAll();
                    } else {
                        dao.delete(items);
                    }
                } else {
                    dao.insertOrReplace(items);
                }
            }
            return null;
        }
    }

    private static class QueryItemTask extends AsyncTask<String, Void, BlacklistItem> {

        private BlacklistDao dao;
        private BlacklistCallback callback;

        QueryItemTask(BlacklistDao dao, BlacklistCallback callback) {
            this.dao = dao;
            this.callback = callback;
        }

        @Override
        protected BlacklistItem doInBackground(String... numbers) {
            if (dao != null) {
                List<BlacklistItem> items = dao.findByNumber(numbers[0]);
                if (items != null && items.size() > 0) {
                    return items.get(0);
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(@Nullable BlacklistItem item) {
            if (callback != null) {
                // A single BlacklistItem argument is wrapped into a one-element array, so a miss
                // arrives as an array holding null, not as a null array; AsyncTask runs this on
                // the main thread.
                callback.onSuccess(item);
            }
        }
    }
}
