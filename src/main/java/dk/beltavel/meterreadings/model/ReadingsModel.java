/*
 * Defines the queries a meter's readings model answers: its type and unit, its raw readings and
 * periods, and usage or cost grouped by DataGroup over a DataPeriod. Array results hold one value
 * per group, and the InGroup methods give the value for the single group that contains a date.
 * CompositeReadingsModel answers each query by combining sub models, and NullReadingsModel answers
 * with empty, zero or null results, so code using this type must accept both.
 */
package dk.beltavel.meterreadings.model;

import java.io.Serializable;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;

/**
 * The base model for all types of meter readings. Defines the basic way of how
 * to interact with all types of meter readings.
 * <p/>
 * Each readings is in its own unit which is defined by {@link ReadingsModel#getUnit()}.
 * <p/>
 * The {@link ReadingType} of the readings can be found through {@link ReadingsModel#getType()}.
 */
public interface ReadingsModel extends Serializable {

    /**
     * Interface fields are implicitly public, static and final, so every implementation shares
     * this scale of 30 without a qualifier.
     */
    int DEFAULT_SCALE = 30;
    /**
     * HALF_UP rounds a tie away from zero, for example 2.5 to 3 and -2.5 to -3, at whatever scale
     * it is applied.
     */
    RoundingMode DEFAULT_ROUNDING_MODE = RoundingMode.HALF_UP;

	/**
     * Returns the cost of the given usage for the given group.
	 */
	public double getCost(double usage, DataGroup group);

    /**
     * Return the cost for the individual elements in the array. Meters
     * in composite meters can have different units and exchange rates
     */
    public double[] getCost(double[] usage, DataGroup group);
	
	/**
     * Return the amount of decimals used when displaying the value for this
     * meter.
     */
    public int getMaxDecimalCount();

	/**
     * Returns the unit used for the meter readings of this model e.g. kwh,
     * L or m3
     *
	 * @return the unit
	 */
	public String getUnit();

	/**
     * Return the type of the meter being stored in this readings model
	 * @return the description of the {@link ReadingType} that this set represent
	 */
	public String getReadingsType();
	
	/**
	 * @return the {@link ReadingType} that this model represents
	 */
	public ReadingType getType();
	

	/**
     * Return the last reading entered in this readings model
	 * @return the lastReading
	 */
	public Reading getLastReading();


    /**
     * Return the last period for this readings set
     */
	public Period getLastPeriod();

	/**
     * Is there actual readings stored for this model defined for the given
     * year?
	 * @return True is readings exist with for the given year
	 */
	public boolean isUsageRegisteredInYear(int year);

    /**
     * Return the Period where the given meter reading is the ending reading
     * of the period
     */
	public Period getPeriodWithEndingReading(Reading endReading);

    /**
     * Whether only partial data exists for the given year
     */
	public boolean isPartialDataSet(int year);
	
	/**
	 * @return a list of all current meter readings
	 */
	public ArrayList<Reading> getReadings();

    /**
     * @return a list of all bill periods for this meter
     */
	public ArrayList<Period> getPeriods();

    /**
     * Return the usage of the meter from a given date.
     *
     * @param from Date to calculate from
     * @param group The group (year/quarter/month/week)
     * @param period The total period (this month, all etc.)
     * @param includeLastPartialGroup If true includes the last group, even though it is not finished. Otherwise not added.
     * @return an double[] with the usage of each group
     */
    public abstract double[] getUsage(Date from, DataGroup group, DataPeriod period, boolean includeLastPartialGroup);

    /**
     * Return the usage of this reading set for a given group. See {@link #getUsage(Date, DataGroup, DataPeriod, boolean)}
     * for info on what is included in the the usage value.
     *
     * @param currentDate The date within which group the usage is requested.
     * @return The usage in {@link #getUnit()} for the given group
     */
	public abstract double getUsageInGroup(Date currentDate, DataGroup group);

    /**
     * Return an array of labels for X-axis in graph. This allows the model to determine format
     * of the labels.
     *
     * @param from Date for where to show first label
     * @param count The number of labels to show
     * @return labels -  e.g.:
     *   <ul>
     *     <li>["JAN", "FEB", "MAR"]</li>
     *     <li>["JAN 1992", "FEB 1992", "MAR 1992"]</li>
     *   </ul>
     */
	public String[] getLabels(Date from, int count, DataGroup groups);

    /**
     * Get the start date for a given period.
     * @param currentDate The current date
     * @param period The period to start from
     */
    public Date getPeriodStartDate(Date currentDate, DataPeriod period);

    /**
     * Return the usage pr day of this reading set for each group. See {@link #getUsage(Date, DataGroup, DataPeriod, boolean)}
     * for info on what is included in the the usage value.
     *
     * @param from Date to calculate from
     * @param group The group (year/quarter/month/week)
     * @param period The total period (this month, all etc.)
     * @param includeLastPartialGroup If true includes the last group, even though it is not finished. Otherwise not added.
     * @return an double[] with the usage pr day of each group
     */
	public abstract double[] getUsagePrDay(Date from, DataGroup group, DataPeriod period, boolean includeLastPartialGroup);


    /**
     * Return the usage pr day for this reading set for a given group. See {@link #getUsage(Date, DataGroup, DataPeriod, boolean)}
     * for info on what is included in the the usage value.
     *
     * @param currentDate The date within which group the usage is requested.
     * @return The usage pr day in {@link #getUnit()} for the given group
     */
    public double getUsagePrDayInGroup(Date currentDate, DataGroup group);

    /**
     * Return the average usage for the specified group and DataPeriod
     */
    public double getAverageUsage(Date from, DataGroup group, DataPeriod period, boolean includeCurrentInCompleteGroup, boolean ignorePartialGroups);

    /**
     * Return the average usage for each day in the specified group and DataPeriod
     */
    public double getAverageUsagePrDay(Date from, DataGroup group, DataPeriod period, boolean includeCurrentInCompleteGroup, boolean ignorePartialGroups);
}
