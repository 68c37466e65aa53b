/*
 * Formats timestamps with SimpleDateFormat in the Korean locale and the default time zone, and
 * counts calendar days between a timestamp and now by comparing year and day-of-year strings.
 */
package com.brivilin.magnifier;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtil {
    // 지정된 형식으로 출력한다.
    public static String formatDate(String pattern, long timestamp) {
        return new SimpleDateFormat(pattern, Locale.KOREA).format(timestamp);
    }

    // 지정된 일자(timestamp)와 현재 날자(now())의 차이를 비교한다.
    // 날짜 차이를 계산한다.
    public static int dayDiff(long timestamp) {
        long now = System.currentTimeMillis();
        String NowYear = DateUtil.formatDate("yyyy", now);
        String NowDay = DateUtil.formatDate("D", now);
        String Year = DateUtil.formatDate("yyyy", timestamp);
        String Day = DateUtil.formatDate("D", timestamp);

        // Same year gives the day-of-year difference, which is negative for a later timestamp. If
        // the timestamp is in the previous year and past day 320, the result is the days left in
        // that year plus today's day: day 360 of a 365-day year with today on day 5 gives 365 -
        // 360 + 5 = 10. Every other case returns 9999.
        if (NowYear.equalsIgnoreCase(Year)) {
            return Integer.parseInt(NowDay) - Integer.parseInt(Day);
        } else {
            if ((Integer.parseInt(NowYear) - Integer.parseInt(Year)) == 1) {
                if (Integer.parseInt(Day) > 320) {
                    int daysOfYear = new GregorianCalendar().isLeapYear(Integer.parseInt(Year)) ? 366 : 365;
                    return daysOfYear - Integer.parseInt(Day) + Integer.parseInt(NowDay);
                }
            }
        }

        return 9999;
    }

    public static String formatDateTime(long timestamp) {
        return formatDate("yyyy-MM-dd HH:mm:ss", timestamp);
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
