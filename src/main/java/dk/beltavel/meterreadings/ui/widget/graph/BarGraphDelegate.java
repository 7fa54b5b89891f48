/*
 * Draws a bar chart on an Android Canvas that compares current-year values with last year's, one
 * pair of bars per data point. resize lays out margins, bar widths and point spacing from the view
 * size, the point count and the Y label widths. calculatePixelsPrUnit then turns the value range
 * into a vertical scale; it reads HEIGHT, so it must run after resize and before the draw calls.
 * The draw methods share these fields to paint grid lines, the axis with labels, bars colored
 * against the average, the average line and a highlight on the selected bar, while touch input
 * picks the bar under an X position and reports its index to the graph view.
 */
package dk.beltavel.meterreadings.ui.widget.graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Typeface;

import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.ui.widget.IntelligentGraphView;

public final class BarGraphDelegate extends GraphDelegate {
	
	private Context context;


	/**
	 * Text size in pixels; also used to offset Y labels vertically and to place X labels below
	 * their ticks.
	 */
	private int LABEL_SIZE;
	
	private int HEIGHT;
	private int WIDTH;
	
	/**
	 * Stroke width of the axis path; drawForground uses half of it to keep highlights above the
	 * axis stroke.
	 */
	private int AXIS_HEIGHT = 4;
	/**
	 * Right end of the grid lines and of the xDiff span, set from its own resource and never
	 * changed by resize, unlike xRightMargin, which the axis and average line use.
	 */
	private int RIGHT_MARGIN = 20;
	
	private int BAR_WIDTH = 16;
	private int secondaryBarOffset = 5; // Offset of the second set of bars
	
	/**
	 * Pixel distance between neighbouring data-point centres (xDiff) and between Y label rows
	 * (yDiff), both set by resize.
	 */
	float xDiff;
	float yDiff;	
	float xLeftMargin = 50f;	// Left margin in pixels
	float xRightMargin = 20f;  // Right margin in pixels
	float yTopMargin = 0f; 	// Top margin in pixels
	float yBottomMargin = 40f; // Bottom margin in pixels
	
	int xLeftSpace = 30; // Space between Y axis and first datapoint
	int xRightSpace = 30; // Space after the last datapoint
	int yBottomSpace = 0; // Space between X axis and lowest value
	int yTopSpace = 10;
	
	
	int markerSize = 10; // Height of markers in pixels

	
	// Selected Index
	protected float touchX; // Last X position touched (in pixels)
	protected float touchY; // Last Y position touched (in pixels)
	/**
	 * Starts at 5, so drawForground highlights that index before any touch or
	 * setDefaultSelectedIndex call.
	 */
	int selectedIndex = 5; // Currently selected datapoint, references to coordinates in the year arrays
	
	private Paint axisPaint; // Paints of the X/Y axis
	private Paint textPaint;
	private Paint valueSeperatorLinePaint;
	
	private Paint avgLinePaint;
	
	private Paint mainDataBelowAvgPaint;
	private Paint mainDataAboveAvgPaint;
	private Paint secondaryDataPaint;
	
	private Paint hoverMainDataPaint;
	private Paint hoverSecondaryDataPaint;

	public BarGraphDelegate(Context context, IntelligentGraphView graphView) {
		super(context, graphView);
		init(context);
	}

