/*
 * Converts the backend's list of blacklist reports into a BlacklistCallback result. A 200 reply
 * with at least one item is passed on as an array, while an empty body, a non-200 reply or a
 * failed call becomes an error Result.
 */
package com.callavio.callblocker.database;

import android.util.Log;

import com.callavio.callblocker.api.Result;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.List;

class RefreshItemsCallback implements Callback<List<BlacklistItem>> {

    final BlacklistRepository repository;
    final BlacklistRepository.BlacklistCallback listener;

    RefreshItemsCallback(BlacklistRepository repository, BlacklistRepository.BlacklistCallback listener) {
        this.repository = repository;
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<List<BlacklistItem>> call, Response<List<BlacklistItem>> response) {
        if (response.isSuccessful() && response.code() == HttpURLConnection.HTTP_OK) {
            List<BlacklistItem> items = response.body();
            // A null or empty body is not treated as success; it becomes a NO_DATA error, so a
            // caller never sees onSuccess with zero items from a refresh.
            if (items != null && items.size() > 0) {
                if (listener != null) {
                    // The array is sized to the list, so toArray fills it in place; for three
                    // items the listener gets a three-element array.
                    listener.onSuccess(items.toArray(new BlacklistItem[items.size()]));
                }
            } else {
                if (listener != null) {
                    listener.onError(new Result(Result.State.NO_DATA, "Blocked list is empty on server"));
                }
            }
        } else {
            Log.e(BlacklistRepository.TAG, "refreshItems response isn't successful: " + response + " , error code=" + response.code());
            if (listener != null) {
                listener.onError(new Result(Result.State.FAILED, "Blacklist: refreshItems response isn't successful: " + response.message()));
            }
        }
    }

    @Override
    public void onFailure(Call<List<BlacklistItem>> call, Throwable t) {
        Log.e(BlacklistRepository.TAG, "refreshItems failed: " + t.getMessage());
        if (listener != null) {
            // An unresolved host gives NO_INTERNET and anything else gives FAILED; when the
            // listener is null, only the log entry remains.
            if (t instanceof UnknownHostException) {
                listener.onError(new Result(Result.State.NO_INTERNET, "Error: " + t.getMessage()));
            } else {
                listener.onError(new Result(Result.State.FAILED, "Error: " + t.getMessage()));
            }
        }
    }
}
