package dk.beltavel.meterreadings.gui.measurements.meters;

import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

import dk.beltavel.meterreadings.R;

/**
 * Abstract base class for all fragments displaying meter data
 */
public abstract class BaseMeterFragment extends SherlockFragment {

	/**
	 * Return the id for the meter associated with this fragment.
	 */
	public abstract int getMeterId();
	
	/**
	 * Return title for the meter associated with this fragment.
	 */
	public abstract String getMeterTitle();
	
	
	/**
	 * Called when content is loaded. Removes loading indicator and shows actual content.
	 * @param contentId Resource id for the view with content
	 */
	public void hideLoader(int contentId) {	
		// Both methods do nothing while the fragment has no view. Once it has one, the content id
		// and R.id.loader must both exist in its layout, or findViewById returns null.
		if (getView() != null) {
			View v = getView();
			v.findViewById(contentId).setVisibility(View.VISIBLE);
			v.findViewById(R.id.loader).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the loading indicator and hides the content.
	 * @param contentId Resource id for the view with content
	 */
	public void showLoader(int contentId) {
		if (getView() != null) {
			View v = getView();
			v.findViewById(contentId).setVisibility(View.GONE);
			v.findViewById(R.id.loader).setVisibility(View.VISIBLE);
		}
	}
}