	/**
	 * Replaces the field defaults with resource dimensions; textPaint must exist before resize,
	 * since getYLabelWidth measures with it.
	 */
	private void init(Context context) {
		this.context = context;
		Resources r = context.getResources();
		LABEL_SIZE = r.getDimensionPixelSize(R.dimen.graph_label_size);
		RIGHT_MARGIN = r.getDimensionPixelSize(R.dimen.graph_right_margin);
		BAR_WIDTH = r.getDimensionPixelSize(R.dimen.graph_bar_width);
		secondaryBarOffset = r.getDimensionPixelSize(R.dimen.graph_secondary_bar_offset);
		xLeftMargin = r.getDimensionPixelSize(R.dimen.graph_x_left_margin);
		xRightMargin = r.getDimensionPixelSize(R.dimen.graph_x_right_margin);
		yTopMargin = r.getDimensionPixelSize(R.dimen.graph_y_top_margin);
		yBottomMargin = r.getDimensionPixelSize(R.dimen.graph_y_bottom_margin);
		xLeftSpace = r.getDimensionPixelSize(R.dimen.graph_x_left_space);
		xRightSpace = r.getDimensionPixelSize(R.dimen.graph_x_right_space);
		yBottomSpace = r.getDimensionPixelSize(R.dimen.graph_y_bottom_space);
		yTopSpace = r.getDimensionPixelSize(R.dimen.graph_y_top_space);
				
		axisPaint = new Paint();
		axisPaint.setPathEffect(null);
		axisPaint.setStyle(Style.STROKE);
		axisPaint.setStrokeWidth(AXIS_HEIGHT);
		axisPaint.setAntiAlias(true);
        axisPaint.setColor(r.getColor(R.color.main_text_color));
		
        textPaint = new Paint();
        textPaint.setTextSize(LABEL_SIZE);
        textPaint.setPathEffect(null);
        textPaint.setStyle(Style.FILL);
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textPaint.setColor(r.getColor(R.color.main_text_color));
        textPaint.setStrokeWidth(2);      
        textPaint.setAntiAlias(true);
        
        valueSeperatorLinePaint = new Paint();
        valueSeperatorLinePaint.setStyle(Style.STROKE);
        valueSeperatorLinePaint.setStrokeWidth(1);
        valueSeperatorLinePaint.setAntiAlias(true);        
        valueSeperatorLinePaint.setColor(r.getColor(R.color.main_text_color));
        // Dashed pattern of 2 pixels drawn, 2 pixels skipped.
        valueSeperatorLinePaint.setPathEffect(new DashPathEffect(new float[] { 2, 2 }, 0));

        avgLinePaint = new Paint();
        avgLinePaint.setStyle(Style.STROKE);
        avgLinePaint.setStrokeWidth(2);
        avgLinePaint.setAntiAlias(false);        
        avgLinePaint.setColor(r.getColor(R.color.graph_average));
        avgLinePaint.setPathEffect(new DashPathEffect(new float[] { 2, 2 }, 0));        
        
        // Main data
        mainDataBelowAvgPaint = new Paint();
        mainDataBelowAvgPaint.setStyle(Style.FILL);
        mainDataBelowAvgPaint.setColor(r.getColor(R.color.graph_below_avg));
        
        mainDataAboveAvgPaint = new Paint();
        mainDataAboveAvgPaint.setStyle(Style.FILL);
        // Uses a fixed red instead of a color resource like the other bar paints.
        mainDataAboveAvgPaint.setColor(Color.RED);
        
        secondaryDataPaint = new Paint();
        secondaryDataPaint.setStyle(Style.FILL);
        secondaryDataPaint.setColor(r.getColor(R.color.graph_last_year));
        
        // Selected data
        hoverMainDataPaint = new Paint();
        hoverMainDataPaint.setStyle(Style.FILL);
        hoverMainDataPaint.setColor(r.getColor(R.color.graph_selected));
        
        hoverSecondaryDataPaint = new Paint();
        hoverSecondaryDataPaint.setStyle(Style.FILL);
        hoverSecondaryDataPaint.setColor(r.getColor(R.color.graph_last_year_selected));
	}

