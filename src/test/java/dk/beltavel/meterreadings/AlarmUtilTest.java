/*
 * Checks the next-alarm rules against fixed starting times. Daily times are stored as "HH;MM", and
 * weekly and monthly times have a leading day field. An alarm at exactly the stored time counts as
 * passed, and a weekly value that is not stored falls back to Monday at 07:00.
 */
package dk.beltavel.meterreadings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The next-alarm rules: the next time after "now" for the stored daily, weekly and monthly times.
 */
public class AlarmUtilTest extends AppTest {

    /**
     * Takes a 1-based month and converts it to Calendar's 0-based month.
     */
    private static Calendar at(int year, int month, int day, int hour, int minute) {
        return new GregorianCalendar(year, month - 1, day, hour, minute);
    }

    @Test
    public void dailyIsTodayUntilTheTimeThenTomorrow() {
        assertEquals(at(2026, 3, 10, 7, 0), AlarmUtil.getNextDailyAlarm("07;00", at(2026, 3, 10, 6, 59)));
        // Exactly at 07:00 the alarm counts as passed, so the next one is the following day.
        assertEquals(at(2026, 3, 11, 7, 0), AlarmUtil.getNextDailyAlarm("07;00", at(2026, 3, 10, 7, 0)));
        // From 20:00 on the last day of the year, the next alarm at 19:05 rolls into the next
        // year.
        assertEquals(at(2027, 1, 1, 19, 5), AlarmUtil.getNextDailyAlarm("19;05", at(2026, 12, 31, 20, 0)));
    }

    @Test
    public void weeklyIsTheNextOfThatWeekDay() {
        // 2026-03-16 is a Monday (stored day 1), 2026-03-11 a Wednesday
        assertEquals(at(2026, 3, 16, 7, 0), AlarmUtil.getNextWeeklyAlarm("1;07;00", at(2026, 3, 16, 6, 0)));
        assertEquals(at(2026, 3, 23, 7, 0), AlarmUtil.getNextWeeklyAlarm("1;07;00", at(2026, 3, 16, 7, 0)));
        assertEquals(at(2026, 3, 16, 7, 0), AlarmUtil.getNextWeeklyAlarm("1;07;00", at(2026, 3, 11, 10, 0)));
        // Stored day 0 is Sunday: from Saturday at 23:00 the alarm falls on the following day at
        // 19:05.
        assertEquals(at(2026, 3, 15, 19, 5), AlarmUtil.getNextWeeklyAlarm("0;19;05", at(2026, 3, 14, 23, 0)));
        // Stored day 6 is Saturday: from a Thursday the alarm falls two days later, across the new
        // year.
        assertEquals(at(2027, 1, 2, 7, 0), AlarmUtil.getNextWeeklyAlarm("6;07;00", at(2026, 12, 31, 10, 0)));
        // nothing stored: Monday at 07:00, as the weekly preference's default
        assertEquals(at(2026, 3, 16, 7, 0), AlarmUtil.getNextWeeklyAlarm("", at(2026, 3, 11, 10, 0)));
    }

    @Test
    public void monthlyIsTheNextOfThatDayOrTheLastDay() {
        // Stored day 0 is the 1st of the month, and a time still ahead on that day gives that same
        // day.
        assertEquals(at(2026, 3, 1, 7, 0), AlarmUtil.getNextMonthlyAlarm("0;07;00", at(2026, 3, 1, 6, 0)));
        assertEquals(at(2027, 1, 1, 7, 0), AlarmUtil.getNextMonthlyAlarm("0;07;00", at(2026, 12, 18, 13, 0)));
        // Stored day 26 is the 27th; by 20:00 on the 27th it has passed, so the alarm moves to the
        // 27th of the next month.
        assertEquals(at(2026, 3, 27, 19, 5), AlarmUtil.getNextMonthlyAlarm("26;19;05", at(2026, 2, 27, 20, 0)));
        // stored day 27 is the last day of the month
        assertEquals(at(2026, 2, 28, 7, 0), AlarmUtil.getNextMonthlyAlarm("27;07;00", at(2026, 2, 10, 6, 0)));
        // In a leap year, February's last day is the 29th; from the 28th the alarm moves forward
        // to the 29th.
        assertEquals(at(2028, 2, 29, 7, 0), AlarmUtil.getNextMonthlyAlarm("27;07;00", at(2028, 2, 28, 8, 0)));
        assertEquals(at(2026, 2, 28, 7, 0), AlarmUtil.getNextMonthlyAlarm("27;07;00", at(2026, 1, 31, 8, 0)));
        // From the last day of a 30-day month, after the alarm time, the next last day is the 31st
        // of the following month.
        assertEquals(at(2026, 5, 31, 7, 0), AlarmUtil.getNextMonthlyAlarm("27;07;00", at(2026, 4, 30, 8, 0)));
    }
}
