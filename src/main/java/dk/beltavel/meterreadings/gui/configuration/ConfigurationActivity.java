/*
 * Settings screen that lists the standard and virtual meters as preferences and offers entries for
 * adding more. onCreate loads the preference XML, wires the two add entries to AddMeterDialog and
 * AddVirtualMeterDialog, and calls updateMeters. updateMeters reads both meter lists through
 * MeterLoaderHelper on a background thread, then rebuilds the two preference groups on the UI
 * thread. Each built entry opens an edit activity through startActivityForResult, and a
 * RESULT_FIRST_USER reply triggers another rebuild. The add dialogs call updateMeters after
 * saving, and the single dialog field holds whichever dialog this screen showed last.
 */
package dk.beltavel.meterreadings.gui.configuration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.easytracking.EasyTracker;

import dk.beltavel.meterreadings.Database;
import dk.beltavel.meterreadings.PersistentState;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.BasePreferenceActivity;
import dk.beltavel.meterreadings.gui.upgrade.UpgradeActivity;
import dk.beltavel.meterreadings.model.CompositeReadingType;
import dk.beltavel.meterreadings.model.ReadingType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity responsible for handling application configuration
 *
 */
public class ConfigurationActivity extends BasePreferenceActivity {
	
	public static final String SHARED_PREFS = "energytracker_preferences";
	public static final int MAX_VIRTUAL_METERS_IF_UNREGISTERED = 1;
	/**
	 * Cap on standard meters, applied in the add_meter handler while PersistentState reports the
	 * app as not upgraded.
	 */
	public static final int MAX_METERS_IF_UNREGISTERED = 3;
	
	/**
	 * The dialog shown from this screen. Each add click dismisses the previous one before
	 * replacing it.
	 */
	private Dialog dialog;
	
	/**
	 * Written on the background thread by updateMeters and read on the UI thread when the groups
	 * are rebuilt.
	 */
	private List<ReadingType> types = new ArrayList<ReadingType>();
	private List<CompositeReadingType> virtualTypes = new ArrayList<CompositeReadingType>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the views are created
        // with it.
        setTheme(R.style.Theme_Sherlock);
        
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
		// With readAgain false, the XML defaults are written to shared preferences only if they
		// have not been applied before.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		addPreferencesFromResource(R.xml.preferences);				

