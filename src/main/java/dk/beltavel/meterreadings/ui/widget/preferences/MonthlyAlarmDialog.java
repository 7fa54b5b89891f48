/*
 * Shows a wheel picker for a monthly alarm: a day choice plus hour, minute and, on 12-hour
 * devices, AM/PM. The choice is stored in the owning preference as "day;hour;minute", where day is
 * the day wheel's index (0 for the first day, 27 for the last) and hour is always 0–23. The
 * constructor wires the Set button and reads the 12/24-hour setting. onCreate builds the adapters,
 * seeds them with the current time and then with any saved value. getTimeString converts wheel
 * positions back to the stored string when Set is pressed.
 */
package dk.beltavel.meterreadings.ui.widget.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.beltavel.meterreadings.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class MonthlyAlarmDialog extends AlertDialog {

    private boolean is12HourClock;
    private String input;
    /**
     * Inflated in onCreate; setInitialAdapterValues and getTimeString look the wheels up through
     * it, so both depend on onCreate having run.
     */
    private View dialogView;
    private RepeatingAlarmPreference parent;
    private NumericWheelAdapter hourAdapter;
    private NumericWheelAdapter minAdapter;
    private ArrayWheelAdapter<String> ampmAdapter;
    /**
     * Its wheel index is stored unchanged as the day part of the saved value.
     */
    private DayArrayAdapter dayAdapter;


    public MonthlyAlarmDialog(RepeatingAlarmPreference parent, String input) {
        super(parent.getContext());
        is12HourClock = false;
        this.parent = parent;
        this.input = input;

        // Add buttons
        final RepeatingAlarmPreference parentCopy = parent;
        // The picked value goes to setAlarmTime, which stores it and reschedules or cancels the
        // alarm based on the stored on/off flag, and then becomes the summary.
        setButton(parent.getContext().getText(R.string.set), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    String alarmTime = getTimeString();
                    parentCopy.setAlarmTime(alarmTime);
                    parentCopy.setSummary(alarmTime);
                }
            }
        });
        // Without a listener, Cancel only closes the dialog and nothing is saved.
        setButton2(parent.getContext().getText(R.string.cancel), (OnClickListener)null);

        is12HourClock = ! DateFormat.is24HourFormat(parent.getContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        dialogView = getLayoutInflater().inflate(R.layout.dialog_monthly_alarm, null);
        // Must precede super.onCreate at the end of this method, which builds the dialog content
        // from this view.
        setView(dialogView);
        setTitle(R.string.monthly_alarm_dialog_title);

        // Hour wheel
        int hourLimit = ( is12HourClock ? 11 : 23);
        WheelView hours = (WheelView) dialogView.findViewById(R.id.hour);
        hourAdapter = new NumericWheelAdapter(getContext(),0, hourLimit);
        hourAdapter.setItemResource(R.layout.wheel_text_item);
        hourAdapter.setItemTextResource(R.id.text);
        hours.setViewAdapter(hourAdapter);

        // Minute wheel
        WheelView mins = (WheelView)dialogView.findViewById(R.id.mins);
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
        // Calendar.HOUR is 0–11 and HOUR_OF_DAY is 0–23, matching the hour wheel's range in each
        // mode.
        hours.setCurrentItem(is12HourClock ? calendar.get(Calendar.HOUR) : calendar.get(Calendar.HOUR_OF_DAY));
        mins.setCurrentItem(calendar.get(Calendar.MINUTE));
        // AM_PM is 0 for AM and 1 for PM, the same order as ampmTexts.
        ampm.setCurrentItem(calendar.get(Calendar.AM_PM));

        // Day wheel
        WheelView day = (WheelView)dialogView.findViewById(R.id.day);
        // The day wheel starts at index 0, the first day, and only a saved value moves it.
        dayAdapter =  new DayArrayAdapter(getContext());
        day.setViewAdapter(dayAdapter);


        // Runs after the current-time defaults so that a saved value replaces them.
        setInitialAdapterValues();

        super.onCreate(savedInstanceState);
    }

    private void setInitialAdapterValues() {
        if (input != null && !input.equals("")) {
            WheelView hours = (WheelView) dialogView.findViewById(R.id.hour);
            WheelView mins = (WheelView) dialogView.findViewById(R.id.mins);
            WheelView ampm = (WheelView) dialogView.findViewById(R.id.ampm);
            WheelView day = (WheelView) dialogView.findViewById(R.id.day);

            String[] savedValues = input.split(";");
            // Saved text looks like "27;21;30". A different part count is ignored, leaving the
            // current time and the first day.
            if (savedValues.length != 3) {
                return;
            }

            // Set day
            day.setCurrentItem(Integer.parseInt(savedValues[0]));

            // Set Hour
            int tmpHour = Integer.parseInt(savedValues[1]);
            String ampmValue = "AM";

            // Converts the stored 0–23 hour for the 12-hour wheel: 21 becomes index 9 with "PM".
            if (tmpHour > 11 && ! DateFormat.is24HourFormat(parent.getContext())) { // TODO: In order to accept external entries (from backup etc.) we need to verify validity. Add a verify function to value interface.
                tmpHour -= 12;
                ampmValue = "PM";
            }

            hours.setCurrentItem(tmpHour);

            // Set minute
            for (int i = 0; i < minAdapter.getItemsCount(); i++) {
                if (savedValues[2].equals(minAdapter.getItemText(i))) {
                    mins.setCurrentItem(i);
                    break;
                }
            }

            //Set AM / PM
            for (int i = 0; i < ampmAdapter.getItemsCount(); i++) {
                if (ampmValue.equals(ampmAdapter.getItemText(i))) {
                    ampm.setCurrentItem(i);
                    break;
                }
            }
        }
    }

    /**
     * Generate String representation of the selected date and time.
     */
    private String getTimeString() {
        WheelView hours = (WheelView) dialogView.findViewById(R.id.hour);
        WheelView mins = (WheelView) dialogView.findViewById(R.id.mins);
        WheelView ampm = (WheelView) dialogView.findViewById(R.id.ampm);
        WheelView day = (WheelView) dialogView.findViewById(R.id.day);

        StringBuilder sb = new StringBuilder();

        // Day string
        sb.append(day.getCurrentItem()).append(";");

        // Hour string
        int hourOfDay = Integer.parseInt(hourAdapter.getItemText(hours.getCurrentItem()).toString());
        // Example: day index 4, 12-hour wheel at 9 with PM and minute "30" yields "4;21;30".
        if (is12HourClock && ampmAdapter.getItemText(ampm.getCurrentItem()).equals("PM")) {
            hourOfDay += 12;
        }
        sb.append(hourOfDay).append(";");
        sb.append(minAdapter.getItemText(mins.getCurrentItem()));

        return sb.toString();
    }

    /**
     * Day adapter for monthly alarms.
     *
     * Items: First day, day 2 to day 27, last day
     * Internal values: 0-27 (27 representing the last day)
     */
    private class DayArrayAdapter extends AbstractWheelTextAdapter {

        /**
         * Gives 28 items: index 0 is the first day, 1–26 are labelled days 2–27, and 27 is the
         * last day.
         */
        private final int daysCount = 27;

        protected DayArrayAdapter(Context context) {
            super(context, R.layout.time2_day, NO_RESOURCE);
            setItemTextResource(R.id.time2_monthday);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            String text = getText(index);
            // The base adapter inflates or reuses a time2_day view, and the label is then written
            // into its time2_monthday text view.
            View view = super.getItem(index, cachedView, parent);
            TextView weekday = (TextView) view.findViewById(R.id.time2_monthday);
            weekday.setText(text);
            return view;
        }

        @Override
        public int getItemsCount() {
            // Adds one so that index 27, the last-day item, exists.
            return daysCount+1;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return getText(index);
        }

        /**
         * Here "parent" is the dialog's preference field, not getItem's ViewGroup parameter. For
         * example, index 4 formats day_selector with 5.
         */
        private String getText(int index) {
            String dayString = "";
            if (index == 0) {
                dayString = parent.getContext().getString(R.string.first_day);
            }
            else if (index > daysCount-1) {
                dayString = parent.getContext().getString(R.string.last_day);
            }
            else {
               dayString =  String.format(parent.getContext().getString(R.string.day_selector), index + 1);
            }
            return dayString;
        }
    }


}
