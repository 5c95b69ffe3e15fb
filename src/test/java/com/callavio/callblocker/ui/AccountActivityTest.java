/*
 * Drives AccountActivity under Robolectric against the `backend` server that AppTestBase provides.
 * Each test types into the screen's fields and clicks a button through press. It then checks the
 * message the screen shows or, on success, that the activity finishes and AppPreferences holds the
 * user. bodyErrorsAndNoConnection points the app at a MockWebServer and then at a host that does
 * not resolve. It does this by setting a system property and clearing ApiClient's static retrofit
 * field, and it restores the backend URL in finally.
 */
package com.callavio.callblocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.callavio.backend.BackendStub;
import com.callavio.callblocker.AppTestBase;
import com.callavio.callblocker.api.ApiClient;
import com.callavio.callblocker.ui.activity.AccountActivity;
import com.callavio.callblocker.ui.activity.MainActivity;
import com.callavio.callblocker.util.AppPreferences;
import com.callverify.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Jobs 2-6 through the account screen against the backend stand-in, and the presenters' error paths. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest extends AppTestBase {

    private AccountActivity activity;

    @Before
    public void openAccountScreen() {
        // setup() takes the activity through create, start and resume, so its views exist before a
        // test types into them.
        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the button and returns the message the screen shows for the result ("" once it closes). */
    private String press(int button) {
        TextView message = activity.findViewById(R.id.text_message);
        // Cleared first so the wait below cannot pass on the previous click's message. The wait
        // ends on a new message or when the screen finishes, which is why a successful log-in
        // returns an empty string.
        message.setText("");
        activity.findViewById(button).performClick();
        waitFor(() -> message.length() > 0 || activity.isFinishing());
        // The progress view must be hidden again after every outcome, success or error alike.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        return message.getText().toString();
    }

    private String register(String email, String password, String phone) {
        type(R.id.input_email, email);
        type(R.id.input_password, password);
        type(R.id.input_phone, phone);
        return press(R.id.button_register);
    }

    private void assertLoggedIn(String email) {
        assertTrue(activity.isFinishing());
        AppPreferences prefs = AppPreferences.getInstance();
        assertEquals(email, prefs.getString("user_email"));
        assertNotNull(prefs.getUserId());
        // The prefix matches the numbers BackendStub.register hands out: "+1202555" followed by a
        // four-digit counter.
        assertTrue(prefs.getString("twilio_number").startsWith("+1202555"));
        assertEquals(BackendStub.TEST_NUMBER, prefs.getString("test_number"));
        // getNextStartedActivity takes the recorded intent off Robolectric's list. MainActivity is
        // then built from that intent and must not finish straight away now that the user is
        // stored.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(MainActivity.class, next).setup().get().isFinishing());
    }

    @Test
    public void registerShowsTheAccount() {
        assertEquals("Registered reg@test.example. You can log in now.",
                register("reg@test.example", "secret", "+12025550181"));
    }

    @Test
    public void logInStoresTheUserAndOpensTheMainScreen() {
        register("login@test.example", "secret", "+12025550182");
        // The fields still hold what register typed, so log-in sends the same email and password.
        assertEquals("", press(R.id.button_log_in));
        assertLoggedIn("login@test.example");
    }

    @Test
    public void signUpLogsInByTheLegacyPath() {
        register("legacy@test.example", "secret", "+12025550183");
        // BackendStub's legacy log-in first looks the phoneNumber field up as an email, so the
        // account registered by email is found on this path too.
        assertEquals("", press(R.id.button_sign_up));
        assertLoggedIn("legacy@test.example");
    }

    @Test
    public void forgotAndResetPassword() {
        register("reset@test.example", "secret", "+12025550184");
        assertEquals("A reset code was sent to reset@test.example.", press(R.id.button_forgot_password));
        // getResetCode gives the code the server stored for this email on the forgot request. It
        // is null before any such request and again after a successful reset.
        String code = backend.getResetCode("reset@test.example");
        assertNotNull(code);
        type(R.id.input_password, "newsecret");
        type(R.id.input_confirm, "newsecret");
        type(R.id.input_code, code);
        assertEquals("The password for reset@test.example was reset. Log in with the new password.",
                press(R.id.button_reset_password));
        // The password field still holds newsecret, so this log-in only passes if the reset took
        // effect.
        press(R.id.button_log_in);
        assertLoggedIn("reset@test.example");
    }

    @Test
    public void serverErrorsAreShown() {
        register("errors@test.example", "secret", "+12025550185");
        // Registering the same email again gets BackendStub's 409 text, shown unchanged.
        assertEquals("User with email errors@test.example already exists", press(R.id.button_register));
        type(R.id.input_password, "wrong");
        assertEquals("Wrong password", press(R.id.button_log_in));
        // Same fields as the log-in above, which gets 401 with text, but this path reports the
        // status code instead of the server's message.
        assertEquals("Bad response code: 401 . Try to login again", press(R.id.button_sign_up));
        type(R.id.input_confirm, "wrong");
        type(R.id.input_code, "000000");
        // No forgot request was made for this email, so BackendStub has no code to match and
        // answers Invalid code before it compares the passwords.
        assertEquals("Invalid code", press(R.id.button_reset_password));
        type(R.id.input_email, "nobody@test.example");
        assertEquals("User not found", press(R.id.button_forgot_password));
        // None of the failures may store a user or close the screen.
        assertNull(AppPreferences.getInstance().getUserId());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bodyErrorsAndNoConnection() throws Exception {
        MockWebServer server = new MockWebServer();
        // The four queued replies are served in order, one per press below: the JSON literal null
        // for log-in, then 201 with no body for register, forgot and reset. MockResponse gives
        // every 2xx code the reason phrase OK, which is the OK in the expected messages.
        server.enqueue(new MockResponse().setBody("null"));
        server.enqueue(new MockResponse().setResponseCode(201));
        server.enqueue(new MockResponse().setResponseCode(201));
        server.enqueue(new MockResponse().setResponseCode(201));
        // Port 0 on the loopback address lets the system pick a free port.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        try {
            useApi(server.url("/").toString());
            type(R.id.input_email, "body@test.example");
            type(R.id.input_password, "secret");
            assertEquals("Bad response body: OK . Try to login again", press(R.id.button_log_in));
            assertEquals("Bad response code: 201 . Try to register again", press(R.id.button_register));
            assertEquals("Error OK", press(R.id.button_forgot_password));
            assertEquals("Error OK", press(R.id.button_reset_password));

            // Names under .invalid never resolve, so every button must end in the screen's
            // no_connection string.
            useApi("http://nonexistent.invalid");
            String noConnection = activity.getString(R.string.no_connection);
            int[] buttons = {R.id.button_log_in, R.id.button_sign_up, R.id.button_register,
                    R.id.button_forgot_password, R.id.button_reset_password};
            for (int button : buttons) {
                assertEquals(noConnection, press(button));
            }
        } finally {
            server.shutdown();
            // Runs even when an assertion fails, so later tests are pointed back at the backend.
            useApi(backend.getUrl());
        }
    }

    private static void useApi(String url) throws Exception {
        System.setProperty("callverify.api.url", url);
        Field retrofit = ApiClient.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        // Passing null as the target only works because retrofit is a static field. Setting it to
        // null leaves ApiClient without its earlier Retrofit, so the next one it hands out can
        // follow the new property.
        retrofit.set(null, null);
    }
}
