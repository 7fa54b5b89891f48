/*
 * Switches the light by broadcasting an intent to an external app. Enable and disable both send
 * the same toggle request, so the caller must keep on and off in step.
 */
package dk.beltavel.meterreadings.gui.report.flashlight;

import android.content.Context;
import android.content.Intent;
import dk.beltavel.meterreadings.Manifest;

/**
 * Turn on/off the flash light by using the Tiny Flashlight App.
 */
public class TinyFlashlightDriver implements FlashlightDriver {

	private Context ctx;
	
	public TinyFlashlightDriver(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	public void enable() {
		toggle();
	}

	@Override
	public void disable() {
		toggle();
	}
	
	/**
	 * Sends a toggle broadcast to the Tiny Flashlight app.
	 */
	private void toggle() {
	    Intent intent = new Intent("com.devuni.flashlight.API");
	    intent.setPackage("com.devuni.flashlight");

	    intent.putExtra("ip", "com.devuni.flashlight");
	    intent.putExtra("p", ctx.getPackageName());
	    intent.putExtra("act", "anyl");     
	    intent.putExtra("notification", false);
	    intent.putExtra("notification_text", "");
	    intent.putExtra("vibrate", false);
	    intent.putExtra("tout", 0);
	    intent.putExtra("tf_load_ctx", 2);
	    intent.putExtra("tf_over_ls", true);   
	    intent.putExtra("delay", 300);
	    intent.putExtra("anyl_a", "toggle");
	    
	    // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the target even if it has never
	    // been started, and only receivers holding CONTROL_LIGHT get it.
	    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	    ctx.sendBroadcast(intent, Manifest.permission.CONTROL_LIGHT);
	}
}
