// Stand-in for Crashlytics: crash reporting is not rebuilt, so starting it does nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	public static void start(Context context) {
	}
}
