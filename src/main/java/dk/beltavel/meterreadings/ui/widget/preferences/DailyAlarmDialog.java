/*
 * Shows a wheel-based time picker for a daily alarm and writes the chosen time back to the owning
 * preference as "hour;minute". The constructor wires the Set button and reads the system
 * 12/24-hour setting. onCreate then builds the hour, minute and AM/PM adapters, seeds the wheels
 * with the current time, and overrides them with the saved value if one was passed in. When Set is
 * pressed, getTimeString turns the wheel positions back into the stored string, with the hour
 * always in 0–23 form.
 */
package dk.beltavel.meterreadings.ui.widget.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;

import dk.beltavel.meterreadings.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class DailyAlarmDialog extends AlertDialog {

    /**
     * Decided once in the constructor: true gives a 0–11 hour wheel with a visible AM/PM wheel,
     * false gives a 0–23 hour wheel with AM/PM hidden.
     */
    private boolean is12HourClock;
    /**
     * Previously saved "hour;minute" text; null or empty leaves the wheels at the current time.
     */
    private String input;
    private View dialogView;
    private RepeatingAlarmPreference parent;
    private NumericWheelAdapter hourAdapter;
    private NumericWheelAdapter minAdapter;
    private ArrayWheelAdapter<String> ampmAdapter;

    public DailyAlarmDialog(RepeatingAlarmPreference parent, String input) {
        super(parent.getContext());
        is12HourClock = false;
        this.parent = parent;
        this.input = input;

        // Add buttons
        final RepeatingAlarmPreference parentCopy = parent;
        // setButton without a button id registers the positive button, so the BUTTON_POSITIVE
        // check passes for it. setAlarmTime stores the value and reschedules or cancels the alarm
        // depending on the stored on/off flag.
        setButton(parent.getContext().getText(R.string.set), new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    String alarmTime = getTimeString();
                    parentCopy.setAlarmTime(alarmTime);
                    parentCopy.setSummary(alarmTime);
                }

            }
        });

        // With no listener, Cancel only closes the dialog and nothing is saved.
        setButton2(parent.getContext().getText(R.string.cancel), (OnClickListener)null);

        is12HourClock = ! DateFormat.is24HourFormat(parent.getContext());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The monthly layout is reused, and its day wheel and separator are hidden below, so only
        // hour, minute and AM/PM remain.
        dialogView = getLayoutInflater().inflate(R.layout.dialog_monthly_alarm, null);
        // Must run before super.onCreate at the end of this method, which builds the dialog
        // content from the view set here.
        setView(dialogView);
        setTitle(R.string.daily_alarm_dialog_title);



        // Day wheel
        dialogView.findViewById(R.id.day).setVisibility(View.GONE);
        dialogView.findViewById(R.id.wheel_seperator).setVisibility(View.GONE);

        // Hour wheel
        int hourLimit = ( is12HourClock ? 11 : 23);
        WheelView hours = (WheelView) dialogView.findViewById(R.id.hour);
        hourAdapter = new NumericWheelAdapter(getContext(),0, hourLimit);
        hourAdapter.setItemResource(R.layout.wheel_text_item);
        hourAdapter.setItemTextResource(R.id.text);
        hours.setViewAdapter(hourAdapter);

        // Minute wheel
        WheelView mins = (WheelView)dialogView.findViewById(R.id.mins);
        // "%02d" pads minutes, so 5 shows as "05". setInitialAdapterValues matches saved minutes
        // against this text.
        minAdapter = new NumericWheelAdapter(getContext(), 0, 59, "%02d");
        minAdapter.setItemResource(R.layout.wheel_text_item);
        minAdapter.setItemTextResource(R.id.text);
        mins.setViewAdapter(minAdapter);
        mins.setCyclic(true);

        // AM/PM wheel
        WheelView ampm = (WheelView)dialogView.findViewById(R.id.ampm);
        final String[] ampmTexts = new String[] {"AM", "PM"}; // TODO Should this come from resource?
        ampmAdapter = new ArrayWheelAdapter<String>(getContext(), ampmTexts);
        ampmAdapter.setItemResource(R.layout.wheel_text_item);
        ampmAdapter.setItemTextResource(R.id.text);
        ampm.setViewAdapter(ampmAdapter);

        if (!is12HourClock) ampm.setVisibility(View.GONE);

        // Set current time
        Calendar calendar = new GregorianCalendar();
        // Calendar.HOUR gives 0–11 and HOUR_OF_DAY gives 0–23, matching the hour wheel's range in
        // each mode.
        hours.setCurrentItem(is12HourClock ? calendar.get(Calendar.HOUR) : calendar.get(Calendar.HOUR_OF_DAY));
        mins.setCurrentItem(calendar.get(Calendar.MINUTE));
        // AM_PM is 0 for AM and 1 for PM, the same order as ampmTexts. It is also set in 24-hour
        // mode, where getTimeString ignores it.
        ampm.setCurrentItem(calendar.get(Calendar.AM_PM));

        // Runs after the current-time defaults so that a saved value replaces them.
        setInitialAdapterValues();

        super.onCreate(savedInstanceState);
    }

    private void setInitialAdapterValues() {
        if (input != null && !input.equals("")) {
            WheelView hours = (WheelView) dialogView.findViewById(R.id.hour);
            WheelView mins = (WheelView) dialogView.findViewById(R.id.mins);
            WheelView ampm = (WheelView) dialogView.findViewById(R.id.ampm);
            // Saved text such as "15;05". Anything that does not split into exactly two parts is
            // ignored, and the current time stays.
            String[] savedValues = input.split(";");

            if (savedValues.length != 2) {
                return;
            }

            int tmpHour = Integer.parseInt(savedValues[0]);
            String ampmValue = "AM";

            // Maps a stored 0–23 hour onto the 12-hour wheel: 15 becomes index 3 with "PM", while
            // hours 0–11 keep "AM".
            if (tmpHour > 11 && ! DateFormat.is24HourFormat(parent.getContext())) {
                tmpHour -= 12;
                ampmValue = "PM";
            }

            hours.setCurrentItem(tmpHour);

            // Minutes are found by label rather than parsed, so "05" selects index 5. If no label
            // matches, the current minute stays.
            for (int i = 0; i < minAdapter.getItemsCount(); i++) {
                if (savedValues[1].equals(minAdapter.getItemText(i))) {
                    mins.setCurrentItem(i);
                    break;
                }
            }

            for (int i = 0; i < ampmAdapter.getItemsCount(); i++) {
                if (ampmValue.equals(ampmAdapter.getItemText(i))) {
                    ampm.setCurrentItem(i);
                    break;
                }
            }

        }
    }

    /**
     * Generate String representation of the selected time.
     */
    private String getTimeString() {
        WheelView hours = (WheelView) dialogView.findViewById(R.id.hour);
        WheelView mins = (WheelView) dialogView.findViewById(R.id.mins);
        WheelView ampm = (WheelView) dialogView.findViewById(R.id.ampm);

        StringBuilder sb = new StringBuilder();

        // Hour string
        int hourOfDay = Integer.parseInt(hourAdapter.getItemText(hours.getCurrentItem()).toString());
        // Example: 12-hour wheel at 3 with PM and minute "05" yields "15;05". The hour is not
        // zero-padded, so 7 AM yields "7;" followed by the minute.
        if (is12HourClock && ampmAdapter.getItemText(ampm.getCurrentItem()).equals("PM")) {
            hourOfDay += 12;
        }
        sb.append(hourOfDay).append(";");
        sb.append(minAdapter.getItemText(mins.getCurrentItem()));
        return sb.toString();
    }



}
