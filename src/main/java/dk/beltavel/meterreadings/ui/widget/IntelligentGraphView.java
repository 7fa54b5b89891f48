/*
 * Shows a meter's usage up to a chosen date next to the same span one year earlier. setModel
 * starts a background AsyncTask that fills both series and picks a drawing delegate: bars for few
 * columns, a line graph when the series is longer than a per-group limit. onPostExecute then calls
 * notifyModelUpdated for the y labels and the average, restores the remembered selection and
 * reports it to the parent fragment. onDraw renders the static layers once into a bitmap cache,
 * which a new load or a size change clears, and draws the selection layers around it on every
 * frame. While a load runs nothing is drawn, and a listener hears when loading starts and stops.
 */
package dk.beltavel.meterreadings.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.measurements.meters.AbstractMeterFragment;
import dk.beltavel.meterreadings.model.DataGroup;
import dk.beltavel.meterreadings.model.DataPeriod;
import dk.beltavel.meterreadings.model.Period;
import dk.beltavel.meterreadings.model.ReadingsModel;
import dk.beltavel.meterreadings.model.StandardReadingsModel;
import dk.beltavel.meterreadings.ui.widget.graph.BarGraphDelegate;
import dk.beltavel.meterreadings.ui.widget.graph.GraphDelegate;
import dk.beltavel.meterreadings.ui.widget.graph.SimpleLineGraphDelegate;
import dk.beltavel.meterreadings.utils.Formatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Graph view that holds the graph data, loads it in the background and 
 * delegates the actual drawing to a GraphDelegate.
 */
public class IntelligentGraphView extends View {

	private Context context;

	/**
	 * Replaced by the background task on every load; init sets a bar delegate so resize and touch
	 * calls have a target before any data arrives.
	 */
	GraphDelegate drawDelegate;
	
	private boolean acceptInput = false;
	private float touchX;
	private float touchY;

	private Paint textPaint;
	
	private AbstractMeterFragment.DataType dataType; //e.g. COST
	private ReadingsModel model;
	private boolean showLastPartialGroup; //whether to include an incomplete last group
	private DataGroup group;
	private DataPeriod period;
	private boolean showDataAsDataPrDay;
	private Date lastDate;
	private Date lastShownDate; //end of the last group shown
	private AbstractMeterFragment parentFragment;

	Calendar calendar = new GregorianCalendar();

	/**
	 * Set only in onSizeChanged, so they stay 0 until the first layout; the loader passes them to
	 * the delegate's resize.
	 */
	private int WIDTH;
	private int HEIGHT;
	
	double pixelsPrUnit = 1.0;
	String[] xLabels = new String[0];
	/**
	 * Count includes the label at zero, so the step divides the maximum by noYLabels-1 gaps: 4
	 * gaps for 5 labels.
	 */
	int noYLabels = 5;
	String[] yLabels = new String[0];
	double[] yValues = new double[0];
	double[] currentYearData = new double[0];
	double[] lastYearData = new double[0];
	/**
	 * Selected index per group and period key, kept across loads so that returning to a
	 * combination restores its selection.
	 */
	HashMap<String, Integer> defaultIndexMap = new HashMap<String, Integer>();
	/**
	 * Cancelled when setModel starts a newer load.
	 */
	private AsyncTask<Void, Void, Void> currentLoader = null;
	/**
	 * Reset to 0 in setModel and recomputed from both series in notifyModelUpdated.
	 */
	double minValue;
	double maxValue;
	double avgValue;
	double realMin; //lowest value on the Y axis

	/**
	 * While true, onDraw returns before drawing anything.
	 */
	private boolean isLoading = false;
	
	//Bitmaps for cached graphs that are used whenever no switch to 
	//some other date occurs. 
	Bitmap graphCache = null;
	Paint cachePaint = new Paint();
	
	DataLoadingListener listener; //notify whenever loading data starts and stops. 
	
	public interface DataLoadingListener {
		public void loadingStarted();
		public void loadingStopped();
	}

	public IntelligentGraphView(Context context) {
		super(context);
		init(context);
	}

