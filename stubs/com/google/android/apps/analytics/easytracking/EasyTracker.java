// Stand-in for EasyTracker: analytics is not rebuilt, so page views and events are dropped.
package com.google.android.apps.analytics.easytracking;

public class EasyTracker {

	private static final EasyTracker tracker = new EasyTracker();

	public static EasyTracker getTracker() {
		return tracker;
	}

	public void trackPageView(String page) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}
}
