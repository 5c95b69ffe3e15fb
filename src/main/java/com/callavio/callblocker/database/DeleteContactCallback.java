/*
 * Turns the reply to the backend request that deletes a whitelist contact into a ContactCallback
 * outcome. An HTTP 200 response calls onSuccess with no contacts, and any other response becomes a
 * FAILED Result. A transport failure becomes NO_INTERNET when the cause is an
 * UnknownHostException, or FAILED otherwise. The callback may be null; then failures are only
 * logged and successes are dropped. The local row is not removed here.
 */
package com.callavio.callblocker.database;

import android.util.Log;

import com.callavio.callblocker.api.Result;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.net.HttpURLConnection;
import java.net.UnknownHostException;

class DeleteContactCallback implements Callback<Void> {
    final ContactRepository repository;
    final ContactRepository.ContactCallback callback;

    DeleteContactCallback(ContactRepository repository, ContactRepository.ContactCallback callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        // Both checks are needed because isSuccessful accepts any 2xx code, so a 201 or 204 reply
        // still takes the error branch.
        if (response.isSuccessful() && response.code() == HttpURLConnection.HTTP_OK) {
            if (callback != null)
                callback.onSuccess();
        } else {
            Log.e(ContactRepository.TAG, "deleteContactFromBackend response isn't successful: "
                    + response + " , error code=" + response.code());
            if (callback != null)
                callback.onError(new Result(Result.State.FAILED,
                        "Whitelist: deleteContactFromBackend response isn't successful: " + response.message()));
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        Log.e(ContactRepository.TAG, "deleteContactFromBackend failed: " + t.getMessage());
        if (callback != null)
            callback.onError(t instanceof UnknownHostException ?
                    new Result(Result.State.NO_INTERNET, "Error: " + t.getMessage()) :
                    new Result(Result.State.FAILED, "Error: " + t.getMessage()));
    }
}
