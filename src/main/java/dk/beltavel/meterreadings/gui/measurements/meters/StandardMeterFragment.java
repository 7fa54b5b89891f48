/*
 * Shows the data view for a single meter: a loader builds a StandardReadingsModel for the meter id
 * in the arguments, and when it finishes the progress view is hidden, the model goes to the base
 * fragment and its default group is shown. The action bar gets one item that switches between the
 * list and graph views, depending on the hosting activity's showList flag.
 */
package dk.beltavel.meterreadings.gui.measurements.meters;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.measurements.NewShowReadingsActivity;
import dk.beltavel.meterreadings.loaders.StandardReadingsModelLoader;
import dk.beltavel.meterreadings.model.NullReadingsModel;
import dk.beltavel.meterreadings.model.StandardReadingsModel;

public class StandardMeterFragment extends AbstractMeterFragment implements LoaderManager.LoaderCallbacks<StandardReadingsModel> {

    /**
     * The field is static, so every instance shares it and it holds the meter id of the fragment
     * created last.
     */
    private static int LOADER_ID = 2;
    
    private int meterId;
    private String meterTitle;

    public static StandardMeterFragment newInstance(int meterId, String title) {
        StandardMeterFragment f = new StandardMeterFragment();
        
        Bundle args = new Bundle();
        args.putInt("meterId", meterId);
        args.putString("meterTitle", title);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true); 

        meterId = getArguments().getInt("meterId", -1);        
        meterTitle = getArguments().getString("meterTitle");
        
        // The loader id becomes the meter id, so each meter gets its own loader in the
        // LoaderManager.
        LOADER_ID = meterId;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }
    
    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
    	// The base class adds its items first; the switch item then follows at order 10.
    	super.onCreateOptionsMenu(menu, inflater);
    	
        // Add switch between list and graph view
        if (((NewShowReadingsActivity) getActivity()).showList) {
            // ACTION_ID_GRAPH offers the graph while the list is showing and ACTION_ID_LIST offers
            // the list otherwise.
            MenuItem item = menu.add(Menu.NONE, NewShowReadingsActivity.ACTION_ID_GRAPH, 10, R.string.actionbar_show_graph);
            item.setIcon(R.drawable.icon_graph);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);       
        } else {
        	MenuItem item = menu.add(Menu.NONE, NewShowReadingsActivity.ACTION_ID_LIST, 10, R.string.actionbar_show_list);
            item.setIcon(R.drawable.icon_list);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	
        }

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int layout = R.layout.fragment_meter_data;
        View v = inflater.inflate(layout, null);

        // Setup the loader
        v.findViewById(R.id.meterdata_content).setVisibility(View.GONE);
        // The content stays hidden behind the progress view until hideLoader runs in
        // onLoadFinished.
        v.findViewById(R.id.loader).setVisibility(View.VISIBLE);  

        return v;
    }


    @Override
    public Loader<StandardReadingsModel> onCreateLoader(int arg0, Bundle arg1) {
    	// The content is hidden again each time a loader is created.
    	showLoader(R.id.meterdata_content);  
        return new StandardReadingsModelLoader(getActivity(),
        		meterId);
    }

    @Override
    public void onLoadFinished(Loader<StandardReadingsModel> loader, StandardReadingsModel data) {

        // This is called when a previously created loader has finished loading.
    	hideLoader(R.id.meterdata_content);
    	setModel(data);
    	// Needs the model set on the line above, since the default group is taken from the loaded
    	// data.
    	showDefaultGroup();
    }


	// This is is called when a previously created loader is being reset
    @Override
    public void onLoaderReset(Loader<StandardReadingsModel> arg0) {
		// An empty model replaces the released data when the loader resets.
		setModel(new NullReadingsModel());
    }

	@Override
	public int getMeterId() {
		// Read from the arguments with a default of 0, unlike the -1 default used in onCreate.
		return getArguments().getInt("meterId");
	}

	@Override
	public String getMeterTitle() {
		return meterTitle != null ? meterTitle : getArguments().getString("meterTitle");
	}
    
}
