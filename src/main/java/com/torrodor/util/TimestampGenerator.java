/*
 * Formats the current time as a 17-digit stamp: year, month, day, hour, minute, second, then
 * milliseconds.
 */
package com.torrodor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimestampGenerator {

    private SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS",
            Locale.TRADITIONAL_CHINESE);

    public final String currentTimestamp() {
        Date date = new Date();
        return format.format(date);
    }
}
