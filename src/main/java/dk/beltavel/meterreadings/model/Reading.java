/*
 * Stores one meter reading with its raw value, an adjustable value used for usage calculations, an
 * optional comment and two timestamps. The constructor derives a minute-precision timestamp so
 * that readings can be compared without second differences.
 */
package dk.beltavel.meterreadings.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A single reading made for a *SINGLE* named meter type
 *
 */
public class Reading implements Serializable {

    private static final long serialVersionUID = 5808066961109215180L;

    private final int id;

    private final long timestamp;

    private final float value;

    /**
     * The only mutable field; setAdjustedReading overwrites it.
     */
    private float adjustedReading; // Reading adjusted for exchanged meters during a bill period

    private final String comment;

    /**
     * The timestamp where seconds and below are set to 0 to allow comparison with other readings
     */
    private final long normalizedTimestamp;

    public Reading(int id, long timestamp, float reading, float adjustedReading, String comment) {
        this.id = id;
        this.timestamp = timestamp;
        this.value = reading;
        this.adjustedReading = adjustedReading;
        this.comment = comment;
        // Normalize timestamp the time moment (seconds and below)
        Date d = new Date(timestamp);
        Calendar cal = new GregorianCalendar();
        cal.setTime(d);
        // Example: 12:34:56.789 becomes 12:34:00.000, while minutes and above are kept.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        this.normalizedTimestamp = cal.getTimeInMillis();
    }

    /**
     * A normalized reading where seconds and below is set to all 0 to allow comparison between them
     * 
     * @return timestamp in milliseconds since January 1, 1970.
     */
    public long getNormalizedTimestamp() {
        // Equal values mean both readings fall in the same minute.
        return normalizedTimestamp;
    }

    /**
     * @return Timestamp in milliseconds since January 1, 1970
     */
    public long getOriginalTimestamp() {
        // Not normalized; Period compares these raw values to detect a meter exchange.
        return timestamp;
    }

    /**
     * @return the value
     */
    public float getReading() {
        return value;
    }

    /**
     * @return The id of the reading
     */
    public int getId() {
        return id;
    }

    /**
     * @return The reading comment
     */
    public String getComment() {
        // A null comment is reported as empty text, so callers need no null check.
        return (comment == null) ? "" : comment;
    }

    /**
     * @return the adjusted reading. If a given reading has been adjusted due to a meter exchange this
     * is available through this method.
     */
    public float getAdjustedReading() {
        return adjustedReading;
    }

    /**
     * Update the internal adjusted reading.
     * @param value The updated adjusted reading.
     */
    public void setAdjustedReading(float value) {
        adjustedReading = value;
    }

}
