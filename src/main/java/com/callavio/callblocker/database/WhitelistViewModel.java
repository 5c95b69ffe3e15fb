/*
 * Gives the UI access to the whitelist through the repository from ItemsRepositoryProvider,
 * fetched again on each call, and exposes refresh errors as LiveData. addContact and deleteContact
 * only reach the backend and pass a null callback, so their results and errors are discarded.
 * refreshContacts is the one path here that stores backend data. On success it inserts or replaces
 * the returned contacts locally, and on error it posts the Result to errors.
 */
package com.callavio.callblocker.database;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.callavio.callblocker.api.Result;

import java.util.List;

public class WhitelistViewModel extends AndroidViewModel {
    private MutableLiveData<Result> errors = new MutableLiveData<>();
    /**
     * Set when a refresh starts and cleared only in the two callback methods below. setValue in
     * onError must run on the main thread, where Retrofit on Android delivers its callbacks.
     */
    private boolean refreshing;

    public WhitelistViewModel(@NonNull Application application) {
        super(application);
    }

    public void addContact(WhitelistContact contact) {
        ItemsRepositoryProvider.getWhitelistRepository().addContact(contact, null);
    }

    public void deleteContact(WhitelistContact contact) {
        ItemsRepositoryProvider.getWhitelistRepository().deleteContact(contact, null);
    }

    public void deleteContacts(WhitelistContact... contacts) {
        ItemsRepositoryProvider.getWhitelistRepository().deleteContacts(contacts);
    }

    public LiveData<List<WhitelistContact>> getAllContacts() {
        return ItemsRepositoryProvider.getWhitelistRepository().getAllContacts();
    }

    public void loadContactsById(int firstItemId, ContactRepository.ContactCallback callback) {
        ItemsRepositoryProvider.getWhitelistRepository().loadContactsById(firstItemId, callback);
    }

    public MutableLiveData<Result> getErrors() {
        return errors;
    }

    public void insertOrReplaceContacts(WhitelistContact... contacts) {
        ItemsRepositoryProvider.getWhitelistRepository().insertOrReplaceContacts(contacts);
    }

    public void refreshContacts() {
        // A call made while a refresh is still pending returns at once without sending another
        // request.
        if (refreshing) return;
        refreshing = true;
        ItemsRepositoryProvider.getWhitelistRepository().refreshContacts(new ContactRepository.ContactCallback() {
            @Override
            public void onSuccess(@Nullable WhitelistContact... result) {
                // Only adds or updates rows; local contacts missing from the server list stay in
                // the table.
                if (result != null)
                    insertOrReplaceContacts(result);
                refreshing = false;
            }

            @Override
            public void onError(Result result) {
                errors.setValue(result);
                refreshing = false;
            }
        });
    }
}
