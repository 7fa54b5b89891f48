/*
 * Lets the user edit one virtual meter: a reading_types row whose value is built from other
 * meters, each scaled by a factor. onCreate loads the meter in a background task; once it
 * finishes, the task adds the preference screen, fills in name and unit, builds the sub-meter list
 * and sets up the delete and add buttons. Name and unit edits are written straight back to the
 * database, and delete removes the meter's readings, its row and its sub-meter links. Successful
 * writes set RETURN_METER_CHANGED as this screen's result, and a child screen returning that code
 * triggers a reload of the list.
 */
package dk.beltavel.meterreadings.gui.configuration;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceGroup;

import com.google.android.apps.analytics.easytracking.EasyTracker;

import dk.beltavel.meterreadings.Database;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.BasePreferenceActivity;
import dk.beltavel.meterreadings.gui.configuration.MeterLoaderHelper.VirtualMeterSubMeter;
import dk.beltavel.meterreadings.model.CompositeReadingType;
import dk.beltavel.meterreadings.ui.widget.preferences.MyDialogPreference;
import dk.beltavel.meterreadings.ui.widget.preferences.PreferenceDialogClosedListener;
import dk.beltavel.meterreadings.ui.widget.preferences.UnitDialogPreference;
import dk.beltavel.meterreadings.ui.widget.preferences.ValueSummaryEditTextPreference;
import dk.beltavel.meterreadings.utils.Logger;

import java.text.DecimalFormat;
import java.util.List;

public class EditVirtualMeterActivity extends BasePreferenceActivity {

	/**
	 * Holds the integer id of the virtual meter to edit; if the extra is absent, onCreate loads
	 * nothing and no preferences are shown.
	 */
	public static final String EXTRA_METER_ID = "extra_meter_type";
	/**
	 * Set as this screen's result after successful writes, and also the code onActivityResult
	 * waits for from child screens.
	 */
	public static final int RETURN_METER_CHANGED = 1;
	/**
	 * Null until the background load finishes; updateMeters replaces it with a freshly loaded
	 * object each time it runs.
	 */
	private CompositeReadingType meterType;
	/**
	 * Kept so that a second click on add_meter can dismiss the dialog still showing before a new
	 * one opens.
	 */
	private Dialog dialog;
	private int meterGroupId;


