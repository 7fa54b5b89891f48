/*
 * Parses a line-based meter export into the local SQLite database, and leaves only opening the
 * source to subclasses, whose doInBackground passes a reader to importFile. Each line is either a
 * meter header such as "Electricity (kWh,M)", which finds or creates a reading_types row and
 * becomes the current meter, or a reading in the old unquoted or new quoted form. A reading is
 * stored in readings under the current meter unless an identical row already exists. Lines
 * matching neither form are skipped without being counted, and the totals come back as an
 * ImportStatus.
 */
package dk.beltavel.meterreadings.gui.imports;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import dk.beltavel.meterreadings.Database;
import dk.beltavel.meterreadings.MeterReadingsApplication;
import dk.beltavel.meterreadings.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An abstract class defining how to import meter data from different sources */
public abstract class ImportMeterDataTask extends AsyncTask<String, Void, ImportStatus> {

    private final String TAG = getClass().getSimpleName();
    /**
     * Opened at the start of each importFile call and closed in its finally block; the parsing
     * helpers use it only during that call.
     */
    private SQLiteDatabase db;

    // Import file patterns
    private Pattern meterTypePattern = Pattern.compile( "(.*) \\((.*?)\\)" ); 
    /**
     * Checks the bracketed part of a header: up to six attributes separated by commas or
     * semicolons.
     */
    private Pattern meterAttributesPattern = Pattern.compile ( "((.*?)\\s*?(,|;)?){1,6}" );    
    /**
     * Groups used later: 1 is the date with its optional time, 4 is the time alone and 6 is the
     * first value; for "25/12/2012 18:30,1234.5" these are "25/12/2012 18:30", " 18:30" and
     * "1234.5".
     */
    private Pattern readingPatternOld = Pattern.compile( "(\\d{2}(/|-)\\d{2}(/|-)\\d{4}( \\d{2}:\\d{2})?)(,|;)(\"?-?[\\d.]*\"?)((,|;)(\"?-?[\\d.]*\"?))?(,|;)*" ); // dd/mm/yyyy hh:mm,#.#,#.#;
    /**
     * Matches a line made only of double-quoted fields separated by commas or semicolons, such as
     * "25/12/2012 18:30" and "1234.5", each in quotes.
     */
    private Pattern readingPatternNew = Pattern.compile("((\".*?\")(,|;))*(\".*?\")");
    
