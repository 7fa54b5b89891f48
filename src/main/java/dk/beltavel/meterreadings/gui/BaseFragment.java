package dk.beltavel.meterreadings.gui;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base fragment to guarantee the compatibility library is being used.
 * 
 */
public class BaseFragment extends SherlockFragment {

}
