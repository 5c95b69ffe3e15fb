/*
 * Turns the outcome of the backend call that reports a blacklist entry into a BlacklistCallback
 * result. Only an HTTP 200 reply gives onSuccess with no items. Any other reply, or a transport
 * failure, is logged under the repository's tag and passed on as an error Result. The listener may
 * be null, in which case outcomes are only logged.
 */
package com.callavio.callblocker.database;

import android.util.Log;

import com.callavio.callblocker.api.Result;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.net.HttpURLConnection;
import java.net.UnknownHostException;

class AddItemCallback implements Callback<Void> {

    final BlacklistRepository repository;
    final BlacklistRepository.BlacklistCallback listener;

    AddItemCallback(BlacklistRepository repository, BlacklistRepository.BlacklistCallback listener) {
        this.repository = repository;
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        // Both checks are needed: isSuccessful accepts any 2xx code, so a 201 or 204 reply still
        // falls into the error branch.
        if (response.isSuccessful() && response.code() == HttpURLConnection.HTTP_OK) {
            if (listener != null) {
                listener.onSuccess();
            }
        } else {
            Log.e(BlacklistRepository.TAG, "addItemToBackend response isn't successful: " + response + " , error code=" + response.code());
            if (listener != null) {
                listener.onError(new Result(Result.State.FAILED, "Blacklist: addItemToBackend response isn't successful: " + response.message()));
            }
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        Log.e(BlacklistRepository.TAG, "addItemToBackend failed: " + t.getMessage());
        if (listener != null) {
            // A host that cannot be resolved is reported as NO_INTERNET; every other throwable
            // stays FAILED with its message.
            if (t instanceof UnknownHostException) {
                listener.onError(new Result(Result.State.NO_INTERNET, "Error: " + t.getMessage()));
            } else {
                listener.onError(new Result(Result.State.FAILED, "Error: " + t.getMessage()));
            }
        }
    }
}
