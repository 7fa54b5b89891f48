/*
 * Queries the meter list for every meter definition on a background thread. The cursor gets an
 * extra first column aliasing _ID as _id, the name Android cursor adapters expect, followed by all
 * reading type columns.
 */
package dk.beltavel.meterreadings.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import dk.beltavel.meterreadings.Database;

/**
 * Loads list of defined meters
 */
public class MeterListCursorLoader extends CursorLoader {
    
    private Context mContext;

    public MeterListCursorLoader(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Cursor loadInBackground() {
        ContentResolver cr = mContext.getContentResolver();
        String[] columns = new String[Database.READING_TYPE_COLUMNS.length + 1];
        // With n reading type columns the projection holds n+1 entries, with the originals shifted
        // up by one.
        columns[0] = "_ID AS _id";
        for (int i = 0; i < Database.READING_TYPE_COLUMNS.length; i++) {
            columns[i+1] = Database.READING_TYPE_COLUMNS[i];
        }
        
        // No selection or sort order is given, so rows come in the provider's default order.
        Cursor cursor = cr.query(ReadingsContentProvider.METER_LIST_URI, columns, null, null, null);
        return cursor;
    }
}
