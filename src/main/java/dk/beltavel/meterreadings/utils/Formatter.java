package dk.beltavel.meterreadings.utils;

import android.content.Context;

import dk.beltavel.meterreadings.model.DataGroup;
import dk.beltavel.meterreadings.model.Period;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Static formatters are shared and SimpleDateFormat is not thread-safe; only getGroupLabel is
 * synchronized. init must run before any call that uses the null formatters.
 */
public class Formatter {

    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("d. MMM yyyy");
    private static SimpleDateFormat dateAndTimeFormatter = null;
    private static SimpleDateFormat listDateFormatter = null;
    private static DateFormat timeFormatter = null;
    private static SimpleDateFormat periodFormatter = new SimpleDateFormat("d/MM/yyyy");
    private static DecimalFormat numberFormatter = null;

    private static SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE d. MMMM yyyy");
    private static SimpleDateFormat weekFormatter = new SimpleDateFormat("w, yyyy");
    private static SimpleDateFormat monthFormatter = new SimpleDateFormat("MMMM yyyy");
    private static SimpleDateFormat yearFormatter = new SimpleDateFormat("yyyy");
    private static String quarterString = "Q%s %s";



    static DateFormatSymbols symbols = new DateFormatSymbols();


    public static void init(Context context) {

        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(1);

        // Time, list and date-and-time formats follow the device's 12/24-hour setting, read once
        // here, so a later change needs another init.
        timeFormatter = android.text.format.DateFormat.getTimeFormat(context);
        numberFormatter = format;


        // If 24-Hour clock
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            dateAndTimeFormatter = new SimpleDateFormat("d. MMM yyyy, HH:mm");
            listDateFormatter = new SimpleDateFormat("d. MMM HH:mm");
        } else {
            dateAndTimeFormatter = new SimpleDateFormat("d. MMM yyyy - hh:mm a");
            listDateFormatter = new SimpleDateFormat("d. MMM hh:mm a");
        }
    }

    /**
     * The sentinel compares exactly, so a reading only close to it is still formatted as a number.
     */
    public static String formatReading(double reading, String unit, int precition) {
        // Float.MIN_VALUE marks a missing reading
        return reading != Float.MIN_VALUE
                ? formatNumber(reading, precition) + " " + formatUnit(unit)
                : "-";
    }

    public static String formatNumber(double number, int precision) {
        // Minimum and maximum are set equal, so the digit count is fixed: 2.5 with precision 2
        // gives "2.50", while a whole number gets none. This mutates the shared formatter on
        // every call.
        numberFormatter.setMinimumFractionDigits(number % 1 == 0 ? 0 : precision);
        numberFormatter.setMaximumFractionDigits(precision);


        // If number only has 0 after the decimal point do not show it
        return number % 1 == 0
                ? numberFormatter.format(Math.round(number))
                : numberFormatter.format(number);
    }

    /**
     * Returns the value rounded half up to the given decimals, e.g. 2.345 with 2 gives about 2.35
     * (binary doubles may round differently), despite the variable's name.
     */
    public static double formatNumberWithDecimals(final double value, int decimals) {
        double multiplicationFactor;

        if (decimals == 0) {
            multiplicationFactor = Math.round(value);
        } else {
            multiplicationFactor = Math.pow(10, decimals);
            multiplicationFactor = Math.round(value * multiplicationFactor) / multiplicationFactor;
        }

        return multiplicationFactor;
    }
    public static String formatUnit(String unit) {
        return unit;
    }

    /**
     * Return a string representing the time of the timestamp.
     * @param timestamp Unix timestamp.
     * @return Time for the timestamp.
     */
    public static String formatTime(long timestamp) {
        // Zero and negative timestamps are shown as "-" rather than a 1970 date; the same rule
        // holds for the other timestamp formatters.
        return timestamp > 0 ? timeFormatter.format(new Date(timestamp)) : "-";
    }

    /**
     * Return a string representing the date and time of the timestamp in a UI friendly format. As this
     * is primarily used in the main list this means the list will only display date and time, but
     * never the year
     *
     * @param timestamp Unix timestamp
     * @return Date and time for the timestamp.
     */
    public static String formatListDate(long timestamp) {
        return timestamp > 0 ? listDateFormatter.format(new Date(timestamp)) : "-";
    }

    public static String formatDate(long timestamp) {
        return timestamp > 0 ? dateFormatter.format(new Date(timestamp)) : "-";
    }

    public static String formatDateAndTime(long timestamp) {
        return timestamp > 0 ? dateAndTimeFormatter.format(new Date(timestamp)) : "-";
    }

    public static String formatMonth(int month) {
        // month is zero-based, 0 for January; a value outside 0..11 throws. An empty name would
        // also throw at substring.
        String monthName = symbols.getMonths()[month];
        return monthName.substring(0, 1).toUpperCase() + monthName.substring(1);
    }

    public static String formatPeriod(Period period) {
        String periodString;

        // A missing period is shown as "-", matching the other formatters.
        if (period == null) {
            periodString = "-";
        } else {
            String start = periodFormatter.format(new Date(period.getStart()));
            String stop = periodFormatter.format(new Date(period.getStop()));
            periodString = start + " - " + stop;
        }

        return periodString;
    }

    public static synchronized String getGroupLabel(Date dateInGroup, DataGroup group) {
        String label;
        switch (group) {
            case DAY: label = firstLetterUpperCased(dayFormatter.format(dateInGroup)); break;
            // "w" is the locale's week of year, so the number can differ between locales for the
            // same date.
            case WEEK: label = firstLetterUpperCased("Week " + weekFormatter.format(dateInGroup)); break;
            case MONTH: label = firstLetterUpperCased(monthFormatter.format(dateInGroup)); break;
            case QUARTER: {
                Calendar cal = new GregorianCalendar();
                cal.setTime(dateInGroup);
                // Calendar months are zero-based, so months 0..2 give Q1 and 9..11 give Q4;
                // integer division already floors.
                int quarter = (int) Math.floor(cal.get(Calendar.MONTH) / 3) + 1;
                String quarterLabel = String.format(quarterString, quarter, cal.get(Calendar.YEAR));
                label = firstLetterUpperCased(quarterLabel); break;
            }
            case YEAR: label = firstLetterUpperCased(yearFormatter.format(dateInGroup)); break;

            default: label = "";
        }
        return label;
    }

    private static String firstLetterUpperCased(String string) {
        // Throws on an empty string; only the first char is upper-cased.
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }
}
