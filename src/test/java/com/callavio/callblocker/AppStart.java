package com.callavio.callblocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.callavio.backend.BackendStub;
import com.callavio.callblocker.ui.activity.AccountActivity;
import com.callavio.callblocker.ui.activity.MainActivity;
import com.callverify.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (`mvn test -Dtest=AppStart`): does the host's part only. It starts the backend
 * stand-in, launches MainActivity as Android would, prints the texts on screen and saves
 * target/start.png (the account screen while no user is stored). With -Daccount.email=..
 * -Daccount.password=.. it types them there, presses Register then Log in as a user would and
 * saves the main screen it returns to as target/main.png. Not a test: plain `mvn test` does not
 * pick it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static BackendStub backend;

    /** Before the Application starts: it builds the API client with the stand-in's address. */
    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new BackendStub(0);
        backend.start();
        // Set before any test runs, because the Application built for the test reads this property
        // when it creates its API client.
        System.setProperty("callverify.api.url", backend.getUrl());
    }

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A finishing MainActivity means it has already started the next screen; that Intent is
        // replayed so AccountActivity gets the same extras.
        if (activity.isFinishing()) {
            // No user stored: MainActivity has handed over to the account screen.
            activity = Robolectric.buildActivity(AccountActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
        }
        save(activity, "target/start.png");
        String email = System.getProperty("account.email");
        // Typing happens only on the account screen. With a user already stored, MainActivity
        // stays and nothing is entered. A missing account.password leaves that field empty.
        if (activity instanceof AccountActivity && email != null) {
            ((EditText) activity.findViewById(R.id.input_email)).setText(email);
            ((EditText) activity.findViewById(R.id.input_password)).setText(System.getProperty("account.password"));
            // press() waits for each answer, so Log in starts only after Register has shown its
            // message or closed the screen.
            press(activity, R.id.button_register);
            press(activity, R.id.button_log_in);
            // Only a successful log-in finishes the account screen. A failure leaves its message
            // on screen and no main.png is written.
            if (activity.isFinishing()) {
                save(Robolectric.buildActivity(MainActivity.class,
                        shadowOf(activity).getNextStartedActivity()).setup().get(), "target/main.png");
            }
        }
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Clicks the button as a user would and waits for the screen's answer (a message, or closing). */
    private static void press(Activity activity, int button) throws InterruptedException {
        TextView message = activity.findViewById(R.id.text_message);
        // Cleared first, so a message left over from the previous press is not taken as this
        // press's answer.
        message.setText("");
        System.out.println("[press] " + ((TextView) activity.findViewById(button)).getText());
        activity.findViewById(button).performClick();
        // Gives up after 20 s without failing. Idling the main looper delivers the answer that the
        // network threads post back to it.
        long end = System.currentTimeMillis() + 20000;
        while (message.length() == 0 && !activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (message.length() > 0) System.out.println("[screen] " + message.getText());
    }

    private static void save(Activity activity, String file) throws Exception {
        // Runs pending main-thread work, so layout and posted updates are done before the texts
        // are read and the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[screen] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
