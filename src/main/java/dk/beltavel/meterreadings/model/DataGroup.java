/*
 * Names the time buckets that usage is grouped into, and converts any date into the start or end
 * instant of its bucket. Both conversions load the date into a GregorianCalendar in the default
 * time zone, with Monday as the first day of the week. They then rebuild the bucket's first moment
 * from the year and the week, month or quarter. The end of one bucket is the start of the next, so
 * consecutive buckets share a boundary instant.
 */
package dk.beltavel.meterreadings.model;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public enum DataGroup {
	DAY, WEEK, MONTH, QUARTER, YEAR;

    /**
     * Returns the enum DataGroup, represented by the given string.
     *
     * @param dataGroup The string representation of a given DataGroup
     * @return The DataGroup that the string represented, or null if none matches.
     */
    public static DataGroup fromString(String dataGroup) {
        // Compares against each constant's name, case-sensitively. Null or unknown text returns
        // null.
        for (DataGroup group : DataGroup.values()) {
            if (group.toString().equals(dataGroup)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Returns the start of a given dataGroup - e.g. midnight of the given DAY, the first day of a month/quarter/year etc.
     *
     * @param dateInGroup The date used to determine which group to calculate the start date of.
     * @param group The group to calculate the start date for
     * @return The start date of the given group
     */
    public static Date getStartDateForGroup(Date dateInGroup, DataGroup group) {
        Date date = null;
        // A null date gives a null result rather than an exception.
        if (dateInGroup != null) {
            Calendar cal = new GregorianCalendar();
            // Set before setTime so that WEEK_OF_YEAR is computed with weeks starting on Monday.
            cal.setFirstDayOfWeek(Calendar.MONDAY);
            cal.setTime(dateInGroup);
            switch (group) {
                case DAY:
                    resetHourAndBelow(cal);
                    date = cal.getTime();
                    break;
                case WEEK:
                    int week = cal.get(Calendar.WEEK_OF_YEAR);
                    int year = getWeekYear(cal);
                    // clear() zeroes every field, including the time of day, so the rebuilt date
                    // is midnight. This is why the year and week must be read before it.
                    cal.clear();
                    cal.set(Calendar.YEAR, year);
                    // With no day of week set, the calendar resolves to the first day of that
                    // week, which is Monday here.
                    cal.set(Calendar.WEEK_OF_YEAR, week);
                    date = cal.getTime();
                    break;
                case MONTH:
                    int month = cal.get(Calendar.MONTH);
                    year = cal.get(Calendar.YEAR);
                    cal.clear();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    date = cal.getTime();
                    break;
                case QUARTER:
                    // Integer division maps each month to its quarter's first month. Example:
                    // August is month 7, 7 / 3 = 2 and 2 * 3 = 6, which is July.
                    month = (int)Math.floor(cal.get(Calendar.MONTH) / 3) * 3;
                    year = cal.get(Calendar.YEAR);
                    cal.clear();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    date = cal.getTime();
                    break;
                case YEAR:
                    year = cal.get(Calendar.YEAR);
                    cal.clear();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, Calendar.JANUARY);
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    date = cal.getTime();
                    break;
            }
        }
        return date;
    }

    /**
     * Returns the end of a given dataGroup, i.e. the start of the following day, week, month, quarter or year.
     *
     * @param dateInGroup The date used to determine which group to calculate the end date of.
     * @param group The group to calculate the end date for
     * @return The date where the given group has ended
     */
    public static Date getEndDateForGroup(Date dateInGroup, DataGroup group) {
        Date date = null;
        if (dateInGroup != null) {
            Calendar cal = new GregorianCalendar();
            cal.setFirstDayOfWeek(Calendar.MONDAY);
            cal.setTime(dateInGroup);
            switch (group) {
                case DAY:
                    resetHourAndBelow(cal);
                    // Adding a day after resetting the time gives midnight of the next day, also
                    // across month and year ends.
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    date = cal.getTime();
                    break;
                case WEEK:
                    int week = cal.get(Calendar.WEEK_OF_YEAR);
                    int year = getWeekYear(cal);
                    cal.clear();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.WEEK_OF_YEAR, week);
                    // The end is the Monday one week after the start of the week.
                    cal.add(Calendar.WEEK_OF_YEAR, 1);
                    date = cal.getTime();
                    break;
                case MONTH:
                    int month = cal.get(Calendar.MONTH);
                    year = cal.get(Calendar.YEAR);
                    cal.clear();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    // Adding one month after setting day 1 rolls December over into January of the
                    // next year.
                    cal.add(Calendar.MONTH, 1);
                    date = cal.getTime();
                    break;
                case QUARTER:
                    // Example: August is month 7, and (2 + 1) * 3 = 9 gives October 1. For the
                    // last quarter this yields month 12, which the lenient calendar rolls over to
                    // January of the next year.
                    month = ((int)Math.floor(cal.get(Calendar.MONTH) / 3) + 1) * 3;
                    year = cal.get(Calendar.YEAR);
                    cal.clear();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    date = cal.getTime();
                    break;
                case YEAR:
                    // The end of a year is January 1 of the following year.
                    year = cal.get(Calendar.YEAR) + 1;
                    cal.clear();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, Calendar.JANUARY);
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    date = cal.getTime();
                    break;
            }
        }
        return date;
    }

    /**
     * Returns the year that the calendar's week belongs to: late December can lie in the next
     * year's week 1, early January in the previous year's last week.
     */
    private static int getWeekYear(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        if (cal.get(Calendar.WEEK_OF_YEAR) == 1 && cal.get(Calendar.MONTH) == Calendar.DECEMBER) {
            year++;
        } else if (cal.get(Calendar.WEEK_OF_YEAR) > 50 && cal.get(Calendar.MONTH) == Calendar.JANUARY) {
            year--;
        }
        return year;
    }

    /**
     * Sets the hour, minute, second and millisecond of the given calendar to 0.
     */
    private static void resetHourAndBelow(Calendar cal) {
        // Only the time fields are reset, so the date and the calendar's time zone stay as they
        // were.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

}
