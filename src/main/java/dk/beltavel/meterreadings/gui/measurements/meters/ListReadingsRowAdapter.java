/*
 * Renders a meter's readings as an expandable list, grouped by year: each group header shows the
 * year's total usage or cost, and each child row shows one reading with its daily rate and its
 * change from the preceding period. The adapter only reads from the shared ReadingsModel: per-row
 * figures come from the Period that ends at the row's reading, and yearly figures come from model
 * usage queries made in getYearlyUsage. The dataType given at construction picks, for the whole
 * adapter, whether amounts are shown as usage in the meter's unit or as cost in the meter type's
 * currency.
 */
package dk.beltavel.meterreadings.gui.measurements.meters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.model.DataGroup;
import dk.beltavel.meterreadings.model.DataPeriod;
import dk.beltavel.meterreadings.model.Period;
import dk.beltavel.meterreadings.model.Reading;
import dk.beltavel.meterreadings.model.ReadingsModel;
import dk.beltavel.meterreadings.ui.widget.ExpandableListAdapter;
import dk.beltavel.meterreadings.utils.Formatter;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Group keys are years as Integer and children are Readings, added through addGroup by the owning
 * fragment; group and child rows use different layouts but share the RowHolder type.
 */
public class ListReadingsRowAdapter extends ExpandableListAdapter<Integer, Reading> {

	private String unit;
	private ReadingsModel model;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * The constructor always overwrites this default; a null type fails every USAGE comparison
	 * below and so falls into the cost branches.
	 */
	private AbstractMeterFragment.DataType dataType = AbstractMeterFragment.DataType.USAGE;

