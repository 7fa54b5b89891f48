package dk.beltavel.meterreadings.ui.widget.graph;

import android.content.Context;
import android.graphics.Canvas;

import dk.beltavel.meterreadings.ui.widget.IntelligentGraphView;

/**
 * Supplies the drawing and layout for an IntelligentGraphView. pixelsPrUnit holds the vertical
 * scale that subclasses use to turn data values into pixel heights.
 */
public abstract class GraphDelegate {

	private Context context;
	
	/**
	 * This starts at 1 until calculatePixelsPrUnit sets it through setPixelsPrUnit.
	 */
	protected double pixelsPrUnit = 1; // Number of pixels to show per graph unit
	protected IntelligentGraphView graphView;
	
	public GraphDelegate(Context context, IntelligentGraphView graphView) {
		this.context = context;
		this.graphView = graphView;
	}
	
	public void setPixelsPrUnit(double pxPrUnit) {
		this.pixelsPrUnit = pxPrUnit;
	}
	
	/**
	 * Called when the view size or the data count changes, before drawing, so the subclass can lay
	 * out margins and spacing.
	 */
	public abstract void resize(int w, int h, int xDatapoints, String[] yLabels);
	
	/**
	 * Draw the background lines of the graph.
	 * 
	 * @param canvas: Canvas to draw on
	 */
	public abstract void drawBackgroundLines(Canvas canvas, String[] yLabels);
	
	/**
	 * Draw the data inside the graph
	 * 
	 * @param canvas: Canvas draw on
	 * @param currentYearData: Data for the current year
	 * @param lastYearData: Data for last year
	 */
	public abstract void drawData(Canvas canvas, double[] currentYearData, double[] lastYearData, double avgValue, double realMin);
	
	/**
	 * Draw the selected data, i.e. the clicked bar in the bar graph
	 * 
	 * @param canvas
	 * @param currentYearData
	 * @param lastYearData
	 */
	public abstract void drawBackgroundSelected(Canvas canvas, double[] currentYearData, double[] lastYearData, double avgValue, double realMin);
	
	/**
	 * Draw any information/highlighting when hovering over a datapoint
	 * 
	 * @param canvas
	 * @param currentYearData
	 * @param lastYearData
	 */
	public abstract void drawForground(Canvas canvas, double[] currentYearData, double[] lastYearData, double avgValue, double realMin);
	
	/**
	 * Draw the average line
	 * 
	 * @param canvas
	 * @param avgValue
	 */
	public abstract void drawAvgLine(Canvas canvas, double avgValue);
	
	/**
	 * Draw Axis and markers
	 * 
	 * @param canvas
	 * @param xLabels
	 * @param yLabels
	 */
	public abstract void drawAxis(Canvas canvas, String[] xLabels, String[] yLabels);
	
	/**
	 * Implementations compute the vertical scale from the value range and are expected to store it
	 * with setPixelsPrUnit.
	 */
	public abstract void calculatePixelsPrUnit(double[] xValues, double[] yValues, double realMin);
	
	/**
	 * Takes a touch position in pixels. Implementations may change the selection and report it to
	 * graphView.
	 */
	public abstract void setTouchInput(float x, float y, double[] currentYearData);
	
	public abstract void setDefaultSelectedIndex(int index);
	
}
