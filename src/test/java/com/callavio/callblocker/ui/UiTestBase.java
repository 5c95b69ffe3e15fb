/*
 * Lets the tab tests drive a signed-in MainActivity as a user would. launch registers and logs in
 * a fresh account through ApiService and stores its user id in AppPreferences before building the
 * activity. The other helpers switch tabs, find shown dialogs, lay out RecyclerViews so their rows
 * exist, fire pull-to-refresh, and finish activities started for a result by handing the result to
 * the host. Most steps call waitFor before a test reads the screen.
 */
package com.callavio.callblocker.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.callavio.callblocker.AppTestBase;
import com.callavio.callblocker.api.ApiClient;
import com.callavio.callblocker.api.ApiService;
import com.callavio.callblocker.api.request.AccountRequest;
import com.callavio.callblocker.api.request.LoginRequest;
import com.callavio.callblocker.database.CallLog;
import com.callavio.callblocker.database.ItemsRepositoryProvider;
import com.callavio.callblocker.ui.activity.MainActivity;
import com.callavio.callblocker.util.AppPreferences;

import org.robolectric.Robolectric;

import java.util.Date;
import java.util.UUID;

/** Helpers for driving MainActivity's tabs as a user would, signed in on the backend stand-in. */
abstract class UiTestBase extends AppTestBase {

    /**
     * Set by launch; subclasses pass it to the server's per-user lists.
     */
    protected String userId;

    protected ApiService api() {
        // Built from ApiClient's Retrofit, so the test reaches the same server as the app.
        return ApiClient.getRetrofit().create(ApiService.class);
    }

    /** Registers an account on the stand-in, stores its user id and launches MainActivity. */
    protected MainActivity launch() throws Exception {
        // A random email gives each launch a new account, so register never meets an existing user
        // and the server's lists start empty.
        String email = UUID.randomUUID() + "@example.com";
        api().register(new AccountRequest(email, "secret", "+12025550199", null, null, null)).execute();
        // Log-in, not register, returns the user id; on a failed log-in body() is null and this
        // throws.
        userId = api().login(new LoginRequest(email, "secret")).execute().body().getUserId();
        // Stored before the activity is built, so it is in place when MainActivity starts.
        AppPreferences.getInstance().putString(AppPreferences.KEY_USER_ID, userId);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static Fragment tab(MainActivity activity, int index) {
        // Index 0 is Dashboard, 1 Verified, 2 Blocked and 3 Call log, and the fragment is found by
        // the tag "tab" plus that index.
        int[] ids = {com.callverify.R.id.tab_dashboard, com.callverify.R.id.tab_verified,
                com.callverify.R.id.tab_blocked, com.callverify.R.id.tab_call_log};
        activity.findViewById(ids[index]).performClick();
        waitFor(() -> true);
        return activity.getSupportFragmentManager().findFragmentByTag("tab" + index);
    }

    protected static void addCall(String number, String name, long ageMillis, int status) {
        // The row gets id 0 and a date ageMillis before now. The insert is not awaited here, so
        // callers wait for what they expect to appear.
        ItemsRepositoryProvider.getCallLogRepository().insertAsync(
                new CallLog(0, number, name, new Date(System.currentTimeMillis() - ageMillis), status));
    }

    /** The dialog fragment of this type once it is shown on the manager, with its view. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T shown(FragmentManager manager, Class<T> type) {
        // A one-element array lets the lambda hand the match out; when several fragments match,
        // the last in the manager's list wins.
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment f : manager.getFragments()) {
                // Requires isAdded and a view, so a fragment not yet shown or already removed is
                // not returned.
                if (type.isInstance(f) && f.isAdded() && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return (T) found[0];
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        waitFor(() -> true);
    }

    /** Lays the list out and returns its rows' views, waiting for count rows. */
    protected static View row(RecyclerView list, int count, int position) {
        waitFor(() -> {
            // Measured and laid out at a fixed 1080 by 1920 on each pass so RecyclerView creates
            // its rows. Both the adapter's count and the number of child views must equal count
            // before the wait ends.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getAdapter().getItemCount() == count && list.getChildCount() == count;
        });
        // With count 0 the call only waits for the list to empty and returns null.
        return count == 0 ? null : list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Pulls the list down: runs the refresher's listener as the swipe gesture does. */
    protected static void refresh(View root) throws Exception {
        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly, with no gesture or spinner; if the library renames the field, getDeclaredField
        // throws NoSuchFieldException.
        java.lang.reflect.Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(root.findViewById(com.callverify.R.id.refresher))).onRefresh();
    }

    protected static <T> T call(java.util.concurrent.Callable<T> task) {
        try {
            // Turns checked exceptions into RuntimeException so Retrofit calls fit inside waitFor
            // lambdas.
            return task.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The next activity started for a result, which must be of this type. */
    protected static Intent started(Activity activity, Class<?> type) {
        // getNextStartedActivityForResult removes what it returns, so repeated calls move through
        // the started activities in order. With none left it gives null and .intent throws
        // NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the started screen: types into the given fields, saves, and hands the result back. */
    protected static void complete(Activity host, Intent request, Class<? extends Activity> type,
                                   int[] fields, String... values) {
        // Built from the request intent, so the screen sees the extras the host put in, such as
        // number and name.
        Activity screen = Robolectric.buildActivity(type, request).setup().get();
        // fields and values pair up by index; fewer values than fields throws, and extra values
        // are ignored.
        for (int i = 0; i < fields.length; i++) {
            ((TextView) screen.findViewById(fields[i])).setText(values[i]);
        }
        screen.findViewById(com.callverify.R.id.button_save).performClick();
        // receiveResult hands the screen's result code and data to the host as the answer to this
        // request.
        shadowOf(host).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor(() -> true);
    }
}
