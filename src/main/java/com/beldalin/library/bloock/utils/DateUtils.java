/*
 * Formats millisecond timestamps as plain digit strings in the default time zone, with a
 * four-digit or a two-digit year; the US locale keeps the digits ASCII.
 */
package com.beldalin.library.bloock.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String formatDateYYYYMMDDHHMMSS(long time) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(time));
    }

    public static String formatDateYYMMDDHHMMSS(long time) {
        return new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date(time));
    }
}
