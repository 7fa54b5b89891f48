/*
 * Gives tests direct access to the app's own SQLite database through its Database helper. Tests
 * use it to seed readings and rows and to count results without going through the screens.
 */
package dk.beltavel.meterreadings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: reads and writes the app's own database.
 */
public class TestDb {

    /**
     * Each call opens a new writable handle on the application's database. Callers that put it in
     * try-with-resources close it; callers that chain a call onto it leave it open.
     */
    public static SQLiteDatabase open() {
        return new Database(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /**
     * The meter id goes into the readings column named type, and the new row's id from insert is
     * returned.
     */
    public static long insertReading(int meterId, float value, long timestamp) {
        ContentValues row = new ContentValues();
        row.put("type", meterId);
        row.put("reading", value);
        row.put("timestamp", timestamp);
        try (SQLiteDatabase db = open()) {
            return db.insert("readings", null, row);
        }
    }

    /** Number of rows matching the selection (null for all). */
    public static int count(String table, String selection, String... args) {
        try (SQLiteDatabase db = open(); Cursor c = db.query(table, null, selection, args, null, null, null)) {
            return c.getCount();
        }
    }
}
