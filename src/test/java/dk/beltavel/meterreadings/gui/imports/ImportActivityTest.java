/*
 * Tests for the import screen's three tabs, run under Robolectric. Tab 0 lists the data folder,
 * tab 1 lists the Dropbox folder after Connect, and tab 2 imports through the Drive file picker.
 * Tests usually first create a file to import, either by writing it directly or by running the
 * app's own export, and often delete the stored readings before importing. They then tap a row and
 * assert the summary dialog text and the rows in the database. The CSV cases cover the quoted
 * export format, the older "name (unit,interval)" format, duplicate detection and date parsing;
 * database files replace all readings, sometimes after a confirmation.
 */
package dk.beltavel.meterreadings.gui.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.drive.OpenFileActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import dk.beltavel.meterreadings.AppTest;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.Screens;
import dk.beltavel.meterreadings.TestDb;
import dk.beltavel.meterreadings.gui.exports.ExportActivity;
import dk.beltavel.meterreadings.sync.gdrive.DatabaseUtil;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

/**
 * Import jobs from Home: the Local, Dropbox and Google drive tabs, round trips of the app's own
 * exports, and the rules of the CSV merge.
 */
@Config(instrumentedPackages = "dk.beltavel.meterreadings.sync.gdrive")
public class ImportActivityTest extends AppTest {

    /**
     * Same time as the reading stored in setUp, so CSV rows at this time match that reading's
     * timestamp.
     */
    static final long NOON = new Date(2026 - 1900, 2, 14, 12, 30).getTime();
    /**
     * Older format: a "name (unit,interval)" header followed by unquoted comma-separated date and
     * value lines.
     */
    static final String OLD_CSV = "Gas (m3,W)\n14/03/2026 12:30,100.5\n";

    private ImportActivity screen;

    /** DatabaseUtil (instrumented) takes this test's paths again; one reading is stored. */
    @Before
    public void storeOneReading() {
        ReflectionHelpers.callStaticMethod(DatabaseUtil.class, "__staticInitializer__");
        TestDb.insertReading(1, 1234.3f, NOON);
    }

    /**
     * Runs an export from a fresh Export screen and waits for its dialog, so the file exists
     * before the import reads it.
     */
    private void export(int button) throws Exception {
        Screens.openFromHome(R.id.button_export, ExportActivity.class).findViewById(button).performClick();
        Screens.awaitDialog();
    }

