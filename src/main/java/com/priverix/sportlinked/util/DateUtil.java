/*
 * Converts between millisecond timestamps, server-style date strings and display strings with
 * Dutch month and day names, all in the CET zone. Every format and parse goes through
 * getCachedFormat, which reuses one SimpleDateFormat per pattern, locale and zone, and every such
 * use runs inside synchronized(DateUtil.class). String-to-string conversions parse the "yyyy-MM-dd
 * HH:mm:ss.SSS" form in convertString and then format through timestampToString. Parsing to millis
 * uses the English locale and falls back to the current time when it fails. Clock strings and
 * relative age labels are built by hand without the cache.
 */
package com.priverix.sportlinked.util;

import android.annotation.SuppressLint;

import com.priverix.navajo.document.Property;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DateUtil {
    public static final String BIRTHDAY_SHORT_FORMAT = "d MMM yyyy";
    /**
     * Durations in milliseconds built from each other, so DAY is 86,400,000 and YEAR counts 365
     * days with no leap day.
     */
    public static final long SECOND = 1000L;
    public static final long MINUTE = SECOND * 60;
    public static final long HOUR = MINUTE * 60;
    public static final long DAY = HOUR * 24;
    public static final long WEEK = DAY * 7;
    public static final long YEAR = DAY * 365;

    /**
     * Shared SimpleDateFormat instances, keyed by pattern, locale and time zone; callers hold the DateUtil class lock
     * while using one, since the instances keep mutable state.
     */
    private static Map<String, SimpleDateFormat> formatCache = new HashMap<String, SimpleDateFormat>();

    /**
     * The key joins pattern, locale and zone ID, e.g. "d MMMM|nl|CET". A format is created and
     * stored on the first request for a key, and the same instance is returned afterwards. Entries
     * are never removed, so the map holds one format per distinct combination used. Callers must
     * hold the DateUtil class lock, as every caller in this class does.
     */
    private static SimpleDateFormat getCachedFormat(String format, Locale locale, TimeZone timezone) {
        SimpleDateFormat simpleDateFormat = null;
        String key = format + "|" + locale + "|" + timezone.getID();
        if (formatCache.containsKey(key)) {
            simpleDateFormat = formatCache.get(key);
        } else {
            simpleDateFormat = new SimpleDateFormat(format, locale);
            simpleDateFormat.setTimeZone(timezone);
            formatCache.put(key, simpleDateFormat);
        }
        return simpleDateFormat;
    }

    public static String toBirthdateString(int year, int month, int day) {
        // Fields the call below does not set, such as the time of day, keep the current values
        // from getInstance. Month is zero-based as in Calendar, so 0 means January.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.set(year, month, day);
        synchronized (DateUtil.class) {
            // Output uses full Dutch month names in the CET zone.
            SimpleDateFormat sdf = getCachedFormat("d MMMM yyyy", getDutchLocale(), getCetTimeZone());
            return sdf.format(new Date(calendar.getTimeInMillis()));
        }
    }

    /**
     * Input must match the full server form with milliseconds. Otherwise convertString returns it
     * unchanged, and null gives "-".
     */
    public static String getFormattedBirthDayShort(String inputDate) {
        return DateUtil.convertString(inputDate, "yyyy-MM-dd HH:mm:ss.SSS", "d MMM yyyy");
    }

    public static String getFormattedBirthDay(String inputDate) {
        return DateUtil.convertString(inputDate, "yyyy-MM-dd HH:mm:ss.SSS", "d MMMM yyyy");
    }

    public static String getFormattedBirthDay(long inputDate) {
        synchronized (DateUtil.class) {
            SimpleDateFormat sdf = getCachedFormat("d MMMM yyyy", getDutchLocale(), getCetTimeZone());
            return sdf.format(new Date(inputDate));
        }
    }

    public static String getFormattedDayNumberAndMonth(String inputDate) {
        return DateUtil.convertString(inputDate, "yyyy-MM-dd HH:mm:ss.SSS", "d MMMM");
    }

    public static String getFormattedDayNumberAndMonth(long inputDate) {
        synchronized (DateUtil.class) {
            SimpleDateFormat sdf = getCachedFormat("d MMMM", getDutchLocale(), getCetTimeZone());
            return sdf.format(new Date(inputDate));
        }
    }

    public static String getFormattedDayNumeric(long inputDate) {
        synchronized (DateUtil.class) {
            // Day of month without padding, so the fifth shows as 5, not 05.
            SimpleDateFormat sdf = getCachedFormat("d", getDutchLocale(), getCetTimeZone());
            return sdf.format(new Date(inputDate));
        }
    }

    public static String getFormattedDayTextual(long inputDate) {
        synchronized (DateUtil.class) {
            // EEEE gives the full Dutch weekday name.
            SimpleDateFormat sdf = getCachedFormat("EEEE", getDutchLocale(), getCetTimeZone());
            return sdf.format(new Date(inputDate));
        }
    }

    public static String getFormattedMonth(long inputDate) {
        synchronized (DateUtil.class) {
            // MMM gives the abbreviated Dutch month name.
            SimpleDateFormat sdf = getCachedFormat("MMM", getDutchLocale(), getCetTimeZone());
            return sdf.format(new Date(inputDate));
        }
    }

    public static String getFormattedTime(String inputDate) {
        // A null time shows as midnight. Otherwise the last three characters are cut, so
        // "14:30:00" becomes "14:30".
        if (inputDate == null) {
            return "00:00";
        }
        inputDate = inputDate.substring(0, inputDate.length() - 3);
        return inputDate;
    }

    public static String getFormattedTimeFromDate(String inputDate) {
        return DateUtil.convertString(inputDate, "yyyy-MM-dd HH:mm:ss.SSS", "HH:mm");
    }

    @SuppressLint("SimpleDateFormat")
    public static String getFormattedDayNameWithNumberAndMonth(String inputDate) {
        return DateUtil.convertString(inputDate, "yyyy-MM-dd HH:mm:ss.SSS", "EEEE d MMMM");
    }

    @SuppressLint("SimpleDateFormat")
    public static String getFormattedDayNameWithNumberAndMonthAndTime(String inputDate) {
        return DateUtil.convertString(inputDate, "yyyy-MM-dd HH:mm:ss.SSS", "EEEE d MMMM, HH:mm");
    }

    @SuppressLint("SimpleDateFormat")
    public static String getFormattedDayNameWithNumberAndMonthShort(String inputDate) {
        // Removes every period from the result, so a period carried by the abbreviated day name in
        // the locale data is dropped. The "-" returned for null input is not affected.
        return DateUtil.convertString(inputDate, "yyyy-MM-dd HH:mm:ss.SSS", "EEE d MMMM").replaceAll("\\.", "");
    }

    @SuppressLint("SimpleDateFormat")
    public static String getFormattedDayNameWithNumberAndMonth(long inputDate) {
        synchronized (DateUtil.class) {
            SimpleDateFormat sdf = getCachedFormat("EEEE d MMMM", getDutchLocale(), getCetTimeZone());
            return sdf.format(new Date(inputDate));
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String getFormattedDayNameWithNumberAndMonthAndTime(long inputDate) {
        synchronized (DateUtil.class) {
            SimpleDateFormat sdf = getCachedFormat("EEEE d MMMM, HH:mm", getDutchLocale(), getCetTimeZone());
            return sdf.format(new Date(inputDate));
        }
    }

    /**
     * Parses the date with the given format; falls back to the current time when parsing fails.
     */
    private static long parseToUnixTime(String date, String format, String hourmin) {
        synchronized (DateUtil.class) {
            try {
                // Parsing uses the English locale, unlike the Dutch display formats, so any month
                // or day names in a custom pattern must be English.
                SimpleDateFormat sdf = getCachedFormat(format, getEnglishLocale(), getCetParseTimeZone());
                Date dt = sdf.parse(date);
                // Set hours and minutes when specified
                if (hourmin != null && hourmin.contains(":")) {
                    // "14:30" sets hour 14 and minute 30 through the deprecated Date setters. A
                    // value without ':' keeps the parsed time, and a non-numeric part throws and
                    // lands in the fallback below.
                    dt.setHours(Integer.parseInt(hourmin.split(":")[0]));
                    dt.setMinutes(Integer.parseInt(hourmin.split(":")[1]));
                }
                return dt.getTime();
            } catch (Exception e) {
                return System.currentTimeMillis();
            }
        }
    }

    /**
     * This only works for dates in the format: yyyy-MM-dd HH:mm:ss.SSS
     */
    public static long toUnixTimestamp(String date) {
        return parseToUnixTime(date, "yyyy-MM-dd HH:mm:ss.SSS", null);
    }

    /**
     * This only works for dates in the format: yyyy-MM-dd HH:mm:ss.SSS
     * Also updates hour and minutes of the date-value
     */
    public static long toUnixTimestamp(String date, String hourmin) {
        return parseToUnixTime(date, "yyyy-MM-dd HH:mm:ss.SSS", hourmin);
    }

    /**
     * Accepts any SimpleDateFormat pattern. It is cached like the fixed ones, so each distinct
     * pattern adds a cache entry.
     */
    public static long toUnixTimestampCustom(String date, String format) {
        return parseToUnixTime(date, format, null);
    }


    public static String currentNavajoDate() {
        return toNavajoDate(System.currentTimeMillis());
    }

    public static String toNavajoDate(long timestamp) {
        synchronized (DateUtil.class) {
            // Server form without milliseconds, written in CET.
            SimpleDateFormat sdf = getCachedFormat("yyyy-MM-dd HH:mm:ss", getEnglishLocale(), getCetParseTimeZone());
            return sdf.format(new Date(timestamp));
        }
    }

    /**
     * Zero-pads both parts and appends fixed seconds, so (9, 5) gives "09:05:00".
     */
    public static String toNavajoClockTime(int hourofDay, int minute) {
        StringBuilder navajoTimeBuilder = new StringBuilder();
        if (hourofDay < 10) {
            navajoTimeBuilder.append("0");
        }
        navajoTimeBuilder.append(hourofDay);
        navajoTimeBuilder.append(":");
        if (minute < 10) {
            navajoTimeBuilder.append("0");
        }
        navajoTimeBuilder.append(minute).append(":00");
        return navajoTimeBuilder.toString();
    }

    /**
     * Only minutes are padded: (9, 5, true) gives "9:05:00" and (14, 30, false) gives "14:30".
     */
    public static String formatTime(int hours, int minutes, boolean seconds) {
        return hours + ":" +
                ((minutes < 10) ? ("0" + minutes) : minutes) +
                (seconds ? ":00" : "");
    }

    /**
     * Integer division truncates at each step: 90 seconds ago gives "1m", and 26 hours ago gives
     * "1d". A timestamp in the future makes the difference negative and shows "0s".
     */
    public static String getShortTimeString(long unixTime) {
        long nowSeconds = (System.currentTimeMillis() - unixTime) / 1000;
        if (nowSeconds < 60) {
            return Math.max(0, nowSeconds) + "s";
        }
        long nowMinutes = nowSeconds / 60;
        if (nowMinutes < 60) {
            return nowMinutes + "m";
        }
        long nowHours = nowMinutes / 60;
        if (nowHours < 24) {
            return nowHours + "h";
        }
        long nowDays = nowHours / 24;
        return nowDays + "d";
    }

    public static String getWeekDay(int day, String format, Locale loc) {
        // Moves the current date to the requested weekday (Calendar.SUNDAY through SATURDAY) in
        // the device's default zone, keeping the time of day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, day);
        return formatCalendar(c, format, loc);
    }

    public static String getWeekDayFromUnixTimestamp(long timestamp, String format, Locale loc) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        return formatCalendar(c, format, loc);
    }

    private static String formatCalendar(Calendar c, String format, Locale loc) {
        synchronized (DateUtil.class) {
            // A null locale falls back to Dutch, and both branches resolve the zone to CET.
            SimpleDateFormat sdf = getCachedFormat(format, loc == null ? getDutchLocale() : loc, loc == null ? getCetTimeZone() : getCetParseTimeZone());
            return sdf.format(new Date(c.getTimeInMillis()));
        }
    }

    /**
     * Parses the date with the first format and formats it with the second one.
     * Returns the input unchanged when it cannot be converted.
     */
    public static String convertString(String date, String format1, String format2) {
        String returnable = date;
        if (date == null) {
            returnable = "-";
        } else {
            try {
                Date origin;
                // Only the parse runs under the lock here; timestampToString takes the lock again
                // for formatting.
                synchronized (DateUtil.class) {
                    SimpleDateFormat parseFormat = getCachedFormat(format1, getDutchLocale(), getCetTimeZone());
                    origin = parseFormat.parse(date);
                }
                returnable = timestampToString(origin.getTime(), format2);
            } catch (Exception e) {
                // Nothing
            }
        }
        return returnable;
    }

    /**
     * Takes a timestamp and a string format and return a formatted date
     */
    public static String timestampToString(long time, String format2) {
        // The deprecated Date constructor counts years from 1900 and months from zero, so the
        // cutoff falls in February of year 10900 in the default zone. Anything later shows as the
        // infinity sign.
        if (time > new Date(9000, 1, 1).getTime()) {
            return "∞";
        }
        synchronized (DateUtil.class) {
            // An invalid pattern makes the SimpleDateFormat constructor throw inside the try, so
            // the result is an empty string rather than an exception.
            String returnable = "";
            try {
                SimpleDateFormat formatFormat = getCachedFormat(format2, getDutchLocale(), getCetTimeZone());
                returnable = formatFormat.format(new Date(time));
            } catch (Exception e) {
                // Nothing
            }
            return returnable;
        }
    }

    private static Locale getDutchLocale() {
        // A new instance is built on each call; the cache key uses its string form "nl".
        return new Locale("nl");
    }

    private static TimeZone getCetTimeZone() {
        return TimeZone.getTimeZone("CET");
    }

    private static TimeZone getCetParseTimeZone() {
        // Same zone ID as getCetTimeZone, so parse and display formats with the same pattern and
        // locale share one cache entry.
        return TimeZone.getTimeZone("CET");
    }

    private static Locale getEnglishLocale() {
        return Locale.ENGLISH;
    }

    public static long trunc(long referenceUnixTime) {
        String formattedDate;
        synchronized (DateUtil.class) {
            // Digits are not pattern letters, so the time part is copied literally. Any moment
            // formats as its CET calendar day followed by 00:00:00.000, and parsing that text back
            // gives that day's CET midnight in millis.
            SimpleDateFormat formatter = DateUtil.getCachedFormat("yyyy-MM-dd 00:00:00.000", DateUtil.getDutchLocale(), DateUtil.getCetTimeZone());
            formattedDate = formatter.format(new Date(referenceUnixTime));
        }
        return toUnixTimestamp(formattedDate);
    }

    public static long toUnixTimestamp(Property p) {
        // Properties typed "timestamp" carry a 'T' separator and a numeric zone offset matched by
        // Z, such as "+0100". All others use the plain server form. A null or unparsable value
        // gives the current time.
        String format = p.getType().equals("timestamp") ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd HH:mm:ss.SSS";
        return toUnixTimestampCustom(p.getValue(), format);
    }
}
