/*
 * Shows usage per day as the main figure for a meter, with the group's total usage and last year's
 * usage per day alongside. init relabels the flipper lines so the top reads usage per day and the
 * third reads total usage, then fills the graph statistics and starts the graph. setSelectedGroup
 * cancels any running loader and starts an AsyncTask that reads the values from the model without
 * pricing them. onPostExecute writes the results in the unit and refreshes the graph labels. The
 * display fragment set by init is required by every later call.
 */
package dk.beltavel.meterreadings.gui.measurements.graphtypes;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;

import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.measurements.meters.AbstractMeterFragment;
import dk.beltavel.meterreadings.model.DataGroup;
import dk.beltavel.meterreadings.model.ReadingsModel;
import dk.beltavel.meterreadings.ui.widget.IntelligentGraphView;
import dk.beltavel.meterreadings.utils.Formatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Strategy for calculating the usage pr day.
 */
public class GroupUsagePrDayDisplayStrategy implements ReadingsDisplayStrategy {

    /**
     * Kept so a newer selection can cancel it; a cancelled task never reaches onPostExecute.
     */
    AsyncTask<Void, Void, List<Double>> loaderTask = null;
    private AbstractMeterFragment parent;
    /**
     * Remains null until init, which must run before setSelectedGroup.
     */
    private AbstractMeterFragment display;

    public GroupUsagePrDayDisplayStrategy(AbstractMeterFragment parent) {
        this.parent = parent;
    }

    @Override
    public void init(AbstractMeterFragment display) {
        EasyTracker.getTracker().trackEvent("display_readings", "view", "usage_pr_day",0);
        this.display = display;
        View screen = display.flipperView;
        IntelligentGraphView graph = display.graphView;

        // Update flipper
        ((TextView) screen.findViewById(R.id.first_line)).setText(R.string.use_pr_day_header);
        ((TextView) screen.findViewById(R.id.third_line)).setText(R.string.total_usage);
        ((TextView) screen.findViewById(R.id.fourth_line)).setText(R.string.last_year);

        setGraphStatistics(display);
        graph.init();
    }

    @Override
    public void setSelectedGroup(final View view, final DataGroup group, final Date dateInGroup) {
        // Nothing is loaded while detached or without a model.
        if (!parent.isAdded() || display.model == null) return;

        // cancel(true) may interrupt the previous task so only the newest selection updates the
        // views.
        if (loaderTask != null && !loaderTask.isCancelled()) {
            loaderTask.cancel(true);
        }

        loaderTask = new AsyncTask<Void, Void, List<Double>>() {
            @Override
            protected List<Double> doInBackground(Void... params) {
                ReadingsModel model = display.model;
                double groupTotalUsage = model.getUsageInGroup(dateInGroup, group);
                double groupUsagePrDay = model.getUsagePrDayInGroup(dateInGroup, group);
                Calendar cal = new GregorianCalendar();
                cal.setTime(dateInGroup);
                cal.add(Calendar.YEAR, -1);
                // Last year is compared per day: the same group shifted back one year, with a leap
                // day clamped to the 28th of February.
                double lastYearsUsagePrDay = model.getUsagePrDayInGroup(cal.getTime(), group);

                // Fixed positions: 0 total, 1 per day, 2 last year per day.
                List<Double> result = new ArrayList<Double>();
                result.add(groupTotalUsage);
                result.add(groupUsagePrDay);
                result.add(lastYearsUsagePrDay);

                return result;
            }

            @Override
            protected void onPostExecute(List<Double> result) {
                // Needed again because detachment or a cleared model can happen during the
                // background step.
                if (!parent.isAdded() || display.model == null) return;

                // R.id.usage shows the per-day value and R.id.usage_pr_day shows the total, the
                // reverse of their names, to fit the labels set in init.
                TextView usagePrDay = (TextView) view.findViewById(R.id.usage);
                TextView period = (TextView) view.findViewById(R.id.period);
                TextView totalUsage = (TextView) view.findViewById(R.id.usage_pr_day);
                TextView usageLastYear = (TextView) view.findViewById(R.id.last_year);
                ReadingsModel model = display.model;

                usagePrDay.setText(Formatter.formatReading(result.get(1), model.getUnit(), display.getNumberOfDecimals(model, group, true, false,false)));
                // A dash replaces the period when the model holds no readings.
                if (model.getReadings().size() > 0) {
                    period.setText(Formatter.getGroupLabel(dateInGroup, group));
                } else {
                    period.setText("-");
                }

                totalUsage.setText(Formatter.formatReading(result.get(0), model.getUnit(), display.getNumberOfDecimals(model, group, false, false,false)));
                // Last year's figure is per day, so it takes the per-day decimal flag like index
                // 1; the last flag is false because these are not currency amounts.
                usageLastYear.setText(Formatter.formatReading(result.get(2), model.getUnit(), display.getNumberOfDecimals(model, group, true, false,false)));
                setGraphStatistics(display);
            }
        };

        loaderTask.execute();

    }

    /**
     * Writes the average usage per day to the header and the graph's extremes to the max/min
     * labels in the unit, or clears them when data is missing.
     */
    private void setGraphStatistics(AbstractMeterFragment display) {
        View view = display.flipperView;
        ReadingsModel model = display.model;
        IntelligentGraphView graph = display.graphView;
        DataGroup group = display.dataGroup;
        TextView header = (TextView) view.findViewById(R.id.graph_header);
        TextView max = (TextView) view.findViewById(R.id.max_graph_value);
        TextView min = (TextView) view.findViewById(R.id.min_graph_value);
        String s = "";
        String maxText = "";
        String minText = "";

        double average = 0d;
        // The graph maximum must be positive, since Double.MIN_VALUE is the smallest positive
        // double, and the unit must be non-empty.
        if (model != null && model.getUnit() != null && !"".equals(model.getUnit()) && graph.getMaxValue() > Double.MIN_VALUE) {
            String unit = model.getUnit();
            average = model.getAverageUsagePrDay(display.date, display.dataGroup, display.dataPeriod, display.showLastPartialGroup, true);
            s = String.format(parent.getString(R.string.average), Formatter.formatReading(average, unit, display.getNumberOfDecimals(model, group, true, true,false)));
            maxText = String.format(parent.getString(R.string.max_graph_value), Formatter.formatReading(graph.getMaxValue(), unit, display.getNumberOfDecimals(model, group, true, false,false)));
            minText = String.format(parent.getString(R.string.min_graph_value), Formatter.formatReading(graph.getMinValue(), unit, display.getNumberOfDecimals(model, group, true, false,false)));
        }

        // An average of exactly 0 leaves the header blank.
        header.setText((average == 0) ? "" : s);
        min.setText(minText);
        max.setText(maxText);
    }

}