	public IntelligentGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public IntelligentGraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Starts with a bar delegate and builds the bold, anti-aliased paint used for the no-data
	 * text.
	 */
	private void init(Context context) {
		this.context = context;
		
		drawDelegate = new BarGraphDelegate(context, this);
				
		textPaint = new Paint();
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_label_size));
		textPaint.setPathEffect(null);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		textPaint.setColor(getResources().getColor(R.color.main_text_color));
		textPaint.setStrokeWidth(2);
		textPaint.setAntiAlias(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
    	this.WIDTH = w;
    	this.HEIGHT = h;
    	// The cached graph has the old size; it is drawn again at the new one.
    	this.graphCache = null;
    	
    	if (drawDelegate != null) {
    		// Column count is the longer of the two series; yLabels are the ones from the latest
    		// notifyModelUpdated.
    		drawDelegate.resize(w, h, Math.max(currentYearData.length, lastYearData.length), yLabels);
    	}        	
    	}
    
    /**
     * Always consumes the event. A down inside the view starts tracking, moves update the
     * delegate's touch point and an up ends tracking.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

    	// Requested on any move, so a scrolling parent stops intercepting and the drag stays with
    	// the graph.
    	if (event.getAction() == MotionEvent.ACTION_MOVE && getParent() != null) {
    		//When there is a possibility of scrolling, disable this.
    		getParent().requestDisallowInterceptTouchEvent(true);
    	}
    	
		switch (event.getAction()) {
			case (MotionEvent.ACTION_DOWN): {
				//Ignore this event if it is outside the bounding box. Check position.
				int[] loc = new int[2];
				getLocationOnScreen(loc);
				// Only the vertical extent is checked, using screen coordinates; a down outside it
				// is consumed without setting acceptInput.
				if (event.getRawY() < loc[1] || event.getRawY() > loc[1] + getHeight()) {
                    return true;
                }
				
				touchX = event.getX();
				touchY = event.getY();
				if (drawDelegate != null) {
					drawDelegate.setTouchInput(touchX, touchY, currentYearData);
				}
	    		acceptInput = true;
	    		invalidate();
				break;
			}

			case (MotionEvent.ACTION_MOVE): 
				if (acceptInput) {
					touchX = event.getX();
					touchY = event.getY();
					if (drawDelegate != null) {
						drawDelegate.setTouchInput(touchX, touchY, currentYearData);
					}
	    			invalidate();
				}
	    		break;
			case (MotionEvent.ACTION_UP):
				if (acceptInput) {
					// Touch position goes back to 0,0 and tracking stops; the delegate's touch
					// input is not updated here.
					touchX = 0;
					touchY = 0;
					acceptInput = false;
	    			invalidate();
				}
	    		break;
	    }
		return true;
	}

	public void init() {

	}
	
	/**
	 * Reloads with the model already held, since setModel gets this.model back.
	 */
	public void changeGraph(Date to, DataGroup group, DataPeriod period,
			AbstractMeterFragment.DataType dataType,
			boolean showPartialMonth, 
			boolean showDataAsDataPrDay) {
		setModel(to, model, group, period, dataType, showPartialMonth, showDataAsDataPrDay);
	}

	/**
	 * Needs setFragment first whenever the model is non-null, because notifyModelUpdated asks the
	 * parent fragment for its decimal count. Results arrive later on the UI thread in
	 * onPostExecute.
	 */
	public void setModel(final Date to, final ReadingsModel model, final DataGroup group, final DataPeriod period, final AbstractMeterFragment.DataType dataType, boolean showPartialMonth, boolean showDataAsDataPrDay) {

		this.model = model;
		this.lastDate = to;
		// With incomplete groups hidden, the last group shown ends where the group holding "to"
		// starts, so labels and selection count back from there.
		Calendar shownEnd = new GregorianCalendar();
		shownEnd.setTime(to);
		this.lastShownDate = showPartialMonth ? to : StandardReadingsModel.setToGroupStartDate(shownEnd, group).getTime();
		this.group = group;
		this.period = period;
		this.dataType = dataType;
		this.showLastPartialGroup = showPartialMonth;
		this.showDataAsDataPrDay = showDataAsDataPrDay;
		this.graphCache = null;
		this.maxValue = 0;
		this.minValue = 0;
		this.avgValue = 0;

		// A cancelled AsyncTask does not run onPostExecute, so a superseded load neither changes
		// the selection nor ends the loading state.
		if (currentLoader != null) {
			currentLoader.cancel(true);
		}
		currentLoader = new AsyncTask<Void, Void, Void> () {

			@Override
			protected Void doInBackground(Void... params) {

				//maximum number of columns per group before a line graph is used instead of bars
				int maxColumns = 0;
				
				// A null model or one with no periods goes to the else branch and yields empty
				// series.
				if (model != null && model.getPeriods().size() > 0) {
					switch (group) {
					case DAY: maxColumns = 8; break;
					case WEEK: maxColumns = 8; break;
					case MONTH: maxColumns = 12; break;
					case QUARTER: maxColumns = 8; break;
					case YEAR: maxColumns = 6; break;
					}
					
					if (showDataAsDataPrDay) {
						currentYearData = model.getUsagePrDay(lastDate, group, period, showPartialMonth);
					} else {
						currentYearData = model.getUsage(lastDate, group, period, showPartialMonth);
					}
					
					// last year
					Calendar cal = new GregorianCalendar();
					// Same end date one year earlier, for the comparison series.
					cal.setTime(lastDate);
					cal.add(Calendar.YEAR, -1);
					if (showDataAsDataPrDay) {
						 lastYearData = model.getUsagePrDay(cal.getTime(), group, period, showPartialMonth);
						 if (lastYearData.length > 0) {
							 // The newest entry of last year's series is replaced by the value of
							 // the whole group holding that date.
							 lastYearData[lastYearData.length-1] = model.getUsagePrDayInGroup(cal.getTime(), group);
						 }
					} else {
						lastYearData = model.getUsage(cal.getTime(), group, period, showPartialMonth);
						if (lastYearData.length > 0) {
							lastYearData[lastYearData.length-1] = model.getUsageInGroup(cal.getTime(), group);
						}
					}
					// Keeps last year's newest entries: 14 values against 12 drop the first 2.
					if (lastYearData.length > currentYearData.length) {
						double[] tmp = new double[currentYearData.length];
						System.arraycopy(lastYearData, lastYearData.length-currentYearData.length, tmp, 0, currentYearData.length);
						lastYearData = tmp;
					}
					// Pads at the front with zeros: 10 values against 12 get 2 leading zeros, so
					// both series end at the same group.
					if (lastYearData.length < currentYearData.length) {
						double[] tmp = new double[currentYearData.length];
						System.arraycopy(lastYearData, 0, tmp, currentYearData.length-lastYearData.length, lastYearData.length);
						lastYearData = tmp;
					}

					//COST
					if (dataType == AbstractMeterFragment.DataType.COST) {
						// Per-day values are priced as DAY groups, totals with the chosen group.
						DataGroup costGroup = showDataAsDataPrDay ? DataGroup.DAY : group;
						currentYearData = model.getCost(currentYearData,  costGroup);
						lastYearData = model.getCost(lastYearData, costGroup);
					}

					// For MONTH, 13 values exceed the limit of 12 and switch to the line delegate.
					if (currentYearData.length > maxColumns) {
						drawDelegate = new SimpleLineGraphDelegate(context, IntelligentGraphView.this);

						ArrayList<Period> periods = model.getPeriods();
						Date start = null;
						if (periods.size() > 0) {
							start = new Date(periods.get(0).getStart());
						}
						Date stop = null;
						if (periods.size() > 0) {
							stop = new Date(periods.get(periods.size()-1).getStop());
						}
						SimpleDateFormat formatter = new SimpleDateFormat("d. MMM yyyy");
						Date startDate = model.getPeriodStartDate(lastDate, period);
						Date endDate = lastDate;
						// Each timestamp is halved before adding, so the sum of two long
						// millisecond values cannot overflow.
						Date middleDate = new Date(to.getTime()/2 + startDate.getTime()/2);
						xLabels = new String[] {formatter.format(startDate), formatter.format(middleDate), formatter.format(endDate)};
					} else {
						drawDelegate = new BarGraphDelegate(context, IntelligentGraphView.this);
						// Labels count back from one millisecond before lastShownDate, so the
						// newest label falls in the last group shown and not the next one.
						xLabels = model.getLabels(new Date(lastShownDate.getTime()-1), Math.max(currentYearData.length,lastYearData.length), group);
					}
					// yLabels here are still those of the previous load; notifyModelUpdated
					// resizes again once new labels exist.
					drawDelegate.resize(WIDTH, HEIGHT, Math.max(currentYearData.length, lastYearData.length), yLabels);
				} else { //TODO handle this!
					drawDelegate = new BarGraphDelegate(context, IntelligentGraphView.this);
					xLabels = new String[0];
					currentYearData = new double[0];
					lastYearData = new double[0];
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				notifyModelUpdated();
				
				int index = 0;
				// The selection is kept per group and period. A combination not seen before, or
				// one whose kept index lies past a now shorter series, selects the newest value.
				String key = getIndexMapKey();
				if (defaultIndexMap.containsKey(key) && defaultIndexMap.get(key) < currentYearData.length) {
					index = defaultIndexMap.get(key);
				} else if (currentYearData.length > 0) {
					index = currentYearData.length-1;
				}
				// setSelectedIndex also stores the index back into defaultIndexMap.
				drawDelegate.setDefaultSelectedIndex(index);
				setSelectedIndex(index);
				
				// notifyModelUpdated has only queued a redraw, which runs after this returns and
				// so sees isLoading false.
				stopLoading();
			}
			
		};
		// Loading is flagged, and the listener told, before the background work begins.
		startLoading();
		currentLoader.execute();
	}

	/**
	 * UI should be updated after new model data has been set. Only applies for
	 * new data.
	 */
	private void notifyModelUpdated() {

		// Calculate min and max values needed for the y axis
		maxValue = Double.MIN_VALUE;
		// Double.MIN_VALUE is the smallest positive double, so maxValue stays above zero; only
		// values above zero can lower minValue, which stays at Double.MAX_VALUE when none exist.
		minValue = Double.MAX_VALUE;
		avgValue = 0;
		if (currentYearData.length > 0) {
			for (int i = 0; i < currentYearData.length; i++) {
				if (currentYearData[i] > maxValue) {
					maxValue = currentYearData[i];
				}
				if (currentYearData[i] < minValue && currentYearData[i] > 0) {
					minValue = currentYearData[i];
				}
				// After the loader's alignment both series have equal length, so each index
				// compares one pair.
				if (i < lastYearData.length) {
					if (lastYearData[i] > maxValue) {
						maxValue = lastYearData[i];
					}
					if (lastYearData[i] < minValue && lastYearData[i] > 0) {
						minValue = lastYearData[i];
					}
				}
			}
		}
		
		// Fetch average value
		int decimals = 0;
		if (model != null) {
			if (showDataAsDataPrDay) {
				avgValue = model.getAverageUsagePrDay(lastDate, group, period, showLastPartialGroup, true);
			} else {
				avgValue = model.getAverageUsage(lastDate, group, period, showLastPartialGroup, true);
			}
			// Decimals combine the model's count and the fragment's; cost always uses 2.
			decimals = model.getMaxDecimalCount() + parentFragment.getNumberOfDecimals(model, group, showDataAsDataPrDay, true, false);

			if (dataType == AbstractMeterFragment.DataType.COST) {
				DataGroup group = showDataAsDataPrDay ? DataGroup.DAY : this.group;
				avgValue = model.getCost(avgValue, group);
				decimals = 2;
			}
		}

		// The average is rounded to those decimals before it is drawn.
		avgValue = Formatter.formatNumberWithDecimals(avgValue, decimals);
		
		// Fewer decimals on the y labels for larger values
		if (maxValue > 8) {
			decimals = 0;
		} else if (8 >= maxValue && maxValue > 2) {
			decimals = 1;
		} else {
			decimals = 2;
		}
		
		//dividing by the number of gaps between the labels
		double yLabelsDiff = getYLabelDifference(maxValue/(noYLabels-1), decimals);
		// Maximum 10 gives 0 decimals and step ceil(2.5) = 3, labels 0 to 12; maximum 5 gives 1
		// decimal and step ceil(12.5)/10 = 1.3, labels 0 to 5.2.
		yLabels = new String[noYLabels];
		yValues = new double[noYLabels];
		for (int i = 0; i < noYLabels; i++) {
			yLabels[i] = Formatter.formatNumber(i*yLabelsDiff, decimals);
			yValues[i] = Formatter.formatNumberWithDecimals(i*yLabelsDiff, decimals);
		}

		// The y axis always starts at zero.
		realMin = 0;

		//force complete reset of graph
		onSizeChanged(WIDTH, HEIGHT, WIDTH, HEIGHT); 
		// The onSizeChanged call just above drops the cache and resizes the delegate with the new
		// labels before pixels per unit are worked out from their values.
		drawDelegate.calculatePixelsPrUnit(currentYearData, yValues, realMin);
		
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (isLoading) {
			return;
		}
		
		// No model or no readings shows the no-data text instead of a graph.
		if ((this.model == null) || (this.model.getReadings().size() == 0)) {
			drawNoData(canvas);
			return; //nothing to draw
		}

		// Built at the view's size on the first draw after a load or resize; holds background
		// lines, data, average line and axes.
		if (graphCache == null) {
			graphCache = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas cacheCanvas = new Canvas(graphCache);

			drawDelegate.drawBackgroundLines(cacheCanvas, yLabels);
			drawDelegate.drawData(cacheCanvas, currentYearData, lastYearData, avgValue, realMin);
			drawDelegate.drawAvgLine(cacheCanvas, avgValue);
			drawDelegate.drawAxis(cacheCanvas, xLabels, yLabels);
		}

		// Selection layers go under and over the cached bitmap on every frame, so touch changes
		// never rebuild the cache.
		drawDelegate.drawBackgroundSelected(canvas, currentYearData, lastYearData, avgValue, realMin);
		canvas.drawBitmap(graphCache, 0, 0, cachePaint);
		drawDelegate.drawForground(canvas, currentYearData, lastYearData, avgValue, realMin);
	}

	private void drawNoData(Canvas canvas) {
		// Draw no data text;
		String text = getResources().getString(R.string.no_data);
		// Centred horizontally; y is the text baseline at half the height.
		float x = (WIDTH / 2) - (textPaint.measureText(text) / 2);
		float y = HEIGHT / 2;
		canvas.drawText(text, x, y, textPaint);
	}

	public void setFragment(AbstractMeterFragment abstractMeterFragment) {
		this.parentFragment = abstractMeterFragment;
	}

	/**
	 * Does nothing, not even storing the index, until a fragment is set; otherwise it sends the
	 * fragment the date of the selected group.
	 */
	public void setSelectedIndex(int index) {
		if (parentFragment != null) {
			// A load with no data does not count as seen, so real data later selects the newest value.
			if (currentYearData.length > 0) defaultIndexMap.put(getIndexMapKey(), index);
			
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(lastShownDate.getTime()-1);
			// goingBack is 0 or negative: the index counted from the newest value. Index 9 of 12
			// with MONTH gives -2, two months before the last instant of the last group shown.
			int goingBack = (currentYearData.length > 0) ? (index-(currentYearData.length-1)) : 0;
			switch(group) {
			case DAY: cal.add(Calendar.DAY_OF_YEAR, goingBack); break;
			case WEEK: cal.add(Calendar.WEEK_OF_YEAR, goingBack); break;
			case MONTH: cal.add(Calendar.MONTH, goingBack); break;
			// A quarter is stepped as three months.
			case QUARTER: cal.add(Calendar.MONTH,  goingBack*3); break;
			case YEAR: cal.add(Calendar.YEAR, goingBack); break;
			}
			Date date = cal.getTime();
			parentFragment.setSelectedGroup(date, group);
		}

	}

	/**
	 * Concatenates the two enum names into the selection key.
	 */
	private String getIndexMapKey() {
		return group.toString()+period.toString();
	}
	
	private void startLoading() {
		isLoading = true;
		if (listener != null) {
			listener.loadingStarted();
		}
	}
	
	private void stopLoading() {
		isLoading = false;
		if (listener != null) {
			listener.loadingStopped();
		}
	}
	
	public double getMaxValue() {
		return maxValue;
	}

	public double getMinValue() {
		return minValue;
	}

	public void setDataLoadingListener(DataLoadingListener listener) {
		this.listener = listener;
		
	}
	
	private double getYLabelDifference(double value, int decimals) {
		if (decimals == 0) {
			return Math.ceil(value);
		} else {
			double manipulator = Math.pow(10, decimals);
			return Math.ceil(value * manipulator) / manipulator;
		}
	}
}
