package dk.beltavel.meterreadings.gui.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import dk.beltavel.meterreadings.AppTest;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.TestDb;
import dk.beltavel.meterreadings.gui.HomeActivity;

/**
 * Drives the Settings screens as a user does: Home > Settings, rows tapped in the preference
 * list, dialogs filled in and confirmed. Background loads run when settle() is called.
 */
public abstract class SettingsTest extends AppTest {

    private PausedExecutorService background;

    @Before
    public void pauseBackground() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopBackground() {
        background.shutdownNow();
    }

    /** Runs background tasks and the main looper until both are idle. */
    void settle() {
        do {
            ShadowLooper.idleMainLooper();
        } while (background.runAll() > 0);
    }

    ConfigurationActivity openSettings() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.button_config).performClick();
        return open(ConfigurationActivity.class, home);
    }

    <T extends Activity> T open(Class<T> cls, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return a;
    }

    /** Hands a finished screen's result back to the screen that started it. */
    void back(Activity from, Activity to) {
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent,
                shadowOf(from).getResultCode(), null);
        settle();
    }

    /** Taps the row with this key or title in the preference list. */
    Preference click(PreferenceActivity a, String keyOrTitle) {
        settle();
        ListView list = a.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference p = (Preference) adapter.getItem(i);
            if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
                list.performItemClick(null, i, i);
                settle();
                return p;
            }
        }
        fail("no row " + keyOrTitle);
        return null;
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Opens an edit-text row, types the text and confirms. */
    void enter(PreferenceActivity a, String key, String text) {
        click(a, key);
        ((EditText) dialog().findViewById(android.R.id.edit)).setText(text);
        ok();
    }

    /** Opens a list row and picks the entry at this position. */
    void pick(PreferenceActivity a, String key, int position) {
        click(a, key);
        dialog().getListView().performItemClick(null, position, position);
        settle();
    }

    String summary(PreferenceActivity a, String key) {
        return String.valueOf(a.findPreference(key).getSummary());
    }

    /** The columns of one row, or null when there is none. */
    static String[] row(String sql, Object... args) {
        String[] s = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            s[i] = String.valueOf(args[i]);
        }
        Cursor c = TestDb.open().rawQuery(sql, s);
        String[] r = null;
        if (c.moveToFirst()) {
            r = new String[c.getColumnCount()];
            for (int i = 0; i < r.length; i++) {
                r[i] = c.getString(i);
            }
        }
        c.close();
        return r;
    }
}
