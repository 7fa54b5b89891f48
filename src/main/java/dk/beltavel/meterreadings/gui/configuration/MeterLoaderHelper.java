/*
 * Static helpers that read meters from the reading_types table into model objects. Each one opens
 * its own database handle and closes it before returning. Rows with meter_type "M" are plain
 * meters and rows with "V" are virtual meters. A virtual meter's sub-meters come from
 * meter_groups, where meter_group holds the virtual meter's id, reading_type the sub-meter's id
 * and factor its multiplier; these rows are joined back to reading_types. Each sub-meter is
 * wrapped in VirtualMeterSubMeter, which keeps the meter_groups row id so callers can edit that
 * single link.
 */
package dk.beltavel.meterreadings.gui.configuration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.beltavel.meterreadings.Database;
import dk.beltavel.meterreadings.MeterReadingsApplication;
import dk.beltavel.meterreadings.model.CompositeReadingType;
import dk.beltavel.meterreadings.model.ReadingType;
import dk.beltavel.meterreadings.model.SimpleReadingType;
import dk.beltavel.meterreadings.model.SimpleReadingType.Interval;
import dk.beltavel.meterreadings.model.SimpleReadingType.MeterType;

import java.util.ArrayList;
import java.util.List;

public class MeterLoaderHelper {
	
	/**
	 * Load all non-virtual meters stored in the database.
	 */
	public static List<ReadingType> loadMeterList() {
		// Stays empty when no "M" rows exist.
		List<ReadingType> meters = new ArrayList<ReadingType>();
		
		Database DB = new Database(MeterReadingsApplication.getContext());
		SQLiteDatabase db = DB.getWritableDatabase();
		
		String[] columns = Database.READING_TYPE_COLUMNS;
		// Sorted by ascending _ID. Values below are read by column name, so they do not depend on
		// the column order in READING_TYPE_COLUMNS.
		Cursor c = db.query("reading_types", columns, "meter_type=\"M\"", null, null, null, "_ID");
		while (c.moveToNext()) {
			int typeId = c.getInt(c.getColumnIndex("_ID"));
			String desc = c.getString(c.getColumnIndex("type_description"));
			String unit = c.getString(c.getColumnIndex("unit"));
			Interval interval = SimpleReadingType.Interval.getInterval(c.getString(c.getColumnIndex("interval")));
			int maxMeterValue = c.getInt(c.getColumnIndex("max_meter_value"));
			MeterType meterType = MeterType.getMeterType(c.getString(c.getColumnIndex("meter_type")));
			String currency = c.getString(c.getColumnIndex("cost_currency"));
			double pricePrUnit = c.getDouble(c.getColumnIndex("cost_pr_unit"));
			double fixedPrice = c.getDouble(c.getColumnIndex("cost_fixed"));
			SimpleReadingType type = new SimpleReadingType(typeId, desc, unit, interval, maxMeterValue, meterType, currency, pricePrUnit, fixedPrice);
			meters.add(type);
		}
		c.close();
		
		db.close();
		
		return meters;
	}
	
	/**
	 * Load all virtual meters stored in the database.
	 * 
	 * NB: This method does not load the actual readings. Only the sub-meters types.
	 */
	public static List<CompositeReadingType> loadVirtualMeterList() {
		
		List<CompositeReadingType> meters = new ArrayList<CompositeReadingType>();
		
		Database DB = new Database(MeterReadingsApplication.getContext());
		SQLiteDatabase db = DB.getWritableDatabase();
		
		// Retrieve all virtual meters and create data structure
		String[] columns = Database.READING_TYPE_COLUMNS;
		// Only "V" rows are read here. The inner query below runs once for each virtual meter
		// found.
		Cursor c = db.query("reading_types", columns, "meter_type=\"V\"", null, null, null, "_ID");
		while (c.moveToNext()) {
			int virtualMeterId = c.getInt(c.getColumnIndex("_ID"));
			String desc = c.getString(c.getColumnIndex("type_description"));
			String unit = c.getString(c.getColumnIndex("unit"));
			SimpleReadingType.MeterType meterType = SimpleReadingType.MeterType.getMeterType(c.getString(c.getColumnIndex("meter_type")));
			CompositeReadingType type = new CompositeReadingType(virtualMeterId, desc, unit);
			
			// meter_groups._ID is renamed to meterGroupId so it does not clash with
			// reading_types._ID; "_ID" then means the sub-meter. Example: virtual meter 7 with
			// links (id 3, reading_type 2, factor 1.0) and (id 4, reading_type 5, factor -1.0)
			// gives sub-meters 2 and 5 with meterGroupIds 3 and 4.
			String query = "SELECT reading_types.*, meter_groups.factor, meter_groups._ID AS meterGroupId " +
					" FROM reading_types INNER JOIN meter_groups ON reading_types._ID = meter_groups.reading_type " +
					"WHERE meter_groups.meter_group = " + virtualMeterId;
			Cursor c1 = db.rawQuery(query, new String[]{});
			while (c1.moveToNext()) {
				int meterGroupId = c1.getInt(c1.getColumnIndex("meterGroupId"));
				int typeId = c1.getInt(c1.getColumnIndex("_ID"));
				// desc and unit were already passed to the CompositeReadingType constructor above,
				// so overwriting them here does not change the virtual meter.
				desc = c1.getString(c1.getColumnIndex("type_description"));
				unit = c1.getString(c1.getColumnIndex("unit"));
				Interval interval = SimpleReadingType.Interval.getInterval(c1.getString(c1.getColumnIndex("interval")));
				int maxMeterValue = c1.getInt(c1.getColumnIndex("max_meter_value"));
				MeterType meterType1 = MeterType.getMeterType(c1.getString(c1.getColumnIndex("meter_type")));
				String currency = c1.getString(c1.getColumnIndex("cost_currency"));
				double pricePrUnit = c1.getDouble(c1.getColumnIndex("cost_pr_unit"));
				double fixedPrice = c1.getDouble(c1.getColumnIndex("cost_fixed"));
				double factor = c1.getDouble(c1.getColumnIndex("factor"));
				SimpleReadingType simpleType = new SimpleReadingType(typeId, desc, unit, interval, maxMeterValue, meterType1, currency, pricePrUnit, fixedPrice);
				type.addSubMeter(new VirtualMeterSubMeter(meterGroupId, virtualMeterId, factor, simpleType));
			}
			c1.close();
			
			meters.add(type);
		}
		c.close();
		db.close();
		
		return meters;
	}
	
