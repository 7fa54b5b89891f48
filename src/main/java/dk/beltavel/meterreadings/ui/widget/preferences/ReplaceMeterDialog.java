/*
 * Lets the user record a meter replacement: it collects the last reading of the old meter, the
 * first reading of the new one, and a date and time, then writes both as readings of one type.
 * onCreateDialogView builds the view and seeds the year, month, day, hour and minute fields from
 * the current clock. The date and time buttons open pickers that overwrite those fields and
 * relabel the buttons through updateDateTime. On confirmation, onDialogClosed parses both numbers
 * and replaceMeter stores them in one transaction at the chosen moment. setReadingType must be
 * called before the user confirms, because replaceMeter reads the type's id.
 */
package dk.beltavel.meterreadings.ui.widget.preferences;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import dk.beltavel.meterreadings.Database;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.model.ReadingType;
import dk.beltavel.meterreadings.utils.Logger;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ReplaceMeterDialog extends DialogPreference {
	
	/**
	 * Selectors passed to showPickerDialog by the two buttons; any other value opens nothing.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int TIME_DIALOG_ID = 1;

	private ReadingType readingType;
	private View dialogView;
	private EditText fromValue;
	private EditText toValue;
	private Button dateButton;
	private Button timeButton;
	/**
	 * The chosen moment, using Calendar's conventions: month is zero-based (January is 0) and hour
	 * runs 0 to 23. The pickers, the button labels and replaceMeter all read these shared fields.
	 */
	private int year, month, day, hour, minute;
	
	public ReplaceMeterDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReplaceMeterDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setReadingType(ReadingType type) {
		readingType = type;
	}
	
	@Override 
	protected View onCreateDialogView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = inflater.inflate(R.layout.replace_meter_dialog, null);

		fromValue = (EditText) dialogView.findViewById(R.id.from_meter);
		toValue = (EditText) dialogView.findViewById(R.id.to_meter);

		dateButton = (Button) dialogView.findViewById(R.id.date_button);
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				showPickerDialog(DATE_DIALOG_ID);
			}
		});
		timeButton = (Button) dialogView.findViewById(R.id.time_button);
		timeButton.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				showPickerDialog(TIME_DIALOG_ID);
			}
		});
		
		// Seeding from the clock before updateDateTime is needed because the buttons are labelled
		// from these fields. If no picker is used, the readings are stamped with the moment the
		// dialog was opened.
		Calendar cal = new GregorianCalendar();
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		updateDateTime();
        
        return dialogView;
	}
	
	/**
	 * The id picks either a date picker or a 24-hour time picker, each seeded with the fields
	 * currently held.
	 */
	private void showPickerDialog(int id){
		switch(id) {
		case DATE_DIALOG_ID:
			DatePickerDialog dateDialog = new DatePickerDialog(getContext(),
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							ReplaceMeterDialog.this.year = year;
							month = monthOfYear;
							day = dayOfMonth;
							updateDateTime();
						}
					}, year, month, day);
			dateDialog.show();
			break;
		case TIME_DIALOG_ID:
			TimePickerDialog timeDialog = new TimePickerDialog(getContext(),
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							ReplaceMeterDialog.this.minute = minute;
							hour = hourOfDay;
							updateDateTime();
						}
					}, hour, minute, true);
			timeDialog.show();
			break;
		}
	}
	
	private void updateDateTime() {
		// Rebuilt from the fields on each change, so both labels follow the device's date and time
		// formats.
		Calendar cal = new GregorianCalendar(year, month, day, hour, minute);
		dateButton.setText(DateFormat.getMediumDateFormat(getContext()).format(cal.getTime()));
		timeButton.setText(DateFormat.getTimeFormat(getContext()).format(cal.getTime()));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// If either field is empty, a toast reports it and nothing is stored, though the
			// dialog still closes.
			if (!fromValue.getText().toString().equals("") && !toValue.getText().toString().equals("")) {
				// Parsing follows the default locale, so for example "12,5" reads as 12.5 where
				// the comma is the decimal separator.
				NumberFormat formatter = NumberFormat.getInstance();
				float fromValue, toValue;
				try {
					fromValue = formatter.parse(this.fromValue.getText().toString()).floatValue();
					toValue = formatter.parse(this.toValue.getText().toString()).floatValue();
				} catch (ParseException e) {
					Toast.makeText(getContext(), getContext().getText(R.string.wrong_meter_values), Toast.LENGTH_LONG).show();
					return;
				}
				replaceMeter(fromValue, toValue);
			} else {
				Toast.makeText(getContext(), getContext().getText(R.string.replace_meter_missing_values), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void replaceMeter(float fromValue, float toValue) {
		// Seconds are fixed at 0, so both rows share one timestamp at whole-minute precision.
		long time = new GregorianCalendar(year, month, day, hour, minute, 0).getTimeInMillis();
		Database helper = new Database(getContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		// Both rows go in one transaction. If either insert throws, setTransactionSuccessful is
		// skipped and endTransaction rolls back, so a from reading is never kept without its to
		// reading. The success toast is likewise shown only when both inserts succeed.
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("timestamp", time);
			values.put("reading", fromValue);
			values.put("type", readingType.getId());
			values.put("comment", getContext().getString(R.string.meter_replaced_from_comment));
			db.insertOrThrow("readings", "reading", values);
			values = new ContentValues();
			values.put("timestamp", time);
			values.put("reading", toValue);
			values.put("type", readingType.getId());
			values.put("comment", getContext().getString(R.string.meter_replaced_to_comment));
			db.insertOrThrow("readings", "reading", values);
			db.setTransactionSuccessful();
			Toast.makeText(getContext(), getContext().getText(R.string.meter_replaced), Toast.LENGTH_LONG).show();
		} catch (SQLException ex) {
			// A failed insert is only logged; the user sees no message.
			Logger.i("ReplaceMeter", ex.toString());
		} finally {
			db.endTransaction();
		}
		db.close();
	}
}
