/*
 * Shows a form for a new standard meter and, on save, writes one reading_types row from its
 * fields. onCreate inflates the layout and wires the unit spinner so that its last entry reveals a
 * free-text unit field. It also installs the save and cancel buttons. The save handler reads the
 * fields and turns the max value into an int. It then calls saveMeter, which logs an analytics
 * event and inserts the row, and finally asks the owning ConfigurationActivity to reload its meter
 * lists.
 */
package dk.beltavel.meterreadings.gui.configuration;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.apps.analytics.easytracking.EasyTracker;

import dk.beltavel.meterreadings.Database;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.model.SimpleReadingType.Interval;
import dk.beltavel.meterreadings.model.SimpleReadingType.MeterType;
import dk.beltavel.meterreadings.utils.Logger;

import java.text.DecimalFormatSymbols;

/**
 * Dialog responsible for adding a new meter
 *
 */
public class AddMeterDialog extends AlertDialog {

	private static final String TRACK_CATEGORY = "new_meter";
	
	static final int BUTTON_SUBMIT = DialogInterface.BUTTON1; //AlertDialog.BUTTON_POSITIVE = -1
	static final int BUTTON_CANCEL = DialogInterface.BUTTON2; //AlertDialog.BUTTON_NEGATIVE = -2

	private EditText meterDescription;
	private EditText maxMeterValue;
	private EditText customUnit;
	private Spinner unitSpinner;
	private Spinner intervalSpinner;
	private View dialogView;
	/**
	 * Owning activity, used for button labels, for the database helper and for the updateMeters
	 * call after a save.
	 */
	private ConfigurationActivity context;

	/**
	 * Constructor
	 * 
	 * @param context The context in which the dialog is used.
	 */
	public AddMeterDialog(ConfigurationActivity context) {
		super(context);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		dialogView = getLayoutInflater().inflate(R.layout.dialog_create_meter, null);
		setView(dialogView);
		setTitle(R.string.add_meter_header);
		
		meterDescription = (EditText)dialogView.findViewById(R.id.new_meter);
		maxMeterValue = (EditText)dialogView.findViewById(R.id.meter_max_value); 
		customUnit = (EditText) dialogView.findViewById(R.id.custom_unit);
		// Stays hidden until the user picks the last unit entry, which stands for a custom unit.
		customUnit.setVisibility(View.GONE);
		unitSpinner = (Spinner)dialogView.findViewById(R.id.unit);
		unitSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The last position is the custom choice: with five entries, position 4 shows the
				// text field and positions 0 to 3 hide it.
				if (position == parent.getCount()-1) {
					// Custom unit selected
					customUnit.setVisibility(View.VISIBLE);
				} else {
					customUnit.setVisibility(View.GONE);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing
			}
		});
		intervalSpinner = (Spinner)dialogView.findViewById(R.id.interval);
		
		setButton(BUTTON_SUBMIT, context.getText(R.string.save), new OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				
				String unit;
				// Mirrors the listener test. Any position before the last takes the spinner's
				// label, so those items must be Strings. The last position takes the trimmed
				// custom text, which may be empty.
				if (unitSpinner.getSelectedItemPosition() < unitSpinner.getCount()-1) {
					unit = (String) unitSpinner.getSelectedItem();
				} else {
					unit = customUnit.getText().toString().trim();
				}	
				MeterType meterType = MeterType.STANDARD;
				String meter = meterDescription.getText().toString();
				// The interval is chosen by spinner position, so the order of the interval entries
				// must match the positions Interval.getInterval maps.
				Interval interval = Interval.getInterval(intervalSpinner.getSelectedItemPosition());
				// An empty max value is stored as 0, and so is any other text that is not a plain
				// int, such as "1.5" or a value past Integer.MAX_VALUE.
				int maxValue;
				try {
					maxValue = (maxMeterValue.getText().toString().equals(""))? 0 : Integer.parseInt(maxMeterValue.getText().toString());
				} catch (NumberFormatException e) {
					maxValue = 0;
				}
				saveMeter(meter, unit, interval, maxValue, meterType);
				// The save path never calls dismiss; AlertDialog closes itself after any button
				// click. The activity then reloads its lists so the new meter appears.
				context.updateMeters();
			}
		});
		
		setButton(BUTTON_CANCEL, context.getText(R.string.cancel), new OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				dismiss();
			}
		});
		
		// Runs last because AlertDialog lays out its content from the view, title and buttons set
		// above.
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Inserts a STANDARD meter row into reading_types. The helper is opened for this one write and
	 * closed in finally, even when the insert throws.
	 */
	private void saveMeter(String meter, String unit, Interval interval, int maxMeterValue, MeterType meterType) {
		// The analytics label joins the lowercased interval text and the unit, so an interval
		// whose toString is MONTHLY with unit kWh gives "monthly_kWh".
		EasyTracker.getTracker().trackEvent(TRACK_CATEGORY, TRACK_CATEGORY, interval.toString().toLowerCase() + "_" + unit, 0);
		Database dbHelper = new Database(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("type_description", meter);
		values.put("unit", unit);
		values.put("interval", interval.getKey());
		values.put("max_meter_value", maxMeterValue);
		values.put("meter_type", meterType.getKey());
		// The currency symbol comes from the device's default locale when the meter is created.
		// A locale with no country gives the generic currency sign.
		values.put("cost_currency", DecimalFormatSymbols.getInstance().getCurrencySymbol());
		try {
			// A SQLException is logged and not rethrown, so the user sees no error message.
			db.insert("reading_types", "type_description", values);
		} catch (SQLException ex) {
			Logger.w("Database", "Error saving meter: " + ex.getMessage());
		} finally {
			db.close();
		}
	}
}
