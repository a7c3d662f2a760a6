package eu.valriza.tools.networkauto.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time helpers over milliseconds since the epoch, in the device's time zone. Weekdays are
 * Calendar days (SUNDAY = 1 .. SATURDAY = 7); a day mask holds one bit per day.
 */
public class TimeUtils
{
    public static long now()
    {
        return System.currentTimeMillis();
    }

    public static String formatNow(String pattern)
    {
        return formatMillis(now(), pattern);
    }

    public static String formatMillis(long millis, String pattern)
    {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String formatCalendar(Calendar calendar, String pattern)
    {
        return formatMillis(calendar.getTimeInMillis(), pattern);
    }

    public static Calendar toCalendar(long millis)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    public static Date toDate(long millis)
    {
        return new Date(millis);
    }

    public static int dayOfWeek(Date date)
    {
        return toCalendar(date.getTime()).get(Calendar.DAY_OF_WEEK);
    }

    public static int dayToFlag(int day)
    {
        return 1 << (day - 1);
    }

    public static boolean hasFlag(int mask, int flag)
    {
        return (mask & flag) != 0;
    }

    public static boolean containsDay(int mask, int day)
    {
        return hasFlag(mask, dayToFlag(day));
    }

    /** True when both times fall in the same minute. */
    public static boolean isSameTime(long first, long second)
    {
        return first / 60000L == second / 60000L;
    }

    /** True when both times have the same hour and minute, on any day. */
    public static boolean isSameTimeOfDay(long first, long second)
    {
        return secondsOfDay(first) / 60 == secondsOfDay(second) / 60;
    }

    public static long secondsOfDay(long millis)
    {
        Calendar calendar = toCalendar(millis);
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600L + calendar.get(Calendar.MINUTE) * 60L
                + calendar.get(Calendar.SECOND);
    }
}
