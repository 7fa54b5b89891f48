/*
 * Test helpers shared by the export and import tests. openFromHome prepares the upgraded,
 * storage-mounted state, starts Home, waits for its data folder and starts the screen one of its
 * buttons requests. awaitDialog turns the main looper and sleeps until a new dialog shows, letting
 * background tasks finish first. The remaining helpers read the results: files in the local
 * Dropbox and Drive folders, the number of readings in a database file, texts, and buttons found
 * by their label.
 */
package dk.beltavel.meterreadings;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import dk.beltavel.meterreadings.gui.HomeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the export and import screens: opens a screen from Home in the upgraded version
 * with storage mounted, waits for background work and reads the local Dropbox and Drive folders.
 */
public class Screens {

    /** Starts Home, waits for its data folder, taps the button and starts the screen it opens. */
    public static <T extends Activity> T openFromHome(int button, Class<T> screen) throws InterruptedException {
        // Both are set before Home is built, so it starts as the upgraded version with storage
        // available.
        PersistentState.setAppUpgraded(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits at most 50 × 100 ms, about 5 s, and continues even if the folder never appears.
        for (int i = 0; i < 50 && !dataDir().isDirectory(); i++) {
            Thread.sleep(100);
        }
        home.findViewById(button).performClick();
        // Starts the screen from the intent that Home recorded for the tap.
        return Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    public static File dataDir() {
        return new File(Environment.getExternalStorageDirectory(), "meter_readings");
    }

    public static File dropbox(String name) {
        return new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "dropbox"), name);
    }

    /** Runs the main looper until a new dialog shows (background tasks finish), and dismisses it. */
    public static AlertDialog awaitDialog() throws InterruptedException {
        // Remembered so that a dialog already showing is not returned as the new one.
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        // Up to 200 rounds of running the looper and sleeping 50 ms, about 10 s in all, before
        // failing.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Returns the dialog without dismissing it.
            if (dialog != null && dialog != previous && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    public static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String read(File file) throws IOException {
        // Decodes with the platform's default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }

    public static int readingsIn(File database) {
        // Opened read-only, so counting cannot change the file under test.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        int n = db.query("readings", null, null, null, null, null, null).getCount();
        db.close();
        return n;
    }

    /** The items of the local Drive folder, each with its "id". */
    public static List<Properties> driveItems() throws IOException {
        List<Properties> items = new ArrayList<>();
        for (File f : driveFolder().listFiles()) {
            // Each item is a properties file, and its content is stored in a file named by the
            // same id without the extension.
            if (f.getName().endsWith(".properties")) {
                Properties item = new Properties();
                try (InputStream in = new FileInputStream(f)) {
                    item.load(in);
                }
                item.setProperty("id", f.getName().replace(".properties", ""));
                items.add(item);
            }
        }
        return items;
    }

    public static Properties driveItem(String title) throws IOException {
        for (Properties item : driveItems()) {
            // The first item with this title, or null if none has it.
            if (title.equals(item.getProperty("title"))) {
                return item;
            }
        }
        return null;
    }

    public static File driveContent(Properties item) {
        return new File(driveFolder(), item.getProperty("id"));
    }

    private static File driveFolder() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "gdrive");
    }

    /** The texts of the buttons shown in the content of the screen's import tab. */
    public static List<String> buttons(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Takes the first child of the screen's content view and then its own content view, and
        // expects every child there to be a Button.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.content)).getChildAt(0).findViewById(R.id.content);
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((Button) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** Taps the button with this text on the screen. */
    public static void tap(Activity activity, String text) {
        // Searches the whole window, so a button in any part of the screen can be found.
        Button b = find(activity.getWindow().getDecorView(), text);
        if (b == null) throw new AssertionError("no " + text);
        b.performClick();
    }

    private static Button find(View v, String text) {
        // Hidden buttons are passed over, and the search is depth-first, so the first match in
        // child order wins.
        if (v instanceof Button && v.isShown() && text.equals(((Button) v).getText().toString())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
