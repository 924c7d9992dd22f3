// Stand-in for the maker's PakBus library: a datalogger time stamp, the wall-clock time in nanoseconds
// since 1990-01-01 00:00:00, without a time zone.
package com.calrivik.pakbus;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LoggerDate implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final long NSEC_PER_SEC = 1000000000L;
    private static final long EPOCH_OFFSET_MS = 631152000000L; // 1990-01-01 in milliseconds since 1970-01-01

    private long nsec;

    /** The null date, before any time stamp. */
    public LoggerDate() {
        nsec = 0;
    }

    public LoggerDate(long nanoseconds) {
        nsec = nanoseconds;
    }

    /** The wall-clock time of the given date in this machine's time zone. */
    public LoggerDate(Date date) {
        long ms = date.getTime();
        ms += TimeZone.getDefault().getOffset(ms);
        nsec = (ms - EPOCH_OFFSET_MS) * 1000000L;
    }

    public static LoggerDate system() {
        return new LoggerDate(new Date());
    }

    public long get_elapsed() {
        return nsec;
    }

    public long get_secs_since_1990() {
        return Math.floorDiv(nsec, NSEC_PER_SEC);
    }

    private Calendar utc() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(Math.floorDiv(nsec, 1000000L) + EPOCH_OFFSET_MS);
        return c;
    }

    private void set_from_utc(Calendar c, long subsec) {
        nsec = (Math.floorDiv(c.getTimeInMillis(), 1000L) * 1000L - EPOCH_OFFSET_MS) * 1000000L + subsec;
    }

    private long subsec() {
        return Math.floorMod(nsec, NSEC_PER_SEC);
    }

    /** A calendar in this machine's time zone that shows the same wall-clock time. */
    public Calendar to_calendar() {
        Calendar u = utc();
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(u.get(Calendar.YEAR), u.get(Calendar.MONTH), u.get(Calendar.DAY_OF_MONTH),
                u.get(Calendar.HOUR_OF_DAY), u.get(Calendar.MINUTE), u.get(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, u.get(Calendar.MILLISECOND));
        return c;
    }

    /** [year, month (1-12), day, hour, minute, second, nanoseconds] */
    public long[] to_date() {
        Calendar u = utc();
        return new long[] {u.get(Calendar.YEAR), u.get(Calendar.MONTH) + 1, u.get(Calendar.DAY_OF_MONTH),
                u.get(Calendar.HOUR_OF_DAY), u.get(Calendar.MINUTE), u.get(Calendar.SECOND), subsec()};
    }

    /** Sets the date and keeps the time of day; a month past 12 rolls into the next year. */
    public void set_date(long year, long month, long day) {
        Calendar u = utc();
        long subsec = subsec();
        u.set((int) year, (int) month - 1, (int) day);
        set_from_utc(u, subsec);
    }

    /** Sets the time of day and keeps the date. */
    public void set_time(long hour, long minute, long second, long nanoseconds) {
        Calendar u = utc();
        u.set(Calendar.HOUR_OF_DAY, (int) hour);
        u.set(Calendar.MINUTE, (int) minute);
        u.set(Calendar.SECOND, (int) second);
        set_from_utc(u, nanoseconds);
    }

    /**
     * Formats like strftime: %Y %m %d %H %M %S, %x the fraction of the second (".5", nothing when zero),
     * %c the date and time, %% a percent sign.
     */
    public String format(String fmt) {
        long[] d = to_date();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < fmt.length(); i++) {
            char ch = fmt.charAt(i);
            if (ch != '%' || i + 1 == fmt.length()) {
                out.append(ch);
                continue;
            }
            switch (fmt.charAt(++i)) {
                case 'Y': out.append(String.format("%04d", d[0])); break;
                case 'm': out.append(String.format("%02d", d[1])); break;
                case 'd': out.append(String.format("%02d", d[2])); break;
                case 'H': out.append(String.format("%02d", d[3])); break;
                case 'M': out.append(String.format("%02d", d[4])); break;
                case 'S': out.append(String.format("%02d", d[5])); break;
                case 'x': out.append(fraction(d[6])); break;
                case 'c': out.append(format("%Y-%m-%d %H:%M:%S%x")); break;
                default: out.append(fmt.charAt(i)); break;
            }
        }
        return out.toString();
    }

    private static String fraction(long nanoseconds) {
        if (nanoseconds == 0) return "";
        String digits = String.format("%09d", nanoseconds).replaceAll("0+$", "");
        return "." + digits;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LoggerDate && ((LoggerDate) other).nsec == nsec;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(nsec);
    }

    /** The TOA5 form, yyyy-mm-dd hh:mm:ss with the fraction of the second when there is one. */
    @Override
    public String toString() {
        return format("%c");
    }
}
