/*
 * Loads the readings of one standard meter into a StandardReadingsModel on a background thread.
 * loadInBackground first gets the meter's type through loadReadingType. It then reads each reading
 * whose type column equals the meter id into the model, oldest first. The finished model is kept
 * in the model field, so a later onStartLoading delivers it without querying again.
 */
package dk.beltavel.meterreadings.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import dk.beltavel.meterreadings.Database;
import dk.beltavel.meterreadings.model.ReadingType;
import dk.beltavel.meterreadings.model.SimpleReadingType;
import dk.beltavel.meterreadings.model.StandardReadingsModel;

public class StandardReadingsModelLoader extends AsyncTaskLoader<StandardReadingsModel> {

    private Context ctx;
    private int meterId;
    private StandardReadingsModel model;

    public StandardReadingsModelLoader(Context context, int meterId) {
        super(context);
        this.ctx = context;
        this.meterId = meterId;
    }

    /**
     * Starts loading. A cached result is delivered directly, otherwise a new load is forced.
     */
    @Override
    protected void onStartLoading() {
        if (model != null) {
            // If we currently have a result available, deliver it immediately
            deliverResult(model);
        } else {
            // Force a new load
            forceLoad();
        }
    }

    @Override
    public StandardReadingsModel loadInBackground() {
        // Create the model
        ContentResolver cr = ctx.getContentResolver();

        ReadingType type = loadReadingType();
        // This local model shadows the field until the assignment after the loop.
        StandardReadingsModel model = new StandardReadingsModel(type);

        // For meter id 4 the selection is "type=4"; ascending timestamps let readings be added in
        // time order.
        Cursor c = cr.query(ReadingsContentProvider.READINGS_URI, Database.READING_COLUMNS, "type=" + meterId, null, "timestamp ASC");
        c.moveToFirst();
        // The count check stops an empty result from being read; each pass advances one row until
        // the cursor passes the last one.
        while (!c.isAfterLast() && c.getCount() > 0) {
            int readingId = c.getInt(c.getColumnIndex("_ID"));
            long timestamp = c.getLong(c.getColumnIndex("timestamp"));
            float value = c.getFloat(c.getColumnIndex("reading"));
            String comment = c.getString(c.getColumnIndex("comment"));

            model.addReading(readingId, timestamp, value, comment);
            c.moveToNext();
        }
        c.close();
        // The field is set only once the model is filled; from then on onStartLoading delivers
        // this instance instead of forcing a load.
        this.model = model;
        return model;
    }

    private SimpleReadingType loadReadingType() {
        ContentResolver cr = ctx.getContentResolver();

        SimpleReadingType type;
        // The meter row is selected by its _ID; if several rows match, only the first is used.
        Cursor c = cr.query(ReadingsContentProvider.METER_LIST_URI, Database.READING_TYPE_COLUMNS, "_ID=" + meterId, null, null);
        if (c.moveToFirst()) {
            // Found existing ReadingType
            int typeId = c.getInt(c.getColumnIndex("_ID"));
            String desc = c.getString(c.getColumnIndex("type_description"));
            String unit = c.getString(c.getColumnIndex("unit"));
            SimpleReadingType.Interval interval = SimpleReadingType.Interval.getInterval(c.getString(c.getColumnIndex("interval")));
            int maxMeterValue = c.getInt(c.getColumnIndex("max_meter_value"));
            SimpleReadingType.MeterType meterType = SimpleReadingType.MeterType.getMeterType(c.getString(c.getColumnIndex("meter_type")));
            String currency = c.getString(c.getColumnIndex("cost_currency"));
            double pricePrUnit = c.getDouble(c.getColumnIndex("cost_pr_unit"));
            double fixedPrice = c.getDouble(c.getColumnIndex("cost_fixed"));
            c.close();

            type = new SimpleReadingType(typeId, desc, unit, interval, maxMeterValue, meterType, currency, pricePrUnit, fixedPrice);
        } else {
            // The cursor is closed before the fallback is built. With no matching row the type has
            // id -1, empty strings, NONE interval and meter type, and zero prices.
            c.close();
            // No matching meter: use an empty ReadingType
            type =  new SimpleReadingType(-1, "", "", SimpleReadingType.Interval.NONE, 0, SimpleReadingType.MeterType.NONE, "", 0.0, 0.0);
        }

        return type;
    }
}
