package dk.beltavel.meterreadings.gui.measurements.graphtypes;

import android.view.View;

import dk.beltavel.meterreadings.gui.measurements.meters.AbstractMeterFragment;
import dk.beltavel.meterreadings.model.DataGroup;

import java.util.Date;

/**
 * Strategies are recreated whenever the graph type setting or the data type changes, and init is
 * called after construction each time.
 */
public interface ReadingsDisplayStrategy {
	/**
	 * Calculates the necessary view transformations. This method assumes the {@link AbstractMeterFragment#model} and {@link AbstractMeterFragment#graphView} has been correctly initialized.
	 */
	void init(AbstractMeterFragment meterView);
	
	/**
	 * Calculates the necessary view transformation whenever a new group is selected. This method assumes the {@link AbstractMeterFragment#model} and {@link AbstractMeterFragment#graphView} has been correctly initialized.
	 */
	void setSelectedGroup(View view, DataGroup group, Date selectedDate);
}
