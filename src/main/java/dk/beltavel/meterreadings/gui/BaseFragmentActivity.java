package dk.beltavel.meterreadings.gui;

import android.os.Bundle;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.easytracking.TrackedFragmentActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Base activity. Force use of the compatibility library and set back button
 * on the ActionBar to function correctly.
 */
public abstract class BaseFragmentActivity extends TrackedFragmentActivity {

	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	protected void showAds(ViewGroup adsContainer) {

		// Removing old views first avoids stacking a second AdView when onResume calls this
		// repeatedly.
		adsContainer.removeAllViews(); // Make sure the container is empty

		// Create the adView
		adView = new AdView(this);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		adView.setAdSize(AdSize.BANNER);

		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("YOUR_TEST_DEVICE_ID").addKeyword("energy")
				.addKeyword("readings").addKeyword("meter")
				.addKeyword("usage").addKeyword("consumption")
				.addKeyword("house").addKeyword("electricity")
				.addKeyword("heat").addKeyword("water").build();
		// Loading is asynchronous; the view is added below before any ad arrives.
		adView.loadAd(adRequest);

		// Add the AdView to the view hierarchy. The view will have no size
		// until the ad is loaded.
		adsContainer.addView(adView);
	}

	protected void hideAds(ViewGroup adsContainer) {
		adsContainer.removeAllViews();
		// Dropping the reference lets the removed AdView be collected.
		adView = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
