/*
 * Wraps a flashlight driver behind enable and disable calls and tracks the assumed light state in
 * mEnabled, so each call reaches the driver only when the state really changes. Support is judged
 * separately, by whether a fixed external package is installed according to the package manager.
 * The driver is always a TinyFlashlightDriver built from the same context.
 */
package dk.beltavel.meterreadings.gui.report.flashlight;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Flashlight {
    
	private Context ctx;
	private FlashlightDriver mDriver;
	private boolean mEnabled = false;

	public Flashlight(Context ctx, boolean enabled) {
		this.ctx = ctx;
		mEnabled = enabled;
		mDriver = new TinyFlashlightDriver(ctx);
	}
	
	public boolean isSupported() {
		boolean result = false;
		final PackageManager packageManager = ctx.getPackageManager();
		try {
			// Supported only if the Tiny Flashlight app is installed
			PackageInfo tinyflashlight = packageManager.getPackageInfo("com.devuni.flashlight", 0);
			result = (tinyflashlight != null);
		} catch (PackageManager.NameNotFoundException e) { }
		return result;
	}
	
	/**
	 * Start using the Flashlight.
	 */
	public void enable() {
		if (mDriver != null && mEnabled != true) {
			mEnabled = true;
			mDriver.enable();
		}
	}
	
	/**
	 * Stop using the Flashlight.
	 */
	public void disable() {
		if (mDriver != null && mEnabled) {
			mEnabled = false;
			mDriver.disable();
		}
	}
}
