/*
 * Preference for a monthly alarm stored as "day;hour;minute". It opens MonthlyAlarmDialog with the
 * saved value and hands times to AlarmUtil under the monthly interval. Its summary combines a day
 * label with a locale-formatted time.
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

public class MonthlyAlarmPreference extends RepeatingAlarmPreference {

    public MonthlyAlarmPreference(Context context) {
        super(context);
    }

    public MonthlyAlarmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MonthlyAlarmPreference(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    protected void openDialog() {
        // Passes an empty string when nothing is saved, so the dialog starts at the first day and
        // the current time.
        MonthlyAlarmDialog timePickerDialog = new MonthlyAlarmDialog(this, getSharedPreferences().getString(timeKey, ""));
        timePickerDialog.show();
    }

    protected void enableAlarm(String alarmTime) {
        AlarmUtil.enableAlarm(context, SimpleReadingType.Interval.MONTHLY, alarmTime);
    }

    protected void disableAlarm() {
        AlarmUtil.disableAlarm(context, SimpleReadingType.Interval.MONTHLY);
    }

    /**
     * Needs prefs already assigned by onBindView and a stored value of three ";"-separated
     * numbers.
     */
    void setSummary(TextView textField) {
        Date cal = new Date();
        String timeStr = prefs.getString(timeKey, "");
        String[] split = timeStr.split(";");

        int day = Integer.parseInt(split[0]);
        String dayString = "";
        // Uses the same labels as the dialog's day wheel: 0 is the first day, 27 the last day, and
        // for example 4 shows as day 5.
        if (day == 0) {
            dayString = context.getString(R.string.first_day);
        }
        else if (day > 26) {
            dayString = context.getString(R.string.last_day);
        }
        else {
            dayString =  String.format(context.getString(R.string.day_selector), day + 1);
        }

        cal.setHours(Integer.parseInt(split[1]));
        cal.setMinutes(Integer.parseInt(split[2]));
        String timeString = DateFormat.getTimeFormat(context).format(cal);

        // The day label is lowercased before being inserted into monthly_summary. "0;07;00" gives
        // the first-day label with a 7:00 time.
        textField.setText(String.format(context.getString(R.string.monthly_summary), dayString.toLowerCase(), timeString));
    }

    @Override
    void setDefaultAlarm() {
        // Day index 0 means the first day, at 07:00.
        setAlarmTime("0;07;00");
    }




}
