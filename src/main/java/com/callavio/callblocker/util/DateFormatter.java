/*
 * Formats dates with SimpleDateFormat in the device's default locale, building a new formatter on
 * every call. A null date yields an empty string, the word null or an empty span, depending on the
 * method.
 */
package com.callavio.callblocker.util;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Util class for date/time formatting
 */
public class DateFormatter {

    public static String formatDate(@NonNull String formatTemplate, @Nullable Date date) {
        return date != null ? new SimpleDateFormat(formatTemplate, Locale.getDefault()).format(date) : "";
    }

    public static String formatLogTime(@Nullable Date logTime) {
        return logTime != null ? new SimpleDateFormat("MMM d HH:mm:ss", Locale.getDefault()).format(logTime) : "null";
    }

    public static String formatDateTime(@Nullable Date time) {
        return time != null ? new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.getDefault()).format(time) : "null";
    }

    public static Spannable formatDateHighlighted(@Nullable Date time, @ColorInt int highlightColor) {
        if(time == null) {
            return new SpannableString("");
        }

        String dateStr = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(time);
        // Formatting the millisecond value gives the same instant as formatting the Date.
        String timeStr = new SimpleDateFormat("h:mm a", Locale.getDefault()).format(time.getTime());
        String resultStr = dateStr + "\n" + timeStr;
        Spannable dateTimeStr = new SpannableString(resultStr);

        // Skips the date and the newline, so for a ten-character date the time span starts at 11
        // and covers only the time.
        int offset = dateStr.length() + 1;
        // Colour and bold cover the same range, so only the time line is highlighted;
        // EXCLUSIVE_EXCLUSIVE leaves text inserted at either edge unstyled.
        dateTimeStr.setSpan(new ForegroundColorSpan(highlightColor), offset, offset + timeStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dateTimeStr.setSpan(new StyleSpan(Typeface.BOLD), offset,  offset + timeStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return dateTimeStr;
    }
}
