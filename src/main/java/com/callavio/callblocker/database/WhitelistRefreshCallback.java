/*
 * Handles the backend reply to the whitelist fetch. A 200 reply with at least one contact goes to
 * ContactCallback.onSuccess as an array. An empty or missing body becomes NO_DATA, any other
 * response FAILED, and a transport failure NO_INTERNET for UnknownHostException or FAILED
 * otherwise. Nothing is written locally here; WhitelistViewModel stores the array through
 * insertOrReplaceContacts.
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

class WhitelistRefreshCallback implements Callback<List<WhitelistContact>> {
    final ContactRepository repository;
    final ContactRepository.ContactCallback callback;

    WhitelistRefreshCallback(ContactRepository repository, ContactRepository.ContactCallback callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<List<WhitelistContact>> call, Response<List<WhitelistContact>> response) {
        // Other 2xx codes such as 204 fail the second check and are reported as FAILED.
        if (response.isSuccessful() && response.code() == HttpURLConnection.HTTP_OK) {
            List<WhitelistContact> serverWhitelist = response.body();
            // An empty server list is reported as an error, so a refresh never clears or replaces
            // local contacts when the server returns none.
            if (serverWhitelist == null || serverWhitelist.size() == 0) {
                if (callback != null)
                    callback.onError(new Result(Result.State.NO_DATA, "Verified list is empty on server"));
            } else {
                if (callback != null)
                    callback.onSuccess(serverWhitelist.toArray(new WhitelistContact[serverWhitelist.size()]));
            }
        } else {
            Log.e(ContactRepository.TAG, "refreshContacts response isn't successful: "
                    + response + " , error code=" + response.code());
            if (callback != null)
                callback.onError(new Result(Result.State.FAILED, "Whitelist: refreshContacts response isn't successful: "
                        + response.message()));
        }
    }

    @Override
    public void onFailure(Call<List<WhitelistContact>> call, Throwable t) {
        Log.e(ContactRepository.TAG, "refreshContacts failed: " + t.getMessage());
        if (callback != null)
            callback.onError(t instanceof UnknownHostException ?
                    new Result(Result.State.NO_INTERNET, "Error: " + t.getMessage()) :
                    new Result(Result.State.FAILED, "Error: " + t.getMessage()));
    }
}