	/**
	 * Load a single meter from the database
	 * 
	 * @param meterId id of the meter in the database
	 * @return the loaded SimpleReadingType
	 */
	public static ReadingType loadMeter(int meterId) {
		Database DB = new Database(MeterReadingsApplication.getContext());
		SQLiteDatabase db = DB.getWritableDatabase();
		
		String[] columns = Database.READING_TYPE_COLUMNS;
		// Matches on _ID only, so any row becomes a SimpleReadingType whatever its meter_type.
		Cursor c = db.query("reading_types", columns, "_ID" + "=" + meterId, null, null, null, "_ID");
		c.moveToFirst();
		
		int typeId = c.getInt(c.getColumnIndex("_ID"));
		String desc = c.getString(c.getColumnIndex("type_description"));
		String unit = c.getString(c.getColumnIndex("unit"));
		Interval interval = SimpleReadingType.Interval.getInterval(c.getString(c.getColumnIndex("interval")));
		int maxMeterValue = c.getInt(c.getColumnIndex("max_meter_value"));
		MeterType meterType = MeterType.getMeterType(c.getString(c.getColumnIndex("meter_type")));
		String currency = c.getString(c.getColumnIndex("cost_currency"));
		double pricePrUnit = c.getDouble(c.getColumnIndex("cost_pr_unit"));
		double fixedPrice = c.getDouble(c.getColumnIndex("cost_fixed"));
		SimpleReadingType type = new SimpleReadingType(typeId, desc, unit, interval, maxMeterValue, meterType, currency, pricePrUnit, fixedPrice);
		
		c.close();
		db.close();
		
		return type;
	}
	
	
	/**
	 * Load a virtual meter from the database
	 * 
	 * NB: This method does not load the actual readings. Only the sub-meters types.
	 * 
	 * @param virtualMeterId id of the virtual meter in the database
	 * @return the loaded CompositeReadingType
	 */
	public static CompositeReadingType loadVirtualMeter(int virtualMeterId) {
		Database DB = new Database(MeterReadingsApplication.getContext());
		SQLiteDatabase db = DB.getWritableDatabase();
		
		String[] columns = Database.READING_TYPE_COLUMNS;
		// Of this row, only id, description and unit are used to build the CompositeReadingType.
		Cursor c = db.query("reading_types", columns, "_ID" + "=" + virtualMeterId, null, null, null, "_ID");
		c.moveToFirst();
		
		int typeId = c.getInt(c.getColumnIndex("_ID"));
		String desc = c.getString(c.getColumnIndex("type_description"));
		String unit = c.getString(c.getColumnIndex("unit"));
		SimpleReadingType.MeterType meterType1 = SimpleReadingType.MeterType.getMeterType(c.getString(c.getColumnIndex("meter_type")));
		CompositeReadingType type = new CompositeReadingType(typeId, desc, unit);
		
		// Uses the same join as loadVirtualMeterList with the tables swapped; an inner join
		// returns the same rows either way. typeId here is the virtual meter's own id, read from
		// the row just above.
		String query = "SELECT reading_types.*, meter_groups.factor, meter_groups._ID AS meterGroupId" + 
				" FROM meter_groups INNER JOIN reading_types ON meter_groups.reading_type = reading_types._ID" +
				" WHERE meter_groups.meter_group = " + typeId;
		Cursor c1 = db.rawQuery(query, new String[]{});
		while (c1.moveToNext()) {
			int meterGroupId = c1.getInt(c1.getColumnIndex("meterGroupId"));
			// typeId is reused for sub-meter ids only after the query string was built, so the
			// query still filters on the virtual meter.
			typeId = c1.getInt(c1.getColumnIndex("_ID"));
			desc = c1.getString(c1.getColumnIndex("type_description"));
			unit = c1.getString(c1.getColumnIndex("unit"));
			Interval interval = SimpleReadingType.Interval.getInterval(c1.getString(c1.getColumnIndex("interval")));
			int maxMeterValue = c1.getInt(c1.getColumnIndex("max_meter_value"));
			MeterType meterType = MeterType.getMeterType(c1.getString(c1.getColumnIndex("meter_type")));
			String currency = c1.getString(c1.getColumnIndex("cost_currency"));
			double pricePrUnit = c1.getDouble(c1.getColumnIndex("cost_pr_unit"));
			double fixedPrice = c1.getDouble(c1.getColumnIndex("cost_fixed"));
			double factor = c1.getDouble(c1.getColumnIndex("factor"));
			SimpleReadingType simpleType = new SimpleReadingType(typeId, desc, unit, interval, maxMeterValue, meterType, currency, pricePrUnit, fixedPrice);
			// Uses the parameter rather than typeId, since typeId now holds the sub-meter's id.
			type.addSubMeter(new VirtualMeterSubMeter(meterGroupId, virtualMeterId, factor, simpleType));
		}
		c1.close();
		
		c.close();
		db.close();
		return type;
		
	}
	
