/*
 * Stands in for a readings model that has no data, answering every query with an empty or zero
 * result so callers can skip null checks on the model itself. Lists and arrays are freshly created
 * and empty, numbers are 0 and flags are false. Object results such as the type, last reading,
 * last period, matching period and start date are still null, so callers using those must check
 * them.
 */
package dk.beltavel.meterreadings.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * A model where no readings exist (either the data is corrupted or no readings have
 * been entered yet). The purpose of this model is to avoid checking for null all
 * the time
 *
 */
public class NullReadingsModel implements ReadingsModel {

    private static final long serialVersionUID = -7313726253558096628L;

    /* (non-Javadoc)
     * @see dk.beltavel.meterreadings.model.ReadingsModel#getMaxDecimalCount()
     */
    @Override
    public int getMaxDecimalCount() {
        return 0;
    }

    @Override
    public String getUnit() {
        return "";
    }

    @Override
    public String getReadingsType() {
        return "";
    }

    @Override
    public ReadingType getType() {
        return null;
    }

    @Override
    public Reading getLastReading() {
        return null;
    }

    @Override
    public Period getLastPeriod() {
        return null;
    }

    @Override
    public boolean isUsageRegisteredInYear(int year) {
        return false;
    }

    @Override
    public Period getPeriodWithEndingReading(Reading endReading) {
        return null;
    }

    @Override
    public boolean isPartialDataSet(int year) {
        return false;
    }

    @Override
    public ArrayList<Reading> getReadings() {
        // Returns a new list on each call, so a caller adding to it never affects later results.
        return new ArrayList<Reading>();
    }

    @Override
    public ArrayList<Period> getPeriods() {
        return new ArrayList<Period>();
    }

    @Override
    public double[] getUsage(Date from, DataGroup group,
        DataPeriod period, boolean includeCurrentIncompleteGroup) {
        // A zero-length array means no groups, so code that indexes a fixed number of groups must
        // check the length first.
        return new double[0];
    }

    @Override
    public double getAverageUsage(Date from, DataGroup group, DataPeriod period,
        boolean includeCurrentInCompleteGroup, boolean ignorePartialGroups) {
        return 0;
    }

    @Override
    public String[] getLabels(Date from, int noOfLabels, DataGroup group) {
        return new String[0];
    }

    @Override
    public double getUsageInGroup(Date currentDate, DataGroup group) {
        return 0;
    }

    @Override
    public Date getPeriodStartDate(Date currentDate, DataPeriod period) {
        return null;
    }

    @Override
    public double[] getUsagePrDay(Date from, DataGroup group,DataPeriod period, boolean includeLastPartialGroup) {
        return new double[0];
    }

    @Override
    public double getUsagePrDayInGroup(Date currentDate, DataGroup group) {
        return 0;
    }

    @Override
    public double getAverageUsagePrDay(Date from, DataGroup group, DataPeriod period,
        boolean includeCurrentInCompleteGroup, boolean ignorePartials) {
        return 0;
    }

    @Override
    public double getCost(double usage, DataGroup group) {
        return 0;
    }

    @Override
    public double[] getCost(double[] usage, DataGroup group) {
        // Zero length whatever the input length, so the result can be shorter than the usage array
        // passed in.
        return new double[0];
    }
}
