/*
 * Contract for a graph view tied to a meter fragment and a readings model, with setup for total
 * usage or usage per day graphs and its own touch handling.
 */
package dk.beltavel.meterreadings.ui.widget;

import android.view.MotionEvent;

import dk.beltavel.meterreadings.gui.measurements.meters.AbstractMeterFragment;
import dk.beltavel.meterreadings.model.GraphType;
import dk.beltavel.meterreadings.model.ReadingsModel;

public interface ReadingsGraphView {

	
	public void setFragment(AbstractMeterFragment fragment);
	
	public void setModel(ReadingsModel model, GraphType type);
	
	public void notifyModelUpdated();
	
	public void initTotalUsageGraph();
	
	public void initUsagePrDayGraph();

	public boolean onTouchEvent(MotionEvent event);
}
