/*
 * Renders a line graph of the current year's readings against last year's, with a dashed average
 * line, axes, labels and a highlighted selected point. resize must run first: it derives the
 * margins and the spacing of points and grid lines, and calculatePixelsPrUnit then sets the
 * vertical scale that every value-to-pixel conversion uses. drawData records each point's screen x
 * in the x array, and setTouchInput reads that array to find the point nearest a touch. The chosen
 * index is stored in selectedIndex and passed to graphView, and drawBackgroundSelected and
 * drawForground draw the highlight at that index.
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
import dk.beltavel.meterreadings.utils.Pixels;

public final class SimpleLineGraphDelegate extends GraphDelegate {

    /**
     * Text size in pixels for the axis labels, read from resources in init. It is also used to
     * offset the y-label baselines and to place the x labels below the tick marks.
     */
    private int LABEL_SIZE;
    private int RIGHT_MARGIN = 20;
    private int WIDTH;
    private int HEIGHT;

    private Paint valueSeperatorLinePaint;
    private Paint textPaint;
    private Paint axisPaint;
    private Paint avgLinePaint;
    private Paint dataLinePaint;
    private Paint mainDataAboveAvgPaint;
    private Paint mainDataBelowAvgPaint;
    private Paint secondaryDataPaint;
    private Paint hoverMainDataPaint;
    private Paint hoverSecondaryDataPaint;

    /**
     * Horizontal distance between data points, set by resize. Point i sits at xLeftMargin +
     * xLeftSpace + i * xDiff.
     */
    float xDiff;
    /**
     * Half the plot width, so three x labels land at the start, the middle and the end of the
     * plot.
     */
    float xDiffLabels;
    float yDiff;
    float xLeftMargin = 50;
    float xRightMargin = 20;
    float yTopMargin = 20;
    float yBottomMargin = 40;
    int xLeftSpace = 30;
    int xRightSpace = 30;
    int yBottomSpace = 0;
    int yTopSpace = 10;

    
    private Context context;

    int markerSize = 10;

    int dataPointRadius = 6;

    int dataPointLimit = 52;

    int selectedBarWidth = 26;

    /**
     * Screen coordinates of each point from the latest drawData call, indexed like the data
     * arrays. setTouchInput uses x for hit testing.
     */
    int[] x = new int[0];
    int[] y = new int[0];
    int[] yLastYear = new int[0];

    /**
     * Index of the highlighted point. Drawing methods skip the highlight when it is negative or
     * not below the data length.
     */
    int selectedIndex = 0;
    int newIndex = 0;

    Path p = new Path();

    public SimpleLineGraphDelegate(Context context, IntelligentGraphView graphView) {
        super(context, graphView);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        Resources r = context.getResources();
        LABEL_SIZE = r.getDimensionPixelSize(R.dimen.graph_label_size);

        RIGHT_MARGIN = r.getDimensionPixelSize(R.dimen.graph_right_margin);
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
        axisPaint.setStrokeWidth(4.0f);
        axisPaint.setAntiAlias(true);
        axisPaint.setColor(r.getColor(R.color.main_text_color));

        textPaint = new Paint();
        textPaint.setTextSize(LABEL_SIZE);
        textPaint.setPathEffect(null);
        textPaint.setStyle(Style.FILL);
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textPaint.setColor(r.getColor(R.color.main_text_color));
        textPaint.setStrokeWidth(2.0f);
        textPaint.setAntiAlias(true);

        valueSeperatorLinePaint = new Paint();
        valueSeperatorLinePaint.setStyle(Style.STROKE);
        valueSeperatorLinePaint.setStrokeWidth(1.0f);
        valueSeperatorLinePaint.setAntiAlias(true);
        valueSeperatorLinePaint.setColor(r.getColor(R.color.main_text_color));
        // Dashes of 2px drawn and 2px skipped, for the horizontal grid lines.
        valueSeperatorLinePaint.setPathEffect(new DashPathEffect(new float[]{2.0f, 2.0f}, 0));

        avgLinePaint = new Paint();
        avgLinePaint.setStyle(Style.STROKE);
        avgLinePaint.setStrokeWidth(2.0f);
        avgLinePaint.setAntiAlias(false);
        avgLinePaint.setColor(r.getColor(R.color.graph_average));
        avgLinePaint.setPathEffect(new DashPathEffect(new float[]{2.0f, 2.0f}, 0));

        mainDataBelowAvgPaint = new Paint();
        mainDataBelowAvgPaint.setStyle(Style.FILL);
        mainDataBelowAvgPaint.setAntiAlias(true);
        mainDataBelowAvgPaint.setColor(r.getColor(R.color.graph_below_avg));

        mainDataAboveAvgPaint = new Paint();
        mainDataAboveAvgPaint.setStyle(Style.FILL);
        mainDataAboveAvgPaint.setAntiAlias(true);
        mainDataAboveAvgPaint.setColor(Color.RED);

        secondaryDataPaint = new Paint();
        secondaryDataPaint.setStyle(Style.FILL);
        secondaryDataPaint.setStrokeWidth(2.0f);
        secondaryDataPaint.setAntiAlias(true);
        secondaryDataPaint.setColor(r.getColor(R.color.graph_last_year));

        hoverMainDataPaint = new Paint();
        hoverMainDataPaint.setStyle(Style.FILL);
        hoverMainDataPaint.setAntiAlias(true);
        hoverMainDataPaint.setColor(r.getColor(R.color.graph_selected));
        
        hoverSecondaryDataPaint = new Paint();
        hoverSecondaryDataPaint.setStyle(Style.FILL);
        hoverSecondaryDataPaint.setAntiAlias(true);
        hoverSecondaryDataPaint.setColor(r.getColor(R.color.graph_last_year_selected));
        
        dataLinePaint = new Paint();
        dataLinePaint.setAntiAlias(true);
        dataLinePaint.setStrokeWidth(2.0f);
        dataLinePaint.setColor(r.getColor(R.color.main_text_color));
        dataLinePaint.setShadowLayer(1.0f, 1.0f, 1.0f, r.getColor(R.color.graf_shadow));

    }
    
    @Override
    public void resize(int width, int height, int xDataPoints, String[] yLabels) {
        WIDTH = width;
        HEIGHT = height;
        // The left margin grows to fit the widest y label plus two horizontal margins. textPaint
        // must therefore already be set up by init.
        xLeftMargin = getYLabelWidth(yLabels) + context.getResources().getDimensionPixelSize(R.dimen.graph_horisontal_margin) * 2;
        xRightMargin = context.getResources().getDimensionPixelSize(R.dimen.graph_horisontal_margin);
        xLeftSpace = context.getResources().getDimensionPixelSize(R.dimen.graph_horisontal_margin);
        xRightSpace = context.getResources().getDimensionPixelSize(R.dimen.graph_horisontal_margin);

        // Splits the usable width into xDataPoints - 1 gaps, so the first and last points touch
        // the two inner spaces.
        xDiff = (WIDTH - xLeftMargin - RIGHT_MARGIN - xLeftSpace - xRightSpace) / (xDataPoints - 1);
        xDiffLabels = (WIDTH - xLeftMargin - RIGHT_MARGIN - xLeftSpace - xRightSpace) / 2f;
        if (yLabels.length > 1) {
            // Just to make sure we don't get a division by 0
            yDiff = (HEIGHT - yTopMargin - yBottomMargin - yTopSpace - yBottomSpace) / (yLabels.length - 1);
        } else{
            yDiff = HEIGHT - yTopMargin - yBottomMargin;
        }
        dataPointRadius = Pixels.fromDensityPixels(5);

        // xDiff * (xDataPoints - 1) is the full plot width, so the bar is one fifteenth of it,
        // capped at twice the left space. For example, 600px gives 40, and with xLeftSpace 16 the
        // cap brings it down to 32.
        selectedBarWidth = (int) ((xDiff * (xDataPoints - 1)) / 15);
        if (selectedBarWidth > xLeftSpace * 2) {
            selectedBarWidth = xLeftSpace * 2;
        }

    }
                
    @Override
    public void drawBackgroundLines(Canvas canvas, String[] yLabels) {
        // Draw the horizontal lines crossing the graph
        p.reset();
        // One dashed line per y label, using the same y positions as the axis markers in drawAxis.
        // They are collected into a single path and drawn in one call.
        for (int i=0; i < yLabels.length; i++) {
            p.moveTo(xLeftMargin, yTopSpace + yTopMargin + (i * yDiff));
            p.lineTo(WIDTH - RIGHT_MARGIN, yTopSpace + yTopMargin + (i * yDiff));
        }
        canvas.drawPath(p, valueSeperatorLinePaint);
    }

    @Override
    public void drawData(Canvas canvas, double[] currentYearData, double[] lastYearData, double avgValue, double realMin) {
        // Both y arrays use the current year's length, so lastYearData must hold at least as many
        // entries as currentYearData.
        x = new int[currentYearData.length];
        y = new int[currentYearData.length];
        yLastYear = new int[currentYearData.length];
        for (int i=0; i<currentYearData.length; i++) {
            x[i] = (int) (xLeftSpace + xLeftMargin +(i * xDiff));
            float mainStartY = HEIGHT-yBottomMargin;
            // Values are measured up from the x-axis line. For example, with realMin 10 and
            // pixelsPrUnit 3.3, a value of 40 sits 99px above HEIGHT - yBottomMargin.
            y[i] = (int) (mainStartY - (currentYearData[i] - realMin) * pixelsPrUnit);
            yLastYear[i] = (int) (mainStartY - (lastYearData[i] - realMin) * pixelsPrUnit);
        }

        // Draw the line for last year's data
        float[] pts = new float[0];
        if (lastYearData.length >= 2) {
            // Prevent drawing the lines for last year if there were no data
            int startIndex = 0;
            // Finds the first positive value of last year, so leading zero or negative entries
            // produce no segments. If no value is positive, startIndex stays 0 and the whole line
            // is drawn.
            for (int i=0; i<lastYearData.length; i++) {
                if (lastYearData[i] > 0) {
                    startIndex = i;
                    break;
                }
            }

            // Calculate the line to draw implicitly by start point and stop point (4 points)
            pts = new float[(lastYearData.length - startIndex + 1) * 4];
            int k = 1;
            // Each segment takes four floats (x0, y0, x1, y1) and joins point i-1 to point i.
            // Entries past the last segment stay zero.
            for (int i=startIndex+1; i<lastYearData.length; i++) {
                int j = k*4;
                pts[j-4] = x[i-1];
                pts[j-3] = yLastYear[i-1];
                pts[j-2] = x[i];
                pts[j-1] = yLastYear[i];
                k++;
            }
        }
        canvas.drawLines(pts, secondaryDataPaint);

        // Draw the line for current year
        pts = new float[currentYearData.length * 4];
        // With fewer than two points the array holds only zeros, so no visible line results.
        if (currentYearData.length >= 2) {
            for (int i=1; i<currentYearData.length; i++) {
                int j = i*4;
                pts[j-4] = x[i-1];
                pts[j-3] = y[i-1];
                pts[j-2] = x[i];
                pts[j-1] = y[i];
            }
        }
        canvas.drawLines(pts, dataLinePaint);
    }

    @Override
    public void drawBackgroundSelected(Canvas canvas, double[] currentYearData, double[] lastYearData, double avgValue, double realMin) {
        if (currentYearData.length != 0 && (selectedIndex >= 0 && !(currentYearData.length <= selectedIndex))) {
            // The same x formula as drawData, so the bar is centred on the selected point.
            int x = (int) (xLeftSpace + xLeftMargin +(selectedIndex * xDiff));

            // Integer division happens before the float conversion, so an odd width loses half a
            // pixel on each side.
            float w = selectedBarWidth / 2;
            // The bar runs from the top of the canvas down to the x-axis line.
            canvas.drawRect(x - w, 0, x + w, HEIGHT - yBottomMargin, hoverMainDataPaint);

        }
    }

    @Override
    public void drawForground(Canvas canvas, double[] currentYearData, double[] lastYearData, double avgValue, double realMin) {
        // Draw the circle on top of the data
        if (currentYearData.length != 0 && (selectedIndex >= 0 && !(currentYearData.length <= selectedIndex))) {
            int x = (int) (xLeftSpace + xLeftMargin +(selectedIndex * xDiff));
            float mainStartY = HEIGHT-yBottomMargin;
            int y = (int) (mainStartY - (currentYearData[selectedIndex] - realMin) * pixelsPrUnit);
            // Values equal to the average count as below it and get the below-average colour.
            // Higher values use the fixed red paint.
            Paint paint = (currentYearData[selectedIndex] <= avgValue ? mainDataBelowAvgPaint : mainDataAboveAvgPaint);
            canvas.drawCircle(x, y, dataPointRadius, paint);
        }
    }


    @Override
    public void drawAvgLine(Canvas canvas, double avgValue) {
        float minValue = 0;
        float startX = xLeftMargin;
        float stopX = WIDTH-xRightMargin;
        float stopY = 0;
        if (avgValue > 0) {
            // Unlike the data, this is measured from zero rather than realMin, subtracts
            // yBottomSpace and rounds the offset up. A non-positive average is drawn on the x-axis
            // line.
            stopY = HEIGHT - yBottomMargin - yBottomSpace - (int) Math.ceil((avgValue-minValue) * pixelsPrUnit);
        } else {
            stopY = HEIGHT-yBottomMargin;
        }
        canvas.drawLine(startX, stopY, stopX, stopY, avgLinePaint);
    }


    @Override
    public void drawAxis(Canvas canvas, String[] xLabels, String[] yLabels) {
        p.reset();
        // y- and x-axis lines with x-axis markers
        p.moveTo(xLeftMargin, yTopMargin);
        // The path draws the y-axis from top to bottom, then the x-axis from left to right,
        // forming one L shape.
        p.lineTo(xLeftMargin, HEIGHT-yBottomMargin);
        p.lineTo(WIDTH-xRightMargin, HEIGHT-yBottomMargin);
        float y1 = HEIGHT - yBottomMargin + markerSize;
        float y2 = HEIGHT - yBottomMargin;
        // Tick marks hang markerSize pixels below the x-axis at the xDiffLabels spacing, so one is
        // drawn per x label.
        for (int i=0; i<xLabels.length; i++) {
            float x = xLeftSpace + xLeftMargin + i * xDiffLabels;
            p.moveTo(x, y1);
            p.lineTo(x, y2);
        }

        // y-axis markers
        for (int i=0; i<yLabels.length; i++) {
            // Short ticks left of the y-axis, level with the grid lines from drawBackgroundLines.
            p.moveTo(xLeftMargin - markerSize, yTopSpace + yTopMargin + i * yDiff);
            p.lineTo(xLeftMargin, yTopSpace + yTopMargin + i * yDiff);
        }
        canvas.drawPath(p, axisPaint);

        // The values on the y-axis
        for (int i=0; i<yLabels.length; i++) {
            float x = xLeftMargin - 15; // 15px left of the axis line
            // Labels are taken in reverse order, so the last label is printed at the top. The
            // baseline moves down by LABEL_SIZE / 2.5 so the text sits roughly centred on its
            // tick.
            float y = yTopMargin + yTopSpace + i * yDiff + (int) (LABEL_SIZE/2.5); // Center valueText with marker line
            textPaint.setTextAlign(Align.RIGHT);
            canvas.drawText(yLabels[yLabels.length-1-i], x, y, textPaint);
        }

        // The values on the x-axis
        // Lets us assume we only want to display the labels: First, Last and Middle.
        // This way we ensure the user is able to know the period the values are in.
        if (xLabels.length == 3) {
            for (int i=0; i<xLabels.length; i++) {
                textPaint.setTextAlign(Align.LEFT);
                // Left-aligned text is shifted by -1/4, -2/4 and -3/4 of its width for the first,
                // middle and last label. A 40px label moves 10, 20 and 30px left, which keeps the
                // middle label centred and the end labels mostly inside the plot.
                float offset = textPaint.measureText(xLabels[i]) / 4;
                switch(i) {
                    case 0: offset = -offset; break;
                    case 1: offset = offset * -2; break;
                    case 2: offset = offset * -3; break;
                }
                float x = xLeftMargin + xLeftSpace + (i * xDiffLabels) + offset;
                float y = HEIGHT - yBottomMargin + markerSize + LABEL_SIZE;
                canvas.drawText(xLabels[i], x, y, textPaint);
            }
        }
    }

    /**
     * Returns the widest label in pixels as measured by textPaint, or 0 for a null or empty array.
     */
    private float getYLabelWidth(String[] yLabels) {
        float maxSize = 0;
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
        // Takes yValues[4] as the top of the scale, so at least five entries are needed. Example:
        // a 330px plot height, a top of 100 and realMin 0 give 3.3px per unit.
        double pixelsPrUnit = (HEIGHT - yTopMargin - yBottomMargin - yTopSpace - yBottomSpace) / (yValues[4] - realMin);
        setPixelsPrUnit(pixelsPrUnit);
    }

    @Override
    public void setTouchInput(float x, float y, double[] currentYearData) {
        // Acts only when the arrays from the latest drawData match the data length; otherwise the
        // touch is ignored.
        if (currentYearData != null && currentYearData.length == this.x.length) {
            int smallestDiff = Integer.MAX_VALUE;
            newIndex = selectedIndex;
            for (int i=0; i<currentYearData.length; i++) {
                int diff = (int) Math.abs(this.x[i] - x);
                // Because the test is <=, a touch exactly between two points picks the later one.
                // For points at 60, 120 and 180, a touch at 150 gives distances 90, 30 and 30 and
                // selects index 2.
                if (diff <= smallestDiff) {
                    newIndex = i;
                    smallestDiff = diff;
                }
            }
            // graphView is told only when the selection actually changes.
            if (newIndex != selectedIndex) {
                selectedIndex = newIndex;
                graphView.setSelectedIndex(selectedIndex);
            }
        }
    }

    @Override
    public void setDefaultSelectedIndex(int index) {
        // Sets the index without telling graphView. An index out of range simply leaves the graph
        // with no highlight.
        selectedIndex = index;
    }



}
