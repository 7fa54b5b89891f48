/*
 * Manages one meter's graph page and keeps its graph in step with three spinners: data grouping,
 * time period and usage versus cost. After the view exists, onActivityCreated installs a
 * placeholder model, and setModel later loads the real one. setModel restores this meter's saved
 * choices from PersistentState, rebuilds each spinner and then picks a display strategy that turns
 * the same model into usage or cost, either per group or per day. Each spinner's listener is
 * attached one handler cycle late, saves the new choice under the meter id and redraws through
 * updateGraph. Two of the listeners may instead move the other spinner when a grouping and period
 * don't fit together.
 */
package dk.beltavel.meterreadings.gui.measurements.meters;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import dk.beltavel.meterreadings.PersistentState;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.measurements.NewShowReadingsActivity;
import dk.beltavel.meterreadings.gui.measurements.graphtypes.CostDisplayStrategy;
import dk.beltavel.meterreadings.gui.measurements.graphtypes.CostPrDayDisplayStrategy;
import dk.beltavel.meterreadings.gui.measurements.graphtypes.GroupUsageDisplayStrategy;
import dk.beltavel.meterreadings.gui.measurements.graphtypes.GroupUsagePrDayDisplayStrategy;
import dk.beltavel.meterreadings.gui.measurements.graphtypes.ReadingsDisplayStrategy;
import dk.beltavel.meterreadings.model.CompositeReadingsModel;
import dk.beltavel.meterreadings.model.DataGroup;
import dk.beltavel.meterreadings.model.DataPeriod;
import dk.beltavel.meterreadings.model.GraphType;
import dk.beltavel.meterreadings.model.ReadingsModel;
import dk.beltavel.meterreadings.model.SimpleReadingType;
import dk.beltavel.meterreadings.model.StandardReadingsModel;
import dk.beltavel.meterreadings.ui.widget.IntelligentGraphView;
import dk.beltavel.meterreadings.utils.Formatter;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Abstract class managing displaying data for a meter.
 * 
 *   Implementations need to display a {@link IntelligentGraphView} with the correct graph style (determined by the {@link ReadingsDisplayStrategy}),
 *   and have data filtering options (determined by {@link #showDataAsUsagePrDay}, {@link #showLastPartialGroup}, {@link #dataPeriod}, {@link DataType})
 */
public abstract class AbstractMeterFragment extends BaseMeterFragment {

	/**
	 * Enum telling whether we display cost or usage.
	 */
	public enum DataType {
		COST,
		USAGE;
		
		/**
		 * Matches the exact, case-sensitive enum names "COST" and "USAGE", as produced by
		 * toString; any other text, including null, gives null.
		 */
		public static DataType fromString(String type) {
			for (DataType d : DataType.values()) {
				if (d.toString().equals(type)) {
					return d;
				}
			}
			return null;
		}
	}
	
	/**
	 * Helper class needed for populating the Spinner options
	 */
	class SpinnerGroupHolder {
		public SpinnerGroupHolder(String longValue, String shortValue, DataGroup group) {
			this.longValue = longValue;
			this.shortValue = shortValue;
			this.group = group;
		}
		public String longValue;
		public String shortValue;
		public DataGroup group;
	}
	
	/**
	 * Helper class needed for populating the Spinner options
	 */
	class SpinnerTypeHolder {
		public SpinnerTypeHolder(String value, DataType type) {
			this.value = value;
			this.dataType = type;
		}
		public String value;
		public DataType dataType;
	}
	
	/**
	 * The model that populates the {@link #graphView}
	 */
	public ReadingsModel model;
	/**
	 * Reference date handed to the graph: the current time at first, then the stop of the model's
	 * last period once setModel gets a model with periods.
	 */
	public Date date;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
	 * runnables posted by the spinner setup methods run on that same thread.
	 */
	Handler handler = new Handler();
	
	/**
	 * Set only once the matching set...Selectors method has run; the group and period listeners
	 * call each other's spinner, so both must be set up before either listener fires.
	 */
	private Spinner groupsSpinner;
	private Spinner periodsSpinner;
	private Spinner typeSpinner;
	
	/**
	 * Root view of this fragment holding the graph and its selectors.
	 */
	public View flipperView;

	/**
	 * Variables describing what specific data is displayed
	 */
	public boolean showLastPartialGroup = true;
	/**
	 * Kept in step with the pr_day_label visibility by setShowDataAsUsagePrDay, which
	 * setInitialDisplayStrategy calls.
	 */
	public boolean showDataAsUsagePrDay = false;
	/**
	 * Defaults used until updateDataSelectors replaces them with the values saved for the model's
	 * meter.
	 */
	public DataGroup dataGroup = DataGroup.MONTH;
	public DataPeriod dataPeriod = DataPeriod.LAST_YEAR;
	/**
	 * Private so that changes go through setDataType, which also copies the value to the host
	 * activity.
	 */
	private DataType dataType = DataType.USAGE;
	
	/**
	 * Strategy used to determine how the actual data is displayed.
	 */
	private ReadingsDisplayStrategy displayStrategy;
	
	/**
	 * The view responsible for displaying the actual data.
	 */
	public IntelligentGraphView graphView;
	/**
	 * Both of these are hidden while the graph loads and shown again when it stops, through the
	 * listener set in addGraphPage.
	 */
	private View header;
	private View graphLoader; 
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A placeholder model lets addGraphPage and the strategy's init run before any real data
		// is given through setModel.
		model = StandardReadingsModel.PLACEHOLDER;
		date = Calendar.getInstance().getTime();
		// Needs getView to be non-null, so it can only run once the fragment's view has been
		// created.
		initViews(); 
	}
	
	public void setModel(ReadingsModel model) {
		this.model = model;
		
		// set dates, show last data after entering data
		if (model.getPeriods().size() > 0) {
			// The end of the last period becomes the reference date, so the graph opens on the
			// newest data.
			this.date = new Date(model.getLastPeriod().getStop());	
		}
		// Saved choices must be loaded first: the spinners take their starting index from them,
		// and the display strategy depends on dataType.
		updateDataSelectors();
		setGroupSelectors();
		setPeriodSelectors();
		setTypeSelectors();
		setLastReadingSection();
		// Runs after updateDataSelectors because the chosen strategy and the per-day flag depend
		// on the restored dataType.
		setInitialDisplayStrategy();
		graphView.setModel(date, model, dataGroup, dataPeriod, dataType, showLastPartialGroup, showDataAsUsagePrDay);
	}
	
	/**
	 * Sets up the graph views and the display strategy.
	 */
	public void initViews() {
		// addGraphPage assigns graphView, which the strategy's init expects to be ready.
		addGraphPage();
		setInitialDisplayStrategy();
		displayStrategy.init(this);
	} 
	
	public void updateDataSelectors() {
		// With no model or no meter type there is no meter id, so the defaults or earlier values
		// stay.
		if (model != null && model.getType() != null) {
			int meterId = model.getType().getId();
			dataGroup = PersistentState.getSelectedGroupForMeter(meterId);
			dataPeriod = PersistentState.getSelectedPeriodForMeter(meterId);
			// Goes through setDataType, so the host activity also gets the restored type.
			setDataType (PersistentState.getDataType(meterId));
		}
	}
	
	/**
	 * Finds and initializes the graph, its header and loading indicator.
	 */
	private void addGraphPage() {
		// The root view holds the graph together with the spinners, labels and last-reading fields
		// that the other methods look up by id.
		flipperView = this.getView();
		header = flipperView.findViewById(R.id.graph_headers);
		graphView = (IntelligentGraphView)flipperView.findViewById(R.id.readings_graph_bar);
		graphLoader = flipperView.findViewById(R.id.graph_loader);
		
		// Swaps the graph and its header for the loader while data loads; INVISIBLE rather than
		// GONE keeps the graph's space in the layout.
		graphView.setDataLoadingListener(new IntelligentGraphView.DataLoadingListener() {
			@Override
			public void loadingStopped() {
				graphView.setVisibility(View.VISIBLE);
				graphLoader.setVisibility(View.GONE);
				header.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void loadingStarted() {
				graphView.setVisibility(View.INVISIBLE);
				graphLoader.setVisibility(View.VISIBLE);
				header.setVisibility(View.INVISIBLE);
			}
		});
		graphView.setFragment(this);
		// Runs with the placeholder model from onActivityCreated; setModel makes the same call
		// again later with real data.
		graphView.setModel(date, model, dataGroup, dataPeriod, dataType, showLastPartialGroup, showDataAsUsagePrDay);
		setLastReadingSection();
	}
	
	private void setLastReadingSection() {
		// The local named date hides the date field inside this method.
		TextView lastReading = (TextView)flipperView.findViewById(R.id.last_reading);
		TextView date = (TextView)flipperView.findViewById(R.id.date);
	    float readingValue= 0;
	    // With no last reading, 0 and the timestamp -1 are formatted and shown.
	    long timestamp = -1;
	    if (model != null) { 
	    	if (model.getLastReading() != null) {
			    readingValue = model.getLastReading().getReading();
			    timestamp = model.getLastReading().getNormalizedTimestamp();
			}    
	 
			lastReading.setText(Formatter.formatReading(readingValue, model.getUnit(), model.getMaxDecimalCount()));
	    } else {
	    	// Only a missing model gives "-"; a model with no readings shows a formatted zero
	    	// instead.
	    	lastReading.setText("-");
	    }
		date.setText(Formatter.formatDateAndTime(timestamp));
	}
		
	/**
	 * Alter the graph to show title and highlighted bar based on the selected data.
	 */
	public void setSelectedGroup(Date date, DataGroup group) {
		// Nothing happens if no strategy has been set yet; after initViews one always exists.
		if (displayStrategy != null) {
			displayStrategy.setSelectedGroup(flipperView, group, date);
		}
	}
	
	/**
	 * Determines the display strategy to use based on what the user preferred in the Settings
	 */
	private void setInitialDisplayStrategy() {
		// Local default that keeps partial groups shown unless the hide-incomplete setting is on.
		boolean showLastPartialGroup = true;
		// Picks one of four strategies from the graph-type setting and the current dataType. For
		// example, DATA_PR_DAY with COST gives CostPrDayDisplayStrategy and turns the per-day
		// label on.
		if (PersistentState.getGraphType().equals(GraphType.DATA_PR_DAY)) {
			if (dataType == DataType.USAGE) {
				displayStrategy = new GroupUsagePrDayDisplayStrategy(this);
			} else { // DataType.COST
				displayStrategy = new CostPrDayDisplayStrategy(this);
			}
			setShowDataAsUsagePrDay(true);
			
		} else { 
			if (dataType == DataType.USAGE) {
				displayStrategy = new GroupUsageDisplayStrategy(this);
			} else { // DataType.COST
				displayStrategy = new CostDisplayStrategy(this);
			}
			setShowDataAsUsagePrDay(false);
		}

		// Setup displaying incomplete data
		this.showLastPartialGroup = PersistentState.hideIncompleteDataGroups() ? false : showLastPartialGroup;
		// Every strategy swap re-runs init, so the new strategy computes its view transformations
		// against the current model and graph.
		displayStrategy.init(this);
	}

	public void showDefaultGroup() {
		Calendar cal = new GregorianCalendar();
		if (model.getLastPeriod() != null) {
			// Stepping back 1 ms puts the time inside the last period. For a stop at midnight on
			// the first of a month, this selects the month just ended instead of the next one.
			// With no last period, the current time is used.
			cal.setTimeInMillis(model.getLastPeriod().getStop() - 1); // Compensate to get the correct month shown at the edge of an entire month	
		}
		setSelectedGroup(cal.getTime(), dataGroup);		
	}
	
	public void setShowDataAsUsagePrDay(boolean showAsPrDay) {
		showDataAsUsagePrDay = showAsPrDay;
		// flipperView is null before addGraphPage has run; in that case only the flag is stored.
		if (flipperView != null) {
			if (showAsPrDay) {
				flipperView.findViewById(R.id.pr_day_label).setVisibility(View.VISIBLE);
			} else {
				flipperView.findViewById(R.id.pr_day_label).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Calculates how many decimals the numbers should be formatted with.
	 */
	public int getNumberOfDecimals(ReadingsModel model, DataGroup group, boolean shownAsUsagePrDay, boolean isAverage, boolean showAsCost) {
		// The result is 0 when there is no model or meter type. isAverage does not affect the
		// result.
		int numberOfDecimals = 0;
		
		if (model != null && model.getType() != null) {
			SimpleReadingType.Interval interval = model.getType().getInterval();
			
			// Cost always uses 2 decimals, whatever the meter interval or the grouping.
			if (showAsCost) {
				// Cost are always rounded to the nearest cent
				numberOfDecimals = 2;
			
			} else /* Showing usage*/ {
				// Composite meters have one more decimal
				numberOfDecimals = (model instanceof CompositeReadingsModel) ? 1: 0;
				
				// Adds to the composite base of 0 or 1, with more decimals when readings are
				// spread across finer slots. For example, a composite model on a MONTHLY meter
				// with maxDecimalCount 2, shown per day, gives 1 + 2 + 2 = 5. A plain DAILY meter
				// with maxDecimalCount 1 gives 0 + 1 + 1 = 2.
				switch (interval) {
					case DAILY: 
						numberOfDecimals += model.getMaxDecimalCount() + 1;
						break;
						
					case WEEKLY:
						// Per-day values, or DAY grouping on a weekly meter, get two extra
						// decimals; other groupings get one.
						if (shownAsUsagePrDay || group == DataGroup.DAY) {
							numberOfDecimals += model.getMaxDecimalCount() + 2;
						} else {
							numberOfDecimals += model.getMaxDecimalCount() + 1;
						}
						break;
		
					case MONTHLY:
						// Values spread over single days need an extra decimal
						if (shownAsUsagePrDay || group == DataGroup.DAY) {
							numberOfDecimals += model.getMaxDecimalCount() + 2;
						} else {
							numberOfDecimals += model.getMaxDecimalCount() + 1;
						}
						break;
					default:
						// Any other interval uses the model's own maximum decimal count plus the
						// composite offset, with no extra decimal.
						numberOfDecimals += model.getMaxDecimalCount();
				}
			}
		}
		return numberOfDecimals;
	}
	
	private void updateGraph() {
		// Redraws from the current field values; the model itself is not changed here, only the
		// view over it.
		graphView.changeGraph(date, dataGroup, dataPeriod, dataType, showLastPartialGroup, showDataAsUsagePrDay);
	}
	
	private void setDataType(DataType dataType) {
		// The host activity must be a NewShowReadingsActivity, otherwise the cast on the next line
		// fails.
		this.dataType = dataType;
		((NewShowReadingsActivity) getActivity()).dataType = dataType;
	}
	
	public DataType getDataType() {
		return dataType;
	}
	
	/**
	 * Setup the DataGroup spinner.
	 */
	public void setGroupSelectors() {
		// Does nothing before the root view is known; the same holds for the period and type
		// selectors.
		if (flipperView != null) {
			groupsSpinner = (Spinner)flipperView.findViewById(R.id.group_spinner);
			Context ctx = flipperView.getContext();
				
			/**
			 * Creates the spinner adapter and adding our data
			 */		
			GroupAdapter adapter = new GroupAdapter(ctx);	
			adapter.addItem(ctx.getString(R.string.graph_header_daily), ctx.getString(R.string.datagroup_button_day), DataGroup.DAY);
			adapter.addItem(ctx.getString(R.string.graph_header_weekly), ctx.getString(R.string.datagroup_button_week), DataGroup.WEEK);
			adapter.addItem(ctx.getString(R.string.graph_header_monthly), ctx.getString(R.string.datagroup_button_month), DataGroup.MONTH);
			adapter.addItem(ctx.getString(R.string.graph_header_quarterly), ctx.getString(R.string.datagroup_button_quarter), DataGroup.QUARTER);
			adapter.addItem(ctx.getString(R.string.graph_header_yearly), ctx.getString(R.string.datagroup_button_year), DataGroup.YEAR);
			
			groupsSpinner.setAdapter(adapter);
			
			/**
			 * Setting initial selection in the spinner
			 */
			int selectedMeterId;
			// Choices made with no meter type are saved under id -1.
			if (model != null && model.getType() != null) {
				selectedMeterId = model.getType().getId();
			} else {
				selectedMeterId = -1;
			}
					
			int index = 0;
			// These indexes must match the order in which the items are added above: DAY, WEEK,
			// MONTH, QUARTER, YEAR.
			switch (dataGroup) {
				case DAY: index=0; break;
				case WEEK: index=1; break;
				case MONTH: index=2; break;
				case QUARTER: index=3; break;
				case YEAR: index=4; break;
			}
			
			groupsSpinner.setOnItemSelectedListener(null); // Ensures we do not trigger this lister initially
			groupsSpinner.setSelection(index);
			
			/**
			 * The listener is set on the next cycle of the handler, so the initial selection doesn't trigger it.
			 */
			final int meterId = selectedMeterId;
			handler.post(new Runnable() {
					public void run() {
					groupsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							// The holder comes from the adapter at the chosen position, so the
							// adapter's order decides which group is picked.
							SpinnerGroupHolder holder = (SpinnerGroupHolder)groupsSpinner.getItemAtPosition(position);
							dataGroup = holder.group;
							PersistentState.setSelecterGroupForMeter(meterId, dataGroup);
							
							// Quarter and Year can't be shown if time period is too small
							if (dataGroup == DataGroup.QUARTER && dataPeriod == DataPeriod.LAST_MONTH) {
								// Index 1 is LAST_YEAR. Changing the period fires the period
								// listener, which redraws, so this listener returns without
								// calling updateGraph.
								periodsSpinner.setSelection(1);
								return;
							} else if (dataGroup == DataGroup.YEAR && dataPeriod != DataPeriod.ALL) {
								// Index 0 is ALL, the only period allowed with YEAR grouping; the
								// period listener then redraws.
								periodsSpinner.setSelection(0);
								return;
							}
							
							// Reached only when the grouping and period fit together, so each
							// change gives exactly one redraw.
							updateGraph();
						}
		
						public void onNothingSelected(AdapterView<?> parent) { }
					});
				}
			});
		}
	}
	
	/**
	 * Setup the {@link DataPeriod} spinner.
	 */
	public void setPeriodSelectors() {
		if (flipperView != null) {
			periodsSpinner = (Spinner)flipperView.findViewById(R.id.period_spinner);
			Context ctx = flipperView.getContext();
			
			/**
			 * Creates the spinner adapter and adding our data
			 */
			PeriodAdapter adapter = new PeriodAdapter(ctx);
			// The order ALL, LAST_YEAR, LAST_MONTH is what gives the indexes used below and the
			// indexes the group listener picks.
			adapter.addItem(ctx.getString(R.string.period_all), ctx.getString(R.string.period_all), DataPeriod.ALL);
			adapter.addItem(ctx.getString(R.string.period_last_year), ctx.getString(R.string.period_last_year_short), DataPeriod.LAST_YEAR);
			adapter.addItem(ctx.getString(R.string.period_last_month), ctx.getString(R.string.period_last_month_short), DataPeriod.LAST_MONTH);
			periodsSpinner.setAdapter(adapter);
			
			/**
			 * Setting initial selection in the spinner
			 */
			int selectedMeterId;
			if (model != null && model.getType() != null) {
				selectedMeterId = model.getType().getId();
			} else {
				selectedMeterId = -1;
			}
			
			int index = 0;
			switch (dataPeriod) {
				case ALL: index=0; break;
				case LAST_YEAR: index=1; break;
				case LAST_MONTH: index=2; break;
				// CURRENT_MONTH and CURRENT_YEAR have no item in this spinner, so they open on ALL
				// at index 0.
				case CURRENT_MONTH: index=0; break;
				case CURRENT_YEAR : index=0; break;
			}
						
			periodsSpinner.setOnItemSelectedListener(null); // Ensures we do not trigger this lister initially
			periodsSpinner.setSelection(index);
			
			/**
			 * The listener is set on the next cycle of the handler, so the initial selection doesn't trigger it.
			 */
			final int meterId = selectedMeterId;
			handler.post(new Runnable() {
				public void run() {
					periodsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							// The period adapter holds SpinnerHolder items, not SpinnerGroupHolder
							// items, so this cast differs from the group spinner's.
							SpinnerHolder holder = (SpinnerHolder)periodsSpinner.getItemAtPosition(position);
							dataPeriod = holder.period;
							PersistentState.setSelectedPeriodForMeter(meterId, dataPeriod);
							
							// Quarter and Year can't be shown if time period is too small
							if (dataPeriod == DataPeriod.LAST_MONTH) {
								// LAST_MONTH allows only DAY or WEEK grouping. For any other
								// grouping the group spinner is moved, and its listener then saves
								// the group and redraws.
								if (dataGroup == DataGroup.QUARTER || dataGroup == DataGroup.YEAR || dataGroup == DataGroup.MONTH) {
									// Index 1 is WEEK.
									groupsSpinner.setSelection(1);
									return;
								}
							} else if (dataPeriod == DataPeriod.LAST_YEAR) {
								if (dataGroup == DataGroup.YEAR) {
									// Index 3 is QUARTER, the coarsest grouping kept for
									// LAST_YEAR.
									groupsSpinner.setSelection(3);
									return;
								}
							}
							
							// Redraws only when the group spinner was left alone; otherwise its
							// listener does the redraw.
							updateGraph();
						}

						public void onNothingSelected(AdapterView<?> parent) { }
					});
				}
			});
		}
	}

	/**
	 * Initialize the Type selector.
	 */
	public void setTypeSelectors() {
		if (flipperView != null) {
			typeSpinner = (Spinner)flipperView.findViewById(R.id.type_spinner);
			Context ctx = flipperView.getContext();
	
			/**
			 * Creates the spinner adapter and adding our data
			 */
			TypeAdapter adapter = new TypeAdapter(ctx);
			// These fallbacks are used only when the model has no meter type: "-" for usage and
			// the default locale's currency symbol for cost.
			String unit = "-";
			if (model != null && model.getType() != null) {
				unit = model.getType().getUnit();
			}
			// When there is a meter type, its own currency replaces the locale symbol.
			String costUnit = DecimalFormatSymbols.getInstance().getCurrencySymbol();
			if (model != null && model.getType() != null) {
				costUnit = model.getType().getCurrency();
			}
			
			adapter.addItem(unit, DataType.USAGE);
			adapter.addItem(costUnit, DataType.COST);
			typeSpinner.setAdapter(adapter);
						
			/**
			 * Setting initial selection in the spinner
			 */
			int selectedMeterId;
			if (model != null && model.getType() != null) {
				selectedMeterId = model.getType().getId();
			} else {
				selectedMeterId = -1;
			}
						
			int index = 0;
			if (dataType == DataType.COST) {
				index = 1;
			}
						
			typeSpinner.setOnItemSelectedListener(null); // Ensures we do not trigger this lister initially
			typeSpinner.setSelection(index);
			
			/**
			 * The listener is set on the next cycle of the handler, so the initial selection doesn't trigger it.
			 */
			final int meterId = selectedMeterId;
			handler.post(new Runnable() {
				public void run() {
					typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							SpinnerTypeHolder holder = (SpinnerTypeHolder)typeSpinner.getItemAtPosition(position);
							// setDataType also copies the type to the host activity; the persisted
							// value is read back from the field it set.
							setDataType(holder.dataType);
							PersistentState.setDataType(meterId, dataType);
							// The strategy depends on dataType, so it is rebuilt before the
							// redraw; this may also switch the per-day flag.
							setInitialDisplayStrategy();
							updateGraph();
						}

						public void onNothingSelected(AdapterView<?> parent) { }
					});
				}
			});
		}
	}

	/** Helper adapter class needed by the data group spinner. */
	private class GroupAdapter extends BaseAdapter {
		/**
		 * Items are only added during spinner setup, which is why position can serve as a stable
		 * item id.
		 */
		private List<SpinnerGroupHolder> values = new ArrayList<SpinnerGroupHolder>();
		private LayoutInflater inflater;
		
		public GroupAdapter(Context ctx) {
			inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void addItem(String longValue, String shortValue, DataGroup group) {
			SpinnerGroupHolder holder =  new SpinnerGroupHolder(longValue, shortValue, group);
			values.add(holder);
		}
		
		@Override
		public int getCount() {
			return values.size();
		}
		
		@Override
		public Object getItem(int position) {
			return values.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused when the spinner passes back a convertView; the cast below expects
			// each row's root to be a TextView.
			final View row;
		    if (convertView == null) {
		      row = inflater.inflate(R.layout.spinner_prompt, parent, false);
		    } else {
		      row = convertView;
		    }
		    final TextView text = (TextView) row;
		    // The collapsed spinner shows the long label here, unlike the period spinner, which
		    // shows its short label.
		    text.setText(values.get(position).longValue);
		    return row;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			final View row;
		    if (convertView == null) {
		      row = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
		    } else {
		      row = convertView;
		    }
		    final TextView text = (TextView) row;
		    text.setText(values.get(position).longValue);
		    return row;
		}
	}
	
	/** Helper class needed for populating the Data Period spinner. */
	class SpinnerHolder {
		public SpinnerHolder(String longValue, String shortValue, DataPeriod period) {
			this.longValue = longValue;
			this.shortValue = shortValue;
			this.period = period;
		}
		public String longValue;
		public String shortValue;
		public DataPeriod period;
	}
	
	/** Helper adapter class needed by the Data Period spinner. */
	private class PeriodAdapter implements SpinnerAdapter {
		/**
		 * Implements SpinnerAdapter directly, so each method, including the observer hooks, is
		 * written out here.
		 */
		private List<SpinnerHolder> values = new ArrayList<SpinnerHolder>();
		private LayoutInflater inflater;
		
		public PeriodAdapter(Context ctx) {
			inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void addItem(String longValue, String shortValue, DataPeriod period) {
			SpinnerHolder holder =  new SpinnerHolder(longValue, shortValue, period);
			values.add(holder);
		}
		
		@Override
		public int getCount() {
			return values.size();
		}
		
		@Override
		public Object getItem(int position) {
			return values.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return 0;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public boolean isEmpty() {
			return false;
		}
		
		@Override
		public void registerDataSetObserver(DataSetObserver observerr) {
			
		}
		
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View row;
		    if (convertView == null) {
		      row = inflater.inflate(R.layout.spinner_prompt, parent, false);
		    } else {
		      row = convertView;
		    }
		    final TextView text = (TextView) row;
		    // The collapsed spinner shows the short label, while the drop-down list below shows
		    // the long one.
		    text.setText(values.get(position).shortValue);
		    return row;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			final View row;
		    if (convertView == null) {
		      row = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
		    } else {
		      row = convertView;
		    }
		    final TextView text = (TextView) row;
		    text.setText(values.get(position).longValue);
		    return row;
		}
	}

	/** Helper adapter class needed by the MeterType spinner. */
	private class TypeAdapter extends BaseAdapter {
		private List<SpinnerTypeHolder> values = new ArrayList<SpinnerTypeHolder>();
		private LayoutInflater inflater;
		
		public TypeAdapter(Context ctx) {
			inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void addItem(String value, DataType type) {
			SpinnerTypeHolder holder =  new SpinnerTypeHolder(value, type);
			values.add(holder);
		}
		
		@Override
		public int getCount() {
			return values.size();
		}
		
		@Override
		public Object getItem(int position) {
			return values.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View row;
		    if (convertView == null) {
		      row = inflater.inflate(R.layout.spinner_prompt, parent, false);
		    } else {
		      row = convertView;
		    }
		    final TextView text = (TextView) row;
		    // The same text, the usage unit or the currency, is shown both collapsed and in the
		    // drop-down.
		    text.setText(values.get(position).value);
		    return row;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			final View row;
		    if (convertView == null) {
		      row = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
		    } else {
		      row = convertView;
		    }
		    final TextView text = (TextView) row;
		    text.setText(values.get(position).value);
		    return row;
		}
	}

}
