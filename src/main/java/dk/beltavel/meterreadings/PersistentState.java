package dk.beltavel.meterreadings;

import android.content.Context;
import android.content.SharedPreferences;

import dk.beltavel.meterreadings.gui.measurements.meters.AbstractMeterFragment;
import dk.beltavel.meterreadings.model.DataGroup;
import dk.beltavel.meterreadings.model.DataPeriod;
import dk.beltavel.meterreadings.model.GraphType;
import dk.beltavel.meterreadings.model.SimpleReadingType;

import java.util.Calendar;

/**
 * Utility class wrapping reading persisting to application preferences.
 *
 * Use for storing state that needs to persist between invocations of 
 * the app like graph type...
 */
public class PersistentState {

	/**
	 * Per-meter key prefix; the meter id is appended directly, e.g. meter 7 gives "data_type_7".
	 */
	private static final String DATA_TYPE = "data_type_";
	private static final String GRAPH_TYPE = "graph_type";
	private static final String APP_UPGRADE = "app_upgrade";
	private static final String PURCHASES_INITIALIZED = "purchaces_initialized";
	private static final String HIDE_INCOMPLETE = "hide_incomplete";
	public static final String PREFERENCE_FILE_NAME = "energy_tracker_preferences";

	private static final String GROUP_SUFFIX = "_group";
	private static final String PERIOD_SUFFIX = "_period";

	
	public static final String DAILY_ALARM_TIMESTAMP = "dailyNotifyTimestamp";
	public static final String WEEKLY_ALARM_TIMESTAMP = "weeklyNotifyTimestamp";
	public static final String MONTHLY_ALARM_TIMESTAMP = "monthlyNotifyTimestamp";

	private static SharedPreferences prefs;
	
