/*
 * Shows a dialog of wheels for choosing a weekday, hour and minute, plus an AM/PM wheel when the
 * device uses a 12-hour clock, and hands the choice to a RepeatingAlarmPreference. The constructor
 * stores the preference and its saved value and wires the Set button. onCreate builds the wheels,
 * starts them at the current time and then, through setInitialAdapterValues, moves them to the
 * saved value if it has three parts. On Set, getTimeString reads the wheels back into
 * "weekday;hour;minute" with a 24-hour hour, and the preference receives it as both alarm time and
 * summary.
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

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class WeeklyAlarmDialog extends AlertDialog {

	private View dialogView;
	private RepeatingAlarmPreference parent;
	private WeekDayAdapter dayAdapter;
	private NumericWheelAdapter hourAdapter;
    private NumericWheelAdapter minAdapter;
	private ArrayWheelAdapter<String> ampmAdapter;
	private boolean is12HourClock = false;
	/**
	 * Saved value in "weekday;hour;minute" form, with weekday 0 for Sunday through 6 for Saturday;
	 * it may be null or empty.
	 */
	private String input;
	
	public WeeklyAlarmDialog(final RepeatingAlarmPreference parent, String input) {
		super(parent.getContext());
		this.parent = parent;
		this.input = input;
		setButton(parent.getContext().getText(R.string.set), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
	            if (which == BUTTON_POSITIVE) {
	        		String time = getTimeString();
					parent.setAlarmTime(time);
					parent.setSummary(time);
	            }
	          }
	    });
		// A null listener lets Cancel simply dismiss the dialog, leaving the preference unchanged.
		setButton2(parent.getContext().getText(R.string.cancel), (OnClickListener) null);
		is12HourClock = !DateFormat.is24HourFormat(parent.getContext());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		dialogView = getLayoutInflater().inflate(R.layout.dialog_monthly_alarm, null);
        setView(dialogView);
        setTitle(R.string.weekly_alarm_dialog_title);

    	// In 12-hour mode the hour wheel runs 0 to 11 and the AM/PM wheel gives the half of the
    	// day, so 12 o'clock shows as 0.
    	int maxHours = (is12HourClock) ? 11 : 23;
    	
    	WheelView hours = (WheelView) dialogView.findViewById(R.id.hour);
    	hourAdapter = new NumericWheelAdapter(getContext(), 0, maxHours);
	    hourAdapter.setItemResource(R.layout.wheel_text_item);
	    hourAdapter.setItemTextResource(R.id.text);
	    hours.setViewAdapter(hourAdapter);
    	
		WheelView mins = (WheelView) dialogView.findViewById(R.id.mins);
        minAdapter = new NumericWheelAdapter(getContext(), 0, 59, "%02d");
	    minAdapter.setItemResource(R.layout.wheel_text_item);
	    minAdapter.setItemTextResource(R.id.text);
        mins.setViewAdapter(minAdapter);
        mins.setCyclic(true);

		WheelView ampm = (WheelView) dialogView.findViewById(R.id.ampm);
		ampmAdapter = new ArrayWheelAdapter<String>(getContext(), new String[] {"AM", "PM"});
		ampmAdapter.setItemResource(R.layout.wheel_text_item);
		ampmAdapter.setItemTextResource(R.id.text);
		ampm.setViewAdapter(ampmAdapter);
		if (!is12HourClock) {
			ampm.setVisibility(View.GONE);
		}

		// set current time
		Calendar calendar = new GregorianCalendar();
		// Calendar.HOUR is 0 to 11 and AM_PM is 0 for AM and 1 for PM, which matches the wheel
		// ranges and the order of the AM/PM labels.
		hours.setCurrentItem(is12HourClock ? calendar.get(Calendar.HOUR): calendar.get(Calendar.HOUR_OF_DAY));
		mins.setCurrentItem(calendar.get(Calendar.MINUTE));
		ampm.setCurrentItem(calendar.get(Calendar.AM_PM));
		
		WheelView day = (WheelView) dialogView.findViewById(R.id.day);
		dayAdapter = new WeekDayAdapter(getContext());
		day.setViewAdapter(dayAdapter);

		// Runs after the current time is set so that a saved value overrides it. The view and
		// title are set before super.onCreate, where AlertDialog installs its content.
		setInitialAdapterValues();

		super.onCreate(savedInstanceState);
	}
	
	private void setInitialAdapterValues() {
		if (input != null && !input.equals("")) {
			WheelView hours = (WheelView) dialogView.findViewById(R.id.hour);
			WheelView mins = (WheelView) dialogView.findViewById(R.id.mins);
			WheelView ampm = (WheelView) dialogView.findViewById(R.id.ampm);
			WheelView day = (WheelView) dialogView.findViewById(R.id.day);
			// input format: "weekday;hour;minute"
			String[] values = input.split(";");
			// A value without exactly three parts is ignored, and the wheels keep the current
			// time.
			if (values.length == 3) {
				day.setCurrentItem(Integer.parseInt(values[0]));

				int selectedHour = Integer.parseInt(values[1]);
				String selectedAmPm = "AM";
				// Example in 12-hour mode: saved hour 15 becomes wheel hour 3 with PM, while hour
				// 9 stays 9 with AM.
				if (selectedHour > 11 && !DateFormat.is24HourFormat(parent.getContext())) {
					selectedHour -= 12;
					selectedAmPm = "PM";
				}
				hours.setCurrentItem(selectedHour);
				
				// The minute is matched by label text, and the labels are two-digit ("00" to
				// "59"), so a saved "05" selects item 5.
				for (int i = 0; i < minAdapter.getItemsCount(); i++) {
					if (values[2].equals(minAdapter.getItemText(i))) {
						mins.setCurrentItem(i);
						break;
					}
				}

				for (int i = 0; i < ampmAdapter.getItemsCount(); i++) {
					if (selectedAmPm.equals(ampmAdapter.getItemText(i))) {
						ampm.setCurrentItem(i);
						break;
					}
				}
			}
		}
	}
	
	private String getTimeString() {
		WheelView hours = (WheelView) dialogView.findViewById(R.id.hour);
		WheelView mins = (WheelView) dialogView.findViewById(R.id.mins);
		WheelView ampm = (WheelView) dialogView.findViewById(R.id.ampm);
		WheelView weekDay = (WheelView) dialogView.findViewById(R.id.day);
		
		StringBuilder sb = new StringBuilder();
		sb.append(weekDay.getCurrentItem()).append(";");
		// The hour is read from the wheel's label and, in 12-hour mode, raised by 12 for PM: wheel
		// 3 with PM gives 15. The stored hour is therefore always in 24-hour form.
		int hour = Integer.parseInt(hourAdapter.getItemText(hours.getCurrentItem()).toString());
		if (is12HourClock && ampmAdapter.getItemText(ampm.getCurrentItem()).equals("PM")) {
			hour += 12;
		}
		sb.append(hour).append(";");
		// The minute keeps its two-digit label, so Monday at 7:05 is stored as "1;7;05".
		sb.append(minAdapter.getItemText(mins.getCurrentItem()));
		return sb.toString();
	}

	private class WeekDayAdapter extends AbstractWheelTextAdapter {
		
		protected WeekDayAdapter(Context context) {
			super(context, R.layout.time2_day, NO_RESOURCE);
			setItemTextResource(R.id.time2_monthday);
		}
		
		@Override public View getItem(int index, View cachedView, ViewGroup parent) {
			String text = getText(index);
            View view = super.getItem(index, cachedView, parent);
            TextView weekday = (TextView) view.findViewById(R.id.time2_monthday);
            weekday.setText(text);
            return view;
        }
		
		@Override
		public int getItemsCount() {
			// Fixed at seven: index 0 is Sunday through 6 for Saturday, the same numbering stored
			// in the first part of the time string.
			return 7;
		}
		
		@Override
		protected CharSequence getItemText(int index) {
			return getText(index);
		}
		
		private String getText(int index) {
			// Names come from the default locale. DateFormatSymbols indexes weekdays by the
			// Calendar constants (Sunday is 1), so each wheel index maps to its constant.
			DateFormatSymbols symbols = new DateFormatSymbols();
			String[] weekDays = symbols.getWeekdays();
			String s;
			switch (index) {
			
				case 0:
					s = weekDays[Calendar.SUNDAY];
					break;
					
				case 1:
					s = weekDays[Calendar.MONDAY];
					break;
				
				case 2:	
					s = weekDays[Calendar.TUESDAY];
					break;
					
				case 3:	
					s = weekDays[Calendar.WEDNESDAY];
					break;
					
				case 4:	
					s = weekDays[Calendar.THURSDAY];
					break;
					
				case 5:	
					s = weekDays[Calendar.FRIDAY];
					break;
					
				case 6:	
					s = weekDays[Calendar.SATURDAY];
					break;
					
				default:
					s = weekDays[Calendar.MONDAY];
			}
			return s;
		}
	}
}