	public ListReadingsRowAdapter(Context context, ReadingsModel model, String unit, AbstractMeterFragment.DataType type) {
		super(context);
		this.unit = unit;
		this.model = model;
		this.dataType = type;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {

		// A recycled convertView already carries its RowHolder as its tag, so views are looked up
		// only when a row is first inflated; the tag must be set here because it is read back
		// unconditionally below.
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(R.layout.show_readings_list_row, null);
			RowHolder holder = new RowHolder();
			holder.date = (TextView) row.findViewById(R.id.date);
			holder.reading = (TextView) row.findViewById(R.id.reading);
			holder.difference = (TextView) row.findViewById(R.id.difference);
			holder.comment = (TextView) row.findViewById(R.id.comment);      
			row.setTag(holder);
		}

		Reading item = getChild(groupPos, childPos);

		// Get Start/End period Readings and parent Period
		Period p = model.getPeriodWithEndingReading(item);
		// The period ending at p's start reading is the one just before p, used as the baseline
		// for the percent change; it stays null when p is null or nothing ends there.
		Period previousPeriod = null;
		if (p != null) {
			Reading startReading = p.getStartReading();
			previousPeriod = model.getPeriodWithEndingReading(startReading);
		}

		RowHolder holder = (RowHolder) row.getTag();
		holder.date.setText(Formatter.formatListDate(item.getNormalizedTimestamp()));

		// The reading uses the model's own maximum decimal count, so all rows of one meter line
		// up.
		holder.reading.setText(Formatter.formatReading( item.getReading(), unit, model.getMaxDecimalCount()));
		
		holder.comment.setText(item.getComment());

		// Set difference with previous period only if such period exist, otherwise input the
		// data as start.
		if (p != null && !p.isMeterReplaced()) {

			String text;
			if(dataType == AbstractMeterFragment.DataType.USAGE) {
				// The daily rate gets two more decimals than raw readings, because dividing a
				// difference by a day count usually yields small fractions.
				text = String.format(
	                    context.getString(R.string.list_usage_pr_day),
	                    Formatter.formatReading(p.getUsagePrDay().doubleValue(), unit, model.getMaxDecimalCount()+2));				
			} else {
				// In cost mode the daily usage is converted with the DAY grouping and always shown
				// with two decimals in the meter type's currency.
				text = String.format(
	                    context.getString(R.string.list_usage_pr_day),
	                    Formatter.formatReading(model.getCost(p.getUsagePrDay().doubleValue(), DataGroup.DAY), model.getType().getCurrency(), 2));				
			}

			// Calculate percent change from previous period, but guard against division by 0
			double changePercentage = 0;
			// Worked example: 12 per day now against 10 before gives 12/10 = 1.2, minus 1 = 0.2,
			// times 100 = 20, shown as " (+20%)". The 30-digit scale keeps the BigDecimal division
			// from failing on non-terminating quotients such as 1/3.
			if (previousPeriod != null && previousPeriod.getUsagePrDay().compareTo(new BigDecimal("0")) != 0) {
				if(dataType == AbstractMeterFragment.DataType.USAGE) {
					changePercentage = p.getUsagePrDay().divide(previousPeriod.getUsagePrDay(), ReadingsModel.DEFAULT_SCALE, ReadingsModel.DEFAULT_ROUNDING_MODE).subtract(new BigDecimal("1")).multiply(new BigDecimal("100")).doubleValue();
				} else {
					// Costs come back as doubles and are wrapped into BigDecimal, so the same
					// divide, subtract and multiply chain serves both modes.
					BigDecimal periodCost = new BigDecimal(model.getCost(p.getUsagePrDay().doubleValue(), DataGroup.DAY));
					BigDecimal previousPeriodCost = new BigDecimal(model.getCost(previousPeriod.getUsagePrDay().doubleValue(), DataGroup.DAY));
					// Even when usage is nonzero the cost may be zero, and that case reports 0%
					// instead of dividing.
					if (previousPeriodCost.doubleValue() != 0) {
						changePercentage = periodCost.divide(previousPeriodCost, ReadingsModel.DEFAULT_SCALE, ReadingsModel.DEFAULT_ROUNDING_MODE).subtract(new BigDecimal("1")).multiply(new BigDecimal("100")).doubleValue();						
					} else {
						changePercentage = 0;
					}
				}
			}
			
            // The percent suffix is a separately coloured span appended to the plain rate text.
            holder.difference.setText(
            		TextUtils.concat(text, colorize(" (%1$s%%)", changePercentage, 0)));

			holder.difference.setVisibility(View.VISIBLE);
		} else {
			// Shown when no period ends at this reading or the meter was replaced in that period,
			// since no meaningful rate or change exists then.
			holder.difference.setText(R.string.first_reading);
			holder.difference.setVisibility(View.VISIBLE);
		}

		holder.item = item;
		return row;
	}

	@Override
	public View getGroupView(int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(R.layout.show_readings_list_group_header, null);
			RowHolder holder = new RowHolder();
			holder.yearField = (TextView) row.findViewById(R.id.year);
			holder.usageField = (TextView) row.findViewById(R.id.usage);
			holder.differenceField = (TextView) row.findViewById(R.id.difference);
			row.setTag(holder);
		}

		// The group key is the calendar year itself, so it is printed directly as the header
		// title.
		int year = this.getGroupHeader(groupPos);
		RowHolder holder = (RowHolder) row.getTag();
		holder.yearField.setText(Integer.valueOf(year).toString());
		
	    // Each getYearlyUsage call is a fresh model query; this header makes several such calls
	    // for the same two years.
	    double yearlyUsage = getYearlyUsage(year);
	    String usage = Formatter.formatReading(yearlyUsage, model.getUnit(), model.getMaxDecimalCount());
	    String cost = Formatter.formatReading(model.getCost(yearlyUsage, DataGroup.YEAR), model.getType().getCurrency(), 2);
	    
	    if(dataType == AbstractMeterFragment.DataType.USAGE) {
	    	holder.usageField.setText(usage);
	    } else {
	    	holder.usageField.setText(cost);	    
	    }

