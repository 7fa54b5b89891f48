/*
 * Shows cost per day as the main figure for a meter, with the group's total cost and last year's
 * cost per day beside it. init relabels the flipper lines so the top line reads cost per day and
 * the third reads total cost, then fills the graph statistics and starts the graph. Each selection
 * cancels the running loader and starts a new AsyncTask. That task prices the group's usage, its
 * per-day usage and the per-day usage one year back. onPostExecute places the results in the view
 * and refreshes the graph labels, using the display fragment set by init.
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
 * Strategy for calculating the cost pr. day.
 *
 */
public class CostPrDayDisplayStrategy implements ReadingsDisplayStrategy {

    /**
     * Latest loader; kept so a new selection can cancel it before its onPostExecute writes stale
     * values.
     */
    AsyncTask<Void, Void, List<Double>> loaderTask = null;
    /**
     * Only consulted for attachment and string resources.
     */
    private AbstractMeterFragment parent;
    /**
     * Null until init, and every other method reads its model and views.
     */
    private AbstractMeterFragment display;

    public CostPrDayDisplayStrategy(AbstractMeterFragment parent) {
        this.parent = parent;
    }

    @Override
    public void init(AbstractMeterFragment display) {
        EasyTracker.getTracker().trackEvent("display_readings", "view", "cost_pr_day",0);
        this.display = display;
        View screen = display.flipperView;
        IntelligentGraphView graph = display.graphView;

        // Update layout
        ((TextView) screen.findViewById(R.id.first_line)).setText(R.string.cost_pr_day);
        ((TextView) screen.findViewById(R.id.third_line)).setText(R.string.total_cost);
        ((TextView) screen.findViewById(R.id.fourth_line)).setText(R.string.last_year);

        setGraphStatistics(display);
        graph.init();
    }

    @Override
    public void setSelectedGroup(final View view, final DataGroup group, final Date dateInGroup) {
        // No work is done while detached or without a model; init must have set display before
        // this call.
        if (!parent.isAdded() || display.model == null) return;

        // cancel(true) may interrupt the running task, and its onPostExecute is then skipped.
        if (loaderTask != null && !loaderTask.isCancelled()) {
            loaderTask.cancel(true);
        }

        loaderTask = new AsyncTask<Void, Void, List<Double>>() {
            @Override
            protected List<Double> doInBackground(Void... params) {
                ReadingsModel model = display.model;
                // The total is priced with the selected group, but both per-day values below are
                // priced with DataGroup.DAY.
                double groupTotalUsage = model.getCost(model.getUsageInGroup(dateInGroup, group), group);
                double groupUsagePrDay = model.getCost(model.getUsagePrDayInGroup(dateInGroup, group), DataGroup.DAY);
                Calendar cal = new GregorianCalendar();
                cal.setTime(dateInGroup);
                cal.add(Calendar.YEAR, -1);
                // Compares per day, not totals: the same group one year back, priced as a single
                // day.
                double lastYearsUsagePrDay = model.getCost(model.getUsagePrDayInGroup(cal.getTime(), group), DataGroup.DAY);

                // List order is total, per day, last year; onPostExecute reads it by index.
                List<Double> result = new ArrayList<Double>();
                result.add(groupTotalUsage);
                result.add(groupUsagePrDay);
                result.add(lastYearsUsagePrDay);

                return result;
            }

            @Override
            protected void onPostExecute(List<Double> result) {
                // Repeated because the fragment may have been detached or lost its model during
                // the background step.
                if (!parent.isAdded() || display.model == null) return;

                // The view IDs are reused with swapped meanings: R.id.usage shows the per-day cost
                // and R.id.usage_pr_day shows the total, matching the labels set in init.
                TextView usagePrDay = (TextView) view.findViewById(R.id.usage);
                TextView period = (TextView) view.findViewById(R.id.period);
                TextView totalUsage = (TextView) view.findViewById(R.id.usage_pr_day);
                TextView usageLastYear = (TextView) view.findViewById(R.id.last_year);

                ReadingsModel model = display.model;
                String currency = model.getType().getCurrency();
                usagePrDay.setText(Formatter.formatReading(result.get(1), currency, display.getNumberOfDecimals(model, group, true, false,true)));
                // A dash replaces the period label when the model has no readings.
                if (model.getReadings().size() > 0) {
                    period.setText(Formatter.getGroupLabel(dateInGroup, group));
                } else {
                    period.setText("-");
                }
                totalUsage.setText(Formatter.formatReading(result.get(0), currency, display.getNumberOfDecimals(model, group, false, false,true)));
                // Last year's value is per day, so it takes the per-day decimal flag, like index
                // 1.
                usageLastYear.setText(Formatter.formatReading(result.get(2), currency, display.getNumberOfDecimals(model, group, true, false,true)));

                setGraphStatistics(display);
            }
        };

        loaderTask.execute();

    }

    /**
     * Fills the header with the average cost per day and the max/min labels with the graph's
     * extremes in the currency; with no usable data they are cleared.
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
        // The graph maximum must exceed Double.MIN_VALUE, i.e. be positive, and the model's unit
        // must be non-empty, even though the currency is displayed.
        if (model != null && model.getUnit() != null && !"".equals(model.getUnit()) && graph.getMaxValue() > Double.MIN_VALUE) {
            String currency = model.getType().getCurrency();
            // The average per-day usage is priced with DataGroup.DAY, so it is a daily amount
            // whatever group is selected.
            average = model.getCost(model.getAverageUsagePrDay(display.date, display.dataGroup, display.dataPeriod, display.showLastPartialGroup, true), DataGroup.DAY);
            s = String.format(parent.getString(R.string.average), Formatter.formatReading(average, currency, display.getNumberOfDecimals(model, group, true, true,true)));
            maxText = String.format(parent.getString(R.string.max_graph_value), Formatter.formatReading(graph.getMaxValue(), currency, display.getNumberOfDecimals(model, group, true, false,true)));
            minText = String.format(parent.getString(R.string.min_graph_value), Formatter.formatReading(graph.getMinValue(), currency, display.getNumberOfDecimals(model, group, true, false,true)));
        }

        // An average of exactly 0 hides the header text.
        header.setText((average == 0) ? "" : s);
        min.setText(minText);
        max.setText(maxText);
    }

}