    /**
     * Opens Import from Home and selects a tab by index. Idling the main looper lets the tab build
     * its list before rows are tapped.
     */
    private void openTab(int tab) throws Exception {
        screen = Screens.openFromHome(R.id.button_import, ImportActivity.class);
        screen.getSupportActionBar().getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String tap(String row) throws Exception {
        Screens.tap(screen, row);
        return Screens.message(Screens.awaitDialog());
    }

    /** Connect on the Google drive tab, then the row with this title in the picker; its dialog. */
    private String pick(String title) throws Exception {
        choose(title);
        return Screens.message(Screens.awaitDialog());
    }

    /**
     * Presses Connect, idles so the screen issues its IntentSender request, and sends that
     * request. It then builds the picker activity from the resulting started intent, clicks the
     * matching rows and feeds the picker's result back to the screen by hand.
     */
    private void choose(String title) throws Exception {
        Screens.tap(screen, "Connect");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).getLastIntentSenderRequest().send();
        OpenFileActivity picker = Robolectric.buildActivity(OpenFileActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ListView list = picker.getListView();
        // Every row whose item equals the title is clicked, not only the first one.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Request code 4 is also the code the cancelled-picker test passes, so both reach the same
        // result handling.
        shadowOf(screen).callOnActivityResult(4, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static void writeTo(File file, String text) throws Exception {
        // Creates missing parent folders, so files can be written into a data or Dropbox folder
        // that does not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private static int readingsAtNoon(String where) {
        // Counts readings at NOON that also meet the given SQL condition, which is appended
        // unescaped.
        return TestDb.count("readings", "timestamp=" + NOON + " AND " + where);
    }

    @Test
    public void localOwnExportMergesThenCountsDuplicates() throws Exception {
        export(R.id.csv_button);
        TestDb.open().delete("readings", null, null);
        openTab(0);
        assertEquals("0 readings stored", Screens.text(screen, R.id.info_text));
        // Three meters are counted because the app's own export lists three meter sections, even
        // though only one has a reading.
        assertEquals("Import finished: 3 meters, 1 readings imported, 0 duplicates skipped.", tap("readings.csv"));
        // The float 1234.3f widened to double prints its exact binary value, and that is the value
        // the match needs.
        assertEquals(1, readingsAtNoon("type=1 AND reading=" + (double) 1234.3f));
        assertEquals("1 readings stored", Screens.text(screen, R.id.info_text));
        // Importing the same file again stores nothing new; the reading is counted as a duplicate
        // and the total stays 1.
        assertEquals("Import finished: 3 meters, 0 readings imported, 1 duplicates skipped.", tap("readings.csv"));
        assertEquals(1, TestDb.count("readings", null));
    }

    @Test
    public void localListsDataFolderAndMergesOldFormat() throws Exception {
        writeTo(new File(Screens.dataDir(), "old.csv"), OLD_CSV);
        writeTo(new File(Screens.dataDir(), "notes.txt"), "Shopping list\nmilk, 2\n");
        new File(Screens.dataDir(), "sub").mkdir();
        openTab(0);
        // The rows match every entry in the data folder, including the .txt file and the
        // subfolder, so the list is not filtered by extension or by type.
        assertEquals(new HashSet<>(Arrays.asList(Screens.dataDir().list())), new HashSet<>(Screens.buttons(screen)));
        assertEquals("Import finished: 1 meters, 1 readings imported, 0 duplicates skipped.", tap("old.csv"));
        // The old header creates a Gas meter whose unit and interval come from inside the
        // parentheses.
        assertEquals(1, TestDb.count("reading_types", "type_description='Gas' AND unit='m3' AND interval='W'"));
        assertEquals(1, readingsAtNoon("reading=100.5 AND type=(SELECT _ID FROM reading_types WHERE type_description='Gas')"));

        // A file not in the format imports nothing; an entry that is no file shows the error.
        assertEquals("Import finished: 0 meters, 0 readings imported, 0 duplicates skipped.", tap("notes.txt"));
        // The folder "sub" cannot be read as a file, so this import fails instead of importing
        // zero rows.
        assertEquals("Import failed: the file is not in a known format.", tap("sub"));
        // Two readings remain: the one from setUp and the Gas reading.
        assertEquals(2, TestDb.count("readings", null));
    }

    @Test
    public void csvRules() throws Exception {
        // Rows marked a, b and a again, all at NOON, then a header with another unit and interval
        // "X", then a dash-dated row separated by a semicolon.
        writeTo(new File(Screens.dataDir(), "rules.csv"), "Electricity (kWh)\n"
                + "\"14/03/2026 12:30\",\"1234.3\",\"1234.3\",\"a\"\n"
                + "\"14/03/2026 12:30\",\"1234.3\",\"1234.3\",\"b\"\n"
                + "\"14/03/2026 12:30\",\"1234.3\",\"1234.3\",\"a\"\n"
                + "Electricity (MWh,X)\n"
                + "14-03-2026 12:30;5\n");
        openTab(0);
        // Same meter and reading with another comment is new; another unit is another meter.
        assertEquals("Import finished: 2 meters, 3 readings imported, 1 duplicates skipped.", tap("rules.csv"));
        assertEquals(2, readingsAtNoon("type=1 AND comment IN ('a', 'b')"));
        // The MWh meter is stored with interval M although its header said X. The dash date with a
        // semicolon parses to NOON too.
        assertEquals(1, readingsAtNoon("reading=5 AND type=(SELECT _ID FROM reading_types WHERE type_description='Electricity' AND unit='MWh' AND interval='M')"));
    }

    @Test
    public void oldFormatDateWithoutTimeIsMidnight() throws Exception {
        writeTo(new File(Screens.dataDir(), "dates.csv"), "Gas (m3,W)\n14/03/2026,100.5\n14-03-2026;7\n");
        openTab(0);
        assertEquals("Import finished: 1 meters, 2 readings imported, 0 duplicates skipped.", tap("dates.csv"));
        // Both the slash-and-comma and the dash-and-semicolon dates without a time are stored at
        // local midnight.
        assertEquals(2, TestDb.count("readings", "timestamp=" + new Date(2026 - 1900, 2, 14).getTime()));
    }

    @Test
    public void dropboxConnectListsFilesAndMergesCsv() throws Exception {
        writeTo(Screens.dropbox("old.csv"), OLD_CSV);
        openTab(1);
        // Before connecting, the Dropbox tab offers only the Connect row.
        assertEquals(Arrays.asList("Connect"), Screens.buttons(screen));
        Screens.tap(screen, "Connect");
        shadowOf(Looper.getMainLooper()).idle();
        // After connecting, the list holds only the one file written into the Dropbox folder.
        assertEquals(Arrays.asList("old.csv"), Screens.buttons(screen));
        assertEquals("Import finished: 1 meters, 1 readings imported, 0 duplicates skipped.", tap("old.csv"));
        assertEquals(1, readingsAtNoon("reading=100.5"));
    }

    @Test
    public void dropboxDatabaseAsksThenReplaces() throws Exception {
        Screens.dropbox("").mkdirs();
        // Copies the database as it is now, holding one reading, to the Dropbox folder. The second
        // reading inserted next makes a replace visible as a drop from 2 to 1.
        Files.copy(RuntimeEnvironment.getApplication().getDatabasePath("readings.db").toPath(), Screens.dropbox("backup.db").toPath());
        TestDb.insertReading(2, 7.5f, NOON);
        openTab(1);
        Screens.tap(screen, "Connect");
        shadowOf(Looper.getMainLooper()).idle();
        Screens.tap(screen, "backup.db");
        AlertDialog ask = Screens.awaitDialog();
        assertEquals("This replaces all your readings with those in the file.", Screens.message(ask));
        // Declining the confirmation leaves both readings in place.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, TestDb.count("readings", null));

        Screens.tap(screen, "backup.db");
        Screens.awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("The database was replaced.", Screens.message(Screens.awaitDialog()));
        assertEquals(1, TestDb.count("readings", null));
        // After the replace, the info text is refreshed to the new count.
        assertEquals("1 readings stored", Screens.text(screen, R.id.info_text));
    }

    @Test
    public void googleDrivePickerMergesCsv() throws Exception {
        export(R.id.gdrive_button);
        TestDb.open().delete("readings", null, null);
        openTab(2);
        // A cancelled picker hides the loader again and imports nothing.
        AlertDialog exported = ShadowAlertDialog.getLatestAlertDialog();
        Screens.tap(screen, "Connect");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.list_loader).getVisibility());
        // A cancelled result with no data, sent to the picker's request code.
        shadowOf(screen).callOnActivityResult(4, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, screen.findViewById(R.id.list_loader).getVisibility());
        assertSame(exported, ShadowAlertDialog.getLatestAlertDialog());

        assertEquals("Import finished: 3 meters, 1 readings imported, 0 duplicates skipped.", pick("meter-readings.csv"));
        assertEquals(1, readingsAtNoon("reading=" + (double) 1234.3f));
    }

    @Test
    public void googleDriveTypeCheckAfterLeavingTabShowsNothing() throws Exception {
        export(R.id.gdrive_backup_button);
        AlertDialog exported = ShadowAlertDialog.getLatestAlertDialog();
        openTab(2);
        // Holds the AsyncTask background work so the tab switch happens while the file type check
        // is still pending.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        choose("meter_readings.db");
        // The user goes to the Local tab while the file type is still being checked.
        screen.getSupportActionBar().getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Completing the check only after the switch: the latest dialog is still the export's, so
        // the finished check showed nothing.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(exported, ShadowAlertDialog.getLatestAlertDialog());
        // Stops the executor that was swapped in for this test.
        background.shutdownNow();
    }

    @Test
    public void googleDriveDatabaseReplaces() throws Exception {
        export(R.id.gdrive_backup_button);
        TestDb.open().delete("readings", null, null);
        openTab(2);
        // With no readings stored, nothing is lost, so it replaces without asking.
        assertEquals("The database was replaced.", pick("meter_readings.db"));
        // The replaced database brings back the one exported reading.
        assertEquals(1, readingsAtNoon("reading=" + (double) 1234.3f));
    }
}
