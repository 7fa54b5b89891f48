package dk.beltavel.meterreadings;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import dk.beltavel.meterreadings.gui.report.ReportActivity;
import dk.beltavel.meterreadings.model.SimpleReadingType;
import dk.beltavel.meterreadings.utils.Logger;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Class containing static helper methods for managing alarm and showing notifications
 */
public class AlarmUtil {
    
    /**
     * Enables a new alarm based on the specified configuration.
     * 
     * @param interval the type of interval that should trigger this alarm
     * @param alarmConfig the settings read from the preferences (the format depends on the interval)
     */
    public static void enableAlarm(Context context, SimpleReadingType.Interval interval, String alarmConfig) {
        // PersistentState must be initialized before saveAlarmTime, because a receiver can run
        // without the application having set it up in this call path.
        PersistentState.initialize(context);
        Calendar alarmCal = null;
        String alarmTypeStr = "";
        Calendar now = GregorianCalendar.getInstance();
        switch (interval) {
            case MONTHLY: 
                alarmCal = getNextMonthlyAlarm(alarmConfig, now);
                alarmTypeStr = AlarmBroadcastReceiver.ACTION_MONTHLY;
                break;
            case WEEKLY:
                alarmCal = getNextWeeklyAlarm(alarmConfig, now);
                alarmTypeStr = AlarmBroadcastReceiver.ACTION_WEEKLY;
                break;
            case DAILY: 
                alarmCal = getNextDailyAlarm(alarmConfig, now);
                alarmTypeStr = AlarmBroadcastReceiver.ACTION_DAILY;
                break;
        }
        // The computed time is stored so that enableLastAlarm can re-arm the same alarm later
        // without parsing the preferences again.
        PersistentState.saveAlarmTime(interval, alarmCal);
        // alarmCal is set by every case of Interval shown here; a new enum value without its own
        // case would cause a NullPointerException here.
        setAlarm(context, alarmTypeStr, alarmCal.getTimeInMillis());
    }
    
    /**
     * Enables an alarm for the timestamp and type specified.
     * @param type the ACTION type of the alarm
     * @param timestamp the milliseconds timestamp for when the alarm should trigger.
     */
    public static void setAlarm(Context context, String type, long timestamp) {
        Logger.i("MeterReadings", "Last Alarm: " + type + ", timestamp: " + timestamp);
        // A timestamp of 0 means no saved alarm, so nothing is scheduled.
        if (type != null && timestamp != 0) {
            Intent i = new Intent(context, AlarmBroadcastReceiver.class);
            i.setAction(type);
            // Every interval uses request code 1234 and is told apart only by the intent action,
            // so disableAlarm must build a matching intent for cancel to find it.
            PendingIntent pending = PendingIntent.getBroadcast(context, 1234, i, 0);
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // RTC does not wake the device; the alarm is delivered the next time the device is
            // awake.
            am.set(AlarmManager.RTC, timestamp, pending);
        }
    }
    
    /**
     * Enables the last alarm for an interval type. This will only happen if there is a saved instance in persistent storage.
     *  
     * @param interval the interval for the type of notification that should be enabled
     */
    public static void enableLastAlarm(Context context, SimpleReadingType.Interval interval) {
        Logger.i("MeterReadings", "Trying to enable last alarm");
        PersistentState.initialize(context);
        long timestamp = PersistentState.getAlarmTime(interval);
        String type = "";
        switch (interval) {
            case MONTHLY: type = AlarmBroadcastReceiver.ACTION_MONTHLY; break;
            case WEEKLY: type = AlarmBroadcastReceiver.ACTION_WEEKLY; break;
            case DAILY: type = AlarmBroadcastReceiver.ACTION_DAILY; break;
        }
        setAlarm(context, type, timestamp);
    }
    
