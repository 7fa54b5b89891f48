/*
 * Tests for the export screen, run under Robolectric. Each test starts from Home with one stored
 * reading, presses one export button and waits for the dialog that ends the job. It then checks
 * the result: the dialog text, and the written CSV or database in the data folder, an email
 * attachment, the Dropbox folder or the Drive items. The CSV output is compared with one expected
 * text, while database backups are checked by counting the readings inside them.
 */
package dk.beltavel.meterreadings.gui.exports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import dk.beltavel.meterreadings.AppTest;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.Screens;
import dk.beltavel.meterreadings.TestDb;
import dk.beltavel.meterreadings.sync.gdrive.DatabaseUtil;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Export jobs, each from Home with one reading stored; DatabaseUtil (instrumented) gets this
 * test's paths again.
 */
@Config(instrumentedPackages = "dk.beltavel.meterreadings.sync.gdrive")
public class ExportActivityTest extends AppTest {

    /**
     * Expected export after the reading from openExport is stored. The reading of type 1 is the
     * only row, and it sits under the Electricity section, while the Water and Heating sections
     * stay empty.
     */
    static final String CSV = "# Meter format: ReadingType, Unit, Interval, MaxMeterValue, Currency, PricePrUnit, FixedPrice\n"
            + "# Readings format: Date;Reading;AdjustedValue;Comment\n\n"
            + "Electricity (kWh,M,0,$,0.0,0.0)\n\n\"14/03/2026 12:30\",\"1234.3\",\"1234.3\",\"\"\n\n"
            + "Water (m³,M,0,$,0.0,0.0)\n\n\nHeating (MWh,M,0,$,0.0,0.0)\n";

    private ExportActivity export;

    @Before
    public void openExport() throws Exception {
        // This runs first, so that the export screen opened below sees the fresh paths and not
        // those an earlier test left in static state.
        ReflectionHelpers.callStaticMethod(DatabaseUtil.class, "__staticInitializer__");
        // The deprecated Date constructor takes the year minus 1900 and a zero-based month. It is
        // built in local time, which is how the CSV row shows it.
        TestDb.insertReading(1, 1234.3f, new Date(2026 - 1900, 2, 14, 12, 30).getTime());
        export = Screens.openFromHome(R.id.button_export, ExportActivity.class);
        // Guards every test's premise: exactly one reading is stored before any export runs.
        assertEquals("1 readings stored", Screens.text(export, R.id.info_text));
    }

    /**
     * Clicks an export button, blocks until the job's dialog appears and returns that dialog's
     * message.
     */
    private String click(int button) throws Exception {
        export.findViewById(button).performClick();
        return Screens.message(Screens.awaitDialog());
    }

    @Test
    public void csvToDataFolderTwice() throws Exception {
        assertEquals("Export finished.", click(R.id.csv_button));
        // A second export to the same name does not overwrite the first; it is written as
        // readings_1.csv with identical content.
        assertEquals("Export finished.", click(R.id.csv_button));
        assertEquals(CSV, Screens.read(new File(Screens.dataDir(), "readings.csv")));
        assertEquals(CSV, Screens.read(new File(Screens.dataDir(), "readings_1.csv")));
    }

    @Test
    public void csvByEmail() throws Exception {
        export.findViewById(R.id.email_button).performClick();
        // The started activity is a chooser, so the ACTION_SEND intent is unwrapped from its
        // EXTRA_INTENT. The attachment is then read through the file path of the EXTRA_STREAM Uri.
        Intent send = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(CSV, Screens.read(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())));
    }

    @Test
    public void csvToDropbox() throws Exception {
        assertEquals("Export finished.", click(R.id.dropbox_button));
        assertEquals(CSV, Screens.read(Screens.dropbox("meter-readings.csv")));
        // The Dropbox export leaves no dropbox.csv behind in the data folder.
        assertFalse(new File(Screens.dataDir(), "dropbox.csv").exists());
        // Linked now, a second export replaces the file.
        TestDb.open().delete("readings", null, null);
        assertEquals("Export finished.", click(R.id.dropbox_button));
        // With all readings deleted, the expected text is the CSV minus its one reading row, which
        // proves the Dropbox file was replaced.
        assertEquals(CSV.replace("\"14/03/2026 12:30\",\"1234.3\",\"1234.3\",\"\"\n", ""), Screens.read(Screens.dropbox("meter-readings.csv")));
    }

    @Test
    public void databaseBackupToDropbox() throws Exception {
        assertEquals("Export finished.", click(R.id.dropbox_backup_button));
        // A backup is a database file, so it is checked by counting the readings it holds rather
        // than by comparing text.
        assertEquals(1, Screens.readingsIn(Screens.dropbox("meter_readings.db")));
    }

    @Test
    public void databaseBackupFailsWithoutStorage() throws Exception {
        // With external storage reported as removed, the backup fails and no file reaches the
        // Dropbox folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("Export failed.", click(R.id.dropbox_backup_button));
        assertFalse(Screens.dropbox("meter_readings.db").exists());
    }

    @Test
    public void csvToGoogleDriveCreatesFolderThenReplacesFile() throws Exception {
        assertEquals("Export finished.", click(R.id.gdrive_button));
        TestDb.insertReading(2, 7.5f, new Date(2026 - 1900, 2, 15, 8, 0).getTime());
        assertEquals("Export finished.", click(R.id.gdrive_button));
        List<Properties> items = Screens.driveItems();
        // Two exports leave exactly two items, the folder and one CSV file, so the second run
        // replaced the file instead of adding another.
        assertEquals(2, items.size());
        Properties folder = Screens.driveItem("Meter Readings for Android");
        Properties file = Screens.driveItem("meter-readings.csv");
        assertEquals("root", folder.getProperty("parent"));
        assertEquals(folder.getProperty("id"), file.getProperty("parent"));
        assertEquals("text/csv", file.getProperty("mimeType"));
        // The second export holds both readings: the original under Electricity and the type-2
        // reading placed in the Water section.
        assertEquals(CSV.replace("Water (m³,M,0,$,0.0,0.0)\n\n", "Water (m³,M,0,$,0.0,0.0)\n\n\"15/03/2026 08:00\",\"7.5\",\"7.5\",\"\"\n"),
                Screens.read(Screens.driveContent(file)));
    }

    @Test
    public void databaseBackupToGoogleDrive() throws Exception {
        assertEquals("Export finished.", click(R.id.gdrive_backup_button));
        Properties file = Screens.driveItem("meter_readings.db");
        assertEquals("application/x-sqlite", file.getProperty("mimeType"));
        assertEquals(Screens.driveItem("Meter Readings for Android").getProperty("id"), file.getProperty("parent"));
        // The database backup lands in the same Drive folder as the CSV export and holds the one
        // stored reading.
        assertEquals(1, Screens.readingsIn(Screens.driveContent(file)));
    }
}
