/*
 * Checks app start-up under Robolectric. With a user id stored, MainActivity builds, and clicking
 * each of its four tabs shows the tab's label and its fragment with a view. With none stored,
 * MainActivity finishes and starts AccountActivity.
 */
package com.callavio.callblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.callavio.callblocker.ui.BlackListFragment;
import com.callavio.callblocker.ui.CallLogFragment;
import com.callavio.callblocker.ui.DashboardFragment;
import com.callavio.callblocker.ui.WhiteListFragment;
import com.callavio.callblocker.ui.activity.AccountActivity;
import com.callavio.callblocker.ui.activity.MainActivity;
import com.callavio.callblocker.util.AppPreferences;
import com.callverify.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app starts through its Application class into MainActivity and its four tabs; with no
 * user stored it opens the account screen instead.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

    @Test
    public void mainActivityShowsEachTab() {
        assertTrue(org.robolectric.RuntimeEnvironment.getApplication() instanceof CallBlockerApp);
        // A stored user id is what keeps MainActivity open; the second test never writes one and
        // sees the activity finish.
        AppPreferences.getInstance().putString(AppPreferences.KEY_USER_ID, "user-1");
        // setup() takes the activity through create, start, resume and visible, so the tab views
        // exist before findViewById.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The three arrays are parallel: index i gives a tab's view id, its expected label and the
        // fragment class its click must show.
        int[] tabs = {R.id.tab_dashboard, R.id.tab_verified, R.id.tab_blocked, R.id.tab_call_log};
        String[] titles = {"Dashboard", "Verified", "Blocked", "Call log"};
        Class<?>[] fragments = {DashboardFragment.class, WhiteListFragment.class,
                BlackListFragment.class, CallLogFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            TextView tab = activity.findViewById(tabs[i]);
            assertEquals(titles[i], tab.getText().toString());
            tab.performClick();
            // Fragment transactions commit on the main looper, so it is idled before the fragment
            // manager is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The container's fragment is only a fallback; the last visible fragment in the
            // manager's list replaces it, so a fragment kept attached but hidden is not taken for
            // the shown one.
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) shown = f;
            }
            assertEquals(fragments[i], shown.getClass());
            assertTrue(shown.getView() != null);
        }
    }

    @Test
    public void withoutUserTheAccountScreenStarts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no user id, setup ends with the activity finishing and its next started intent
        // naming AccountActivity.
        assertTrue(activity.isFinishing());
        assertEquals(AccountActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
