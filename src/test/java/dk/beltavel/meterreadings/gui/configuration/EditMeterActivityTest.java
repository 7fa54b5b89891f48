/*
 * Drives the edit screen of the seeded Electricity meter, _ID 1, reached from Settings by tapping
 * its row. It checks that each preference writes into that reading_types row rather than into
 * default shared preferences, and that empty or unparsable input is refused. It also checks that
 * replacing the meter stores a closing and an opening reading at one timestamp. Deleting must
 * remove the meter together with its readings and its meter_groups rows. After finishing, back()
 * hands the result to Settings so its list can be checked.
 */
package dk.beltavel.meterreadings.gui.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import dk.beltavel.meterreadings.PersistentState;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.TestDb;

import java.util.GregorianCalendar;
import java.util.Map;

public class EditMeterActivityTest extends SettingsTest {

    /**
     * Kept so a test can hand the edit screen's result back to the Settings screen that started
     * it.
     */
    private ConfigurationActivity settings;

    private EditMeterActivity openElectricity() {
        settings = openSettings();
        click(settings, "Electricity (kWh)");
        return open(EditMeterActivity.class, settings);
    }

    /**
     * The column order matches the expected arrays in the tests below.
     */
    private static final String METER = "SELECT type_description, unit, interval, max_meter_value, cost_currency, cost_pr_unit, cost_fixed FROM reading_types WHERE _ID = 1";

    @Test
    public void eachPreferenceStoresItsValue() {
        EditMeterActivity edit = openElectricity();
        // In the default locale the seeded meter shows '$' as currency and Unlimited as its
        // maximum.
        assertEquals("$", summary(edit, "cost_currency"));
        assertEquals("Unlimited", summary(edit, "meter_max_value"));

        enter(edit, "meter_name", "Power");
        assertEquals("Power", summary(edit, "meter_name"));
        // The delete row's title follows the new name as soon as it is entered.
        assertEquals("Delete Power", edit.findPreference("delete_meter").getTitle());
        click(edit, "meter_unit");
        // The unit dialog opens on the stored unit, at position 0; position 1 is MWh.
        assertEquals(0, ((Spinner) dialog().findViewById(R.id.unit)).getSelectedItemPosition());
        ((Spinner) dialog().findViewById(R.id.unit)).setSelection(1);
        ok();
        assertEquals("MWh", summary(edit, "meter_unit"));
        pick(edit, "meter_interval", 2);
        assertEquals("Daily", summary(edit, "meter_interval"));
        enter(edit, "meter_max_value", "5000");
        // The maximum is shown with a grouping separator and the current unit, so 5000 becomes
        // '5,000 MWh'.
        assertEquals("5,000 MWh", summary(edit, "meter_max_value"));
        enter(edit, "cost_currency", "EUR");
        enter(edit, "cost_pr_unit", "1.25");
        assertEquals("1.25 EUR", summary(edit, "cost_pr_unit"));
        // Input is parsed with grouping, so '1,200.5' is stored as 1200.5.
        enter(edit, "cost_fixed", "1,200.5");
        assertEquals("1,200.5 EUR", summary(edit, "cost_fixed"));
        // Daily is stored as the interval code 'D'.
        assertArrayEquals(new String[] {"Power", "MWh", "D", "5000", "EUR", "1.25", "1200.5"}, row(METER));

        pick(edit, "hide_meter", 2);
        assertEquals(PersistentState.HideMeter.ALWAYS, PersistentState.getMeterHiddenState(1));
        assertEquals("Always", summary(edit, "hide_meter"));
        Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(edit).getAll();
        // None of these keys may appear in the default shared preferences; their values live in
        // the database or in PersistentState.
        assertFalse(prefs.containsKey("meter_name") || prefs.containsKey("meter_interval") || prefs.containsKey("hide_meter"));

        // Finishing first sets the screen's result, which back() delivers to Settings so it
        // relists the meter.
        edit.finish();
        back(edit, settings);
        PreferenceGroup meters = (PreferenceGroup) settings.findPreference("meters");
        assertEquals("Power (MWh)", meters.getPreference(0).getTitle());
        assertEquals("Daily", meters.getPreference(0).getSummary());
    }

