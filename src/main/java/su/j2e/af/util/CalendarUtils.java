/*
 * Compares two Calendars by era and year, and for isSameDay also by day of year, each read in its
 * own calendar.
 */
package su.j2e.af.util;

import java.util.Calendar;

public class CalendarUtils {

    public static boolean isSameYear(Calendar a, Calendar b) {
        return a.get(Calendar.ERA) == b.get(Calendar.ERA) && a.get(Calendar.YEAR) == b.get(Calendar.YEAR);
    }

    public static boolean isSameDay(Calendar a, Calendar b) {
        return isSameYear(a, b) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
