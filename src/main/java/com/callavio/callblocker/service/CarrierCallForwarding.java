/*
 * Builds and dials carrier call-forwarding codes chosen by the SIM operator ID. updateOperator
 * reads the ID from TelephonyManager and stores a forwarding type in a static field, which
 * buildEnableCode and buildDisableCode switch on. enableForwarding and disableForwarding therefore
 * use whatever updateOperator last stored, or FORWARDING_NONE if it never ran. Every dial goes
 * through placeCall, which CallVerifier also uses for its test call.
 */
package com.callavio.callblocker.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import com.callverify.R;

import com.callavio.callblocker.util.CallLogger;

import java.util.Arrays;

/**
 * The class provides functionality related to call forwarding.
 */
class CarrierCallForwarding {
    private static final String TAG = CarrierCallForwarding.class.getSimpleName();

    private static final int FORWARDING_NONE = 0;
    private static final int FORWARDING_STANDARD = 1;
    private static final int FORWARDING_SPECIAL = 2;
    private static final int FORWARDING_OTHER = 3;
    private static final int FORWARDING_DEFAULT = FORWARDING_NONE;

    /**
     * Shared by all callers; set only by updateOperator and defaults to 0, which equals
     * FORWARDING_NONE.
     */
    private static int forwardingType;

    /**
     * Each list is matched exactly, string for string, against the value
     * TelephonyManager.getSimOperator() returns.
     */
    private static final String[] STANDARD_OPERATOR_IDS = {
            "311272", "311288", "311277", "311482", "311487", "310590", "311282", "311271", "311287", "311276",
            "311481", "311486", "310013", "311281", "311270", "311286", "311275", "311480", "311485", "310012",
            "311280", "311110", "311285", "311274", "311390", "310010", "311279", "311484", "311489", "310910",
            "311284", "311273", "311289", "310004", "311278", "311483", "311488", "310890", "311283"
    };

    // Special operators
    private static final String[] SPECIAL_OPERATOR_IDS = {
            "312530", "311880", "311870", "311490", "310120", "316010", "312190"
    };

    private static final String[] OTHER_OPERATOR_IDS = {
            "310066", "310730", "311220", "311580"
    };

    /**
     * Parses with the US region and returns only the national digits, e.g. "+1 (555) 123-4567"
     * becomes "5551234567"; if parsing fails the input is returned unchanged.
     */
    private static String toTenDigitNumber(@NonNull String phoneNumber) {
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            phoneNumber = Long.toString(phoneUtil.parse(phoneNumber, "US").getNationalNumber());
        } catch (NumberParseException e) {
            Log.e(TAG, "get10DigitNumber: parse error: " + e.toString());
        }

        return phoneNumber;
    }

    /**
     * Lists are checked in a fixed order (special, other, standard), and an ID in none of them
     * falls back to FORWARDING_DEFAULT.
     */
    private static int getForwardingType(String operatorId) {
        if (isSpecialOperator(operatorId)) {
            return FORWARDING_SPECIAL;
        }

        if (isOtherOperator(operatorId)) {
            return FORWARDING_OTHER;
        }

        if (isStandardOperator(operatorId)) {
            return FORWARDING_STANDARD;
        }

        return FORWARDING_DEFAULT;
    }

    /**
     * Returns "1" for special or standard operators and null for everything else, including those
     * in the other list.
     */
    static String getEligibleOperatorId(String operatorId) {
        return isSpecialOperator(operatorId) || isStandardOperator(operatorId) ? "1" : null;
    }

    /**
     * The three listed types put a prefix before the ten-digit number; the default wraps the
     * number exactly as given, without normalizing it.
     */
    private static String buildEnableCode(String realNumber) {
        switch (forwardingType) {
            case FORWARDING_STANDARD: return "*71" + toTenDigitNumber(realNumber);
            case FORWARDING_SPECIAL: return "*28" + toTenDigitNumber(realNumber);
            case FORWARDING_OTHER: return "*90" + toTenDigitNumber(realNumber);
            case FORWARDING_NONE : default : return "**67*" + realNumber + "#";
        }
    }

    private static String buildDisableCode() {
        switch (forwardingType) {
            case FORWARDING_STANDARD: return "*73";
            case FORWARDING_SPECIAL: return "*38";
            case FORWARDING_OTHER: return "*900";
            case FORWARDING_NONE : default : return "##67#";
        }
    }

    static boolean isSpecialOperator(String operatorId) {
        return Arrays.asList(SPECIAL_OPERATOR_IDS).contains(operatorId);
    }

    private static boolean isOtherOperator(String operatorId) {
        return Arrays.asList(OTHER_OPERATOR_IDS).contains(operatorId);
    }

    static boolean isStandardOperator(String operatorId) {
        return Arrays.asList(STANDARD_OPERATOR_IDS).contains(operatorId);
    }

    /**
     * Returns silently without CALL_PHONE permission. Uri.fromParts encodes '*' and '#' instead of
     * treating '#' as a fragment, and the intent is limited to the telecom package, with a toast
     * when nothing there handles it.
     */
    static void placeCall(Context context, String phoneNumber) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Uri uri = Uri.fromParts("tel", phoneNumber, null);
        Log.d(TAG, "makeCall: number: " + phoneNumber);
        CallLogger.RemoteLogger.debug(TAG, "makeCall: number: " + phoneNumber);

        Intent intent = new Intent("android.intent.action.CALL", uri);
        intent.setPackage("com.android.server.telecom");

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, R.string.call_forwarding_registration_error, Toast.LENGTH_LONG).show();
        }
    }

    static void enableForwarding(Context context, String realNumber) {
        placeCall(context, buildEnableCode(realNumber));
    }

    static void disableForwarding(Context context) {
        placeCall(context, buildDisableCode());
    }

    /**
     * Returns null and leaves forwardingType unchanged when no TelephonyManager is available.
     */
    static String updateOperator(Context context) {
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorId = null;

        if (manager != null) {
            operatorId = manager.getSimOperator();
            forwardingType = getForwardingType(operatorId);
            CallLogger.RemoteLogger.debug(TAG, "updateOperatorId: operatorId: " + operatorId + ", forwardingCode: " + forwardingType);
        }

        return operatorId;
    }
}
