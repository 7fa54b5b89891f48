/*
 * Shows the data view for a group of meters: a loader builds a CompositeReadingsModel for the
 * given meter id, and when it finishes the content is revealed, the model is handed to the base
 * fragment and its default group is shown.
 */
package dk.beltavel.meterreadings.gui.measurements.meters;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.loaders.CompositeReadingsModelLoader;
import dk.beltavel.meterreadings.model.CompositeReadingsModel;
import dk.beltavel.meterreadings.model.NullReadingsModel;

public class MeterGroupFragment extends AbstractMeterFragment implements LoaderManager.LoaderCallbacks<CompositeReadingsModel> {

    /**
     * The field is static, so it is shared by all instances and holds the meter id of the fragment
     * created last.
     */
    private static int LOADER_ID = 3;
    
    private int meterId;
    private String title;

    public static MeterGroupFragment newInstance(int meterId, String title) {
        MeterGroupFragment f = new MeterGroupFragment();
        
        Bundle args = new Bundle();
        args.putInt("meterId", meterId);
        args.putString("meterTitle", title);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        meterId = getArguments().getInt("meterId", -1);        
        title = getArguments().getString("meterTitle");
        // Using the meter id as the loader id gives each meter its own entry in the LoaderManager.
        LOADER_ID = meterId;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with the same id, so recreating the fragment does
        // not force a reload.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int layout = R.layout.fragment_meter_data;
        View v = inflater.inflate(layout, null);
        return v;
    }


    @Override
    public Loader<CompositeReadingsModel> onCreateLoader(int arg0, Bundle arg1) {
    	showLoader(R.id.meterdata_content);  
        return new CompositeReadingsModelLoader(getActivity(),
        		meterId);
    }

    @Override
    public void onLoadFinished(Loader<CompositeReadingsModel> loader, CompositeReadingsModel data) {

        // This is called when a previously created loader has finished loading.
    	hideLoader(R.id.meterdata_content);
    	setModel(data);
    	// Called after setModel so the default group is chosen for the newly loaded data.
    	showDefaultGroup();
    }


	// This is is called when a previously created loader is being reset
    @Override
    public void onLoaderReset(Loader<CompositeReadingsModel> arg0) {
    	// An empty model replaces the released data when the loader resets.
    	setModel(new NullReadingsModel());
    }

	@Override
	public int getMeterId() {
		return meterId;
	}

	@Override
	public String getMeterTitle() {
		return title;
	}
    
}
