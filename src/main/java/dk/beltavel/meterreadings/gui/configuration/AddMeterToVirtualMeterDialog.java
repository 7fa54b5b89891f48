/*
 * Lets the user add one standard meter to a virtual meter with a numeric factor. onCreate fills a
 * spinner from the reading_types rows of type M and records the chosen meter's id whenever the
 * selection changes. On save, the factor is parsed and passed to saveMeter, which inserts a
 * meter_groups row joining the virtual meter, the chosen meter and the factor. The owning
 * EditVirtualMeterActivity is then asked to refresh its list.
 */
package dk.beltavel.meterreadings.gui.configuration;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.google.android.apps.analytics.easytracking.EasyTracker;

import dk.beltavel.meterreadings.Database;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.utils.Logger;

import java.text.NumberFormat;
import java.text.ParseException;

public class AddMeterToVirtualMeterDialog extends AlertDialog {

	private static final String TRACK_CATEGORY = "new_meter";
	
	static final int BUTTON_SUBMIT = DialogInterface.BUTTON1; //AlertDialog.BUTTON_POSITIVE = -1
	static final int BUTTON_CANCEL = DialogInterface.BUTTON2; //AlertDialog.BUTTON_NEGATIVE = -2
	
	private Spinner meterSpinner;
	private EditText factor;
	private View dialogView;
	private EditVirtualMeterActivity context;
	/**
	 * Id of the virtual meter the new link belongs to; fixed for the life of the dialog.
	 */
	private int virtualMeterId;
	/**
	 * Set by the spinner listener and read by the save handler. As an int field it holds 0 until a
	 * selection event arrives.
	 */
	private int selectedMeterId;
	
	/**
	 * Constructor
	 * 
	 * @param context The context in which the dialog is used.
	 */
	public AddMeterToVirtualMeterDialog(Context context, int virtualMeterId) {
		super(context);
		// The cast means callers must pass an EditVirtualMeterActivity; any other Context throws
		// ClassCastException here.
		this.context = (EditVirtualMeterActivity) context;
		this.virtualMeterId = virtualMeterId;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		dialogView = getLayoutInflater().inflate(R.layout.dialog_add_meter_to_virtual_meter, null);
		setView(dialogView);
		setTitle(R.string.add_meter_to_virtual_meter_title);
		
		factor = (EditText) dialogView.findViewById(R.id.factor);
		meterSpinner = (Spinner) dialogView.findViewById(R.id.meters);
		
		// Load data for standard meters into spinner
		String[] columns = new String[Database.READING_TYPE_COLUMNS.length+1];
		for (int i=0; i<Database.READING_TYPE_COLUMNS.length; i++) {
			columns[i+1] = Database.READING_TYPE_COLUMNS[i];
		}
		// SimpleCursorAdapter needs a column named _id, so the id is aliased into slot 0 and the
		// reading-type columns follow from slot 1. With six reading-type columns the array holds
		// seven names.
		columns[0] = "_ID AS _id";
		SQLiteDatabase db = new Database(getContext()).getWritableDatabase();
		Cursor c = db.query("reading_types", columns, "meter_type=\"M\"", null, null, null, null);
		// When there are no standard meters, no adapter is set and the spinner stays empty.
		if (c.getCount() > 0) {
			// There are meters setup, otherwise nothing to do
			String[] from = new String[] {"type_description"};
			int[] to = new int[] {android.R.id.text1};
			SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(getContext(), android.R.layout.simple_spinner_item, c, from, to);
			mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			meterSpinner.setAdapter(mAdapter);
		}
		meterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView parent, View view,
					int pos, long id) {
				Cursor c = (Cursor) parent.getItemAtPosition(pos);
				// The cursor passed back is positioned at the picked row, so this reads that
				// meter's id.
				selectedMeterId = c.getInt(c.getColumnIndexOrThrow("_ID"));
			}

			public void onNothingSelected(AdapterView arg0) {
				// Do nothing
			}
		});
		
		setButton(BUTTON_SUBMIT, context.getText(R.string.save), new OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				double f;
				try {
					// NumberFormat.parse reads only the leading number, so "2 kWh" gives 2.
					NumberFormat formatter = NumberFormat.getInstance();
					// The factor is parsed with the device locale, so "1,5" gives 1.5 under a
					// comma-decimal locale. Text that cannot be parsed saves nothing.
					f = formatter.parse(factor.getText().toString()).doubleValue();
				} catch (ParseException e) {
					// Returning early still closes the dialog, since AlertDialog dismisses after
					// the handler. A bad factor is therefore dropped without a message.
					return;
				}
				saveMeter(selectedMeterId, f);
				context.updateMeters();
			}
		});
		
		setButton(BUTTON_CANCEL, context.getText(R.string.cancel), new OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				dismiss();
			}
		});
		meterSpinner.setSelection(0);
		super.onCreate(savedInstanceState);
	}
	
	private void saveMeter(int meterId, double factor) {
		// The analytics label is the factor's Java string form, for example "1.5" or "2.0".
		EasyTracker.getTracker().trackEvent(TRACK_CATEGORY, "adding_meter_to_virtual", factor + "", 0);
		Database dbHelper = new Database(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("meter_group", virtualMeterId);
		values.put("reading_type", meterId);
		values.put("factor", factor);
		try {
			// Each save adds a new row linking this virtual meter and the chosen meter. A
			// SQLException is only logged, and the handle is closed either way.
			db.insert("meter_groups", null, values);
		} catch (SQLException ex) {
			Logger.w("Database", "Error adding meter to virtual: " + ex.getMessage());
		} finally {
			db.close();
		}
	}
}
