/*
 * Combines several readings models into one virtual meter by asking each sub model the same
 * question and merging the answers. Numeric results are weighted sums using each sub model's
 * factor: addCombinedValue handles single values and addCombinedValues handles arrays. Reading and
 * period lists are concatenated, and flags are combined with any or all. Labels and period start
 * dates are taken from a single sub model. The description and unit come from the
 * CompositeReadingType passed in, and sub models must be added through addSubModel before queries
 * give meaningful results.
 */
package dk.beltavel.meterreadings.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * A model combining two or more readings models into one
 */
public class CompositeReadingsModel implements ReadingsModel {

    private static final long serialVersionUID = 8758825473209435198L;
    /**
     * Maps each sub model to its weighting factor. HashMap iteration order is unspecified, so no
     * method may rely on the order in which sub models were added.
     */
    private HashMap<ReadingsModel, Double> subModels = new HashMap<ReadingsModel, Double>();
    private CompositeReadingType type;

    public CompositeReadingsModel(CompositeReadingType type) {
        this.type = type;
    }


    public void addSubModel(double factor, ReadingsModel model) {
        // Adding the same model again replaces its factor instead of counting it twice.
        subModels.put(model, factor);
    }

    /* (non-Javadoc)
     * @see dk.beltavel.meterreadings.model.ReadingsModel#getMaxDecimalCount()
     */
    @Override
    public int getMaxDecimalCount() {
        int decimals = 0;
        for (ReadingsModel model : subModels.keySet()) {
            decimals = Math.max(decimals, model.getMaxDecimalCount());
        }
        return decimals;
    }

    @Override
    public String getUnit() {
        return type.getUnit();
    }

    @Override
    public String getReadingsType() {
        return type.getDescription();
    }

    @Override
    public ReadingType getType() {
        return type;
    }

    /**
     * @return last reading
     */
    @Override
    public Reading getLastReading() {
        Reading lastReading = null;
        for (ReadingsModel model : subModels.keySet()) {
            Reading r = model.getLastReading();
            // Picks the reading with the largest original timestamp, keeping the one found first
            // on a tie. Returns null when there are no sub models.
            if (r != null && (lastReading == null || r.getOriginalTimestamp() > lastReading.getOriginalTimestamp())) {
                lastReading = r;
            }
        }
        return lastReading;
    }

    @Override
    public Period getLastPeriod() {
        ArrayList<Period> periods = getPeriods();
        // Takes the last element of the concatenated list, so the period comes from whichever sub
        // model getPeriods visited last.
        return (periods == null || periods.size() == 0) ? null : periods.get(periods.size() - 1);
    }

