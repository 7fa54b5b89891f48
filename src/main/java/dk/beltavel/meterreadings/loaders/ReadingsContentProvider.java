/*
 * Answers read-only content queries from the app's Database: the last path segment of each uri is
 * used as the table name, so READINGS_URI reaches Database.TABLE_READINGS and METER_LIST_URI
 * reaches Database.TABLE_READING_TYPES. onCreate builds the Database helper that query then reads
 * through. insert, delete and update always throw UnsupportedOperationException, so callers can
 * only query.
 */
package dk.beltavel.meterreadings.loaders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import dk.beltavel.meterreadings.Database;

/**
 * Read access to the readings and the meter list for the loaders.
 */
public class ReadingsContentProvider extends ContentProvider {

    /**
     * A uri reaches this provider only when this authority matches the one it is registered under
     * in the manifest.
     */
    public static final String AUTHORITY = "dk.beltavel.meterreadings.readings";
    public static final Uri READINGS_URI = Uri.parse("content://" + AUTHORITY + "/" + Database.TABLE_READINGS);
    public static final Uri METER_LIST_URI = Uri.parse("content://" + AUTHORITY + "/" + Database.TABLE_READING_TYPES);

    private Database db;

    @Override
    public boolean onCreate() {
        db = new Database(getContext());
        return true;
    }

    /**
     * The last path segment of the uri names the table; projection, selection and sort order are
     * passed through.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Group-by and having are passed as null. A last segment that names no table makes SQLite
        // throw here.
        return db.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Every uri is typed as a directory of rows; for READINGS_URI the type is
        // vnd.android.cursor.dir/ followed by Database.TABLE_READINGS.
        return "vnd.android.cursor.dir/" + uri.getLastPathSegment();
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
