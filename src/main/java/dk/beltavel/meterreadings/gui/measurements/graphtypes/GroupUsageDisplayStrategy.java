/*
 * Shows raw usage in the meter's unit for a selected group. init relabels the flipper lines, fills
 * the graph's average, maximum and minimum labels and starts the graph. setSelectedGroup runs an
 * AsyncTask that reads the group's usage, its usage per day and the same group's usage one year
 * earlier from the model. onPostExecute formats the results with the model's unit and refreshes
 * the graph labels. One loader is kept at a time, and init must have stored the display fragment
 * before any selection.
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
 * Strategy for calculating the usage in a group.
 */
public class GroupUsageDisplayStrategy implements ReadingsDisplayStrategy {

    /**
     * Newest background load; cancelling it on the next selection stops its onPostExecute from
     * running.
     */
    AsyncTask<Void, Void, List<Double>> loaderTask = null;
    private AbstractMeterFragment parent;
    /**
     * Holds the model, views and period settings; null until init.
     */
    private AbstractMeterFragment display;

    public GroupUsageDisplayStrategy(AbstractMeterFragment parent) {
        this.parent = parent;
    }

    @Override
    public void init(AbstractMeterFragment display) {
        EasyTracker.getTracker().trackEvent("display_readings", "view", "usage",0);
        this.display = display;

        View screen = display.flipperView;
        IntelligentGraphView graph = display.graphView;

        // Update layout
        ((TextView) screen.findViewById(R.id.first_line)).setText(R.string.usage);
        ((TextView) screen.findViewById(R.id.third_line)).setText(R.string.use_pr_day);
        ((TextView) screen.findViewById(R.id.fourth_line)).setText(R.string.last_year);

        // The graph labels are filled before graph.init() runs.
        setGraphStatistics(display);
        graph.init();
    }

    @Override
    public void setSelectedGroup(final View view, final DataGroup group, final Date dateInGroup) {
        // Returns early when detached or without a model; display is read here, so init must come
        // first.
        if (!parent.isAdded() || display.model == null) return;

        // Only the most recent selection may fill the views, so any live task is cancelled.
        if (loaderTask != null && !loaderTask.isCancelled()) {
            loaderTask.cancel(true);
        }

        loaderTask = new AsyncTask<Void, Void, List<Double>>() {
            @Override
            protected List<Double> doInBackground(Void... params) {
                ReadingsModel model = display.model;
                double groupUsage = model.getUsageInGroup(dateInGroup, group);
                // Unlike the cost strategies, values are used as the model returns them, with no
                // pricing step.
                double groupUsagePrDay = model.getUsagePrDayInGroup(dateInGroup, group);
                Calendar cal = new GregorianCalendar();
                cal.setTime(dateInGroup);
                // Same group one year back; GregorianCalendar clamps a leap day to the 28th of
                // February.
                cal.add(Calendar.YEAR, -1);
                double lastYearsUsage = model.getUsageInGroup(cal.getTime(), group);

                // Index 0 is the total, 1 is per day, 2 is last year's total; onPostExecute
                // depends on this order.
                ArrayList<Double> result = new ArrayList<Double>();
                result.add(groupUsage);
                result.add(groupUsagePrDay);
                result.add(lastYearsUsage);

                return result;
            }

            @Override
            protected void onPostExecute(List<Double> result) {
                // The fragment or model may have changed while the background work ran, so the
                // check is repeated.
                if (!parent.isAdded() || display.model == null) return;

                TextView usage = (TextView) view.findViewById(R.id.usage);
                TextView period = (TextView) view.findViewById(R.id.period);
                TextView usagePrDay = (TextView) view.findViewById(R.id.usage_pr_day);
                TextView usageLastYear = (TextView) view.findViewById(R.id.last_year);
                ReadingsModel model = display.model;

                // The last decimal flag is false here because the values are quantities in the
                // unit, not currency.
                usage.setText(Formatter.formatReading(result.get(0), model.getUnit(), display.getNumberOfDecimals(model, group, false, false,false)));
                // When there are no readings, the period shows a dash.
                if (model.getReadings().size() > 0) {
                    period.setText(Formatter.getGroupLabel(dateInGroup, group));
                } else {
                    period.setText("-");
                }

                usagePrDay.setText(Formatter.formatReading(result.get(1), model.getUnit(), display.getNumberOfDecimals(model, group, true, false,false)));
                usageLastYear.setText(Formatter.formatReading(result.get(2), model.getUnit(), display.getNumberOfDecimals(model, group, false, false,false)));
                setGraphStatistics(display);
            }
        };

        loaderTask.execute();

    }

    /**
     * Puts the average usage in the graph header and the graph's maximum and minimum in their
     * labels, all in the model's unit; they are emptied when the check fails.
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
        // Needs a model with a non-empty unit and a graph maximum above Double.MIN_VALUE, the
        // smallest positive double, so a maximum of 0 leaves every label blank.
        if (model != null && model.getUnit() != null && !"".equals(model.getUnit()) && graph.getMaxValue() > Double.MIN_VALUE) {
            String unit = model.getUnit();
            average = model.getAverageUsage(display.date, display.dataGroup, display.dataPeriod, display.showLastPartialGroup, true);
            s = String.format(parent.getString(R.string.average), Formatter.formatReading(average, unit, display.getNumberOfDecimals(model, group, false, true,false)));
            maxText = String.format(parent.getString(R.string.max_graph_value), Formatter.formatReading(graph.getMaxValue(), unit, display.getNumberOfDecimals(model, group, false, false,false)));
            minText = String.format(parent.getString(R.string.min_graph_value), Formatter.formatReading(graph.getMinValue(), unit, display.getNumberOfDecimals(model, group, false, false,false)));
        }

        // The header stays empty when the average is exactly 0, even if max and min are shown.
        header.setText((average == 0) ? "" : s);
        min.setText(minText);
        max.setText(maxText);
    }

}
