/*
 * Holds one consumption period between two readings, with a precomputed usage per minute from
 * which the per-day rate is derived. Usage itself is computed from the readings' adjusted values.
 * The start and stop times come from the normalized reading timestamps.
 */
package dk.beltavel.meterreadings.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Class representing one consumption period. A consumption period
 * being the time between two meter readings.
 *
 */
public class Period implements Serializable {

    private static final long serialVersionUID = 4460894878787987352L;
	
	public final Reading start;
	public final Reading stop;
	public final float value;

	/** Usage in "normalized units" (kwh or liters) pr minute */
    private final BigDecimal usagePrMinute;

    public Period(Reading start, Reading stop, float value, BigDecimal usagePrMinute) {
		this.start = start;
		this.stop = stop;
        // A NaN value is stored as 0 so that sums over periods stay numeric.
        this.value = Float.isNaN(value) ? 0 : value;
        // A missing rate becomes zero, so the rate getters never return null.
        this.usagePrMinute = (usagePrMinute == null) ? new BigDecimal(0) : usagePrMinute;
    }

	/**
	 * @return the normalized timestamp of the start reading
	 */
	public long getStart() {
		return start.getNormalizedTimestamp();
	}

	/**
	 * @return the normalized timestamp of the stop reading
	 */
	public long getStop() {
		return stop.getNormalizedTimestamp();
	}
	
	public Reading getStartReading() {
		return start;
	}
	
	public Reading getEndReading() {
		return stop;
	}

	/**
	 * @return the value
	 */
	public float getValue() {
		return value;
	}

	/**
	 * Calculate the usage from a given period. Uses the adjusted value of the
	 * readings to handle new meters and so forth
	 */
	public double getUsage() {
		// Example: adjusted readings of 100.0 at the start and 130.5 at the stop give 30.5.
		return stop.getAdjustedReading() - start.getAdjustedReading();
	}

    /**
     * Return this period's average usage for each minute making up the period
     *
     * @return BigDecimal the average usage in normalized units (kwh and liters) for each minute of this period
     */
    public BigDecimal getUsagePrMinute() {
        return usagePrMinute;
    }

    /**
     * Return the average usage for each day making up the period
     *
     * @return BigDecimal the average usage in normalized units (kwh and liters) for each day of this period
     */
    public BigDecimal getUsagePrDay() {
        // There are 1440 minutes in a day. Example: 0.01 per minute gives 14.4 per day.
        return usagePrMinute.multiply(new BigDecimal(60 * 24));
    }

	/**
	 * Handy method to determine if the two readings represent the replacement of a meter
	 */
	public boolean isMeterReplaced() {
		// Two readings at exactly the same original time mark a meter exchange rather than a real
		// period.
		return start.getOriginalTimestamp() == stop.getOriginalTimestamp();
	}
}
