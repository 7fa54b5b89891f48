/*
 * Checks the main Settings screen. It covers how standard and virtual meters from reading_types
 * and meter_groups are listed, and how the add-meter dialog stores a new row with its unit,
 * interval, maximum and currency. It also checks that the free version caps standard meters and
 * routes to the upgrade screen instead. Tests seed rows straight into the database with TestDb
 * before openSettings. They then drive dialogs through the SettingsTest helpers and read the
 * stored columns back with row().
 */
package dk.beltavel.meterreadings.gui.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.annotation.Config;

import dk.beltavel.meterreadings.PersistentState;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.TestDb;
import dk.beltavel.meterreadings.gui.upgrade.UpgradeActivity;

public class ConfigurationActivityTest extends SettingsTest {

    @Test
    public void listsMetersWithIntervalAndVirtualMetersWithParts() {
        // A virtual meter, meter_type 'V', with an empty interval. It is the fourth row, so its
        // _ID is 4, and the two meter_groups rows point at it as meter_group 4 with factor 0.125
        // on meter 1 and factor 2 on meter 2.
        TestDb.open().execSQL("INSERT INTO reading_types (type_description, unit, interval, meter_type) VALUES ('Total', 'kWh', '', 'V')");
        TestDb.open().execSQL("INSERT INTO meter_groups (meter_group, factor, reading_type) VALUES (4, 0.125, 1), (4, 2, 2)");
        ConfigurationActivity settings = openSettings();
        PreferenceGroup meters = (PreferenceGroup) settings.findPreference("meters");
        // Three standard meters plus the trailing add_meter row give four entries.
        assertEquals(4, meters.getPreferenceCount());
        assertEquals("Water (m³)", meters.getPreference(1).getTitle());
        assertEquals("Monthly", meters.getPreference(1).getSummary());
        assertEquals("add_meter", meters.getPreference(3).getKey());
        PreferenceGroup virtual = (PreferenceGroup) settings.findPreference("virtual_meters");
        assertEquals("Total (kWh)", virtual.getPreference(0).getTitle());
        // Each part shows as its factor, an 'x' and the meter name, and parts are joined by a
        // comma. Here that gives 0.125 on meter 1 (Electricity) and 2 on meter 2 (Water).
        assertEquals("0.125x Electricity, 2x Water", virtual.getPreference(0).getSummary());
        assertEquals("add_virtual_meter", virtual.getPreference(1).getKey());
    }

    @Test
    public void addMeterStoresAndListsIt() {
        PersistentState.setAppUpgraded(true);
        ConfigurationActivity settings = openSettings();
        click(settings, "add_meter");
        ((EditText) dialog().findViewById(R.id.new_meter)).setText("Gas");
        Spinner unit = (Spinner) dialog().findViewById(R.id.unit);
        // The last unit entry is the custom one, whose text comes from custom_unit. The typed '
        // ft³ ' is trimmed and stored as 'ft³'.
        unit.setSelection(unit.getCount() - 1);
        ((EditText) dialog().findViewById(R.id.custom_unit)).setText(" ft³ ");
        ((Spinner) dialog().findViewById(R.id.interval)).setSelection(1);
        ((EditText) dialog().findViewById(R.id.meter_max_value)).setText("99999");
        // Interval position 1 is stored as 'W' and listed as Weekly, and the maximum 99999 is
        // stored as typed.
        ok();
        assertArrayEquals(new String[] {"ft³", "W", "99999"},
                row("SELECT unit, interval, max_meter_value FROM reading_types WHERE type_description = 'Gas' AND meter_type = 'M'"));
        PreferenceGroup meters = (PreferenceGroup) settings.findPreference("meters");
        // The new meter takes index 3, which pushes the add_meter row after it.
        assertEquals("Gas (ft³)", meters.getPreference(3).getTitle());
        assertEquals("Weekly", meters.getPreference(3).getSummary());

        click(settings, "add_meter");
        ((EditText) dialog().findViewById(R.id.new_meter)).setText("Oil");
        ((Spinner) dialog().findViewById(R.id.unit)).setSelection(3);
        ok();
        // Unit position 3 stores 'l'. With interval and maximum left untouched, the defaults 'M'
        // (Monthly) and 0 are stored.
        assertArrayEquals(new String[] {"l", "M", "0"},
                row("SELECT unit, interval, max_meter_value FROM reading_types WHERE type_description = 'Oil'"));
    }