		Preference newMeter = findPreference("add_meter");
		newMeter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (dialog != null) {
					dialog.dismiss();
				}
				// Without an upgrade, a fourth standard meter is refused. With 3 rows of type M, 3
				// >= 3 holds, so the limit message with its upgrade button appears instead of the
				// form.
				if (!PersistentState.isAppUpgraded() && getMeterCount() >= MAX_METERS_IF_UNREGISTERED) {
					// Displays message saying that no more meters are allowed.
					dialog = new AlertDialog.Builder(ConfigurationActivity.this).create();
			        dialog.setTitle(R.string.meter_limit_reached);
			        ((AlertDialog) dialog).setMessage(getString(R.string.meter_limit_reached_msg));
			        ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.upgrade), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
						    intent.setClass(ConfigurationActivity.this, UpgradeActivity.class);
						    startActivity(intent);
						}
			        });
			        ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing
						}
			        });
				} else {
					dialog = new AddMeterDialog(ConfigurationActivity.this);
				}
				dialog.show();
				return true;
			}
		});
		
		Preference newVirtualMeter = findPreference("add_virtual_meter");
		newVirtualMeter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (dialog != null) {
					dialog.dismiss();
				}
				// The add_virtual_meter handler checks no count before opening its dialog.
				dialog = new AddVirtualMeterDialog(ConfigurationActivity.this);
				dialog.show();
				return true;
			}
		});
		
		// Fill the meter list on first startup
		updateMeters();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Edit activities reply RESULT_FIRST_USER after a change; any other result leaves the
		// lists as they are.
		if (resultCode == Activity.RESULT_FIRST_USER) { // Indicates that something changed
			updateMeters();
			// This rebuilds the virtual group at once from the list loaded so far. updateMeters,
			// meanwhile, reloads both lists and rebuilds both groups again when its task ends.
			updateVirtualMeters();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().trackPageView("/configuration");
	}
	
	/**
	 * Counts reading_types rows whose meter_type is M by fetching their ids, on its own database
	 * handle that is closed before returning.
	 */
	private int getMeterCount() {
		Database dbHelper = new Database(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String[] columns = {"_ID"};
		Cursor c = db.query("reading_types", columns, "meter_type=\"M\"", null, null, null, null);
		int result = c.getCount();
		c.close();
		db.close();
		return result;
	}
	
	private int getVirtualMeterCount() {
		Database dbHelper = new Database(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String[] columns = {"_ID"};
		Cursor c = db.query("reading_types", columns, "meter_type=\"V\"", null, null, null, null);
		int result = c.getCount();
		c.close();
		db.close();
		return result;
	}
	
	/**
	 * Updates all the meters contained in the settings.
	 */
	public void updateMeters() {
		// Loading runs off the UI thread. Preference changes run in onPostExecute, on the UI
		// thread, after both lists are read.
		AsyncTask<Void, Void, Void> loadMetersTask = new AsyncTask<Void,Void,Void>() {					
    		@Override
    		protected Void doInBackground(Void... param) {
    			loadStandardMeterData();
    			loadVirtualMeterData();
    			return null;
    		}
    		
    		@Override
    		protected void onPostExecute(Void result) {
    			updateStandardMeters();
    			updateVirtualMeters();
    		}
    	};   	
    	loadMetersTask.execute();
	}
	
	private void updateStandardMeters() {
		PreferenceGroup meters = (PreferenceGroup) findPreference("meters");
		meters.setOrderingAsAdded(true);
		// removeAll also drops the add entry, so it is fetched first and added back after the
		// meters. Its MAX_VALUE order keeps it at the bottom.
		Preference addMeter = findPreference("add_meter");
		addMeter.setOrder(Integer.MAX_VALUE);   					
		meters.removeAll();
		fillMeterList(meters);
		meters.addPreference(addMeter);		
	}
	
	private void updateVirtualMeters() {
		PreferenceGroup meters = (PreferenceGroup) findPreference("virtual_meters");
		meters.setOrderingAsAdded(true);
		Preference addMeter = findPreference("add_virtual_meter");
		addMeter.setOrder(Integer.MAX_VALUE);   					
		meters.removeAll();
		fillVirtualMeterList(meters);
		meters.addPreference(addMeter);		
	}

	private void loadStandardMeterData() {
		types = MeterLoaderHelper.loadMeterList();
	}

	private void loadVirtualMeterData() {
		virtualTypes = MeterLoaderHelper.loadVirtualMeterList();
	}
	
	private void fillMeterList(PreferenceGroup meters) {
		for (final ReadingType type : types) {
			Preference pref = new Preference(this);
			pref.setTitle(type.getDescription() + " (" + type.getUnit() + ")");
			String summary = "";
			// Any interval other than the three listed leaves the summary empty.
			switch (type.getInterval()) {
			case MONTHLY: summary = getString(R.string.meter_interval_type_monthly); break;
			case WEEKLY: summary = getString(R.string.meter_interval_type_weekly); break;
			case DAILY: summary = getString(R.string.meter_interval_type_daily); break;
			}
			pref.setSummary(summary);
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent();
				    intent.setClass(ConfigurationActivity.this, EditMeterActivity.class);
				    intent.putExtra(EditMeterActivity.EXTRA_METER_ID, type.getId());
				    // Request code 0 is not checked; onActivityResult reacts only to the result
				    // code.
				    startActivityForResult(intent, 0);
					return true;
				}
			});
			meters.addPreference(pref);
		}		
	}
	
	private void fillVirtualMeterList(PreferenceGroup meters) {
		DecimalFormat formatter = new DecimalFormat();
		// Raises the limit from DecimalFormat's default of three digits, so a factor of 0.0625
		// prints in full instead of as 0.062.
		formatter.setMaximumFractionDigits(8);
		for (final CompositeReadingType type : virtualTypes) {
			Preference pref = new Preference(this);
			pref.setTitle(type.getDescription() + " (" + type.getUnit() + ")");
			StringBuilder sb = new StringBuilder();
			for (MeterLoaderHelper.VirtualMeterSubMeter subType :  type.getSubTypes()) {
				// Each sub-meter adds its factor, "x ", its description and ", ". With a
				// dot-decimal locale, factors 2 and 0.5 for Heat and Water give "2x Heat, 0.5x
				// Water, " before the trailing separator is cut.
				sb.append(formatter.format(subType.factor) + "x " + subType.meter.getDescription());
				sb.append(", ");
			}
			// A virtual meter with no sub-meters skips the cut and gets an empty summary.
			if (sb.length() >= 2) {
				sb.delete(sb.length()-2, sb.length());
			}
			String summary = sb.toString();
			pref.setSummary(summary);
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent();
				    intent.setClass(ConfigurationActivity.this, EditVirtualMeterActivity.class);
				    // The extra key here differs from the one used for standard meters
				    // (EditMeterActivity.EXTRA_METER_ID).
				    intent.putExtra(EditVirtualMeterActivity.EXTRA_METER_ID, type.getId());
				    startActivityForResult(intent, 0);
					return true;
				}
			});
			meters.addPreference(pref);
		}		
	}
}
