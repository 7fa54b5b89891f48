/*
 * Edits one member of a virtual meter, that is one meter_groups row that pairs a meter with a
 * multiplying factor, on a preference screen. onCreate loads that row off the UI thread into
 * currentMeter, factor and selectedMeterId, then inflates the preferences and wires up the meter
 * list, the factor field and the remove button. Each change updates the shared fields and calls
 * updateMeter, which writes both factor and reading_type back to the row and sets
 * RETURN_METER_CHANGED. Removing deletes only the meter_groups row and leaves the meter and its
 * readings in place.
 */
package dk.beltavel.meterreadings.gui.configuration;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import dk.beltavel.meterreadings.Database;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.BasePreferenceActivity;
import dk.beltavel.meterreadings.model.ReadingType;
import dk.beltavel.meterreadings.ui.widget.preferences.MyDialogPreference;
import dk.beltavel.meterreadings.ui.widget.preferences.PreferenceDialogClosedListener;
import dk.beltavel.meterreadings.utils.Logger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;

/**
 * Edits an entry in METER_GROUPS:
 *      reading_type - the reading type id
 *      factor - real number
 * 
 */
public class EditMeterPartOfVirtualMeter extends BasePreferenceActivity {
    
    public static final int RETURN_METER_CHANGED = 1;
    /**
     * Intent extra key for the int id of the meter_groups row. Without it the activity finishes at
     * once.
     */
    public static final String EXTRA_METER_GROUP_ID = "extra.metergroup.id";
    
    /**
     * The loaded group entry. Its meterGroupId is the row key used by every update and delete.
     */
    private MeterLoaderHelper.VirtualMeterSubMeter currentMeter;
    private Dialog dialog;
    /**
     * Working copy of the factor. The factor listener overwrites it, and updateMeter writes it
     * out.
     */
    private double factor;
    /**
     * Id of the meter the row points to. It starts as the loaded meter's id and changes when
     * another meter is picked.
     */
    private int selectedMeterId;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.Theme_Sherlock);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        
        // Load the meter on an AsyncTask
        if (!getIntent().hasExtra(EXTRA_METER_GROUP_ID)) {
            finish();
        } else {
            AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    
                    // The id default of 0 is never used, because the hasExtra check above
                    // guarantees the extra is present.
                    currentMeter = MeterLoaderHelper.loadMeterFromVirtualMeter(getIntent().getIntExtra(EXTRA_METER_GROUP_ID, 0));
                    factor = currentMeter.factor;
                    selectedMeterId = currentMeter.meter.getId();
                    return null;
                }
                
                @Override
                protected void onPostExecute(Void result) {
                    // Load the preference layout
                    addPreferencesFromResource(R.xml.meter_partof_virtual_meter_preferences);
                    initMeterValues();
                    initButtons();
                }
            };
            loadTask.execute();
        }
    }

    private void initMeterValues() {
      
        // Setup meter select list
        final ListPreference meters = (ListPreference)findPreference("meter");
        List<ReadingType> meterList = MeterLoaderHelper.loadMeterList();
        // labels and keys are parallel arrays: index i holds a meter's description and its id as a
        // string, which is the form the ListPreference stores.
        final String[] labels = new String[meterList.size()];
        final String[] keys = new String[meterList.size()];
        for (int i = 0; i < meterList.size(); i++) {
            labels[i] = meterList.get(i).getDescription();
            keys[i] = Integer.toString(meterList.get(i).getId());
        }
        meters.setSummary(currentMeter.meter.getDescription());
        meters.setEntries(labels);
        meters.setEntryValues(keys);
        meters.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                
                String s = (String) newValue;
                
                // Maps the chosen key back to its label by linear search. If no key matches,
                // nothing is written, yet the change is still accepted.
                for (int i = 0; i < keys.length; i++) {
                    if (keys[i].equals(s)) {
                        meters.setSummary(labels[i]);
                        selectedMeterId = Integer.parseInt(keys[i]); 
                        updateMeter();
                        break;
                    }
                }
                
                return true;
            }
        });
        
        // The same formatter, with up to 8 fraction digits, renders both the initial value and
        // each new value. For example, 0.5 shows as "0.5x" in an English locale.
        final DecimalFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(8);
        
        final EditTextPreference factor = (EditTextPreference)findPreference("factor");
        factor.setText(formatter.format(EditMeterPartOfVirtualMeter.this.factor));
        factor.setSummary(formatter.format(EditMeterPartOfVirtualMeter.this.factor) + "x");
        
        factor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                
                try {
                    NumberFormat format = NumberFormat.getInstance();
                    // Parsing follows the default locale. For example, "2,5" gives 2.5 where the
                    // comma is the decimal mark, and a leading number followed by other text keeps
                    // just that number.
                    EditMeterPartOfVirtualMeter.this.factor = format.parse((String)newValue).doubleValue();
                } catch (ParseException e) {
                    // Text that cannot be parsed is refused and the stored factor kept.
                    return false;
                }
                
                String value = formatter.format(EditMeterPartOfVirtualMeter.this.factor);
                ((EditTextPreference)preference).setText(value);
                ((EditTextPreference)preference).setSummary(value + "x");
                updateMeter();
                
                // Returning false stops the preference from storing the raw entered string. The
                // text was already set above to the normalized, formatted value.
                return false;
            }
        });
    }

    /**
     * Initialize the delete button
     */
    private void initButtons() {

        // Setup the handler for the delete button
        final MyDialogPreference deleteButton = (MyDialogPreference)findPreference("delete_meter");
        deleteButton.setTitle(String.format(getString(R.string.remove_meter), currentMeter.meter.getDescription()));
        // The second format argument is a fixed 0 here, unlike the reading count passed in
        // EditMeterActivity.
        deleteButton.setDialogMessage(String.format(getString(R.string.remove_meter_summary), currentMeter.meter.getDescription(), 0));
        deleteButton.setDialogIcon(android.R.drawable.ic_dialog_alert);
        deleteButton.setSummary(String.format(getString(R.string.remove_meter_summary), currentMeter.meter.getDescription(), 0));
        deleteButton.setPositiveHandler(new PreferenceDialogClosedListener() {
            
            public void handle() {
                deleteReadingType();
                // finish is also called here, so the screen closes even when the delete threw and
                // did not finish on its own.
                finish();
            }
        });
    }
    
    
    /**
     * Writes both the factor and the selected meter id on every call, so either listener saves the
     * full current state of the row.
     */
    private void updateMeter() {
        Database database = new Database(this);
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("factor", factor);
        values.put("reading_type", selectedMeterId);
        
        try {
            db.update("meter_groups", values, "_ID=" + currentMeter.meterGroupId, null);
            setResult(RETURN_METER_CHANGED);
        } catch (SQLException e) {
            Logger.w("Database", "Error updating meter: " + e.getMessage());
        } finally {
            db.close();
        }
    }
    
    /**
     * Removes this meter from the virtual meter. 
     */
    private void deleteReadingType() {
        // Guards against a removal confirmed before the background load has set currentMeter.
        if (currentMeter != null) {
            Database database = new Database(this);
            SQLiteDatabase db = database.getWritableDatabase();
            try {
                // Delete the meter group entry
                db.delete("meter_groups", "_ID=" + currentMeter.meterGroupId, null);
                
                // Tell the caller that the meter has been changed.
                setResult(RETURN_METER_CHANGED);
                finish();
            } catch (SQLException e) {
                Logger.w("Database", "Error deleting tables: " + e.getMessage());
            } finally {
                db.close();
            }
        }
    }
    
}
