/*
 * Drives the six repository Retrofit callbacks by hand with a fixed series of answers and records
 * what each passes to a test callback: the length of a successful result, or the status of an
 * error Result. Both test callbacks append to one shared list, which is checked and then cleared
 * between the whitelist group and the blacklist group. Each repository callback is built with a
 * null first argument and receives a null Call.
 */
package com.callavio.callblocker.database;

import static org.junit.Assert.assertEquals;

import com.callavio.callblocker.AppTestBase;
import com.callavio.callblocker.api.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Callback;
import retrofit2.Response;

/** The repositories' answers to the backend: only 200 is success, an empty list is NO_DATA,
 * an unknown host is NO_INTERNET, everything else FAILED. */
@RunWith(RobolectricTestRunner.class)
public class RepositoryCallbacksTest extends AppTestBase {

    /**
     * Holds Integer lengths and Result.State values in the order the callbacks fire.
     */
    private final List<Object> results = new ArrayList<>();

    private final ContactRepository.ContactCallback contacts = new ContactRepository.ContactCallback() {
        @Override
        public void onSuccess(WhitelistContact... result) {
            results.add(result.length);
        }

        @Override
        public void onError(Result result) {
            results.add(result.getStatus());
        }
    };

    private final BlacklistRepository.BlacklistCallback items = new BlacklistRepository.BlacklistCallback() {
        @Override
        public void onSuccess(BlacklistItem... result) {
            results.add(result.length);
        }

        @Override
        public void onError(Result result) {
            results.add(result.getStatus());
        }
    };

    /** Feeds one callback a 200 with body, a 404, an unknown host and a timeout. */
    private <T> void answer(Callback<T> callback, T body) {
        callback.onResponse(null, Response.success(body));
        // A null media type for the error body.
        callback.onResponse(null, Response.error(404, ResponseBody.create(null, "Unknown user")));
        callback.onFailure(null, new UnknownHostException("backend"));
        callback.onFailure(null, new IOException("timeout"));
    }

    @Test
    public void callbacksMapBackendAnswersToResults() {
        Result.State failed = Result.State.FAILED;
        Result.State offline = Result.State.NO_INTERNET;
        Result.State noData = Result.State.NO_DATA;

        answer(new WhitelistRefreshCallback(null, contacts),
                Collections.singletonList(new WhitelistContact("+12025550801", null, new Date(), 0)));
        // An empty list on 200 gives NO_DATA instead of a success of length 0.
        new WhitelistRefreshCallback(null, contacts).onResponse(null, Response.success(Collections.emptyList()));
        // Add and delete get a null body; their 200 still counts as success, reported with an
        // empty result.
        answer(new AddContactCallback(null, contacts), null);
        answer(new DeleteContactCallback(null, contacts), null);
        // Expected entries: refresh 1, FAILED, NO_INTERNET, FAILED; the empty refresh NO_DATA; add
        // 0, FAILED, NO_INTERNET, FAILED; delete the same. That makes 13. The 404 and the timeout
        // both give FAILED; only UnknownHostException gives NO_INTERNET.
        assertEquals(java.util.Arrays.asList(1, failed, offline, failed, noData,
                0, failed, offline, failed, 0, failed, offline, failed), results);

        // Cleared so the blacklist callbacks are checked against the same expected list.
        results.clear();
        answer(new RefreshItemsCallback(null, items),
                Collections.singletonList(new BlacklistItem("+12025550802", null, "Scam", null, null, 0)));
        new RefreshItemsCallback(null, items).onResponse(null, Response.success(Collections.emptyList()));
        answer(new AddItemCallback(null, items), null);
        answer(new DeleteItemCallback(null, items), null);
        assertEquals(java.util.Arrays.asList(1, failed, offline, failed, noData,
                0, failed, offline, failed, 0, failed, offline, failed), results);
    }
}