    @Override
    public boolean isUsageRegisteredInYear(int year) {
        for (ReadingsModel model : subModels.keySet()) {
            if (model.isUsageRegisteredInYear(year)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Period getPeriodWithEndingReading(Reading endReading) {
        for (ReadingsModel model : subModels.keySet()) {
            Period periodWithEndingReading = model.getPeriodWithEndingReading(endReading);
            if (periodWithEndingReading != null) {
                return periodWithEndingReading;
            }
        }
        return null;
    }

    @Override
    public boolean isPartialDataSet(int year) {
        for (ReadingsModel model : subModels.keySet()) {
            // True only when every sub model reports partial data for the year. Also true when
            // there are no sub models.
            if (!model.isPartialDataSet(year)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ArrayList<Reading> getReadings() {
        ArrayList<Reading> readings = new ArrayList<Reading>();
        for (ReadingsModel model : subModels.keySet()) {
            // Readings of all sub models are appended one model after another, not merged by time.
            readings.addAll(model.getReadings());
        }
        return readings;
    }

    @Override
    public ArrayList<Period> getPeriods() {
        ArrayList<Period> periods = new ArrayList<Period>();
        for (ReadingsModel model : subModels.keySet()) {
            periods.addAll(model.getPeriods());
        }
        return periods;
    }

    @Override
    public double[] getUsage(Date from, DataGroup group, DataPeriod period, boolean includeCurrentIncompleteGroup) {
        HashMap<ReadingsModel, double[]> usages = new HashMap<ReadingsModel, double[]>();
        for (ReadingsModel model : subModels.keySet()) {
            // Each sub model computes its own grouped usage first; the arrays are then weighted
            // and summed index by index.
            usages.put(model, model.getUsage(from, group, period, includeCurrentIncompleteGroup));
        }
        return addCombinedValues(usages);
    }

    @Override
    public String[] getLabels(Date from, int count, DataGroup group) {
        // Assume all meters equals first one
        return subModels.keySet().iterator().next().getLabels(from, count, group);
    }

    @Override
    public double getUsageInGroup(Date currentDate, DataGroup group) {

        HashMap<ReadingsModel, Double> usageInGroups = new HashMap<ReadingsModel, Double>();
        for (ReadingsModel model : subModels.keySet()) {
            usageInGroups.put(model, model.getUsageInGroup(currentDate, group));
        }
        return addCombinedValue(usageInGroups);
    }

    @Override
    public Date getPeriodStartDate(Date currentDate, DataPeriod period) {
        // Assume all meters equals first one
        return subModels.keySet().iterator().next().getPeriodStartDate(currentDate, period);
    }

    @Override
    public double getAverageUsage(Date from, DataGroup group, DataPeriod period, boolean includeCurrentInCompleteGroup, boolean ignorePartialGroups) {

        HashMap<ReadingsModel, Double> averageUsages = new HashMap<ReadingsModel, Double>();
        for (ReadingsModel model : subModels.keySet()) {
            averageUsages.put(model, model.getAverageUsage(from, group, period, includeCurrentInCompleteGroup, ignorePartialGroups));
        }
        return addCombinedValue(averageUsages);

    }

    @Override
    public double[] getUsagePrDay(Date from, DataGroup group, DataPeriod period, boolean includeLastPartialGroup) {

        HashMap<ReadingsModel, double[]> usagesPrDays = new HashMap<ReadingsModel, double[]>();
        for (ReadingsModel model : subModels.keySet()) {
            usagesPrDays.put(model, model.getUsagePrDay(from, group, period, includeLastPartialGroup));
        }
        return addCombinedValues(usagesPrDays);
    }

    @Override
    public double getUsagePrDayInGroup(Date currentDate, DataGroup group) {

        HashMap<ReadingsModel, Double> usagePrDayInGroups = new HashMap<ReadingsModel, Double>();
        for (ReadingsModel model : subModels.keySet()) {
            usagePrDayInGroups.put(model, model.getUsagePrDayInGroup(currentDate, group));
        }
        return addCombinedValue(usagePrDayInGroups);
    }

    @Override
    public double getAverageUsagePrDay(Date from, DataGroup group, DataPeriod period, boolean includeCurrentInCompleteGroup, boolean ignorePartialGroups) {


        HashMap<ReadingsModel, Double> averageUsagesPrDay = new HashMap<ReadingsModel, Double>();
        for (ReadingsModel model : subModels.keySet()) {
            averageUsagesPrDay.put(model, model.getAverageUsagePrDay(from, group, period, includeCurrentInCompleteGroup, ignorePartialGroups));
        }
        return addCombinedValue(averageUsagesPrDay);
    }

    @Override
    public double getCost(double usage, DataGroup group) {
        // Different meters might vary in price/unit, we have to multiply the usage for each meter
        HashMap<ReadingsModel, Double> costs = new HashMap<ReadingsModel, Double>();
        for (ReadingsModel model : subModels.keySet()) {
            // Each sub model prices the same usage at its own rates, and the results are then
            // weighted by the sub model factors.
            costs.put(model, model.getCost(usage, group));
        }
        return addCombinedValue(costs);
    }

    /**
     * Return the cost for the individual elements in the array by multiplying their values seperatly
     */
    @Override
    public double[] getCost(double[] usage, DataGroup group) {
        HashMap<ReadingsModel, double[]> costs = new HashMap<ReadingsModel, double[]>();
        for (ReadingsModel model : subModels.keySet()) {
            costs.put(model, model.getCost(usage, group));
        }
        return addCombinedValues(costs);
    }

    private double addCombinedValue(HashMap<ReadingsModel, Double> set) {
        double value = 0;
        for (ReadingsModel model : set.keySet()) {
            // The keys always come from subModels, so the factor lookup never yields null.
            // Example: factor 2.0 with value 3.0 and factor 0.5 with value 4.0 give 6.0 + 2.0 =
            // 8.0. An empty map gives 0.
            value += subModels.get(model) * set.get(model);
        }
        return value;
    }

    private double[] addCombinedValues(HashMap<ReadingsModel, double[]> set) {
        // The result is as long as the longest sub array, so an empty map gives an empty array.
        int maxLength = 0;
        // Find max length of all the individual arrays
        for (double[] list : set.values()) {
            maxLength = Math.max(maxLength, list.length);
        }

        double[] values = new double[maxLength];
        for (ReadingsModel model : set.keySet()) {
            double[] subList = set.get(model);
            for (int i = 0; i < subList.length; i++) {
                // Shorter arrays add only to the leading slots. Example: factors 1.0 and 0.5 with
                // [2, 4, 6] and [10, 20] give [7, 14, 6].
                values[i] += subModels.get(model) * subList[i];
            }
        }
        return values;
    }
}
