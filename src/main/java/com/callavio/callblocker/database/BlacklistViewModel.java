/*
 * Exposes the blacklist to the UI through the shared repository from ItemsRepositoryProvider. It
 * offers the item list as LiveData, local inserts and deletes, backend add and delete without a
 * listener, and a refresh that stores fetched items locally and publishes failures on
 * errorLiveData.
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

public class BlacklistViewModel extends AndroidViewModel {
    /**
     * Guards refreshItems so only one refresh is in flight at a time; both callback paths clear
     * it.
     */
    private boolean refreshing;
    private MutableLiveData<Result> errorLiveData = new MutableLiveData<>();

    public BlacklistViewModel(@NonNull Application application) {
        super(application);
    }

    public void addItem(BlacklistItem item) {
        // Only reports to the backend; the local table is not changed here, and outcomes are
        // logged but not surfaced.
        ItemsRepositoryProvider.getItemsRepository().addItem(item, null);
    }

    public void deleteItem(BlacklistItem item) {
        ItemsRepositoryProvider.getItemsRepository().deleteItem(item, null);
    }

    public void deleteItems(BlacklistItem... items) {
        ItemsRepositoryProvider.getItemsRepository().deleteItemsLocal(items);
    }

    public LiveData<List<BlacklistItem>> getItems() {
        return ItemsRepositoryProvider.getItemsRepository().getItems();
    }

    public MutableLiveData<Result> getErrorLiveData() {
        return errorLiveData;
    }

    public void addItems(BlacklistItem... items) {
        ItemsRepositoryProvider.getItemsRepository().insertItemsLocal(items);
    }

    public void refreshItems() {
        if (refreshing) return;

        refreshing = true;
        ItemsRepositoryProvider.getItemsRepository().refreshItems(new BlacklistRepository.BlacklistCallback() {
            @Override
            public void onError(Result result) {
                // setValue must run on the main thread, so this depends on the callback being
                // delivered there; an empty server list also lands here, as NO_DATA.
                errorLiveData.setValue(result);
                refreshing = false;
            }

            @Override
            public void onSuccess(@Nullable BlacklistItem... items) {
                if (items != null) {
                    addItems(items);
                }
                refreshing = false;
            }
        });
    }
}
