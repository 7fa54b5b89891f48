/*
 * Edits one stored meter's settings on a preference screen and writes each accepted change
 * straight back to its reading_types row. onCreate loads the meter and counts its readings off the
 * UI thread. onPostExecute then inflates the preference XML and runs initializeDefaultValues,
 * initMeterValues and initButtons in that order, because each needs meterType loaded and the
 * preferences present. Most change listeners copy the new value into the shared meterType, refresh
 * the affected summaries through the update helpers, and call updateMeter, which rewrites the row
 * and sets RETURN_METER_CHANGED. The hidden state goes to PersistentState instead, and the delete
 * button removes the meter, its readings and its meter group entries.
 */
package dk.beltavel.meterreadings.gui.configuration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;

import com.google.android.apps.analytics.easytracking.EasyTracker;

import dk.beltavel.meterreadings.Database;
import dk.beltavel.meterreadings.PersistentState;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.BasePreferenceActivity;
import dk.beltavel.meterreadings.model.SimpleReadingType;
import dk.beltavel.meterreadings.ui.widget.preferences.MyDialogPreference;
import dk.beltavel.meterreadings.ui.widget.preferences.PreferenceDialogClosedListener;
import dk.beltavel.meterreadings.ui.widget.preferences.ReplaceMeterDialog;
import dk.beltavel.meterreadings.ui.widget.preferences.UnitDialogPreference;
import dk.beltavel.meterreadings.ui.widget.preferences.ValueSummaryEditTextPreference;
import dk.beltavel.meterreadings.ui.widget.preferences.ValueSummaryListPreference;
import dk.beltavel.meterreadings.utils.Formatter;
import dk.beltavel.meterreadings.utils.Logger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Locale;

/**
 * Callers must pass the meter id in EXTRA_METER_ID. Without it the activity finishes at once and
 * sets no result.
 */
public class EditMeterActivity extends BasePreferenceActivity {

    /**
     * Intent extra key for the int id of the meter to edit. It is read with a default of 0, but
     * only after hasExtra has confirmed it is present.
     */
    public static final String EXTRA_METER_ID = "extra.meter.id";

    /**
     * Result code set after every update or delete that does not throw, telling the caller that
     * stored meter data changed.
     */
    public static final int RETURN_METER_CHANGED = 1;

    /**
     * The single meter instance that every listener, update helper and the replace dialog read and
     * mutate. It is null until the background load has run.
     */
    private SimpleReadingType meterType;

