/*
 * Maps the current time or a given Date to a weekday using a default Calendar.
 */
package com.alvitra.sef.scheduler;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public enum DayOfWeek {

    SUNDAY,
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    ;

    public static DayOfWeek today() {
        return today(GregorianCalendar.getInstance());
    }

    public static DayOfWeek get(Date date) {
        Calendar today = GregorianCalendar.getInstance();
        today.setTime(date);
        return today(today);
    }

    private static DayOfWeek today(Calendar today) {
        // Calendar numbers Sunday 1 to Saturday 7, so Tuesday (3) becomes index 2.
        return DayOfWeek.values()[today.get(Calendar.DAY_OF_WEEK)-1];
    }
}
