/*
 * Adds three calls of different ages and statuses to the local call log, then checks each row of
 * the Call log tab. It checks the newest-first order, the name or, for a call with no name, the
 * number, and the status text, text colour and icon resource for each status.
 */
package com.callavio.callblocker.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.callavio.callblocker.ui.activity.MainActivity;
import com.callverify.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Call log tab lists calls newest first with their status text, icon and colour. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest extends UiTestBase {

    @Test
    public void callLogTabListsNewestFirstWithStatus() throws Exception {
        MainActivity activity = launch();
        addCall("+12025550201", "Ann", 3000, 0);
        addCall("+12025550202", null, 2000, 2);
        addCall("+12025550203", "Cid", 1000, 4);
        CallLogFragment tab = (CallLogFragment) tab(activity, 3);
        RecyclerView list = tab.getView().findViewById(R.id.call_log_list);

        // The arrays are in row order: index 0 is the 1000 ms old call with status 4, and index 2
        // is the 3000 ms old call with status 0.
        String[] names = {"Cid", "+12025550202", "Ann"};
        int[] texts = {R.string.call_enable_by_pass, R.string.call_from_blocked, R.string.call_from_new_verified};
        int[] icons = {R.drawable.ic_call_bypassed, R.drawable.ic_block, R.drawable.ic_call_allowed};
        int[] colours = {R.color.bg_button_pink, R.color.bg_button_pink, R.color.text_call_log_item};
        for (int i = 0; i < 3; i++) {
            View row = row(list, 3, i);
            assertEquals(names[i], text(row, R.id.name_or_number));
            assertEquals(activity.getString(texts[i]), text(row, R.id.call_source));
            assertEquals(ContextCompat.getColor(activity, colours[i]),
                    ((TextView) row.findViewById(R.id.call_source)).getCurrentTextColor());
            // shadowOf on the drawable gives the resource id it was created from, which a plain
            // Drawable does not expose.
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.call_status)).getDrawable())
                    .getCreatedFromResId());
        }
    }
}
