/*
 * Checks the editing of a virtual meter and its parts. Before each test, a virtual meter named
 * Total is inserted as reading_types _ID 4 with one part in meter_groups, factor 1 on meter 1, and
 * its edit screen is opened from Settings. Tests rename it, set a custom unit, add, change and
 * remove parts through EditMeterPartOfVirtualMeter, and delete it. Each screen's result is passed
 * back up so the Settings summary can be checked.
 */
package dk.beltavel.meterreadings.gui.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.TestDb;

public class VirtualMeterTest extends SettingsTest {

    /**
     * Both screens stay referenced so a result can be handed back from the edit screen to
     * Settings.
     */
    private ConfigurationActivity settings;
    private EditVirtualMeterActivity edit;

    @Before
    public void openTotal() {
        TestDb.open().execSQL("INSERT INTO reading_types (type_description, unit, interval, meter_type) VALUES ('Total', 'kWh', '', 'V')");
        TestDb.open().execSQL("INSERT INTO meter_groups (meter_group, factor, reading_type) VALUES (4, 1, 1)");
        settings = openSettings();
        click(settings, "Total (kWh)");
        edit = open(EditVirtualMeterActivity.class, settings);
    }

    /**
     * The summary of the first virtual meter row in Settings, which lists its parts by factor and
     * name.
     */
    private String parts() {
        return String.valueOf(((PreferenceGroup) settings.findPreference("virtual_meters")).getPreference(0).getSummary());
    }

    @Test
    public void editNameUnitAndAddMeterWithFactor() {
        enter(edit, "meter_name", "Sum");
        click(edit, "meter_unit");
        Spinner unit = (Spinner) dialog().findViewById(R.id.unit);
        unit.setSelection(unit.getCount() - 1);
        ((EditText) dialog().findViewById(R.id.custom_unit)).setText("units");
        ok();
        // The new name and the custom unit go into row 4, and meter_type stays 'V'.
        assertArrayEquals(new String[] {"Sum", "units", "V"}, row("SELECT type_description, unit, meter_type FROM reading_types WHERE _ID = 4"));
        assertEquals("Delete Sum", edit.findPreference("delete_meter").getTitle());
        click(edit, "meter_unit");
        // On reopening, the custom entry is selected and shows the stored text. Cancelling
        // afterwards changes nothing.
        assertEquals(unit.getCount() - 1, ((Spinner) dialog().findViewById(R.id.unit)).getSelectedItemPosition());
        assertEquals("units", ((EditText) dialog().findViewById(R.id.custom_unit)).getText().toString());
        dialog().cancel();

        click(edit, "add_meter");
        ((Spinner) dialog().findViewById(R.id.meters)).setSelection(1);
        // settle() runs any pending work from the meter selection before the factor is typed.
        settle();
        ((EditText) dialog().findViewById(R.id.factor)).setText("0.5");
        ok();
        // The new part is meter_groups row 2: group 4, meter 2 (Water), factor 0.5.
        assertArrayEquals(new String[] {"4", "2", "0.5"}, row("SELECT meter_group, reading_type, factor FROM meter_groups WHERE _ID = 2"));
        PreferenceGroup meters = (PreferenceGroup) edit.findPreference("meters");
        assertEquals("Water (m³)", meters.getPreference(1).getTitle());
        assertEquals("0.5x", meters.getPreference(1).getSummary());
        // Parts come before the trailing add_meter row.
        assertEquals("add_meter", meters.getPreference(2).getKey());

        edit.finish();
        back(edit, settings);
        assertEquals("Sum (units)", ((PreferenceGroup) settings.findPreference("virtual_meters")).getPreference(0).getTitle());
        // The first part keeps its factor of 1, which gives '1x Electricity, 0.5x Water'.
        assertEquals("1x Electricity, 0.5x Water", parts());
    }

    @Test
    public void changeAndRemoveAPart() {
        click(edit, "Electricity (kWh)");
        EditMeterPartOfVirtualMeter part = open(EditMeterPartOfVirtualMeter.class, edit);
        assertEquals("Electricity", summary(part, "meter"));
        assertEquals("1x", summary(part, "factor"));
        // Position 2 in the meter list picks Heating, reading_type 3.
        pick(part, "meter", 2);
        enter(part, "factor", "2.5");
        assertEquals("Heating", summary(part, "meter"));
        assertEquals("2.5x", summary(part, "factor"));
        assertArrayEquals(new String[] {"4", "3", "2.5"}, row("SELECT meter_group, reading_type, factor FROM meter_groups"));
        // 'much' cannot be read as a number, so the factor stays 2.5 in both the summary and the
        // row.
        enter(part, "factor", "much");
        assertEquals("2.5x", summary(part, "factor"));
        assertEquals("2.5", row("SELECT factor FROM meter_groups")[0]);

        // The up button finishes the part screen.
        shadowOf(part).clickMenuItem(android.R.id.home);
        assertTrue(part.isFinishing());
        // Results pass up one level at a time: first from the part screen to the edit screen, then
        // from the edit screen to Settings.
        back(part, edit);
        assertEquals("Heating (MWh)", ((PreferenceGroup) edit.findPreference("meters")).getPreference(0).getTitle());
        edit.finish();
        back(edit, settings);
        assertEquals("2.5x Heating", parts());

        // The earlier edit screen has finished, so a new one is opened from Settings.
        click(settings, "Total (kWh)");
        edit = open(EditVirtualMeterActivity.class, settings);
        click(edit, "Heating (MWh)");
        part = open(EditMeterPartOfVirtualMeter.class, edit);
        click(part, "delete_meter");
        ok();
        assertTrue(part.isFinishing());
        // Deleting the only part empties meter_groups, after which the edit screen lists just the
        // add_meter row.
        assertEquals(0, TestDb.count("meter_groups", null));
        back(part, edit);
        assertEquals(1, ((PreferenceGroup) edit.findPreference("meters")).getPreferenceCount());
    }

    @Test
    @Config(qualifiers = "en")
    public void renameVirtualMeterWithoutPartsInLocaleWithoutCountry() {
        // A virtual meter with no parts, inserted after Total, so its _ID is 5.
        TestDb.open().execSQL("INSERT INTO reading_types (type_description, unit, interval, meter_type) VALUES ('Gas', 'kWh', '', 'V')");
        settings = openSettings();
        click(settings, "Gas (kWh)");
        edit = open(EditVirtualMeterActivity.class, settings);
        enter(edit, "meter_name", "Sum");
        // After renaming in a locale without a country, the generic currency sign is found in
        // cost_currency.
        assertArrayEquals(new String[] {"Sum", "\u00A4"}, row("SELECT type_description, cost_currency FROM reading_types WHERE _ID = 5"));
    }

    @Test
    public void deleteVirtualMeter() {
        // The reading on meter 1 must survive deleting the virtual meter.
        TestDb.insertReading(1, 10, 1000);
        click(edit, "delete_meter");
        ok();
        assertTrue(edit.isFinishing());
        assertEquals(0, TestDb.count("reading_types", "_ID = 4"));
        assertEquals(1, TestDb.count("readings", null));
        // Deleting the virtual meter removes its parts but leaves the reading on meter 1.
        assertEquals(0, TestDb.count("meter_groups", null));
        back(edit, settings);
        assertEquals(1, ((PreferenceGroup) settings.findPreference("virtual_meters")).getPreferenceCount());
        // Only the add_virtual_meter row is left in Settings, and the three standard meters
        // remain.
        assertEquals(3, TestDb.count("reading_types", null));
    }
}
