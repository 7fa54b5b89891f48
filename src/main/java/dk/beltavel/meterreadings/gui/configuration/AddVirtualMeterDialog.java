/*
 * Collects a name and unit for a new virtual meter and stores them as a reading_types row marked
 * VIRTUAL. The unit spinner works as in the standard meter dialog, with its last entry revealing a
 * custom unit field. The save button passes the name and unit to saveMeter, then has the owning
 * ConfigurationActivity reload its lists. No interval, max value or currency is asked for; fixed
 * values are stored in their place.
 */
package dk.beltavel.meterreadings.gui.configuration;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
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

public class AddVirtualMeterDialog extends AlertDialog {
	
	private static final String TRACK_CATEGORY = "new_meter";

	static final int BUTTON_SUBMIT = DialogInterface.BUTTON1; //AlertDialog.BUTTON_POSITIVE = -1
	static final int BUTTON_CANCEL = DialogInterface.BUTTON2; //AlertDialog.BUTTON_NEGATIVE = -2

	private EditText meterDescription;
	private EditText customUnit;
	private Spinner unitSpinner;
	private View dialogView;
	private ConfigurationActivity context;

	/**
	 * Constructor
	 * 
	 * @param context The context in which the dialog is used.
	 */
	public AddVirtualMeterDialog(Context context) {
		super(context);
		// Requires a ConfigurationActivity; any other Context type throws ClassCastException here.
		this.context = (ConfigurationActivity) context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		dialogView = getLayoutInflater().inflate(R.layout.dialog_create_virtual_meter, null);
		setView(dialogView);
		setTitle(R.string.create_virtual_meter);
		
		meterDescription = (EditText)dialogView.findViewById(R.id.new_meter);
		customUnit = (EditText) dialogView.findViewById(R.id.custom_unit);
		customUnit.setVisibility(View.GONE);
		unitSpinner = (Spinner)dialogView.findViewById(R.id.unit);
		unitSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The last spinner entry means a custom unit, so with five entries position 4
				// shows the text field.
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
		
		setButton(BUTTON_SUBMIT, context.getText(R.string.save), new OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				
				String unit;
				// Positions before the last use the spinner's String label. The last uses the
				// trimmed custom text, which can be empty.
				if (unitSpinner.getSelectedItemPosition() < unitSpinner.getCount()-1) {
					unit = (String) unitSpinner.getSelectedItem();
				} else {
					unit = customUnit.getText().toString().trim();
				}	
				String meter = meterDescription.getText().toString();
				saveMeter(meter, unit);
				context.updateMeters();
			}
		});
		
		setButton(BUTTON_CANCEL, context.getText(R.string.cancel), new OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				dismiss();
			}
		});
		
		// Runs last so that AlertDialog builds its content from the view, title and buttons set
		// above.
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Opens the helper for one insert and closes it in finally; a SQLException is only logged.
	 */
	private void saveMeter(String meter, String unit) {
		// The label joins name and unit, so "Total" with "kWh" gives "Total_kWh".
		EasyTracker.getTracker().trackEvent(TRACK_CATEGORY, "new_virtual_meter", meter + "_" + unit, 0);
		Database dbHelper = new Database(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("type_description", meter);
		values.put("unit", unit);
		// A virtual meter has no reading interval, no max value and an empty currency. These fixed
		// values fill the columns that the standard dialog takes from its form.
		values.put("interval", Interval.NONE.getKey());
		values.put("max_meter_value", 0);
		values.put("meter_type", MeterType.VIRTUAL.getKey());
		values.put("cost_currency", "");
		try {
			db.insert("reading_types", null, values);
		} catch (SQLException ex) {
			Logger.w("Database", "Error saving meter: " + ex.getMessage());
		} finally {
			db.close();
		}
	}
}
