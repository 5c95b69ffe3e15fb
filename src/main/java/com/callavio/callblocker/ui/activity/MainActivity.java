package com.callavio.callblocker.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.callverify.R;
import com.callavio.callblocker.login.SetupFlow;
import com.callavio.callblocker.ui.BlackListFragment;
import com.callavio.callblocker.ui.CallLogFragment;
import com.callavio.callblocker.ui.DashboardFragment;
import com.callavio.callblocker.ui.WhiteListFragment;
import com.callavio.callblocker.util.AppPreferences;
import com.callavio.callblocker.view.ActivityView;

/**
 * Launcher screen: a row of four tabs over the container that shows the selected tab's fragment.
 * It hosts the setup flow and hands it the results of the requests the flow starts.
 */
public class MainActivity extends AppCompatActivity implements ActivityView {

    private static final String EXTRA_START_TAB_INDEX = "start_tab_index";

    private static final String TAB_TAG = "tab";

    /**
     * Matches none of the flow's own request codes, so SetupFlow.onActivityResult takes it to the
     * start of the flow: the permission flow when the call screening role is held, otherwise the
     * call screener rationale.
     */
    private static final int SETUP_START_CODE = 0;

    private TextView[] tabs;

    private int currentTab;

    private SetupFlow setupFlow;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a stored user the account screen opens instead; it comes back here after a login.
        if (AppPreferences.getInstance().getUserId() == null) {
            startActivity(new Intent(this, AccountActivity.class));
            // onCreate returns before setContentView here, so setupFlow stays null. onDestroy
            // checks for that.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        tabs = new TextView[]{
                findViewById(R.id.tab_dashboard),
                findViewById(R.id.tab_verified),
                findViewById(R.id.tab_blocked),
                findViewById(R.id.tab_call_log)
        };
        for (int i = 0; i < tabs.length; i++) {
            // i changes on each pass, so it is copied into a final local and each listener
            // captures its own tab.
            final int index = i;
            tabs[i].setOnClickListener(v -> showTab(index));
        }
        // After recreation the tab that was open is shown again, not the one the intent asked for.
        showTab(savedInstanceState != null
                ? savedInstanceState.getInt(EXTRA_START_TAB_INDEX)
                : getIntent().getIntExtra(EXTRA_START_TAB_INDEX, 0));

        setupFlow = new SetupFlow(this);
        startSetup();
    }

    private void startSetup() {
        setupFlow.onActivityResult(SETUP_START_CODE, RESULT_CANCELED);
    }

    /**
     * Each tab's fragment is added the first time it is selected and then only shown or hidden, so
     * it keeps its state while another tab is open.
     */
    private void showTab(int index) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            // Tags run "tab0" to "tab3". After recreation the manager restores fragments under
            // these tags, so they are found again rather than added twice.
            Fragment fragment = manager.findFragmentByTag(TAB_TAG + i);
            if (i == index) {
                if (fragment == null) {
                    transaction.add(R.id.fragment_container, createTabFragment(i), TAB_TAG + i);
                } else {
                    transaction.show(fragment);
                }
            } else if (fragment != null) {
                transaction.hide(fragment);
            }
            tabs[i].setSelected(i == index);
            tabs[i].setTypeface(null, i == index ? Typeface.BOLD : Typeface.NORMAL);
            tabs[i].setAlpha(i == index ? 1f : 0.6f);
        }
        // commitNow applies the change before returning. The next tap therefore finds the fragment
        // just added by its tag.
        transaction.commitNow();
        // currentTab is read only when the state is saved.
        currentTab = index;
    }

    private Fragment createTabFragment(int index) {
        switch (index) {
            case 1:
                return new WhiteListFragment();
            case 2:
                return new BlackListFragment();
            case 3:
                return new CallLogFragment();
            // Index 0, and any index not listed above, gives the dashboard.
            default:
                return new DashboardFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_START_TAB_INDEX, currentTab);
    }

    /**
     * Results of the fragments' own requests carry the fragment's index in the upper 16 bits and
     * are delivered to the fragment by super; only this activity's requests go to the setup flow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A fragment's request arrives as, for example, 0x00010005. Shifted right by 16 it gives
        // 1, not 0, so it is skipped.
        if ((requestCode >> 16) == 0) {
            setupFlow.onActivityResult(requestCode, resultCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result goes to the flow, since no request code is filtered here.
        setupFlow.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate sent the user to the account screen.
        if (setupFlow != null) {
            setupFlow.detach();
        }
        super.onDestroy();
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