	/**
	 * Loads one link by its meter_groups._ID and returns null if no such row exists. meter_group
	 * is selected to fill virtualMeterId. Because meter_groups._ID is not selected, "_ID" refers
	 * only to the sub-meter.
	 */
	public static VirtualMeterSubMeter loadMeterFromVirtualMeter(int meterGroupId) {
		Database DB = new Database(MeterReadingsApplication.getContext());
		SQLiteDatabase db = DB.getWritableDatabase();
		
		String query = "SELECT reading_types.*, meter_groups.factor, meter_groups.meter_group" + 
				" FROM reading_types INNER JOIN meter_groups ON reading_types._ID = meter_groups.reading_type " +
				"WHERE meter_groups._ID = " + meterGroupId;
		Cursor c = db.rawQuery(query, new String[]{});
		// Both branches close the cursor and the database before returning.
		if (c.moveToFirst()) {
			int virtualMeterId = c.getInt(c.getColumnIndex("meter_group"));
			int typeId = c.getInt(c.getColumnIndex("_ID"));
			String desc = c.getString(c.getColumnIndex("type_description"));
			String unit = c.getString(c.getColumnIndex("unit"));
			Interval interval = SimpleReadingType.Interval.getInterval(c.getString(c.getColumnIndex("interval")));
			int maxMeterValue = c.getInt(c.getColumnIndex("max_meter_value"));
			MeterType meterType = MeterType.getMeterType(c.getString(c.getColumnIndex("meter_type")));
			String currency = c.getString(c.getColumnIndex("cost_currency"));
			double pricePrUnit = c.getDouble(c.getColumnIndex("cost_pr_unit"));
			double fixedPrice = c.getDouble(c.getColumnIndex("cost_fixed"));
			double factor = c.getDouble(c.getColumnIndex("factor"));
			SimpleReadingType simpleType = new SimpleReadingType(typeId, desc, unit, interval, maxMeterValue, meterType, currency, pricePrUnit, fixedPrice);
			c.close();
			db.close();
			return new VirtualMeterSubMeter(meterGroupId, virtualMeterId, factor, simpleType);
		} else {
			c.close();
			db.close();
			return null;
		}
	}
	
	/**
	 * Wrapper class that keeps metadata for the meters part of a virtual meter.
	 */
	public static class VirtualMeterSubMeter {
		/**
		 * The sub-meter itself, built from its reading_types row.
		 */
		public ReadingType meter;
		/**
		 * The _ID of the meter_groups row linking the two meters. It is not the sub-meter's own
		 * reading_types id.
		 */
		public int meterGroupId;
		/**
		 * Id of the virtual meter, taken from the meter_group column.
		 */
		public int virtualMeterId;
		public double factor; // multiplier applied to the meter when added to the virtual meter
		
		public VirtualMeterSubMeter(int meterGroupId, int virtualMeterId, double factor, ReadingType meter) {
			this.meterGroupId = meterGroupId;
			this.virtualMeterId = virtualMeterId;
			this.factor = factor;
			this.meter = meter;
		}
	}
	
}
