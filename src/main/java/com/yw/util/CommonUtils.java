/*
 * Static helpers with no shared state: each call builds its own Calendar or SimpleDateFormat.
 * formatDuration reads its unit words from App's resources, so it needs App to be created first.
 */
package com.yw.util;

import com.yw.weilishi.App;
import com.yw.weilishi.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date, time-zone and duration helpers for the report and map screens.
 */
public class CommonUtils {

    /**
     * Today plus the given days as yyyy-MM-dd, e.g. -2 gives the day before yesterday.
     */
    public static String getDateString(int days) {
        Calendar calendar = Calendar.getInstance();
        // Calendar rolls the month and year over, so adding -2 on the first of a month gives a day
        // of the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /**
     * True when the start day (yyyy-MM-dd) is not after the end day; in this format the text order
     * is the date order.
     */
    public static boolean isDateRangeValid(String start, String end) {
        // Equal days count as valid; both strings must use the same zero-padded yyyy-MM-dd form
        // for text order to hold.
        return start.compareTo(end) <= 0;
    }

    /**
     * The default time zone's current offset as "GMT+8", "GMT-5" or "GMT+5:30".
     */
    public static String getGmtOffset() {
        // getOffset at the current time includes daylight saving. An offset of -210 minutes gives
        // hours 3 and a remainder of -30, so the result is GMT-3:30.
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        String gmt = (minutes < 0 ? "GMT-" : "GMT+") + Math.abs(minutes) / 60;
        if (minutes % 60 != 0) {
            gmt += String.format(Locale.US, ":%02d", Math.abs(minutes) % 60);
        }
        return gmt;
    }

    /**
     * A yyyy-MM-dd HH:mm:ss time in UTC shown in the default time zone, same format. Text that
     * does not parse is returned as it is.
     */
    public static String formatUtcTime(String utcTime) {
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The second format keeps the default time zone, so 16:00:00 UTC shows as 00:00:00 of the
        // next day in GMT+8.
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(utcFormat.parse(utcTime));
        } catch (ParseException e) {
            return utcTime;
        }
    }

    /**
     * Whole minutes as days, hours and minutes with the day, hours and minute strings, as
     * ReportView shows a parking time: 1500 gives 1 day 1 hour 0 minutes, 59 gives 59 minutes.
     */
    public static String formatDuration(double minutes) {
        // The cast drops fractions, and the hour unit appears whenever days do: 90.9 gives 1 hour
        // 30 minutes, and 1440 gives 1 day 0 hours 0 minutes.
        int stopTime = (int) minutes;
        int days = stopTime / 1440;
        int hour = (stopTime - days * 24 * 60) / 60;
        int minute = stopTime - days * 24 * 60 - hour * 60;
        return ((days > 0) ? days + App.getContext().getString(R.string.day) : "")
                + ((hour > 0 || days > 0) ? hour + App.getContext().getString(R.string.hours) : "") + minute
                + App.getContext().getString(R.string.minute);
    }
}
