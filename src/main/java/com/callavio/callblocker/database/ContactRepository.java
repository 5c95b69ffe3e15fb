/*
 * Coordinates the whitelist between the backend ApiService and the local Room table behind
 * WhitelistContactDao. Add, delete and refresh are started on the injected Executor and finish in
 * the AddContactCallback, DeleteContactCallback and WhitelistRefreshCallback classes, which report
 * to a ContactCallback. None of those paths writes to the local table, so callers store results
 * themselves, as WhitelistViewModel does after a refresh. Local reads and writes run in AsyncTask
 * subclasses that use the DAO in the background, and the read tasks deliver their outcome to a
 * ContactCallback. getAllContacts is the only method that returns data directly.
 */
package com.callavio.callblocker.database;

import android.os.AsyncTask;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.callavio.callblocker.api.ApiService;
import com.callavio.callblocker.api.Result;
import com.callavio.callblocker.api.request.ContactRequest;
import com.callavio.callblocker.api.request.PhoneNumberRequest;
import com.callavio.callblocker.util.AppPreferences;

import java.util.List;
import java.util.concurrent.Executor;

public class ContactRepository {
    /**
     * Shared log tag, also used by the three backend callback classes in this package.
     */
    static final String TAG = ContactRepository.class.getSimpleName();

    private final WhitelistContactDao dao;
    private final ApiService backend;
    private final Executor executor;

    /**
     * The DAO is taken from the database once here, and every task created below is handed this
     * same instance.
     */
    ContactRepository(ApiService backend, Executor executor, ItemsRoomDatabase database) {
        this.backend = backend;
        this.executor = executor;
        this.dao = database.getWhitelistDao();
    }

    /**
     * The executor only builds and enqueues the request; Retrofit runs the HTTP call itself and
     * reports to AddContactCallback. The local table is not touched here.
     */
    public void addContact(WhitelistContact contact, ContactCallback callback) {
        executor.execute(() ->
            backend.addWhitelist(new ContactRequest(contact.getNumber(), contact.getName()))
                    .enqueue(new AddContactCallback(this, callback))
        );
    }

    /**
     * Same pattern as addContact but sends only the number; the local row stays unless
     * deleteContacts is also called.
     */
    public void deleteContact(WhitelistContact contact, ContactCallback callback) {
        executor.execute(() ->
            backend.deleteWhitelist(new PhoneNumberRequest(contact.getNumber()))
                    .enqueue(new DeleteContactCallback(this, callback))
        );
    }

    /**
     * Deletes the given contacts locally; a null array makes the task clear the whole table.
     */
    public void deleteContacts(WhitelistContact... contacts) {
        // Calling with no arguments gives an empty, non-null array, which goes to dao.delete with
        // no rows rather than to deleteAll; only an explicit null clears the table.
        new ModifyContactsTask(dao, true).execute(contacts);
    }

    /**
     * The callback always gets onSuccess, never onError, even when no row matches.
     */
    public void findContactByNumber(String phoneNumber, ContactCallback callback) {
        new FindContactTask(dao, callback).execute(phoneNumber);
    }

    /**
     * Room re-runs this LiveData query whenever the table changes, so writes made by the tasks
     * below reach observers without another call.
     */
    public LiveData<List<WhitelistContact>> getAllContacts() {
        return dao.getAllLiveData();
    }

    public WhitelistContactDao getDao() {
        return dao;
    }

    /**
     * firstItemId is passed straight to loadRecent; that query decides which rows it selects.
     */
    public void loadContactsById(int firstItemId, ContactCallback callback) {
        new GetContactsTask(dao, callback).execute(firstItemId);
    }

    public void insertOrReplaceContacts(WhitelistContact... contacts) {
        new ModifyContactsTask(dao, false).execute(contacts);
    }

    /**
     * The user id is read from AppPreferences when the executor runs the task, not at the moment
     * this method is called.
     */
    public void refreshContacts(ContactCallback callback) {
        executor.execute(() ->
          backend.getWhitelist(AppPreferences.getInstance().getUserId())
                  .enqueue(new WhitelistRefreshCallback(this, callback))
        );
    }

    /**
     * Performs one insert-or-replace or one delete in the background, chosen by the delete flag.
     * It returns nothing and takes no callback, so callers cannot learn when it finished or
     * whether it failed.
     */
    private static class ModifyContactsTask extends AsyncTask<WhitelistContact, Void, Void> {

        private WhitelistContactDao dao;
        private boolean delete;

        ModifyContactsTask(WhitelistContactDao dao, boolean delete) {
            this.dao = dao;
            this.delete = delete;
        }

        @Override
        protected Void doInBackground(WhitelistContact... entries) {
            // With a null DAO the task does nothing.
            if (dao != null) {
                if (delete) {
                    // Null entries mean "delete all"; otherwise only those numbers are removed.
                    if (entries == null)
                        dao.deleteAll();
                    else
                        dao.delete(entries);
                } else {
                    dao.insertOrReplace(entries);
                }
            }
            return null;
        }

    }

    /**
     * Loads contacts for a starting id and converts the List to the array that
     * ContactCallback.onSuccess takes.
     */
    private static class GetContactsTask extends AsyncTask<Integer, Void, List<WhitelistContact>> {

        private WhitelistContactDao dao;
        private ContactCallback callback;

        GetContactsTask(WhitelistContactDao dao, ContactCallback callback) {
            this.dao = dao;
            this.callback = callback;
        }

        @Override
        protected List<WhitelistContact> doInBackground(Integer... ids) {
            if (dao != null) {
                // Requires at least one argument to execute; only ids[0] is used.
                return dao.loadRecent(ids[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(@Nullable List<WhitelistContact> result) {
            if (callback != null) {
                if (result != null)
                    callback.onSuccess(result.toArray(new WhitelistContact[result.size()]));
                else
                    callback.onError(new Result(Result.State.FAILED,
                            "Error: List is null"));
            }
        }
    }

    /**
     * Looks up a number and keeps only the first matching row, returning null when the DAO is null
     * or nothing matches.
     */
    private static class FindContactTask extends AsyncTask<String, Void, WhitelistContact> {

        private WhitelistContactDao dao;
        private ContactCallback callback;

        FindContactTask(WhitelistContactDao dao, ContactCallback callback) {
            this.dao = dao;
            this.callback = callback;
        }

        @Override
        protected WhitelistContact doInBackground(String... numbers) {
            if (dao != null) {
                List<WhitelistContact> results = dao.searchByNumber(numbers[0]);
                if (results != null && results.size() > 0)
                    return results.get(0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(@Nullable WhitelistContact result) {
            // result has the static type WhitelistContact, so the varargs call wraps it. The
            // callback receives a one-element array whose element is null when nothing matched,
            // never a null array.
            if (callback != null)
                callback.onSuccess(result);
        }
    }

    /**
     * Shared by local and backend operations. onSuccess gets no contacts for add and delete, an
     * array for loads and refreshes, and a one-element array for a lookup.
     */
    public interface ContactCallback {
        void onSuccess(@Nullable WhitelistContact... result);
        void onError(Result result);
    }
}