    /**
     * The slash format or the dash format is picked by which separator the line contains.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    private SimpleDateFormat dateFormatter2 = new SimpleDateFormat("dd-MM-yyyy HH:mm");

	protected ImportStatus importFile(BufferedReader reader) {

        ImportStatus result = new ImportStatus();
        db = new Database(MeterReadingsApplication.getContext()).getWritableDatabase();
        // Readings that come before any meter header are stored with meter id 0.
        int currentMeterId = 0;

        try {
            result.rowsImported = 0;
            result.metersImported = 0;
            // Lines are handled in file order, so each reading belongs to the nearest header above
            // it.
            for (String line; (line = reader.readLine()) != null;) { 
                if (isMeterType(line)) {
                    currentMeterId = getMeterId(line);
                    // Counts header lines, so a header that reuses an existing meter is counted as
                    // well.
                    result.metersImported++;
                } else if (isReading(line)) {
                    ImportStatus.RowStatus status = importReading(line, currentMeterId);
                    switch (status) {
                    case OK: 
                        result.rowsImported++;
                        break;
                    case DUPLICATE: 
                        result.duplicateRows++;
                        break;
                    case FAILED: 
                        result.rowsFailed++;
                        break;
                    }
                }
            } 
            // Reached only if the whole source was read without an IOException; otherwise success
            // stays false, while rows already written stay in the database and in the counters.
            result.success=true;
        } catch (IOException e) {
            // Do nothing. Result is already set to error
        } finally {
            // The reader and the database are closed whether or not reading failed, so importFile
            // owns the reader and it cannot be used again afterwards.
            try {
                reader.close();
            } catch (IOException e) { }
            db.close();
        }
        return result;
    }

    // --------------- Meter type parsing ----------------
    
    private boolean isMeterType(String importLine) {
        boolean result = false;
        Matcher m = meterTypePattern.matcher(importLine);
        // Group 2 is the text after the last " (" up to the closing bracket that ends the line,
        // and it must also pass the attribute pattern.
        if (m.matches()) {
            result = meterAttributesPattern.matcher(m.group(2)).matches();
        }
        return result;
    }
    
    private int getMeterId(String importLine) {
        // Extract meter specific details
        Matcher m = meterTypePattern.matcher(importLine);
        // matches() runs again only to fill the groups, since isMeterType has already accepted the
        // line.
        m.matches();
        String typeDescription = m.group(1);
        String meterAttributes = m.group(2);
        // For "Electricity (kWh,M,99999,$,0.25,10)" the attributes are kWh, M, 99999, $, 0.25 and
        // 10, read in order as unit, interval, maximum meter value, currency, price per unit and
        // fixed price.
        String[] attributes = meterAttributes.split(",|;");
        
        // Meter unit (required)
        String unit = attributes[0].trim();
        
        // Meter Interval (optional)
        String interval = "M";
        if (attributes.length >= 2) {
            interval = attributes[1].trim();
            // Only M, W or D is kept; any other interval falls back to M.
            if (!interval.equals("M") && !interval.equals("W") && !interval.equals("D")) {
                interval = "M";
            }
        }
        
        // Meter max value (optional)
        int meterMaxValue = 0;
        if (attributes.length >= 3) {
            String max = attributes[2].trim();
            // A number that cannot be parsed keeps its default of 0 and does not reject the
            // header.
            try {
                meterMaxValue = Integer.parseInt(max);
            } catch (NumberFormatException e) { }
        }
        
        // Cost currency (optional)
        String currency = "$";
        if (attributes.length >= 4) {
            currency = attributes[3].trim();
        }
        
        // Cost pr unit (optional)
        double pricePrUnit = 0;
        if (attributes.length >= 5) {
            String pricePrUnitValue = attributes[4].trim();
            try {
                pricePrUnit = Double.parseDouble(pricePrUnitValue);
            } catch (NumberFormatException e) { }
        }
        
        // Fixed price (optional)
        double fixedPrice = 0;
        if (attributes.length >= 6) {
            String fixedPriceValue = attributes[5].trim();
            try {
                fixedPrice = Double.parseDouble(fixedPriceValue);
            } catch (NumberFormatException e) { }
        }
        
        // Find existing meter type
        String[] colums = new String[] { "_ID" };
        String selection = "type_description = ? AND unit = ?";
        String[] selectionArgs = { typeDescription, unit };
        Cursor c = db.query("reading_types", colums, selection, selectionArgs, null, null, null);
        int i = 0;
        // An existing type is reused only when exactly one row has the same description and unit,
        // and its other attributes are left as stored; no match or several matches lead to a new
        // row.
        if (c.getCount() == 1) {
            c.moveToFirst();
            i = c.getInt(0);
            c.close();
        } else { // Create meter
            c.close();
            ContentValues values = new ContentValues();
            values.put("type_description", typeDescription);
            values.put("unit", unit);
            values.put("interval", interval);
            values.put("max_meter_value", meterMaxValue);
            values.put("cost_currency", currency);
            values.put("cost_pr_unit", pricePrUnit);
            values.put("cost_fixed", fixedPrice);
            long result = db.insert("reading_types", "type_description", values);
            // insert returns the new row id, or -1 if the insert fails, and the value is narrowed
            // to int.
            i = (int)result;
        }
        
        return i;
    }
    
    // --------------- Readings parsing ----------------
    
    private boolean isReading(String importLine) {
        return (isOldReading(importLine) || isNewReading(importLine));
    }    
    
    private boolean isOldReading(String importLine) {
        Matcher m = readingPatternOld.matcher(importLine);
        return m.matches();
    }
   
    private boolean isNewReading(String importLine) {
        Matcher m = readingPatternNew.matcher(importLine);
        return m.matches();
    }
    
    private ImportStatus.RowStatus importReading(String importLine, int meterId) {
        // Runs the pattern test again to choose the parser; FAILED is returned only when neither
        // form matches.
        if (isOldReading(importLine)) {
            return importOldReading(importLine, meterId);
        } else if (isNewReading(importLine)) {
            return importNewReading(importLine, meterId);
        } else {
            return ImportStatus.RowStatus.FAILED;
        }
    }
    
    // <timestamp>,<reading>
    private ImportStatus.RowStatus importOldReading(String importLine, int meterId) {
        ImportStatus.RowStatus status;
        try {
            Matcher m = readingPatternOld.matcher(importLine);
            // find fills the groups; isReading has already matched the whole line against this
            // pattern.
            m.find();
                    
            Date timestamp = null;
            // Group 4 is the optional time; a date without one is read as midnight.
            String date = m.group(4) != null ? m.group(1) : m.group(1) + " 00:00";
            // The separator is looked for in the whole line, choosing dd/MM/yyyy or dd-MM-yyyy.
            if (importLine.contains("/")) {
                timestamp = dateFormatter.parse(date);
            } else if (importLine.contains("-")) {
                timestamp = dateFormatter2.parse(date);
            }
            String value = m.group(6);
            // A date or number that fails to parse lands in the catch below, and the row counts as
            // FAILED.
            float reading = Float.parseFloat(value);
            
            // Old-format rows carry no comment, so an empty string is stored and compared.
            status = importOrIgnore(timestamp, reading, "", meterId);
        } catch (Exception e) {
            Logger.w(TAG, "Error importing line: " + importLine);
            status = ImportStatus.RowStatus.FAILED;
        }
        return status;
    }
    
    private ImportStatus.RowStatus importNewReading(String importLine, int meterId) {
        ImportStatus.RowStatus status;
        try {
            // Splitting on quote, separator, quote leaves the outer quotes on the first and last
            // parts: four quoted fields 25/12/2012 18:30, 1234.5, x and note give parts that still
            // carry a leading and a trailing quote, which the next two lines strip.
            String[] parts = importLine.split("\"(,|;)\"");
            parts[0] = parts[0].substring(1); // Remove initial "
            parts[parts.length-1] = parts[parts.length-1].substring(0, parts[parts.length-1].length()-1); // Remove last "
            
            Date timestamp = null;
            String timestampString = parts[0];
            // Unlike the old form, the timestamp here must include the time, because both formats
            // expect HH:mm.
            if (timestampString.contains("/")) {
                timestamp = dateFormatter.parse(timestampString);
            } else if (importLine.contains("-")) {
                timestamp = dateFormatter2.parse(timestampString);
            }
            // The second field is the reading, the third is not read, and the fourth, if present,
            // is the comment; a line with one field has no parts[1], so the exception makes the
            // row FAILED.
            String value = parts[1];
            float reading = Float.parseFloat(value);
            String comment = "";
            if (parts.length >= 4) {
                comment = parts[3];
            }
            
            status = importOrIgnore(timestamp, reading, comment, meterId);
        } catch (Exception e) {
            Logger.w(TAG, "Error importing line: " + importLine);
            status = ImportStatus.RowStatus.FAILED;
        }
        return status;
    }
    
    private ImportStatus.RowStatus importOrIgnore(Date timestamp, float reading, String comment, int meterId) {
        // A row is a duplicate only when timestamp, reading, comment and meter all match, so the
        // same time with a different value is inserted as a new row.
        String selection = "timestamp=? AND reading=? AND comment=? AND type=?";
        // The timestamp is compared and stored as milliseconds since the epoch, taken from
        // Date.getTime.
        String[] selectionArgs = { Long.toString(timestamp.getTime()), Double.toString(reading), comment, Integer.toString(meterId)};
        Cursor result = db.query("readings", new String[] { "_ID" }, selection, selectionArgs, null, null, null);
        ImportStatus.RowStatus status;
        if (result.getCount() > 0) {
            result.close();
            status = ImportStatus.RowStatus.DUPLICATE;
        } else { 
            result.close();
            ContentValues values = new ContentValues();
            values.put("timestamp", timestamp.getTime());
            values.put("reading", reading);
            values.put("comment", comment);
            values.put("type", meterId);
            db.insert("readings", "reading", values);
            status = ImportStatus.RowStatus.OK;
        }
        return status;
    }
    
	/**
	 * Subclasses open their source here and pass a BufferedReader to importFile, which closes it.
	 */
	@Override
	protected abstract ImportStatus doInBackground(String... params);
}