		// A change is only shown when the previous year has positive usage, which also keeps the
		// percent divisions below from dividing by zero.
		if (getYearlyUsage(year - 1) > 0) {
            // Set percent change in summary data
            if (model.isPartialDataSet(year)) {
                // Takes priority over any numbers whenever the model reports the year's data as
                // partial.
                holder.differenceField.setText(context.getText(R.string.incomplete_data));
                
            } else {
            	if(dataType == AbstractMeterFragment.DataType.USAGE) {
    	            // Example: 1200 this year and 1000 last year give (1200/1000 - 1) * 100 = 20
    	            // and a difference of 200, shown as "+200 <unit> (+20%)".
    	            double pctChange = ((getYearlyUsage(year) / getYearlyUsage(year - 1)) - 1) * 100;
    	            double diffChange = getYearlyUsage(year) - getYearlyUsage(year - 1);	
    	            String text = ((diffChange > 0) ? "+" : "") + Formatter.formatNumber(diffChange, model.getMaxDecimalCount()) +  " " + model.getUnit();
    	            holder.differenceField.setText(TextUtils.concat(text, colorize(" (%1$s%%)", pctChange, 0)));
            	} else {	            	
					double amount = getYearlyUsage(year);
					double prevYearAmount = getYearlyUsage(year - 1);
					double diff = model.getCost(amount, DataGroup.YEAR) - model.getCost(prevYearAmount, DataGroup.YEAR);
					// The percentage here is taken from the usage amounts, while the absolute
					// difference is taken from the yearly costs.
					double pctChange = ((amount / prevYearAmount) - 1) * 100;
					
					String text = ((diff > 0) ? "+" : "") + Formatter.formatNumber(diff, 2) +  " " + model.getType().getCurrency();
					holder.differenceField.setText(TextUtils.concat(text, colorize(" (%1$s%%)", pctChange, 0)));
            	}
            }
    				
		} else {
		    holder.differenceField.setText(R.string.first_year);
		}

		return row;
	}
	
    /**
     * Fills the single format argument with a signed number and colours the whole string: positive
     * values use the above-average colour, zero and negative values the below-average colour.
     */
    private Spannable colorize(String formatString, double value, int numberOfDecimals) {
        Spannable str;
        try {
            String number = Formatter.formatNumber(value, numberOfDecimals);
            String res;
            // Zero also gets a "+" prefix, so it shows as "+0" even though it is coloured like a
            // decrease.
            if (value >= 0) {
                res = String.format(formatString, "+" + number);
            } else {
                res = String.format(formatString, number);
            }
            
            str = new SpannableString(res);
            if (value > 0.0) {
                ForegroundColorSpan color = new ForegroundColorSpan(context.getResources().getColor(R.color.graph_above_avg));
                str.setSpan(color, 0, res.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                ForegroundColorSpan color = new ForegroundColorSpan(context.getResources().getColor(R.color.graph_below_avg));
                str.setSpan(color, 0, res.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        } catch (NumberFormatException ex) {
            // A formatting failure yields an empty span, so the row shows the base text without a
            // percentage.
            str = new SpannableString("");
        }
        return str;
    }

	/**
	 * Asks the model for one YEAR-grouped value over the LAST_YEAR period ending at the start of
	 * the following year, and returns only the first element of the result.
	 */
	public double getYearlyUsage(int year) {

		// Create end date of calendar year to calculate year period
		Calendar nextYear = new GregorianCalendar(year + 1, Calendar.JANUARY, 1, 0, 0);
        // GregorianCalendar's constructor leaves milliseconds at the current time's value, so they
        // are cleared to make the end instant exactly 1 January of year+1 at 00:00:00.000.
        nextYear.set(Calendar.MILLISECOND, 0);

		double[] list = model.getUsage(nextYear.getTime(), DataGroup.YEAR, DataPeriod.LAST_YEAR, true);

		return list[0];
	}

	/**
	 * Hold our format layout information
	 */
	static class RowHolder {
		/**
		 * Child rows fill item and the four child views; group rows fill only the three header
		 * fields. item lets click handlers recover the Reading from a row's tag.
		 */
		Reading item;
		TextView date;
		TextView reading;
		TextView difference;
		TextView comment;
		TextView yearField;
		TextView differenceField;
		TextView usageField;
	}

}
