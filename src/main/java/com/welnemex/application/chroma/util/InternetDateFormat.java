/*
 * Formats dates as UTC timestamps and parses RFC 3339 style text into Date. Parsing matches the
 * pattern at the ParsePosition index and builds the whole-second UTC time in a Calendar. It then
 * adds the fraction of a second and removes any numeric offset. On a match the position moves past
 * the match; otherwise the error index is set and null is returned.
 */
package com.welnemex.application.chroma.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Internet (RFC 3339) timestamps: formats in UTC with milliseconds, e.g. 2010-02-01T00:00:00.000Z,
 * and parses any fraction of a second and a Z or numeric offset.
 */
public class InternetDateFormat extends DateFormat {
    /**
     * Groups 1–6 hold the date and time fields and 7 the optional fraction digits. Group 8 holds a
     * Z, and groups 9–11 hold the sign, hours and minutes of an offset whose colon is optional.
     */
    private static final Pattern TIMESTAMP = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})[Tt ](\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?(?:([Zz])|([+-])(\\d{2}):?(\\d{2}))");

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        Calendar calendar = utc();
        calendar.setTime(date);
        return toAppendTo.append(String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ",
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND)));
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        Matcher m = TIMESTAMP.matcher(source);
        m.region(pos.getIndex(), source.length());
        if (!m.lookingAt()) {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
        Calendar calendar = utc();
        // clear is needed because set() leaves the milliseconds from the current time that
        // getInstance filled in.
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        long millis = calendar.getTimeInMillis();
        if (m.group(7) != null) {
            // Fraction digits of any length become milliseconds by rounding, so .5 gives 500 and
            // .1234 gives 123.
            millis += Math.round(Double.parseDouble("0." + m.group(7)) * 1000);
        }
        if (m.group(9) != null) {
            long offset = (Integer.parseInt(m.group(10)) * 60 + Integer.parseInt(m.group(11))) * 60000L;
            // The offset is local time minus UTC, so +02:00 subtracts 7,200,000 ms and -02:00 adds
            // the same amount.
            millis -= m.group(9).equals("+") ? offset : -offset;
        }
        pos.setIndex(m.end());
        return new Date(millis);
    }

    private static Calendar utc() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
    }
}