	@Override
	public void onCreate(Bundle savedInstanceState) {
	    EasyTracker.getTracker().trackPageView("/edit_virtual_meter");		
		// The theme has to be set before super.onCreate so that it applies to the views created
		// there.
		setTheme(R.style.Theme_Sherlock);	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		if (getIntent().hasExtra(EXTRA_METER_ID)) {
			// Load meter in a background thread
			AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// The database read runs off the UI thread; the default 0 is never used
					// because hasExtra was checked above.
					meterType = MeterLoaderHelper.loadVirtualMeter(getIntent().getIntExtra(EXTRA_METER_ID, 0));
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					// Add the xml preferences now that the data is loaded
					addPreferencesFromResource(R.xml.virtual_meter_preferences);	
					// These calls find preferences from the resource added just before, so they
					// must run after it. updateMeters loads the meter from the database a second
					// time before listing the sub-meters.
					initMeterValues();
					updateMeters();
					initButtons();
				}
			};
			loadTask.execute();
		}
	}
	
	/**
	 * Each listener first copies the new value into meterType, because updateMeter writes the row
	 * from that object. A name change also reruns initButtons so the delete texts show the new
	 * name.
	 */
	private void initMeterValues() {
		// The name of the meter
		ValueSummaryEditTextPreference meterName = (ValueSummaryEditTextPreference) findPreference("meter_name");
		meterName.setText(meterType.getDescription());
		meterName.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				meterType.setDescription((String) newValue);
				initButtons();
				updateMeter();
				// Returning true lets the preference keep the new value.
				return true;
			}
		});
		
		// The Unit
		final UnitDialogPreference meterUnit = (UnitDialogPreference) findPreference("meter_unit");
		meterUnit.setUnit(meterType.getUnit());
		meterUnit.setSummary(meterType.getUnit());
		meterUnit.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String newUnit = (String) newValue;
				meterType.setUnit(newUnit);
				meterUnit.setSummary(newUnit);
				updateMeter();
				return true;
			}
		});
	}

	public void updateMeters() {
		loadMeterData();
		fillMeterList();
	}
	
	private void loadMeterData() {
		// Reloads by the current id so sub-meters added or changed in the dialog or a child screen
		// appear.
		meterType = MeterLoaderHelper.loadVirtualMeter(meterType.getId());
	}
	
	private void fillMeterList() {
		PreferenceGroup meters = (PreferenceGroup) findPreference("meters");
		meters.setOrderingAsAdded(true);
		Preference addMeter =  findPreference("add_meter");
		// Gives add_meter the highest order so it sorts last. removeAll below also detaches it,
		// which is why it is kept in a local and added back after the entries.
		addMeter.setOrder(Integer.MAX_VALUE);
		meters.removeAll();
		
		// Add meter group entries
		List<VirtualMeterSubMeter> realMeters = meterType.getSubTypes();
		for (final VirtualMeterSubMeter type : realMeters) {
			Preference pref = new Preference(EditVirtualMeterActivity.this);
			pref.setTitle(type.meter.getDescription() + " (" + type.meter.getUnit() + ")");
			DecimalFormat formatter = new DecimalFormat();
			// Caps the fraction at 8 digits: a factor of 0.5 shows as "0.5x" and 1/3 as
			// "0.33333333x".
			formatter.setMaximumFractionDigits(8);
			String value = formatter.format(type.factor);
			pref.setSummary(value + "x");
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent();
					intent.setClass(EditVirtualMeterActivity.this, EditMeterPartOfVirtualMeter.class);
					// The child screen gets the meter_groups row id, so it edits this one link
					// rather than the sub-meter itself.
					intent.putExtra(EditMeterPartOfVirtualMeter.EXTRA_METER_GROUP_ID, type.meterGroupId);
					// Request code 0 is not checked; onActivityResult acts only on the result
					// code.
					startActivityForResult(intent, 0);
					return true;
				}
			});
			meters.addPreference(pref);
		}
		
		// Add "add meter group" button
		meters.addPreference(addMeter);
	}

	
	private void initButtons() {
		// Delete meter button
		MyDialogPreference deleteButton = (MyDialogPreference) findPreference("delete_meter");
		deleteButton.setTitle(String.format(getString(R.string.delete_meter), meterType.getDescription()));
		deleteButton.setDialogTitle(String.format(getString(R.string.delete_meter), meterType.getDescription()));
		// The description fills the first format argument and 0 the second.
		deleteButton.setDialogMessage(String.format(getString(R.string.delete_virtual_meter_message), meterType.getDescription(), 0));
		deleteButton.setDialogIcon(android.R.drawable.ic_dialog_alert);
		deleteButton.setPositiveHandler(new PreferenceDialogClosedListener() {
			@Override
			public void handle() {
				// Runs only when the user confirms the dialog.
				deleteReadingType();
 			}
		});
		
		// Add meter group button
		Preference newMeter = findPreference("add_meter");
		newMeter.setOnPreferenceClickListener(new OnPreferenceClickListener() {	
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (dialog != null) {
					dialog.dismiss();
				}
 				dialog = new AddMeterToVirtualMeterDialog(EditVirtualMeterActivity.this, meterType.getId());
				dialog.show();
				return true;
			}
		});
	}
	
	/**
	 * Update meter in the database.
	 */
	private void updateMeter() {
		Database DB = new Database(this);
		SQLiteDatabase db = DB.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("type_description", meterType.getDescription());
		values.put("unit", meterType.getUnit());
		// Every column is written from the in-memory object, not only name and unit. getInterval()
		// and getMeterType() must return non-null or getKey() throws.
		values.put("interval", meterType.getInterval().getKey());
		values.put("max_meter_value", meterType.getMaxMeterValue());
		values.put("meter_type", meterType.getMeterType().getKey());
		values.put("cost_currency", meterType.getCurrency());
		values.put("cost_pr_unit", meterType.getPricePrUnit());
		values.put("cost_fixed", meterType.getFixedPrice());
		
		try {
			// The result is set whenever update does not throw, even if no row matched.
			db.update("reading_types", values, "_ID=" + meterType.getId(), null);	
			setResult(RETURN_METER_CHANGED);
		} catch (SQLException e) {
			Logger.w("Database", "Error updating meter: " + e.getMessage());
		} finally {
			// Closed in finally so the handle is released on failure too.
			db.close();	
		}
	}
	
	private void deleteReadingType() {
		if (meterType != null) {
			Database DB = new Database(this);
			SQLiteDatabase db = DB.getWritableDatabase();
			try {
				// Delete all readings
				db.delete("readings", "type=" + meterType.getId(), null);
				
				// Delete the reading type
				db.delete("reading_types", "_ID=" + meterType.getId(), null);	
				
				// Remove the links to its sub-meters
				db.delete("meter_groups", "meter_group=?", new String[] {Integer.toString(meterType.getId())});
				// Notify the caller that the meters changed
				setResult(RETURN_METER_CHANGED);
				// finish is reached only if all three deletes succeed. On an SQLException the screen
				// stays open.
				finish();
			} catch (SQLException e) {
				Logger.w("Database", "Error deleting tables: " + e.getMessage());
			} finally {
				db.close();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Update meters if they have been changed or added/deleted
		if (resultCode == RETURN_METER_CHANGED) {
			// Passes the change on to this screen's own caller, then rebuilds the list.
			setResult(resultCode);
			updateMeters();
		}
	}

}
