/*
 * Checks, for four SIM operator values, the code CallManager dials when call forwarding is
 * switched on and off, and the operator-supported flag it reports. Each table row holds the SIM
 * operator, the enable code, the disable code and the expected support flag. The loop sets the
 * operator on the shadowed TelephonyManager, toggles the same singleton manager, and reads each
 * dialled code back from the next started activity intent.
 */
package com.callavio.callblocker.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.callavio.callblocker.AppTestBase;
import com.callavio.callblocker.login.SetupFlowTest;
import com.callavio.callblocker.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** CallManager.setEnabled dials the SIM operator's forwarding codes for the twilio number. */
@RunWith(RobolectricTestRunner.class)
public class CallForwardingTest extends AppTestBase {

    @Test
    public void codesPerOperator() {
        SetupFlowTest.systemReady();
        // The stored number shows up in the expected codes: the first three rows put a prefix code
        // before it with "+1" dropped ("*71" + "2025550101"), and the last row wraps it whole
        // between "**67*" and "#".
        AppPreferences.getInstance().putString(AppPreferences.KEY_TWILIO_NUMBER, "+12025550101");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[][] operators = {
                {"311480", "*712025550101", "*73", "true"},
                {"312530", "*282025550101", "*38", "true"},
                {"311580", "*902025550101", "*900", "false"},
                {"310260", "**67*+12025550101#", "##67#", "false"}};
        CallManager manager = CallManager.getInstance();
        for (String[] operator : operators) {
            // The operator changes between iterations while the manager stays the same, so the
            // enable and disable codes checked below show that each toggle reads the operator
            // currently set.
            shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator(operator[0]);
            manager.setEnabled(activity, true);
            assertEquals(operator[1], dialled(activity));
            assertEquals(true, manager.isEnabled());
            assertEquals(Boolean.parseBoolean(operator[3]), manager.isOperatorSupported());
            manager.setEnabled(activity, false);
            assertEquals(operator[2], dialled(activity));
            assertEquals(false, manager.isEnabled());
        }
    }

    /**
     * Pops the next started activity, so each setEnabled call must be followed by exactly one
     * dialled call in the same order, or the codes are checked against the wrong intent.
     */
    private static String dialled(Activity activity) {
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The data is a call URI, and the part after its scheme is the dialled code exactly as
        // asserted.
        return call.getData().getSchemeSpecificPart();
    }
}
