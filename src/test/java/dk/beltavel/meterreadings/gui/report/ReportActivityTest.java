/*
 * Robolectric tests of the report screen, where readings for several meters are entered at once.
 * Most tests reach it as a user does: openFromHome clicks Home's report button and builds
 * ReportActivity from the intent Home started. It keeps Home's controller in homeScreen so a test
 * can resume Home afterwards. Saved rows are counted in the database through TestDb. One test
 * builds the screen from its own intent with an interval extra, and the last calls the key
 * listener and text watcher without any screen.
 */
package dk.beltavel.meterreadings.gui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dk.beltavel.meterreadings.AppTest;
import dk.beltavel.meterreadings.PersistentState;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.TestDb;
import dk.beltavel.meterreadings.gui.HomeActivity;
import dk.beltavel.meterreadings.model.SimpleReadingType;

import java.util.List;

public class ReportActivityTest extends AppTest {

    /**
     * Set by each openFromHome call and read after saving, so the test pauses and resumes the same
     * Home screen that started the report.
     */
    private ActivityController<HomeActivity> homeScreen;

    /**
     * Building from the intent Home itself started means the test sees whatever extras Home puts
     * on it.
     */
    private ReportActivity openFromHome() {
        homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeScreen.get();
        home.findViewById(R.id.button_report).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
    }

    private static ViewGroup rows(ReportActivity report) {
        return (ViewGroup) report.findViewById(R.id.readings);
    }

    private static EditText value(ReportActivity report, int row) {
        return (EditText) rows(report).getChildAt(row).findViewById(R.id.reading);
    }

    @Test
    public void savesReadingsEnteredForTwoMeters() {
        ReportActivity report = openFromHome();
        // Three rows for three meters; the checks below expect row 0 to save as type 1 and row 2
        // as type 3.
        assertEquals(3, rows(report).getChildCount());
        assertEquals("Electricity", ((TextView) rows(report).getChildAt(0).findViewById(R.id.header)).getText().toString());
        // Comments are for the upgraded version only
        assertEquals(View.GONE, rows(report).getChildAt(0).findViewById(R.id.comment).getVisibility());

        value(report, 0).setText("1234.5");
        value(report, 2).setText("17");
        report.findViewById(R.id.save_button).performClick();

        assertTrue(report.isFinishing());
        assertEquals(1, TestDb.count("readings", "type=1 AND reading=1234.5"));
        assertEquals(1, TestDb.count("readings", "type=3 AND reading=17"));
        // Two rows in total: row 1 was left empty and adds none.
        assertEquals(2, TestDb.count("readings", null));
        // The Home screen returned to shows the new last reading.
        HomeActivity home = homeScreen.pause().resume().get();
        assertFalse(((TextView) home.findViewById(R.id.last_reading)).getText().toString().endsWith("none"));
    }

    @Test
    public void invalidEntryIsMarkedAndNothingIsSaved() {
        ReportActivity report = openFromHome();
        value(report, 0).setText("12");
        // A lone dot is not a number, and row 0's valid 12 is not saved either, as the count below
        // shows.
        value(report, 1).setText(".");
        report.findViewById(R.id.save_button).performClick();
        assertFalse(report.isFinishing());
        assertEquals(report.getResources().getColor(R.color.reading_error),
                ((ColorDrawable) rows(report).getChildAt(1).getBackground()).getColor());
        assertEquals(0, TestDb.count("readings", null));

        // An empty form saves nothing
        value(report, 0).setText("");
        value(report, 1).setText("");
        report.findViewById(R.id.save_button).performClick();
        assertEquals(0, TestDb.count("readings", null));
    }

    @Test
    public void hiddenMetersAndOtherIntervalsAreNotOffered() {
        // Meter 1 is hidden from the report screen and meter 2 everywhere, so of three meters one
        // row is left.
        PersistentState.setMeterHiddenState(1, PersistentState.HideMeter.READINGS_SCREEN.toInt());
        PersistentState.setMeterHiddenState(2, PersistentState.HideMeter.ALWAYS.toInt());
        assertEquals(1, rows(openFromHome()).getChildCount());

        // Meters 1 and 2 are still hidden here. Meter 3 becomes weekly and a new monthly meter is
        // added, so a weekly request offers only meter 3, headed Heating.
        TestDb.open().execSQL("UPDATE reading_types SET interval='W' WHERE _ID=3");
        TestDb.open().execSQL("INSERT INTO reading_types (type_description, unit, interval, meter_type) VALUES ('Gas', 'm3', 'M', 'M')");
        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class)
                .putExtra("extras_interval", SimpleReadingType.Interval.WEEKLY);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, fromNotification).setup().get();
        assertEquals(1, rows(report).getChildCount());
        assertEquals("Heating", ((TextView) rows(report).getChildAt(0).findViewById(R.id.header)).getText().toString());
    }

    @Test
    public void flashlightIsToggledThroughTheFlashlightApp() {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.devuni.flashlight";
        // Registering this package name makes the flashlight app look installed to the screen
        // built next.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        ActivityController<ReportActivity> controller =
                Robolectric.buildActivity(ReportActivity.class).setup();
        // The list is read again after the click and after pausing, and its size is expected to
        // grow with each broadcast.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Menu item 1 toggles the light; true means the click was handled.
        assertTrue(shadowOf(controller.get()).clickMenuItem(1));
        assertEquals(1, sent.size());
        assertEquals("com.devuni.flashlight.API", sent.get(0).getAction());
        // The light is turned off when the screen pauses
        controller.pause();
        assertEquals(2, sent.size());
    }

    @Test
    public void inputRulesKeepTheValueANumber() {
        ReadingKeyListener keys = new ReadingKeyListener();
        String accepted = new String(keys.getAcceptedChars());
        // Only digits and a dot can be typed: no sign, comma or space.
        assertEquals("0123456789.", accepted);

        SpannableStringBuilder text = new SpannableStringBuilder("12.5.3.");
        new ReadingTextWatcher().afterTextChanged(text);
        // The first dot is kept and every later one dropped, keeping the digits after them:
        // 12.5.3. gives 12.53.
        assertEquals("12.53", text.toString());
    }
}