	@Override
	public void resize(int width, int height, int xDataPoints, String[] yLabels) {
		this.WIDTH = width;
		this.HEIGHT = height;
		
		// Calculate how much space the Y labels take up
		xLeftMargin = getYLabelWidth(yLabels) + (context.getResources().getDimensionPixelSize(R.dimen.graph_horisontal_margin) * 2);
		xRightMargin = context.getResources().getDimensionPixelSize(R.dimen.graph_horisontal_margin);
				
		// Set bar width based on how much data there is compared to the area
		if (xDataPoints <= 1) {
			// A single point gets a slot of plot width / 1.6; otherwise the width is split into
			// xDataPoints + 1 slots, e.g. 500 px and 10 points give (int) 45.45 = 45.
			BAR_WIDTH = (int) ((WIDTH - xLeftMargin - xRightMargin)/1.6f);
		} else {
			BAR_WIDTH = (int) ((WIDTH - xLeftMargin - xRightMargin)/(xDataPoints+1));
		}
		
		// With a 45 px slot the leading and trailing spaces are round(36.0) = 36 px.
		xLeftSpace = (int) Math.round(BAR_WIDTH * 0.8);
		xRightSpace = (int) Math.round(BAR_WIDTH * 0.8);
		
		// The bar takes 70% of its slot, the secondary bar is offset by 20% of the bar
		BAR_WIDTH = (int) Math.round(BAR_WIDTH * 0.7);
		secondaryBarOffset = (int) Math.round(BAR_WIDTH * 0.2);
		
		if (xDataPoints > 1) {
			// Spreads the remaining width over xDataPoints - 1 gaps, e.g. (600 - 80 - 20 - 36 -
			// 36) / 9 = 47.56 px.
			xDiff = ((WIDTH-xLeftMargin-RIGHT_MARGIN-xLeftSpace-xRightSpace)/(xDataPoints-1));			
		} else {
			xDiff = ((WIDTH-xLeftMargin-RIGHT_MARGIN));			
		}
		
		if (yLabels.length > 1 ) {
			// One gap fewer than labels, so the first and last rows touch the top and bottom of
			// the usable height.
			yDiff = ((HEIGHT-yTopMargin-yBottomMargin-yTopSpace-yBottomSpace)/(yLabels.length-1));						
		} else {
			yDiff = ((HEIGHT-yTopMargin-yBottomMargin));
		}
	}

	@Override
	public void drawBackgroundLines(Canvas canvas, String[] yLabels) {
		Path p = new Path();
		for (int i=0;i<yLabels.length;i++) {
			// Row 0 is the top line; rows descend by yDiff, matching the Y ticks and labels drawn
			// in drawAxis.
			p.moveTo(xLeftMargin, yTopSpace + yTopMargin + (i*yDiff));
			p.lineTo(WIDTH-RIGHT_MARGIN, yTopSpace + yTopMargin + (i*yDiff));
		}
		canvas.drawPath(p, valueSeperatorLinePaint);		
	}

	@Override
	public void drawData(Canvas canvas, double[] currentYearData, double[] lastYearData, double avgValue, double realMin) {
		for (int i=0; i < currentYearData.length; i++) {
			// Each bar is centred on xLeftMargin + xLeftSpace + i * xDiff; BAR_WIDTH / 2 is
			// integer division, so an odd width loses one pixel.
			int mainStartX = (int)(xLeftSpace + xLeftMargin + (i*xDiff) - (BAR_WIDTH/2));
			int mainStopX = (int)(xLeftSpace + xLeftMargin + (i*xDiff) + (BAR_WIDTH/2));
			int mainStartY = (int) (HEIGHT - yBottomMargin);
			// Negative values are clamped to 0 before subtracting realMin; e.g. value 120, realMin
			// 0, 2 px per unit, HEIGHT 400 and bottom margin 40 give a bar from y 360 up to y 120.
			int mainStopY = (int) (mainStartY - yBottomSpace - (((float)((currentYearData[i]>0)?currentYearData[i]:0)-realMin) * pixelsPrUnit));
			
			int secondaryStartX = mainStartX-secondaryBarOffset;
			int secondaryStopX = mainStopX-secondaryBarOffset;
			int secondaryStartY = mainStartY;
			// Indexes beyond lastYearData count as 0; the last-year bar is shifted left by
			// secondaryBarOffset and drawn before the main bar, so the main bar overlaps it.
			int secondaryStopY = (int) (secondaryStartY - yBottomSpace - ((((i<lastYearData.length && lastYearData[i]>0)?lastYearData[i]:0)-realMin) * pixelsPrUnit));	
			
			// First draw the secondary data
			canvas.drawRect(secondaryStartX, secondaryStopY, secondaryStopX, secondaryStartY, secondaryDataPaint);	
			
			// Then draw main data
			if (currentYearData[i] > avgValue) {
				// Only values strictly above avgValue use the above-average paint; values equal to
				// it are drawn with the below-average paint.
				canvas.drawRect(mainStartX, mainStopY, mainStopX, mainStartY, mainDataAboveAvgPaint);
			} else {
				canvas.drawRect(mainStartX, mainStopY, mainStopX, mainStartY, mainDataBelowAvgPaint);			
			}		
		}
	}

