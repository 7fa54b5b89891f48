/*
 * Starts the home screen as a user would and checks first-start setup and what the screen offers.
 * The checks cover the demo meters written to reading_types, the data folder on external storage
 * and the last-reading line. They also cover whether ads and the export and import buttons behave
 * as free or upgraded, depending on the flag set through PersistentState. Each test builds its own
 * HomeActivity through Robolectric, and database state is read back with TestDb.
 */
package dk.beltavel.meterreadings.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import dk.beltavel.meterreadings.AppTest;
import dk.beltavel.meterreadings.PersistentState;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.TestDb;
import dk.beltavel.meterreadings.gui.exports.ExportActivity;
import dk.beltavel.meterreadings.gui.imports.ImportActivity;
import dk.beltavel.meterreadings.ui.widget.ConfirmDialogFragment;

import java.io.File;
import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends AppTest {

    @Test
    public void startShowsDemoMetersAndLastReading() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        File dataDir = new File(Environment.getExternalStorageDirectory(), "meter_readings");
        // The folder may appear only after setup returns, so the test polls up to 50 times every
        // 100 ms, about five seconds in all, before asserting.
        for (int i = 0; i < 50 && !dataDir.isDirectory(); i++) {
            Thread.sleep(100);
        }
        assertTrue(dataDir.isDirectory());
        // A first start in the default locale seeds three standard meters, meter_type 'M'.
        assertEquals(3, TestDb.count("reading_types", "meter_type='M'"));
        assertEquals("Last reading: none", ((TextView) home.findViewById(R.id.last_reading)).getText().toString());

        // The deprecated Date constructor counts years from 1900 and months from zero. The
        // expectation uses the device's long date format, so the check does not depend on one
        // fixed text.
        long time = new Date(2026 - 1900, 2, 14, 9, 30).getTime();
        TestDb.insertReading(1, 1234.5f, time);
        // A new activity is built after the insert so the screen loads the fresh reading during
        // setup.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String text = ((TextView) home.findViewById(R.id.last_reading)).getText().toString();
        assertTrue(text, text.contains(DateFormat.getLongDateFormat(home).format(new Date(time))));
    }

    @Test
    @Config(qualifiers = "da-rDK")
    public void danishLocaleGetsTheDanishDemoMeters() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Under the Danish qualifiers one seeded meter is named 'El', and there are still three
        // meters in total.
        assertEquals(1, TestDb.count("reading_types", "type_description='El'"));
        assertEquals(3, TestDb.count("reading_types", null));
    }

    @Test
    public void freeVersionShowsAdsAndOffersUpgradeForExport() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The free version puts one view into the ad container.
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.ads_container)).getChildCount());
        home.findViewById(R.id.button_export).performClick();
        // The upgrade dialog is a fragment tagged UpgradeDialog, so the main looper is idled
        // before looking it up. No activity may be started.
        ShadowLooper.idleMainLooper();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("UpgradeDialog") instanceof ConfirmDialogFragment);
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void upgradedVersionOpensExportAndImport() {
        // Set before the activity is built, so the screen starts already upgraded; the ad
        // container then stays empty.
        PersistentState.setAppUpgraded(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.ads_container)).getChildCount());
        home.findViewById(R.id.button_export).performClick();
        assertEquals(ExportActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.button_import).performClick();
        assertEquals(ImportActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