    /**
     * Disable alarms for the specified interval type.
     * 
     * @param interval the interval type which alarms should be disabled
     */
    public static void disableAlarm(Context context, SimpleReadingType.Interval interval) {
        // Cancelling only matches a PendingIntent with the same action, component and request code
        // 1234 that setAlarm used.
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        String type = "";
        switch (interval) {
            case MONTHLY: type = AlarmBroadcastReceiver.ACTION_MONTHLY; break;
            case WEEKLY: type = AlarmBroadcastReceiver.ACTION_WEEKLY; break;
            case DAILY: type = AlarmBroadcastReceiver.ACTION_DAILY; break;
        }
        Intent i = new Intent(context, AlarmBroadcastReceiver.class);
        i.setAction(type);
        PendingIntent pending = PendingIntent.getBroadcast(context, 1234, i, 0);
        am.cancel(pending);
    }
    
    /**
     * Returns the date for next scheduled monthly alarm.
     * 
     * @param alarmTimeStr the time and date of the alarm
     * @param now the current calendar date
     * @return the date for the next alarm
     */
    public static Calendar getNextMonthlyAlarm(String alarmTimeStr, Calendar now) {
        int day = 1, hourOfDay = 7, minute = 0;
        int thisMonth = now.get(Calendar.MONTH);
        int thisYear = now.get(Calendar.YEAR);        
        if (alarmTimeStr != null && !alarmTimeStr.equals("")) {
            String[] values = alarmTimeStr.split(";");
            // The monthly config is "day;hour;minute"; a string with fewer than three parts throws
            // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
            hourOfDay = Integer.parseInt(values[1]);
            minute = Integer.parseInt(values[2]);
            day = Integer.parseInt(values[0]);
            // The stored day is moved forward by one, so a stored 0 gives the 1st and a stored 26
            // gives the 27th. Any value of 27 or more means the last day of the current month, for
            // example 29 in February of a leap year.
            if (day < 27) {
                day +=1;
            } else {
                // Always schedule alarm for the last day of the month
                // Now find out how many days there are in this month
                GregorianCalendar calendar = new GregorianCalendar(thisYear, thisMonth, day);
                day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
        }
        Calendar result = new GregorianCalendar(thisYear, thisMonth, day, hourOfDay, minute);
        // Check if it is before or after result today
        boolean isAfterToday = now.getTimeInMillis() >= result.getTimeInMillis();
        // If the time has already passed this month, the same day and time are used next month;
        // the last day (any day past the 27th) is looked up again for that month.
        if (isAfterToday) {
            // Schedule it for next month
            if (thisMonth == Calendar.DECEMBER) {
                thisMonth = Calendar.JANUARY;
                thisYear++;
            } else {
                thisMonth++;
            }
            if (day > 27) {
                day = new GregorianCalendar(thisYear, thisMonth, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
            }
            result = new GregorianCalendar(thisYear, thisMonth, day, hourOfDay, minute);
        }
        return result;
    }

    /**
     * Returns the date for next scheduled weekly alarm.
     * 
     * @param alarmTimeStr the time and date of the alarm
     * @param now the current calendar date
     * @return the date for the next alarm
     */
    public static Calendar getNextWeeklyAlarm(String alarmTimeStr, Calendar now) {
        int weekDay,
            hourOfDay = 7, minute = 0, 
            thisDay = now.get(Calendar.DAY_OF_MONTH),
            thisMonth = now.get(Calendar.MONTH),
            thisYear = now.get(Calendar.YEAR),
            todayWeeekDay = now.get(Calendar.DAY_OF_WEEK);
        // Determine day of week and time
        if (alarmTimeStr != null && !alarmTimeStr.equals("")) {
            // The weekly config is "weekday;hour;minute" with the weekday from 0 to 6 starting at
            // Sunday.
            String[] values = alarmTimeStr.split(";");
            hourOfDay = Integer.parseInt(values[1]);
            minute = Integer.parseInt(values[2]);
            weekDay = Integer.parseInt(values[0]);
        } else {
            weekDay = 1;
        }
        // GregorianCalendar : 1-7 = Su-Sa, configured day 0-6 = Su-Sa
        switch (weekDay) {
            case 0: weekDay =  1; break;
            case 1: weekDay =  2; break;
            case 2: weekDay =  3; break;
            case 3: weekDay =  4; break;
            case 4: weekDay =  5; break;
            case 5: weekDay =  6; break;
            case 6: weekDay =  7; break;
            default: weekDay = 2; // use monday as fallback
        }
        
        // Calculate next relevant date for this alarm
        int daysToNext;
        Calendar alarmDate;
        // When the alarm is on today's weekday, the only choice is later today or 7 days later,
        // because daysToNextWeekDay would return 0.
        if (todayWeeekDay == weekDay) {
            Calendar result = new GregorianCalendar(thisYear, thisMonth, thisDay, hourOfDay, minute);
            // Alarm should happen today, check if it is before or after now
            boolean isAfterToday = now.getTimeInMillis() >= result.getTimeInMillis();
            if (isAfterToday) {
                // Schedule it next week
                daysToNext = 7;
                alarmDate = new GregorianCalendar(thisYear, thisMonth, thisDay, hourOfDay, minute);
                alarmDate.add(Calendar.DATE, daysToNext);
            } else {
                // Schedule it for later today
                alarmDate = result;
            }
        } else {
            // Should be scheduled for some other day of the week
            daysToNext = daysToNextWeekDay(todayWeeekDay, weekDay);
            alarmDate = new GregorianCalendar(thisYear, thisMonth, thisDay, hourOfDay, minute);
            alarmDate.add(Calendar.DATE, daysToNext);
        }
        return alarmDate;
    }
    
    /**
     * Returns the date for next scheduled daily alarm.
     * 
     * @param alarmTimeStr the time and date of the alarm
     * @param now the current calendar date
     * @return the date for the next alarm
     */
    public static Calendar getNextDailyAlarm(String alarmTimeStr, Calendar now) {
        int hourOfDay = 7, minute = 0, day, month, year;
        day = now.get(Calendar.DAY_OF_MONTH);
        month = now.get(Calendar.MONTH);
        year = now.get(Calendar.YEAR);
        if (alarmTimeStr != null && !alarmTimeStr.equals("")) {
            // The daily config is "hour;minute".
            String[] values = alarmTimeStr.split(";");
            hourOfDay = Integer.parseInt(values[0]);
            minute = Integer.parseInt(values[1]);
        }
        Calendar result = new GregorianCalendar(year, month, day, hourOfDay, minute);
        // Check if it is before or after result today
        boolean isAfterToday = now.getTimeInMillis() >= result.getTimeInMillis();
        // A time equal to now also counts as passed, so the alarm moves to tomorrow and never
        // fires at once.
        if (isAfterToday) {
            result.add(Calendar.DATE, 1);
        }
        return result;
    }
    
    /**
     * Return the difference in days between two days of the week.
     * 
     * @param currentDay the current day of the week
     * @param futureDay the future day of the week
     * @return days between the two day of the week (value between 0 and 6)
     */
    private static int daysToNextWeekDay(int currentDay, int futureDay) {
        // Adding 7 first keeps the value non-negative, for example from Friday (6) to Monday (2)
        // gives (7-6+2)%7 = 3.
        return (7 - (currentDay) + (futureDay)) % 7;
    } 
    
    /**
     * Shows a notification notifying the user about a reading.
     * 
     * @param interval the interval type for a reading.
     * @param contentTitle title for the notification to be displayed
     * @param contentText the content text to be displayed in the notification details
     */
    public static void showAlarmNotification(Context context, SimpleReadingType.Interval interval, String contentTitle, String contentText) {
        // Create the Intent that will be used when user clicks on the notification
        int notificationId = interval.hashCode();
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.notification;
        CharSequence tickerText = context.getString(R.string.notification_ticker_text);
        long when = System.currentTimeMillis();
        Intent notificationIntent = new Intent(context, ReportActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra(ReportActivity.EXTRAS_INTERVAL, interval);  // so ReportActivity will start correctly
        // FLAG_UPDATE_CURRENT makes sure the interval extra of an existing PendingIntent is
        // replaced.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
                .setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_SOUND).build();
        nm.notify(notificationId, notification);
    }
}
