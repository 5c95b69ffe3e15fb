/*
 * Gives UI code access to the call log through the repository held by ItemsRepositoryProvider. It
 * keeps no state of its own and looks the repository up on each call, so
 * ItemsRepositoryProvider.initInstance must already have run or every method throws
 * IllegalStateException.
 */
package com.callavio.callblocker.database;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

public class CallLogViewModel extends AndroidViewModel {
    public CallLogViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<List<CallLog>> getAllLiveData() {
        return ItemsRepositoryProvider.getCallLogRepository().getAllLiveData();
    }

    /**
     * date is in epoch milliseconds, matching the stored column; the callback runs on the main
     * thread.
     */
    public void countBlockedSince(long date, CallLogRepository.CountCallback callback) {
        ItemsRepositoryProvider.getCallLogRepository().countBlockedSinceAsync(date, callback);
    }

    public void loadAll(CallLogRepository.CallLogCallback callback) {
        ItemsRepositoryProvider.getCallLogRepository().loadAllAsync(callback);
    }

    public void loadRecent(int limit, CallLogRepository.CallLogCallback callback) {
        ItemsRepositoryProvider.getCallLogRepository().loadRecentAsync(limit, callback);
    }

    public void insert(CallLog... callLogs) {
        ItemsRepositoryProvider.getCallLogRepository().insertAsync(callLogs);
    }
}
