package com.velrero.utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

    /**
     * Make a friendly formatted date string, e.g. "July 9th, 6:17 PM"
     * 
     * @param srcDate
     *            date to format
     * @return formatted date string, or empty string for null
     */
    public static String buildFriendlyDate(final Date srcDate) {
        String formatted = "";

        if (srcDate == null) {
            return formatted;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(srcDate);

        int day = cal.get(Calendar.DATE);
        // The suffix is quoted as literal text in the pattern. For example, day 22 gives "July
        // 22nd, 6:17 PM".
        String formatString = "MMMM d'" + getDayNumberSuffix(day) + "', h:mm a";

        // Locale.ENGLISH keeps month names and AM/PM in English to match the suffixes. The
        // device's default time zone applies.
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatString, Locale.ENGLISH);

        formatted = dateFormat.format(srcDate);

        return formatted;
    }

    private static String getDayNumberSuffix(final int day) {
        // 11, 12 and 13 take "th" even though they end in 1, 2 and 3.
        if (day >= 11 && day <= 13) {
            return "th";
        }
        switch (day % 10) {
        case 1:
            return "st";
        case 2:
            return "nd";
        case 3:
            return "rd";
        default:
            return "th";
        }
    }
    
}