    /**
     * Count of stored readings for this meter, taken once at load time and shown in the delete
     * confirmation text.
     */
    private int readingsCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate so that it applies when the window is
        // built.
        setTheme(R.style.Theme_Sherlock);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Load the meter on an AsyncTask
        if (!getIntent().hasExtra(EXTRA_METER_ID)) {
            finish();
        } else {
            AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // The cast requires the loaded meter to be a SimpleReadingType, since the
                    // unit, interval and price getters below come from that type.
                    meterType = (SimpleReadingType) MeterLoaderHelper.loadMeter(getIntent().getIntExtra(EXTRA_METER_ID, 0));

                    // Get the number of stored readings in database
                    Database database = new Database(EditMeterActivity.this);
                    SQLiteDatabase db = database.getWritableDatabase();
                    String[] columns = {"_ID"};
                    // Only the number of matching rows is used, so a single column is enough for
                    // the query.
                    Cursor c = db.query("readings", columns, "type=" + meterType.getId(), null, null, null, null);
                    readingsCount = c.getCount();
                    c.close();


                    db.close();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Load the preference layout
                    addPreferencesFromResource(R.xml.edit_meter_preferences);

                    // The defaults run first so that a currency filled in here already shows when
                    // initMeterValues builds the currency and price summaries.
                    initializeDefaultValues();
                    initMeterValues();
                    initButtons();
                }
            };
            loadTask.execute();
        }
    }

    /**
     * Initializes the default values for this meter (currency etc.).
     */
    private void initializeDefaultValues() {

        // A currency is filled in only when none is stored, or the stored one is empty. An
        // existing value is never overwritten.
        if (meterType.getCurrency() == null || meterType.getCurrency().equals("")) {

            //set default  currency
            Currency myDefaultCurrency = Currency.getInstance(Locale.getDefault());
            meterType.setCurrency(myDefaultCurrency.getSymbol());
            // The default is saved at once, so it persists even if the user closes the screen
            // without changing anything.
            updateMeter();
        }
    }

    @SuppressWarnings("deprecation")
    private void initMeterValues() {

        // Setup the description field
        ValueSummaryEditTextPreference meterName = (ValueSummaryEditTextPreference) findPreference("meter_name");
        meterName.setText(meterType.getDescription());
        meterName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                meterType.setDescription((String) newValue);
                // Update the summary of the delete button
                MyDialogPreference deleteButton = (MyDialogPreference) findPreference("delete_meter");
                // The delete button's title embeds the description, so it is rebuilt here to keep
                // it in step with the new name.
                deleteButton.setTitle(String.format(getString(R.string.delete_meter), meterType.getDescription()));
                updateMeter();
                return true;
            }
        });

        // Declared final so the listener can update this same preference's summary.
        final UnitDialogPreference meterUnit = (UnitDialogPreference) findPreference("meter_unit");
        meterUnit.setUnit(meterType.getUnit());
        meterUnit.setSummary(meterType.getUnit());
        meterUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newUnit = (String) newValue;
                meterType.setUnit(newUnit);
                meterUnit.setSummary(newUnit);
                // The max value summary and the unit price title, dialog title and dialog message
                // all contain the unit text, so both are refreshed on a unit change.
                updateMaxMeterValueInfo();
                updateCostPrUnit();
                updateMeter();
                return true;
            }
        });

        ValueSummaryListPreference meterInterval = (ValueSummaryListPreference) findPreference("meter_interval");
        // The stored interval is mapped to its list position, so the list shows the current choice
        // when it opens.
        meterInterval.setValueIndex(SimpleReadingType.Interval.getPosition(meterType.getInterval()));
        meterInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                meterType.setInterval(SimpleReadingType.Interval.getInterval((String) newValue));
                updateMeter();
                return true;
            }
        });

        EditTextPreference meterMaxValue = (EditTextPreference) findPreference("meter_max_value");
        updateMaxMeterValueInfo();
        meterMaxValue.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Returning false rejects the entry, so the preference keeps its previous text and
                // meterType is not touched.
                if (newValue == null || newValue.equals("")) {
                    return false;
                } else {
                    // A non-numeric or too-large string is rejected the same way.
                    int maxValue;
                    try {
                        // For example, "12000" gives 12000, while "12.5" or a number above
                        // Integer.MAX_VALUE throws and is rejected. Entering 0 makes the meter
                        // unlimited again, as shown by updateMaxMeterValueInfo.
                        maxValue = Integer.parseInt((String) newValue);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    meterType.setMaxMeterValue(maxValue);
                    updateMaxMeterValueInfo();
                    updateMeter();
                    return true;
                }
            }
        });

        ValueSummaryListPreference hideMeter = (ValueSummaryListPreference) findPreference("hide_meter");
        // The hidden state is kept in PersistentState, keyed by meter id, and not in
        // reading_types. For that reason this listener does not call updateMeter or set a result.
        hideMeter.setValueIndex(PersistentState.getMeterHiddenState(meterType.getId()).toInt());
        hideMeter.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The list's entry values are parsed as ints, so they must be numeric strings.
                PersistentState.setMeterHiddenState(meterType.getId(), Integer.parseInt((String) newValue));
                return true;
            }
        });

        EditTextPreference costCurrency = (EditTextPreference) findPreference("cost_currency");
        updateCurrencyInfo();
        costCurrency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The analytics event is sent on every attempt, including empty entries that are
                // then rejected.
                EasyTracker.getTracker().trackEvent("meter_price", "change", "currency", 0);

                if (newValue == null || newValue.equals("")) {
                    return false;
                } else {
                    // The currency is free text and is stored exactly as entered.
                    meterType.setCurrency((String) newValue);
                    updateCurrencyInfo();
                    // The unit price and fixed cost summaries both end with the currency, so they
                    // are re-rendered too.
                    updateCostPrUnit();
                    updateFixedCost();
                    updateMeter();
                    return true;
                }
            }
        });

        EditTextPreference costPrUnit = (EditTextPreference) findPreference("cost_pr_unit");
        updateCostPrUnit();
        costPrUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(final Preference preference, final Object newValue) {

                EasyTracker.getTracker().trackEvent("meter_price", "change", "cost_pr_unit", 0);

                if (newValue == null || newValue.equals("")) {
                    return false;
                } else {

                    // Parsing is locale-aware, so in a locale with a decimal comma "1,5" gives
                    // 1.5. Text that cannot be parsed is refused like an empty entry.
                    NumberFormat format = NumberFormat.getInstance();
                    double number = 0;
                    try {
                        // NumberFormat.parse reads the longest leading number and ignores what
                        // follows. For example, "12 kr" gives 12, and only text with no leading
                        // number throws.
                        number = format.parse((String) newValue).doubleValue();
                    } catch (ParseException e1) {
                        return false;
                    }

                    meterType.setPricePrUnit(number);
                    updateCostPrUnit();
                    updateMeter();

                    return true;
                }
            }
        });

        EditTextPreference costFixed = (EditTextPreference) findPreference("cost_fixed");
        updateFixedCost();
        costFixed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(final Preference preference, final Object newValue) {

                EasyTracker.getTracker().trackEvent("meter_price", "change", "fixed_cost", 0);

                if (newValue == null || newValue.equals("")) {
                    return false;
                } else {

                    // Same locale parsing as the unit price; unparsable text is refused.
                    NumberFormat format = NumberFormat.getInstance();
                    double number = 0;
                    try {
                        number = format.parse((String) newValue).doubleValue();
                    } catch (ParseException e1) {
                        return false;
                    }

                    meterType.setFixedPrice(number);
                    updateFixedCost();
                    updateMeter();

                    return true;
                }
            }
        });

    }

    /**
     * Shows the fixed price as "free" when it is exactly zero. Otherwise it uses a
     * locale-formatted value with up to 8 fraction digits, so in an English locale 1234.5 becomes
     * "1,234.5" in the edit text and "1,234.5 " plus the currency in the summary.
     */
    private void updateFixedCost() {
        EditTextPreference fixedCost = (EditTextPreference) findPreference("cost_fixed");

        fixedCost.setDialogMessage(getResources().getString(R.string.cost_fixed_dialog_msg));

        if (meterType.getFixedPrice() == 0) {
            // The text is set to "0" so the dialog opens with an editable zero and not an empty
            // field, which the listener would reject.
            fixedCost.setText("0");
            fixedCost.setSummary(getResources().getString(R.string.cost_free));
        } else {
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(8);
            String myFormattedPrice = df.format(meterType.getFixedPrice());

            // Use the locale format so the change listener parses it back correctly
            fixedCost.setText(myFormattedPrice);
            fixedCost.setSummary(myFormattedPrice + " " + meterType.getCurrency() );
        }
    }

    /**
     * The title, dialog title and dialog message all embed the unit, so this must rerun whenever
     * the unit changes, not only when the price does.
     */
    private void updateCostPrUnit() {
        EditTextPreference costPrUnit = (EditTextPreference) findPreference("cost_pr_unit");

        String dialogMessage = String.format(getResources().getString(R.string.cost_pr_unit_dialog_msg), meterType.getUnit());

        costPrUnit.setDialogMessage(dialogMessage);
        costPrUnit.setDialogTitle(String.format(getResources().getString(R.string.cost_pr_unit), meterType.getUnit()));
        costPrUnit.setTitle(String.format(getResources().getString(R.string.cost_pr_unit), meterType.getUnit()));

        if (meterType.getPricePrUnit() == 0) {
            costPrUnit.setText("0");
            costPrUnit.setSummary(getResources().getString(R.string.cost_free));
        } else {
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(8);
            String myFormattedPrice = df.format(meterType.getPricePrUnit());

            // Use the locale format so the change listener parses it back correctly
            costPrUnit.setText(myFormattedPrice);
            costPrUnit.setSummary(myFormattedPrice + " " + meterType.getCurrency());
        }
    }

    /**
     * Shows "-" as the summary when no currency is stored. The initial default and the listener's
     * empty check make that case rare.
     */
    private void updateCurrencyInfo() {
        EditTextPreference currency = (EditTextPreference) findPreference("cost_currency");
        if (meterType.getCurrency() == null || meterType.getCurrency().equals("")) {
            currency.setText("");
            currency.setSummary("-");
        } else {
            currency.setText(meterType.getCurrency());
            currency.setSummary(meterType.getCurrency());
        }
    }

    /**
     * A max value of 0 means no limit. The edit text is then left blank and the summary shows the
     * "unlimited" string.
     */
    private void updateMaxMeterValueInfo() {
        EditTextPreference meterMaxValue = (EditTextPreference) findPreference("meter_max_value");
        if (meterType.getMaxMeterValue() == 0) {
            meterMaxValue.setText("");
            meterMaxValue.setSummary(getResources().getString(R.string.unlimited));
        } else {
            meterMaxValue.setText(Integer.toString(meterType.getMaxMeterValue()));
            // The edit text holds the plain integer, so it parses back with Integer.parseInt. The
            // summary instead joins the formatted number with the unit.
            meterMaxValue.setSummary(Formatter.formatNumber(meterType.getMaxMeterValue(), 0) + " " + meterType.getUnit());
        }
    }

    /**
     * Initialize the custom buttons (replace + delete meter)
     */
    private void initButtons() {

        ReplaceMeterDialog replaceButton = (ReplaceMeterDialog) findPreference("replace_meter");
        // The replace dialog receives the same meterType instance that this screen edits.
        replaceButton.setReadingType(meterType);

        // Setup the handler for the delete button
        final MyDialogPreference deleteButton = (MyDialogPreference) findPreference("delete_meter");
        deleteButton.setTitle(String.format(getString(R.string.delete_meter), meterType.getDescription()));
        // The message shows the description and the reading count taken at load time, so readings
        // added since then are not reflected.
        deleteButton.setDialogMessage(String.format(getString(R.string.delete_meter_message), meterType.getDescription(), readingsCount));
        deleteButton.setDialogIcon(android.R.drawable.ic_dialog_alert);
        deleteButton.setPositiveHandler(new PreferenceDialogClosedListener() {

            public void handle() {
                deleteReadingType();
            }
        });
    }

    /**
     * Writes every editable column on each call, not only the one that changed, and opens and
     * closes its own connection each time. The result code is set only when the update does not
     * throw.
     */
    private void updateMeter() {
        Database database = new Database(this);
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("type_description", meterType.getDescription());
        values.put("unit", meterType.getUnit());
        values.put("interval", meterType.getInterval().getKey());
        values.put("max_meter_value", meterType.getMaxMeterValue());
        values.put("meter_type", meterType.getMeterType().getKey());
        values.put("cost_currency", meterType.getCurrency());
        values.put("cost_pr_unit", meterType.getPricePrUnit());
        values.put("cost_fixed", meterType.getFixedPrice());

        try {
            // An update that matches no row does not throw, so the result code is still set in
            // that case.
            db.update("reading_types", values, "_ID=" + meterType.getId(), null);
            setResult(RETURN_METER_CHANGED);
        } catch (SQLException e) {
            Logger.w("Database", "Error updating meter: " + e.getMessage());
        } finally {
            db.close();
        }
    }

    /**
     * Deletes this ReadingType from the database.
     */
    private void deleteReadingType() {
        // Guards against a delete confirmed before the background load has filled meterType.
        if (meterType != null) {
            Database database = new Database(this);
            SQLiteDatabase db = database.getWritableDatabase();
            try {
                // Delete reading type and all readings associated with the
                // given type
                db.delete("readings", "type=" + meterType.getId(), null);
                db.delete("reading_types", "_ID=" + meterType.getId(), null);

                // Remove the meter from any meter groups
                db.delete("meter_groups", "reading_type = " + meterType.getId(), null);

                // Tell the caller that the meter has been deleted.
                setResult(RETURN_METER_CHANGED);
                // The result and finish are reached only if all three deletes succeed. An
                // SQLException skips the remaining deletes and leaves the screen open. The deletes
                // are not wrapped in a transaction, so earlier ones stay applied.
                finish();
            } catch (SQLException e) {
                Logger.w("Database", "Error deleting tables: " + e.getMessage());
            } finally {
                db.close();
            }
        }
    }

}