    @Test
    public void maxValueBeyondIntIsStoredAsUnlimited() {
        PersistentState.setAppUpgraded(true);
        ConfigurationActivity settings = openSettings();
        click(settings, "add_meter");
        ((EditText) dialog().findViewById(R.id.new_meter)).setText("Gas");
        ((EditText) dialog().findViewById(R.id.meter_max_value)).setText("99999999999");
        ok();
        // 99999999999 is beyond Integer.MAX_VALUE (2147483647), so 0 is stored, the unlimited
        // value this test's name refers to.
        assertEquals("0", row("SELECT max_meter_value FROM reading_types WHERE type_description = 'Gas'")[0]);
    }

    @Test
    @Config(qualifiers = "en")
    public void addMeterInLocaleWithoutCountry() {
        PersistentState.setAppUpgraded(true);
        ConfigurationActivity settings = openSettings();
        click(settings, "add_meter");
        ((EditText) dialog().findViewById(R.id.new_meter)).setText("Gas");
        ok();
        // With the bare 'en' qualifier the locale has no country, and the new meter gets the
        // generic currency sign as cost_currency.
        assertEquals("\u00A4", row("SELECT cost_currency FROM reading_types WHERE type_description = 'Gas'")[0]);
    }

    @Test
    public void freeVersionOffersUpgradeInsteadOfFourthMeter() {
        // Without the upgrade flag, the three seeded standard meters already reach the limit. The
        // add_meter dialog therefore shows the limit message, OK opens UpgradeActivity, and no row
        // is added.
        ConfigurationActivity settings = openSettings();
        click(settings, "add_meter");
        assertEquals(settings.getString(R.string.meter_limit_reached_msg), shadowOf(dialog()).getMessage());
        ok();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, TestDb.count("reading_types", null));

        // Virtual meters do not count toward the limit of standard meters.
        TestDb.open().delete("reading_types", "_ID = 3", null);
        // With meter 3 deleted, two standard meters remain, so the real AddMeterDialog opens even
        // though reading_types again holds rows besides them.
        TestDb.open().execSQL("INSERT INTO reading_types (type_description, unit, interval, meter_type) VALUES ('Total', 'kWh', '', 'V')");
        click(settings, "add_meter");
        assertTrue(dialog() instanceof AddMeterDialog);
    }

    @Test
    public void addVirtualMeterStoresAndListsIt() {
        // No upgrade flag is set: a virtual meter can be added even with three standard meters
        // present.
        ConfigurationActivity settings = openSettings();
        click(settings, "add_virtual_meter");
        ((EditText) dialog().findViewById(R.id.new_meter)).setText("Energy");
        ok();
        // A new virtual meter gets unit kWh, an empty interval and currency, and maximum 0. As the
        // fourth row its _ID is 4.
        assertArrayEquals(new String[] {"4", "kWh", "", "0", ""},
                row("SELECT _ID, unit, interval, max_meter_value, cost_currency FROM reading_types WHERE type_description = 'Energy' AND meter_type = 'V'"));
        PreferenceGroup virtual = (PreferenceGroup) settings.findPreference("virtual_meters");
        assertEquals("Energy (kWh)", virtual.getPreference(0).getTitle());
        // The new virtual meter has no parts yet, so its summary is empty.
        assertEquals("", virtual.getPreference(0).getSummary());
    }
}
