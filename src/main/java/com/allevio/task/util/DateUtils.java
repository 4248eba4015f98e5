/*
 * Formats dates with the pattern "dd MMM yyyy, hh:mm a", or with "dd MMM yyyy, HH:mm" when a
 * 24-hour clock is asked for. formatDateByPreference reads the "time_format" int from
 * PrefsManager, so it needs PrefsManager.init to have run first.
 */
package com.allevio.task.util;

import android.text.format.DateFormat;

import com.allevio.task.util.prefs.PrefsManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

    public static String formatDateByPreference(Date date) {
        String format = "dd MMM yyyy, hh:mm a";
        // A stored 24 picks the 24-hour pattern; 12, the default, or any other value keeps the
        // 12-hour one. For example, 14:05 prints as "14:05" or as "02:05 PM".
        int timeFormat = PrefsManager.getInstance().getInt("time_format", 12);
        boolean is24Hour = (timeFormat == 24) ? true : false;
        if (is24Hour) {
            format = "dd MMM yyyy, HH:mm";
        }
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        return formatter.format(date);
    }


    public static String formatDate(Date date) {
        String format = "dd MMM yyyy, hh:mm a";
        return DateFormat.format(format, date).toString();
    }

    /**
     * Expects a string in the 12-hour pattern and the default locale's month names. It re-formats
     * the string to the 24-hour pattern when is24Hour is set, and returns null if parsing fails.
     */
    public static String convertDateString(String dateStr, boolean is24Hour) {
        String format = "dd MMM yyyy, hh:mm a";
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        Date theDate = null;
        try {
            theDate = formatter.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (theDate != null) {
            if (is24Hour) {
                format = "dd MMM yyyy, HH:mm";
            }
            return DateFormat.format(format, theDate).toString();
        }
        return null;
    }
}
