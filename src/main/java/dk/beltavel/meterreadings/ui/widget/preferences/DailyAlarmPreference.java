/*
 * Preference for a once-a-day alarm whose stored time has the form "hour;minute". It opens
 * DailyAlarmDialog with the saved value, passes times to AlarmUtil under the daily interval, and
 * renders the summary in the device's time format.
 */
package dk.beltavel.meterreadings.ui.widget.preferences;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import dk.beltavel.meterreadings.AlarmUtil;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.model.SimpleReadingType;

import java.util.Date;

/**
 * Custom Preference that open a dialog where the user can pick a time for the alarm.
 */
public class DailyAlarmPreference extends RepeatingAlarmPreference {

    public DailyAlarmPreference(Context context) {
        super(context);
    }

    public DailyAlarmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DailyAlarmPreference(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }


    protected void openDialog() {
        // Passes an empty string when nothing is saved, so the dialog starts at the current time.
        DailyAlarmDialog timePickerDialog = new DailyAlarmDialog(this, getSharedPreferences().getString(timeKey, ""));
        timePickerDialog.show();
    }

    protected void enableAlarm(String alarmTime) {
        AlarmUtil.enableAlarm(context, SimpleReadingType.Interval.DAILY, alarmTime);
    }

    protected void disableAlarm() {
        AlarmUtil.disableAlarm(context, SimpleReadingType.Interval.DAILY);
    }

    /**
     * Needs prefs already assigned by onBindView and a stored value of two ";"-separated numbers.
     * Only the hours and minutes of today's Date are replaced, so "7;05" formats as, for example,
     * "7:05 AM" or "07:05" depending on locale.
     */
    void setSummary(TextView textField) {
        Date cal = new Date();
        String timeStr = prefs.getString(timeKey, "");
        String[] split = timeStr.split(";");
        cal.setHours(Integer.parseInt(split[0]));
        cal.setMinutes(Integer.parseInt(split[1]));
        String timeString = DateFormat.getTimeFormat(context).format(cal);
        textField.setText(String.format(context.getString(R.string.daily_summary), timeString));
    }

    @Override
    void setDefaultAlarm() {
        // Uses the dialog's "hour;minute" format. setAlarmTime also enables or disables the alarm
        // according to the stored flag.
        setAlarmTime("07;00");
    }

}