	/**
	 * Initialize the state handler.
	 * Needs to be called before trying to read/save settings.
	 */
	public static void initialize(Context context) {
		// Initialization runs once per process; later calls with any context, even null, are
		// ignored because prefs is already set.
		if (prefs == null) {
			if (context == null) { throw new IllegalArgumentException("Context cannot be null"); }
			// Private mode, so only this app reads the file. Every other method here
			// dereferences prefs and throws if this has not run first.
			prefs = context.getSharedPreferences(PersistentState.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			
			// Update version of settings from prev version
			updateSettings();
		}
	}
	
	public static void setPurchasesInitialized(boolean isInitialized) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PURCHASES_INITIALIZED, isInitialized);
		editor.commit();
	}
	
	public static boolean isPurchasesInitialized() {
		return prefs.getBoolean(PURCHASES_INITIALIZED, false);
	}
	
	public static void setAppUpgraded(boolean isUpgraded) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(APP_UPGRADE, isUpgraded);
		editor.commit();
	}
	
	public static boolean isAppUpgraded() {
		return prefs.getBoolean(APP_UPGRADE, false);
	}
	
	public static void setGraphType(String graphType) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(GRAPH_TYPE, graphType);
		editor.commit();
	}
	
	public static String getGraphType(){
		return prefs.getString(GRAPH_TYPE, GraphType.DATA_PR_GROUP);
	}
	
	public static boolean hideIncompleteDataGroups() {
		return prefs.getBoolean(HIDE_INCOMPLETE, false);
	}
	
	public static void hideIncompleteDataGroups(boolean hide) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(HIDE_INCOMPLETE, hide);
		editor.commit();
	}
	
	/**
	 * Stores the raw int; read back through HideMeter.getType, so an int outside 0..2 comes back
	 * as NONE.
	 */
	public static void setMeterHiddenState(int id, int hidden) {
		SharedPreferences.Editor editor = prefs.edit();
		// This key format must match getMeterHiddenState exactly, e.g. id 3 gives
		// "meterId_3_hidden".
		String key = "meterId_" + id + "_hidden";
		editor.putInt(key, hidden);
		editor.commit();		
	}
	
	public static void setDataType(int meterId,  AbstractMeterFragment.DataType type) {
		SharedPreferences.Editor editor = prefs.edit();
		String key = DATA_TYPE + meterId;
		editor.putString(key, type.toString());
		editor.commit();		
	}
	
	public static AbstractMeterFragment.DataType getDataType(int meterId) {
		String key = DATA_TYPE + meterId;
		// A missing key defaults to USAGE.
		return AbstractMeterFragment.DataType.fromString(prefs.getString(key, AbstractMeterFragment.DataType.USAGE.toString()));
	}
	
	public static void setSelecterGroupForMeter(int meterId, DataGroup group) {
		SharedPreferences.Editor editor = prefs.edit();
		// Shares the "meterId_<id>" prefix with the hidden and period keys; the suffix keeps them
		// apart.
		String key = "meterId_" + meterId + GROUP_SUFFIX;
		editor.putString(key, group.toString());
		editor.commit();
	}
	
	public static DataGroup getSelectedGroupForMeter(int meterId) {
		String key = "meterId_" + meterId + GROUP_SUFFIX;
		// A missing key defaults to MONTH.
		String group = prefs.getString(key, DataGroup.MONTH.toString());
		return DataGroup.fromString(group);
	}
	
	public static void setSelectedPeriodForMeter(int meterId, DataPeriod period) {
		SharedPreferences.Editor editor = prefs.edit();
		String key = "meterId_" + meterId + PERIOD_SUFFIX;
		editor.putString(key, period.toString());
		editor.commit();
	}
	
	public static DataPeriod getSelectedPeriodForMeter(int meterId) {
		String key = "meterId_" + meterId + PERIOD_SUFFIX;
		// A missing key defaults to ALL.
		String period = prefs.getString(key, DataPeriod.ALL.toString());
		return DataPeriod.fromString(period);		
	}
	
	public static HideMeter getMeterHiddenState(int id) {
		String key = "meterId_" + id + "_hidden";
		// A missing key reads as 0, which maps to NEVER rather than NONE.
		int state = prefs.getInt(key, 0);
		return HideMeter.getType(state);
	}
	
	/**
	 * Stores when alarms should trigger the next time.
	 * @param interval
	 * @param alarmTime
	 */
	public static void saveAlarmTime(SimpleReadingType.Interval interval, Calendar alarmTime) {
		// Null input is ignored silently and nothing is written.
		if (interval == null || alarmTime == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		long timestamp = alarmTime.getTimeInMillis();
		// An interval other than these three still commits an unchanged editor.
		switch (interval) {
		case DAILY:
			editor.putLong(DAILY_ALARM_TIMESTAMP, timestamp);
			break;
		case WEEKLY:
			editor.putLong(WEEKLY_ALARM_TIMESTAMP, timestamp);
			break;
		case MONTHLY:
			editor.putLong(MONTHLY_ALARM_TIMESTAMP, timestamp);
			break;					
		}
		editor.commit();
	}
	
	/**
	 * Get the time for when a specific alarm was scheduled from now
	 * @param interval
	 * @return Next timestamp for the specified interval.
	 * Returns 0 if no alarm is scheduled.
	 */
	public static long getAlarmTime(SimpleReadingType.Interval interval) {
		// Unlike the other getters, this one tolerates an uninitialized prefs and returns 0, the
		// same value as "no alarm scheduled".
		long nextAlarm = 0;
		if (prefs != null) {
			// A null interval throws NullPointerException here when prefs is set.
			switch (interval) {
			case DAILY:
				nextAlarm = prefs.getLong(PersistentState.DAILY_ALARM_TIMESTAMP, 0);
				break;
			case WEEKLY:
				nextAlarm = prefs.getLong(PersistentState.WEEKLY_ALARM_TIMESTAMP, 0);
				break;
			case MONTHLY:
				nextAlarm = prefs.getLong(PersistentState.MONTHLY_ALARM_TIMESTAMP, 0);
				break;
			}
		}
		return nextAlarm;
	}
	
	/**
	 * Utility to update preferences when migrating between them.
	 */
	private static void updateSettings() {
		
		// Map old graph type values onto the currently supported ones
		String graphType = getGraphType();
		// Any stored value other than the two current graph types is rewritten, so getGraphType
		// only ever yields "data.pr.day" or "data.pr.group" after initialize.
		if (!graphType.equals(GraphType.DATA_PR_DAY) && !graphType.equals(GraphType.DATA_PR_GROUP)) {
			// Only these two legacy values map to the per-day graph; every other unknown value,
			// including a missing key, falls back to the per-group default.
			if (graphType.equals(GraphType.MONTHLY_PR_DAY) || graphType.equals(GraphType.PERIODS_PR_DAY)) {
				setGraphType(GraphType.DATA_PR_DAY);
			} else {
				setGraphType(GraphType.DATA_PR_GROUP);
			}
		}
	}
	
	/**
	 * Hide modes for Meter visibility.
	 */
	public static enum HideMeter {
		/** Meter state is not defined */
		NONE(-1),
		/** Meter should never be hidden */
		NEVER(0), 
		/** Meter should be hide when showing data screens, but available on graph screens */
		READINGS_SCREEN(1), 
		/** Meter should always be hidden  */
		ALWAYS(2);
		
		
		int state;
		
		private HideMeter(int state) {
			this.state = state;
		}
		
		public int toInt() {
			return state;
		}
		
		/**
		 * Reverses toInt for 0..2; every other value, including -1, yields NONE.
		 */
		public static HideMeter getType(int state) {
			HideMeter type;
			switch (state) {
			case 0:
				type = NEVER;
				break;
			case 1:
				type = READINGS_SCREEN;
				break;
			case 2:
				type = ALWAYS;
				break;
			default:
				type = NONE;
			}
			return type;
		}
	}
}
