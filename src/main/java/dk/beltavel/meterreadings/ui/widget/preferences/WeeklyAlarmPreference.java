/*
 * Weekly form of RepeatingAlarmPreference. It opens WeeklyAlarmDialog with the value stored under
 * timeKey, switches the weekly alarm on or off through AlarmUtil, and renders the stored
 * "weekday;hour;minute" value as the summary.
 */
package dk.beltavel.meterreadings.ui.widget.preferences;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import dk.beltavel.meterreadings.AlarmUtil;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.model.SimpleReadingType;

import java.text.DateFormatSymbols;
import java.util.Date;

public class WeeklyAlarmPreference extends RepeatingAlarmPreference {

	public WeeklyAlarmPreference(Context context) {
		super(context);
	}
		
	public WeeklyAlarmPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WeeklyAlarmPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void openDialog() {
		WeeklyAlarmDialog dialog = new WeeklyAlarmDialog(this, getSharedPreferences().getString(timeKey, ""));
		dialog.show();
	}

	@Override
	protected void enableAlarm(String alarmTime) {
		AlarmUtil.enableAlarm(context, SimpleReadingType.Interval.WEEKLY, alarmTime);
	}
	
	@Override
	protected void disableAlarm() {
		AlarmUtil.disableAlarm(context, SimpleReadingType.Interval.WEEKLY);
	}
	
	@Override
	void setSummary(TextView textField) {
		Date cal = new Date();
		// The weekday is 0 for Sunday while DateFormatSymbols puts Sunday at index 1, hence day+1.
		// The hour and minute are set on today's date only so the device time format can render
		// them. Example: "1;07;00" gives Monday and 7:00.
		String[] parts = prefs.getString(timeKey, "").split(";");
		int day = Integer.parseInt(parts[0]);
		DateFormatSymbols symbols = new DateFormatSymbols();
		String dayStr = symbols.getWeekdays()[day+1];
		cal.setHours(Integer.parseInt(parts[1]));
		cal.setMinutes(Integer.parseInt(parts[2]));
		String timeStr = DateFormat.getTimeFormat(context).format(cal);
		textField.setText(String.format(context.getString(R.string.weekly_summary), dayStr, timeStr));		
	}

	@Override
	void setDefaultAlarm() {
		setAlarmTime("1;07;00"); // default reminder equals every Monday at 7am
	}
}
