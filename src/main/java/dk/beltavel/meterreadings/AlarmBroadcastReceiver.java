/*
 * Handles the three reading-reminder alarm broadcasts. The intent action picks an interval, its
 * notification header and message, and two values from the default shared preferences. A
 * notification is posted through AlarmUtil, and the alarm is armed again if that interval's
 * notifications are still enabled. AlarmUtil arms one-shot alarms with AlarmManager.set, so this
 * re-arming is what makes the reminders repeat.
 */
package dk.beltavel.meterreadings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dk.beltavel.meterreadings.model.SimpleReadingType;

/**
 * Receiver responsible for posting notifications to notify about readings. It will also
 * reschedule the alarm if notifications are still enabled for the interval.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    /**
     * AlarmUtil sets these strings as the alarm intent actions, and the receiver tells the
     * intervals apart by them; disableAlarm cancels a pending intent built with the same action,
     * so changing a value changes which alarm it matches.
     */
    public static final String ACTION_MONTHLY = "action_monthly";
    public static final String ACTION_WEEKLY = "action_weekly";
    public static final String ACTION_DAILY = "action_daily";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String alarmTime;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SimpleReadingType.Interval interval;
        CharSequence notifyHeader;
        CharSequence notificationText;
        boolean shouldReschedule;
        if (ACTION_MONTHLY.equals(intent.getAction())) {
            interval = SimpleReadingType.Interval.MONTHLY;
            notifyHeader = context.getString(R.string.notification_monthly_header);
            notificationText = context.getString(R.string.notification_monthly_msg);
            shouldReschedule = prefs.getBoolean("monthlyNotifications", false);
            // The stored value is "day;hour;minute", and the empty default makes AlarmUtil use day
            // 1 at 07:00.
            alarmTime = prefs.getString("monthlyNotifyTime", "");
        } else if (ACTION_WEEKLY.equals(intent.getAction())) {
            interval = SimpleReadingType.Interval.WEEKLY;
            notifyHeader = context.getString(R.string.notification_weekly_header);
            notificationText = context.getString(R.string.notification_weekly_msg);
            shouldReschedule = prefs.getBoolean("weeklyNotifications", false);
            // Stored as "weekday;hour;minute", where weekday 0 is Sunday and 6 is Saturday.
            alarmTime = prefs.getString("weeklyNotifyTime", "");
            
        } else if (ACTION_DAILY.equals(intent.getAction())) {
            interval = SimpleReadingType.Interval.DAILY;
            notifyHeader = context.getString(R.string.notification_daily_header);
            notificationText = context.getString(R.string.notification_daily_msg);
            shouldReschedule = prefs.getBoolean("dailyNotifications", false);
            // Stored as "hour;minute"; empty falls back to 07:00.
            alarmTime = prefs.getString("dailyNotifyTime", "");
        } else {
            // Any other action posts nothing and schedules nothing.
            return;
        }
        // Post notification
        AlarmUtil.showAlarmNotification(context, interval, notifyHeader.toString(), notificationText.toString());
        // Reschedule alarm
        if (shouldReschedule) {
            // AlarmUtil picks the next time strictly after now, so an alarm that fired at 07:00
            // moves to the next day, week or month instead of firing again at once.
            AlarmUtil.enableAlarm(context, interval, alarmTime);
        }
    }    
    
}
