/*
 * Contract that Flashlight calls to switch the light on and off.
 */
package dk.beltavel.meterreadings.gui.report.flashlight;

public interface FlashlightDriver {
	void enable();
	void disable();
}
