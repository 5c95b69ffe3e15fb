/*
 * Runs CallVerifier through CallStateManager on the main looper's clock, checking each timeout,
 * the handling of repeated and wrong events, and the JSON result stored under KEY_SELF_TEST_DATA.
 * start() sets the test number and begins a verification whose callback appends
 * "received/transmitted" to results. assertResult takes exactly one result, then checks that
 * verification ended and that the stored status and message match. idleFor advances the looper
 * clock, so delayed timeout tasks run without real waiting.
 */
package com.callavio.callblocker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callavio.backend.BackendStub;
import com.callavio.callblocker.AppTestBase;
import com.callavio.callblocker.api.request.DeviceStatusRequest;
import com.callavio.callblocker.util.AppPreferences;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** CallVerifier's steps as CallStateManager hands it the call events, and the stored result. */
@RunWith(RobolectricTestRunner.class)
public class CallVerifierTest extends AppTestBase {

    private static final String TEST = BackendStub.TEST_NUMBER;
    private static final String OTHER = "+12025550199";

    private final List<String> results = new ArrayList<>();
    /**
     * The singleton carries over between starts, so each scenario must end in a result before the
     * next start().
     */
    private final CallStateManager calls = CallStateManager.getInstance();

    @Test
    public void eachStepTimesOut() throws Exception {
        start();
        // 79 s pass with no result and one more second gives one, so the outgoing timeout fires at
        // exactly 80 s.
        idleFor(79);
        assertTrue(results.isEmpty());
        idleFor(1);
        assertResult("false/false", "failed", "Outgoing call timeout");

        // The outgoing call restarts the clock: the test number must call within 80 s of it.
        start();
        // 60 + 79 = 139 s after start still gives no result, which could not happen if the clock
        // kept running from start; it fires at 140 s, 80 s after the outgoing call.
        idleFor(60);
        calls.onOutgoingCall(TEST);
        idleFor(79);
        assertTrue(results.isEmpty());
        idleFor(1);
        assertResult("false/true", "failed", "Incoming call timeout");

        // Once the test number rang, the call must end within 10 s.
        start();
        // No reset follows, so the 10 s drop timeout ends this run.
        calls.onCallStarted(TEST);
        idleFor(10);
        assertResult("false/false", "failed", "Call drop timeout");
    }

    @Test
    public void duplicatesAreIgnoredAndWrongEventsFail() throws Exception {
        start();
        calls.onOutgoingCall(TEST);
        // The second outgoing and incoming events are ignored: no result until reset ends the
        // call.
        calls.onOutgoingCall(TEST);
        calls.onCallStarted(TEST);
        calls.onCallStarted(TEST);
        assertTrue(results.isEmpty());
        calls.reset();
        assertResult("true/true", "passed", "Success");

        // Without the outgoing event the test passes only conditionally.
        start();
        calls.onCallStarted(TEST);
        calls.reset();
        assertResult("true/false", "conditionally_passed", "Success");

        start();
        // A wrong incoming number fails at once, with no reset needed.
        calls.onCallStarted(OTHER);
        assertResult("false/false", "failed", "Invalid incoming number");

        start();
        calls.onOutgoingCall(TEST);
        // The test number never rang, so ending now reports transmitted only and the state check
        // fails.
        calls.reset();
        assertResult("false/true", "failed", "Incorrect state");
    }

    @Test
    public void retryCountGoesOnOnlyOnTheSameDevice() throws Exception {
        // The stored result is the app's own request serialised by Gson, with retryCount 4 added.
        JSONObject stored = new JSONObject(new Gson().toJson(new DeviceStatusRequest("failed", "")));
        AppPreferences.getInstance().putString(AppPreferences.KEY_SELF_TEST_DATA, stored.put("retryCount", 4).toString());
        // A stored failed result on this device means no self-test is needed, and at 4 tries a
        // retest is still allowed; after the failure raises the count to 5 it is refused.
        assertFalse(CallVerifier.needsSelfTest());
        assertTrue(CallVerifier.isRetestAllowed());
        start();
        calls.onCallStarted(OTHER);
        assertEquals(5, storedResult().getInt("retryCount"));
        assertFalse(CallVerifier.isRetestAllowed());

        // On another phone the stored result no longer counts.
        ShadowBuild.setModel("Another phone");
        assertTrue(CallVerifier.needsSelfTest());
        start();
        calls.onCallStarted(OTHER);
        assertEquals(0, storedResult().getInt("retryCount"));
        assertTrue(CallVerifier.isRetestAllowed());
    }

    private void start() {
        AppPreferences.getInstance().putString(AppPreferences.KEY_TEST_NUMBER, TEST);
        calls.startVerification(RuntimeEnvironment.getApplication(),
                (received, transmitted) -> results.add(received + "/" + transmitted));
    }

    private void assertResult(String result, String status, String message) throws Exception {
        // remove(0) throws on an empty list, so a missing callback fails here, and the next line
        // rejects a second one.
        assertEquals(result, results.remove(0));
        assertTrue(results.isEmpty());
        assertFalse(calls.isVerifying());
        assertEquals(status, storedResult().getString("status"));
        // startsWith, since the stored message may carry more text after this prefix.
        assertTrue(storedResult().getString("message").startsWith(message));
    }

    private static JSONObject storedResult() throws Exception {
        return new JSONObject(AppPreferences.getInstance().getString(AppPreferences.KEY_SELF_TEST_DATA));
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