	@Override
	public void drawBackgroundSelected(Canvas canvas,
			double[] currentYearData, double[] lastYearData, double avgValue, double realMin) {
		
	}

	@Override
	public void drawForground(Canvas canvas, double[] currentYearData, double[] lastYearData, double avgValue, double realMin) {
		for (int i=0; i < currentYearData.length; i++) {
			int mainStartX = (int)(xLeftSpace + xLeftMargin + (i*xDiff) - (BAR_WIDTH/2));
			int mainStopX = (int)(xLeftSpace + xLeftMargin + (i*xDiff) + (BAR_WIDTH/2));
			// Raising the bottom by half the axis stroke and adding it back to the top keeps the
			// same bar top as drawData, while the highlight ends just above the axis line.
			int mainStartY = (int) (HEIGHT - yBottomMargin - (AXIS_HEIGHT/2));
			int mainStopY = (int) (mainStartY - yBottomSpace - (((float)((currentYearData[i]>0)?currentYearData[i]:0)-realMin) * pixelsPrUnit) + (AXIS_HEIGHT/2));
			
			int secondaryStartX = mainStartX-secondaryBarOffset;
			int secondaryStopX = mainStopX-secondaryBarOffset;
			int secondaryStartY = mainStartY;
			int secondaryStopY = (int) (secondaryStartY - yBottomSpace - ((((i<lastYearData.length && lastYearData[i]>0)?lastYearData[i]:0)-realMin) * pixelsPrUnit) + (AXIS_HEIGHT/2));	
			
			// A bar matches when touchX lies in the span from the left edge of its last-year bar
			// to the right edge of its main bar, or when it is the selected index.
			if ((touchX >= secondaryStartX && touchX < mainStopX) || i == selectedIndex) {
				// Selected first data
				if ((i<lastYearData.length?lastYearData[i]:0) > 0) {
					// Each bar is highlighted only when its value is positive, so zero or missing
					// entries draw nothing.
					canvas.drawRect(secondaryStartX, secondaryStopY, secondaryStopX, secondaryStartY, hoverSecondaryDataPaint);						
				}
				// Then selected main data
				if (((float) ((currentYearData[i]>0)?currentYearData[i]:0)) > 0) {
					canvas.drawRect(mainStartX, mainStopY, mainStopX, mainStartY, hoverMainDataPaint);
				}
				// Stops at the first match, so at most one data point is highlighted per frame.
				break;
			}	
		}
	}

	@Override
	public void drawAvgLine(Canvas canvas, double avgValue) {
		// The average line is measured from zero, not from realMin as the bars are.
		float minValue = 0;
		
		// Calculate X positions
		float startX = xLeftMargin; 
		float stopX = WIDTH - xRightMargin;
		
		float stopY;
		if (avgValue > 0) {
			// Rounded up with ceil; an average of 0 or less is drawn on the X axis.
			stopY = HEIGHT - yBottomMargin - yBottomSpace - (int) Math.ceil((avgValue-minValue) * pixelsPrUnit);
		} else {
			stopY = HEIGHT - yBottomMargin;			
		}
		
		canvas.drawLine(startX, stopY, stopX, stopY, avgLinePaint);
	}

