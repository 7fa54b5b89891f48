// Stand-in for TrackedFragmentActivity: analytics is not rebuilt, so it is a plain SherlockFragmentActivity.
package com.google.android.apps.analytics.easytracking;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class TrackedFragmentActivity extends SherlockFragmentActivity {
}
