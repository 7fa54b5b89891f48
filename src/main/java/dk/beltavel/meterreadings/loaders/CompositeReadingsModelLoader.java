/*
 * Builds one combined readings model for a composite meter on a background thread.
 * loadInBackground asks MeterLoaderHelper for the composite meter's type. For each of its sub
 * meters it calls addReadingsForMeter with that sub meter's factor and id. addReadingsForMeter
 * first gets the sub meter's own reading type through loadReadingType, then reads its readings,
 * oldest first, into a StandardReadingsModel that is attached to the composite model. Each sub
 * meter costs two content resolver queries, both on the loader's background thread.
 */
package dk.beltavel.meterreadings.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import dk.beltavel.meterreadings.Database;
import dk.beltavel.meterreadings.gui.configuration.MeterLoaderHelper;
import dk.beltavel.meterreadings.model.CompositeReadingType;
import dk.beltavel.meterreadings.model.CompositeReadingsModel;
import dk.beltavel.meterreadings.model.ReadingType;
import dk.beltavel.meterreadings.model.SimpleReadingType;
import dk.beltavel.meterreadings.model.StandardReadingsModel;

/**
 * Loader that loads readings for a given composite meter 
 *
 */
public class CompositeReadingsModelLoader extends AsyncTaskLoader<CompositeReadingsModel> {

    private Context ctx;
    private int meterId;
    private CompositeReadingsModel model;

    public CompositeReadingsModelLoader(Context context, int meterId) {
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
    public CompositeReadingsModel loadInBackground() {
        
        CompositeReadingType meterType = MeterLoaderHelper.loadVirtualMeter(meterId);
        CompositeReadingsModel m = new CompositeReadingsModel(meterType);

        // Extract readings from each of sub meters
        for (MeterLoaderHelper.VirtualMeterSubMeter subType : meterType.getSubTypes()) {
            // The factor travels with the sub model; how it is applied is left to
            // CompositeReadingsModel.addSubModel.
            addReadingsForMeter(m, subType.factor, subType.meter.getId());
        }
        
        return m;
    }

    /**
     * The meterId parameter is the sub meter's id and shadows the field holding the composite
     * meter's id; the local model likewise shadows the field.
     */
    private void addReadingsForMeter(CompositeReadingsModel compositeModel, double factor, int meterId) {
        ContentResolver cr = ctx.getContentResolver();

        ReadingType type = loadReadingType(meterId);
        StandardReadingsModel model = new StandardReadingsModel(type);
        // Readings are matched by their type column holding the meter id, so a sub meter with id 4
        // gives the selection "type=4"; ascending timestamps keep them in time order.
        Cursor c = cr.query(ReadingsContentProvider.READINGS_URI, Database.READING_COLUMNS, "type=" + meterId, null, "timestamp ASC");
        c.moveToFirst();
        // The count check keeps an empty result from being read at all; each pass moves forward
        // one row until the cursor passes the last one.
        while (!c.isAfterLast() && c.getCount() > 0) {
            int readingId = c.getInt(c.getColumnIndex("_ID"));
            long timestamp = c.getLong(c.getColumnIndex("timestamp"));
            float value = c.getFloat(c.getColumnIndex("reading"));
            String comment = c.getString(c.getColumnIndex("comment"));

            model.addReading(readingId, timestamp, value, comment);
            c.moveToNext();
        }
        c.close();
        
        // The sub model is attached only after all of its readings have been added.
        compositeModel.addSubModel(factor, model);
    }

    private SimpleReadingType loadReadingType(int meterId) {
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
            // The cursor is closed before the fallback is built. The fallback has id -1, empty
            // strings, NONE interval and meter type, and zero prices, so a missing meter still
            // yields a type object rather than null.
            c.close();
            // No matching meter: use an empty ReadingType
            type =  new SimpleReadingType(-1, "", "", SimpleReadingType.Interval.NONE, 0, SimpleReadingType.MeterType.NONE, "", 0.0, 0.0);
        }
        
        return type;
    }
}