	@Override
	public void drawAxis(Canvas canvas, String[] xLabels, String[] yLabels) {
		
		Path p = new Path();
		// One path draws the Y axis from the top margin down to the X axis, and the X axis out to
		// the right margin.
		p.moveTo(xLeftMargin, yTopMargin);
		p.lineTo(xLeftMargin, HEIGHT - yBottomMargin);
		p.lineTo(WIDTH - xRightMargin, HEIGHT - yBottomMargin);
		
		// Draw markers on y and x axis
		float y1 = HEIGHT - yBottomMargin + markerSize;
		// X ticks hang markerSize pixels below the X axis at each data-point centre.
		float y2 = HEIGHT - yBottomMargin;		
		int i = 0;
		for (i=0;i<xLabels.length;i++) {
			float x = xLeftSpace + xLeftMargin + (i*xDiff);
			p.moveTo(x, y1);
			p.lineTo(x, y2);
		}
		for (i=0;i<yLabels.length;i++) {
			// Y ticks extend markerSize pixels left of the axis at each grid row.
			p.moveTo(xLeftMargin - markerSize, yTopSpace + yTopMargin + (i*yDiff));
			p.lineTo(xLeftMargin, yTopSpace + yTopMargin + (i*yDiff));
		}
		canvas.drawPath(p, axisPaint);
		
		// Draw Y values
		for (i=0;i<yLabels.length;i++) {
			float x = xLeftMargin - 15;
			// Adding LABEL_SIZE / 2.5 to the baseline roughly centres the text on the tick.
			float y = yTopMargin + yTopSpace + (i*yDiff) + (int)(LABEL_SIZE/2.5);
			textPaint.setTextAlign(Align.RIGHT);
			// Labels are read in reverse, so the last entry of yLabels is drawn on the top row.
			canvas.drawText(yLabels[yLabels.length-1-i], x, y, textPaint);
		}
		
		// Draw X values
		for (i=0; i < xLabels.length; i++) {
			textPaint.setTextAlign(Align.LEFT);
			// The shared textPaint is re-aligned here because the Y labels left it right-aligned;
			// subtracting half the measured width centres each label under its tick.
			float x = xLeftMargin + xLeftSpace + (i*xDiff) - (textPaint.measureText(xLabels[i])/2);
			float y = HEIGHT - yBottomMargin+markerSize+LABEL_SIZE;
			canvas.drawText(xLabels[i], x, y, textPaint);
		}
	}

	/**
	 * Returns the widest label width in pixels as measured by textPaint, or 0 for a null or empty
	 * array.
	 */
	private float getYLabelWidth(String[] yLabels) {
		float maxSize = 0;
		
		// yLabels may be null, in which case the width is 0
		if (yLabels != null) {		
			for (int i=0; i<yLabels.length; i++) {
				float textSize = textPaint.measureText(yLabels[i]);
				if (textSize > maxSize) {
					maxSize = textSize;
				}
			}
		}
		
		return maxSize;
	}
	
	@Override
	public void calculatePixelsPrUnit(double[] xValues, double[] yValues, double realMin) {
		// Maps the usable height onto the span from realMin to yValues[4], so yValues needs at
		// least five entries.
		double pixelsPrUnit = ( ( HEIGHT - yTopMargin - yBottomMargin - yTopSpace - yBottomSpace) / (yValues[4] - realMin));
		setPixelsPrUnit(pixelsPrUnit);
	}
	
	@Override
	public void setTouchInput(float x, float y, double[] currentYearData) {
		if (currentYearData != null) {
			for (int i=0; i < currentYearData.length; i++) {
				// Uses the same bar geometry as drawData, so hits follow the drawn bars after each
				// resize.
				float mainStartX = xLeftSpace + xLeftMargin + (i*xDiff) - (BAR_WIDTH/2);
				float mainStopX = xLeftSpace + xLeftMargin + (i*xDiff) + (BAR_WIDTH/2);	
				float secondaryStartX = mainStartX-secondaryBarOffset;
				// The callback fires only when the index changes; the loop does not stop, so if
				// spans overlap the last matching bar wins, and the y coordinate is ignored.
				if ((x >= secondaryStartX && x < mainStopX) && (i != selectedIndex)){
					selectedIndex = i;
					graphView.setSelectedIndex(selectedIndex);	
				}	
			}
		}
	}

	@Override
	public void setDefaultSelectedIndex(int index) {
		// Sets the index without notifying graphView, unlike a touch selection.
		selectedIndex = index;
	}

	
	
	
}
