/*
 * Queries the meter suggestion provider through the content resolver with a typed prefix. It
 * checks the cursor's columns, which are the meter name, its interval as text and a value for the
 * intent extra data, and checks that an unmatched prefix returns no rows.
 */
package dk.beltavel.meterreadings;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dk.beltavel.meterreadings.gui.HomeActivity;

public class MeterSuggestionProviderTest extends AppTest {

    private static final Uri URI = Uri.parse("content://dk.beltavel.meterreadings.MeterSuggestionProvider");

    private static Cursor query(String prefix) {
        // The prefix goes in as the only selection argument, and selection, projection and sort
        // order are left null.
        return RuntimeEnvironment.getApplication().getContentResolver().query(URI, null, null, new String[] {prefix}, null);
    }

    @Test
    public void prefixReturnsMatchingMetersWithInterval() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Inserts a weekly meter directly in the database, so that two meters match the prefix.
        TestDb.open().execSQL("INSERT INTO reading_types (type_description, unit, interval, meter_type) VALUES ('Electric car', 'kWh', 'W', 'M')");

        Cursor c = query("Elec");
        // The two rows are the inserted meter and an Electricity meter that this test does not
        // insert.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Electric car", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // The interval code W is shown as the word Weekly.
        assertEquals("Weekly", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        assertEquals(4, c.getInt(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
        c.moveToNext();
        assertEquals("Electricity", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("Monthly", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));

        assertEquals(0, query("Xyz").getCount());
    }
}
