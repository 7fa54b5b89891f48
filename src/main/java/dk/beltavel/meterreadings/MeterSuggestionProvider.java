/*
 * Serves search suggestions for reading type names from the app database. query takes the typed
 * text from selectionArgs[0] and finds the reading types whose description starts with it. It
 * returns them in a MatrixCursor with the SearchManager suggestion columns: the name as main text,
 * the localized interval as the second line, and the type's row id as intent extra data. Inserts,
 * updates and deletes throw UnsupportedOperationException.
 */
package dk.beltavel.meterreadings;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import dk.beltavel.meterreadings.model.SimpleReadingType;

/**
 * This provider only needs to provide suggestions for autocomplete of reading type names.
 */
public class MeterSuggestionProvider extends ContentProvider {

    private static final String ID = BaseColumns._ID;
    private static final String TEXT_1 = SearchManager.SUGGEST_COLUMN_TEXT_1;
    private static final String TEXT_2 = SearchManager.SUGGEST_COLUMN_TEXT_2;
    private static final String INTENT_EXTRA_DATA = SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA;    
    
    // Only provide suggestions if this lenght is reached
    private int MIN_QUERY_LENGHT = 0;    

    private Database db;
    
    @Override
    public boolean onCreate() {
        // One helper per provider instance, reused by every query.
        db = new Database(getContext());
        return true;
    }

    /**
     * Returns suggestions for inserting a new Reading Type.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Opened and closed within each query; the rows are copied into the MatrixCursor, so the
        // returned cursor can still be read after rdb.close().
        SQLiteDatabase rdb = db.getReadableDatabase();
        String[] cols = new String[] {
                ID,
                TEXT_1,
                TEXT_2,
                INTENT_EXTRA_DATA
        };
        MatrixCursor result = new MatrixCursor(cols);
        // Check if more suggestions should be added
        if (selectionArgs != null) {
            // Only the first selection argument is used; the uri, projection, selection and
            // sortOrder are ignored.
            String input = selectionArgs[0];
            if (input != null && input.length() >= MIN_QUERY_LENGHT) {
                String where = Database.COLUMN_TYPE_DESCRIPTION + " LIKE ?";
                // Prefix match: "El" becomes "El%". The input is a bound argument, so quotes in it
                // can't break the SQL, but "%" or "_" typed by the user act as wildcards. SQLite's
                // LIKE ignores case for ASCII letters.
                String[] whereArgs = new String[] {input + "%"};
                Cursor types = rdb.query(Database.TABLE_READING_TYPES, 
                        new String[] {Database.COLUMN_TYPE_DESCRIPTION, Database.COLUMN__ID, Database.COLUMN_INTERVAL}, 
                        where, whereArgs, null, null, Database.COLUMN_TYPE_DESCRIPTION + " ASC");
                if (types.getCount() > 0) {
                    int i = 0;
                    while (types.moveToNext()) {
                        // The suggestion _ID is the position 0, 1, 2 and so on; the real row id
                        // goes into the intent extra data column.
                        Object[] newRow = new Object[] { 
                            i++, // just use position while iterating
                            types.getString(types.getColumnIndex(Database.COLUMN_TYPE_DESCRIPTION)), // Name of type
                            getInterval(SimpleReadingType.Interval.getInterval(types.getString(types.getColumnIndex(Database.COLUMN_INTERVAL)))), // Interval 
                            types.getInt(types.getColumnIndex(Database.COLUMN__ID)) // Passed as intent extra data
                        };
                        result.addRow(newRow);
                    }
                }
                types.close();
            }
        }
        rdb.close();
        return result;
    }
    
    /**
     * Looks up the label in the intervals string array, which this code reads as monthly, weekly,
     * daily at indices 0, 1 and 2; reordering that array changes the labels shown.
     */
    private String getInterval(SimpleReadingType.Interval interval) {
        String intervalStr = "";
        switch (interval) {
            case DAILY: intervalStr = getContext().getResources().getStringArray(R.array.intervals)[2]; break;
            case WEEKLY: intervalStr = getContext().getResources().getStringArray(R.array.intervals)[1]; break;
            case MONTHLY: intervalStr = getContext().getResources().getStringArray(R.array.intervals)[0]; break;
        }
        return intervalStr;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the same type for every uri.
        return "vnd.android.cursor.item/MeterName";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
