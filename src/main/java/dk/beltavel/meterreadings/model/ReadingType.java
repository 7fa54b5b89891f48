package dk.beltavel.meterreadings.model;

import java.io.Serializable;

/**
 * A basic reading type.
 *
 */
public interface ReadingType extends Serializable {

    /**
     *
     * @return The database id of this type
     */
    public abstract int getId();

    /**
     *
     * @return The readable description of this type
     */
	public abstract String getDescription();

    /**
     *
     * @return The unit to display along with values.
     */
	public abstract String getUnit();

    /**
     * @return The interval in which meters of the type can be read
     */
    public abstract SimpleReadingType.Interval getInterval();

    /**
     *
     * @return the type of meter
     */
    public abstract SimpleReadingType.MeterType getMeterType();

    /**
     * @return The max value the meter of this type can measure
     */
    public abstract int getMaxMeterValue();

    /**
     * The currency used by the user. All prices of the meter are reported in this currency
     * @return The string representing the currency
     */
    public String getCurrency();

    /**
     * Gets the default price pr unit used by the meter.
     * @return The price pr unit for the meter
     */
    public abstract double getPricePrUnit();


    /**
     * Gets the fixed price of the meter
     * @return The fixed price for the meter
     */
    public abstract double getFixedPrice();

}
