package dk.beltavel.meterreadings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dk.beltavel.meterreadings.model.SimpleReadingType;

/**
 * Broadcast receiver used to enable reminders when rebooting
 * as the reminders are not otherwise persisted to disk.
 * 
 */
public class RebootBroadcastReceiver extends BroadcastReceiver {

	
	@Override
	public void onReceive(Context context, Intent intent) {

		
		// Reads the default preference file, not the file PersistentState uses.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Setup the alarms from the information persisted
		if (prefs.getBoolean("monthlyNotifications", false)) {
			// Each interval is re-enabled independently, so any combination of monthly, weekly and
			// daily reminders is restored.
			AlarmUtil.enableLastAlarm(context, SimpleReadingType.Interval.MONTHLY);
		}
		if (prefs.getBoolean("weeklyNotifications", false)) {
			AlarmUtil.enableLastAlarm(context, SimpleReadingType.Interval.WEEKLY);
		}		
		if (prefs.getBoolean("dailyNotifications", false)) {
			AlarmUtil.enableLastAlarm(context, SimpleReadingType.Interval.DAILY);
		}
	}
}
