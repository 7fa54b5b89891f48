/*
 * Opens the app's SQLite database through SQLiteOpenHelper. On first creation it runs the schema
 * script from assets, then a demo-meter script chosen by the device locale. On existing installs
 * onUpgrade moves the schema forward one version at a time. The public table and column constants
 * are the names used in queries, and the three arrays list each table's columns. importData runs
 * an asset script statement by statement, ending a statement at each line that ends with ";".
 */
package dk.beltavel.meterreadings;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dk.beltavel.meterreadings.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class Database extends SQLiteOpenHelper {
    
    public static final String DATABASE_NAME = "readings.db";
    /**
     * Raising this runs onUpgrade on existing installs; onUpgrade has steps only for versions 1
     * through 6, so a bump to 8 needs a new step for oldVersion 7.
     */
    public static final int DATABASE_VERSION = 7;
    
    // reading_types table columns
    public static final String TABLE_READING_TYPES = "reading_types";
    public static final String COLUMN__ID = "_ID";
    public static final String COLUMN_TYPE_DESCRIPTION = "type_description";
    public static final String COLUMN_UNIT = "unit";
    public static final String COLUMN_INTERVAL = "interval";
    public static final String COLUMN_MAX_METER_VALUE = "max_meter_value";
    public static final String COLUMN_METER_TYPE = "meter_type"; 
    public static final String COLUMN_CURRENCY = "cost_currency";
    public static final String COLUMN_PRICE_PR_UNIT = "cost_pr_unit"; 
    public static final String COLUMN_FIXED_PRICE = "cost_fixed"; 
    /**
     * A query given this array returns the columns in this order, so cursor positions 0 to 8
     * follow it.
     */
    public static final String[] READING_TYPE_COLUMNS = {
        COLUMN__ID, COLUMN_TYPE_DESCRIPTION, COLUMN_UNIT, COLUMN_INTERVAL, COLUMN_MAX_METER_VALUE, COLUMN_METER_TYPE, COLUMN_CURRENCY, COLUMN_PRICE_PR_UNIT, COLUMN_FIXED_PRICE
    };
    
    // readings table columns
    public static final String TABLE_READINGS = "readings";
    public static final String COLUMN_TYPE = "type"; 
    public static final String COLUMN_READING = "reading";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_COMMENT = "comment";
    public static final String[] READING_COLUMNS = {COLUMN__ID, COLUMN_TYPE, COLUMN_READING, COLUMN_TIMESTAMP, COLUMN_COMMENT};
    
    // Readig type groups columns
    public static final String TABLE_METER_GROUPS = "meter_groups";
    public static final String COLUMN_METER_GROUP = "meter_group";
    public static final String COLUMN_FACTOR = "factor";
    public static final String COLUMN_READING_TYPE = "reading_type";
    public static final String[] METER_GROUP_COLUMNS = {COLUMN__ID, COLUMN_METER_GROUP, COLUMN_FACTOR, COLUMN_READING_TYPE};
    
    private static final String LOG_TAG = "DB";
    private AssetManager am;
    /**
     * Captured once in the constructor and read only in onCreate to choose the demo script.
     */
    private Locale currentLocale;
    
    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        am = context.getAssets();
        Configuration conf = context.getResources().getConfiguration();
        currentLocale = conf.locale;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
            // Runs first so the tables exist before the demo script is executed.
            importData("readings.db.sql", db);
        // An exact match on "da_DK"; any other locale, including Danish with another country, gets
        // the English demo data.
        if (currentLocale != null && currentLocale.toString().equals("da_DK")) {
            importData("demo_meters_dk.sql", db);
        } else {
            importData("demo_meters_en.sql", db);
        }
        Logger.d(LOG_TAG, "Database created");
    }
    
    /**
     * Lines are appended with no separator, so the lines "SELECT" and "1;" become "SELECT1;".
     * Tokens split across lines therefore need whitespace at a line end or start. A ";" in the
     * middle of a line does not end a statement, and text after the last line ending in ";" is
     * never executed.
     */
    private void importData(String filename, SQLiteDatabase db) {
        BufferedReader br = null;
        InputStream is = null;
        try {
                is = am.open(filename);
                br = new BufferedReader(new InputStreamReader(is, "utf8"));
                String line;
                StringBuilder builder = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    if (line != null) {
                        builder.append(line);
                        if (line.endsWith(";")) {
                            db.execSQL(builder.toString());
                            builder.setLength(0);
                        }
                    }
                }
                Logger.d(LOG_TAG, filename + " imported.");
        } catch (IOException e) {
            // Only logged, so onCreate goes on to the next script.
            Logger.e(LOG_TAG, "Failed to access DB schema file: " + e.getMessage());
        } catch (SQLException e) {
            Logger.e(LOG_TAG, "Could not import file (" + filename + "): " + e.getMessage());
            // Rethrown, so the helper rolls the creation back and creates the database again next time.
            throw e;
        } finally {
            // If am.open throws, br and is are still null and the resulting exception is swallowed
            // here. Closing br also closes the underlying stream.
            try { br.close(); is.close(); } catch(Exception e) {}
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each check sees oldVersion as raised by the steps before it, so the ifs form a chain.
        // For example, with oldVersion 4 the code adds meter_type (now 5), creates meter_groups
        // (now 6) and adds the cost columns (now 7).
        try {
            if (oldVersion == 1) {
                // Add max value columns
                Logger.d(LOG_TAG, "Upgrading Database to v2");
                db.execSQL("ALTER TABLE " + TABLE_READING_TYPES + " ADD COLUMN " + COLUMN_MAX_METER_VALUE + " INTEGER");
                oldVersion += 1;
            } 
            if (oldVersion == 2) {
                // Add comment column
                Logger.d(LOG_TAG, "Upgrading Database to v3");
                db.execSQL("ALTER TABLE " + TABLE_READINGS + " ADD COLUMN " + COLUMN_COMMENT + " TEXT");
                oldVersion += 1;
            }
            
            if (oldVersion == 3) {
                // No schema changes in this version
                Logger.d(LOG_TAG, "Upgrading Database to v4");
                oldVersion += 1;
            }
            
            if (oldVersion == 4) {
                Logger.d(LOG_TAG, "Upgrading Database to v5");
                // SQLite requires a non-null default when adding a NOT NULL column; existing rows
                // get "M".
                db.execSQL("ALTER TABLE " + TABLE_READING_TYPES + " ADD COLUMN " + COLUMN_METER_TYPE + " TEXT NOT NULL DEFAULT \"M\"");
                oldVersion += 1;
            }
            
            if (oldVersion == 5) {
                Logger.d(LOG_TAG, "Upgrading Database to v6");
                // New group rows get a factor of 1.0 unless one is given.
                db.execSQL("CREATE TABLE " + TABLE_METER_GROUPS + " (" + 
                        COLUMN__ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_METER_GROUP + " INTEGER NOT NULL, " +
                        COLUMN_FACTOR + " REAL NOT NULL DEFAULT 1.0, " +
                        COLUMN_READING_TYPE + " INTEGER NOT NULL" +
                    ")");
                oldVersion += 1;
            }
            
            if (oldVersion == 6) {
                Logger.d(LOG_TAG, "Upgrading Database to v7");
                // Existing reading types get an empty currency and zero prices from these
                // defaults.
                db.execSQL("ALTER TABLE " + TABLE_READING_TYPES + " ADD COLUMN " + COLUMN_CURRENCY + " TEXT DEFAULT \"\"");
                db.execSQL("ALTER TABLE " + TABLE_READING_TYPES + " ADD COLUMN " + COLUMN_PRICE_PR_UNIT + " REAL DEFAULT 0.0");
                db.execSQL("ALTER TABLE " + TABLE_READING_TYPES + " ADD COLUMN " + COLUMN_FIXED_PRICE + " REAL DEFAULT 0.0");
                oldVersion += 1;
            }
            
        } catch (SQLException e) {
            Logger.e(LOG_TAG, "Could not upgrade database: " + e.getMessage());
            // Rethrown, so the helper rolls the upgrade back and keeps the old version to try again.
            throw e;
        }
    }
}