    @Test
    public void emptyOrUnreadableValuesAreRefused() {
        EditMeterActivity edit = openElectricity();
        enter(edit, "meter_max_value", "800");
        enter(edit, "meter_max_value", "");
        enter(edit, "meter_max_value", "3000000000");
        enter(edit, "cost_currency", "");
        enter(edit, "cost_pr_unit", "");
        enter(edit, "cost_fixed", "");
        // Only 800 is kept. The empty value and 3000000000, which is beyond int range, are
        // refused, as are the empty currency and costs, which leaves '$' and 0.
        assertArrayEquals(new String[] {"Electricity", "kWh", "M", "800", "$", "0", "0"}, row(METER));
        assertEquals("800 kWh", summary(edit, "meter_max_value"));

        enter(edit, "cost_pr_unit", "abc");
        // An unparsable cost leaves 0 in the row, shown as Free.
        assertEquals("Free", summary(edit, "cost_pr_unit"));
        assertEquals("0", row(METER)[5]);

        click(edit, "replace_meter");
        ((EditText) dialog().findViewById(R.id.from_meter)).setText("120");
        ok();
        // A missing to_meter value is reported as missing. The next attempt, with 'x', is reported
        // as wrong values, and neither attempt stores a reading.
        assertEquals(edit.getString(R.string.replace_meter_missing_values), ShadowToast.getTextOfLatestToast());
        click(edit, "replace_meter");
        ((EditText) dialog().findViewById(R.id.from_meter)).setText("120");
        ((EditText) dialog().findViewById(R.id.to_meter)).setText("x");
        ok();
        assertEquals(edit.getString(R.string.wrong_meter_values), ShadowToast.getTextOfLatestToast());
        assertEquals(0, TestDb.count("readings", null));
    }

    @Test
    @Config(qualifiers = "en")
    public void currencyInLocaleWithoutCountry() {
        EditMeterActivity edit = openElectricity();
        assertEquals("\u00A4", summary(edit, "cost_currency"));
    }

    @Test
    public void replaceMeterStoresBothReadingsAtOneTime() {
        EditMeterActivity edit = openElectricity();
        click(edit, "replace_meter");
        AlertDialog replace = dialog();
        ((EditText) replace.findViewById(R.id.from_meter)).setText("99,999.5");
        ((EditText) replace.findViewById(R.id.to_meter)).setText("12");
        replace.findViewById(R.id.date_button).performClick();
        ((DatePickerDialog) dialog()).updateDate(2025, 0, 31);
        ok();
        // OK on the date picker only sets the date; the replace dialog's own positive button then
        // saves, and settle() runs the pending background work.
        replace.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(edit.getString(R.string.meter_replaced), ShadowToast.getTextOfLatestToast());
        // Both readings must share one timestamp inside the picked local day, on a whole minute,
        // so time % 60000 is 0.
        long day = new GregorianCalendar(2025, 0, 31).getTimeInMillis();
        String[] from = row("SELECT reading, timestamp, comment FROM readings WHERE type = 1 ORDER BY _ID");
        String[] to = row("SELECT reading, timestamp, comment FROM readings WHERE type = 1 ORDER BY _ID DESC");
        // '99,999.5' is stored as 99999.5. The row with the lowest _ID is the closing reading of
        // the old meter.
        assertArrayEquals(new String[] {"99999.5", from[1], edit.getString(R.string.meter_replaced_from_comment)}, from);
        assertArrayEquals(new String[] {"12", from[1], edit.getString(R.string.meter_replaced_to_comment)}, to);
        long time = Long.parseLong(from[1]);
        assertTrue(time >= day && time < day + 86400000L && time % 60000 == 0);
    }

    @Test
    public void deleteRemovesMeterItsReadingsAndParts() {
        // Two readings on meter 1 and one on meter 2. Group 9 has one part on each of the two
        // meters.
        TestDb.insertReading(1, 10, 1000);
        TestDb.insertReading(1, 20, 2000);
        TestDb.insertReading(2, 30, 3000);
        TestDb.open().execSQL("INSERT INTO meter_groups (meter_group, factor, reading_type) VALUES (9, 1, 1), (9, 1, 2)");
        EditMeterActivity edit = openElectricity();
        click(edit, "delete_meter");
        // The confirmation counts the meter's two readings.
        assertEquals("Delete Electricity and its 2 readings?", shadowOf(dialog()).getMessage());
        ok();
        assertTrue(edit.isFinishing());
        // The screen finishes with RESULT_FIRST_USER, which back() passes on to Settings.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(edit).getResultCode());
        assertEquals(0, TestDb.count("reading_types", "_ID = 1"));
        assertEquals(1, TestDb.count("readings", null));
        // Only meter 2's reading and group 9's part on meter 2 remain.
        assertEquals(1, TestDb.count("meter_groups", null));
        back(edit, settings);
        // With Electricity gone, Water becomes the first listed meter.
        assertEquals("Water (m³)", ((PreferenceGroup) settings.findPreference("meters")).getPreference(0).getTitle());
    }
}
