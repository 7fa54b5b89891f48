/*
 * Shows one meter's readings as a year-grouped expandable list and opens the editor for a tapped
 * reading. A loader produces a StandardReadingsModel for the meter id passed in the arguments;
 * when it finishes, setModel copies and sorts the readings newest first, splits them into year
 * groups and installs a ListReadingsRowAdapter. When the editor returns with result code 1 the
 * model is swapped for a placeholder and the loader restarts, so the list is rebuilt from fresh
 * data.
 */
package dk.beltavel.meterreadings.gui.measurements.meters;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.measurements.EditReadingActivity;
import dk.beltavel.meterreadings.gui.measurements.NewShowReadingsActivity;
import dk.beltavel.meterreadings.loaders.StandardReadingsModelLoader;
import dk.beltavel.meterreadings.model.NullReadingsModel;
import dk.beltavel.meterreadings.model.Reading;
import dk.beltavel.meterreadings.model.ReadingsModel;
import dk.beltavel.meterreadings.model.StandardReadingsModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

public class MeterDataListFragment extends BaseMeterFragment implements LoaderManager.LoaderCallbacks<StandardReadingsModel> {

    /**
     * Loader ids only need to be unique within this fragment's LoaderManager, and the request code
     * is only matched against in onActivityResult.
     */
    private static final int LOADER_ID = 1;
    private static final int REQUEST_CODE_EDIT = 1;
    private ReadingsModel model;
    private int meterId;
    private String meterTitle;
    /**
     * Set by the long-click listener and only for child rows, so it keeps the last long-pressed
     * reading until another one replaces it.
     */
    private Reading longClickedItem;

    /**
     * The meter id and title travel in the arguments bundle, so they survive the fragment being
     * recreated by the framework.
     */
    public static MeterDataListFragment newInstance(int meterId, String title) {
        MeterDataListFragment f = new MeterDataListFragment();
        Bundle args = new Bundle();
        args.putInt("meterId", meterId);
        args.putString("meterTitle", title);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         // A missing meter id reads as -1 here; getMeterId instead reads the same key with the
         // default of 0.
         meterId = getArguments().getInt("meterId", -1);
         meterTitle = getArguments().getString("meterTitle");
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);        
        // The placeholder marks the model as not yet loaded until onLoadFinished delivers real
        // data.
        model = StandardReadingsModel.PLACEHOLDER;
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }
    
    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {

        // Add switch between list and graph view
        if (((NewShowReadingsActivity) getActivity()).showList) {
            // ACTION_ID_GRAPH offers the graph while the list is showing and ACTION_ID_LIST offers
            // the list otherwise; both sit at order 10 and are always shown in the action bar.
            MenuItem item = menu.add(Menu.NONE, NewShowReadingsActivity.ACTION_ID_GRAPH, 10, R.string.actionbar_show_graph);
            item.setIcon(R.drawable.icon_graph);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);   	
        } else {
        	MenuItem item = menu.add(Menu.NONE, NewShowReadingsActivity.ACTION_ID_LIST, 10, R.string.actionbar_show_list);
            item.setIcon(R.drawable.icon_list);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Content starts hidden behind the progress view and is revealed by hideLoader once
        // loading ends.
        View view = inflater.inflate(R.layout.fragment_meter_data_list, null);

        // Setup the loader
        view.findViewById(R.id.listdata_content).setVisibility(View.GONE);
        view.findViewById(R.id.loader).setVisibility(View.VISIBLE);  

        
        // The model is null on the first creation because onCreateView runs before
        // onActivityCreated, so the list is filled only when a model from an earlier pass exists
        // or later by onLoadFinished.
        if (model != null && !(model instanceof NullReadingsModel)) {
        	setModel(model);
        }
        return view;
    }
    
    @Override
    public void onResume() {
		super.onResume();
	}
    
    /**
     * Always stores the model, but only rebuilds the list when the view exists; without a view,
     * onCreateView installs it later.
     */
    private void setModel(ReadingsModel data) {

        model = data;        
        if (getView() != null) {
            ExpandableListView list = (ExpandableListView)getView().findViewById(R.id.readings_list);           
            
            // Sort items.
            ArrayList<Reading> readings = new ArrayList<Reading>();
            // The readings are copied into a list so they can be sorted without touching the
            // model.
            for (Reading r : data.getReadings()) {
                readings.add(r);
            }
            Collections.sort(readings, new Comparator<Reading>() {
                @Override
                public int compare(Reading r1, Reading r2) {

                    // Order is: -1 0 1
                    // Negative Number -> o1 is smaller than o2
                    int result = 0;
                    // Sorts null readings first and then by ascending normalized timestamp; equal
                    // timestamps compare as 0.
                    if (r1 != null || r2 != null) {

                        if (r1 == null && r2 != null) {
                            result = -1;
                        } else if (r1 != null && r2 == null) {
                            result = 1;
                        } else {
                            if (r1.getNormalizedTimestamp() < r2.getNormalizedTimestamp()) {
                                result = -1;
                            } else {
                                if (r1.getNormalizedTimestamp() != r2.getNormalizedTimestamp()) {
                                    result = 1;
                                }
                            }
                        }
                    }
                    return result;
                }

            });
            // Reversing turns the ascending order into newest first, so year groups are added in
            // descending order and group 0 is the most recent year.
            Collections.reverse(readings);

            // The adapter gets the same model, so its per-period and yearly lookups match the
            // readings listed here.
            ListReadingsRowAdapter adapter = new ListReadingsRowAdapter(getActivity(), model, model.getUnit(), ((NewShowReadingsActivity)getActivity()).dataType);          
            list.setAdapter(adapter);
            
            // Set OnItemClick listener
	        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
	
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					// The Reading comes from the RowHolder tag that getChildView stores on every
					// child row.
					Reading reading = ((ListReadingsRowAdapter.RowHolder) v.getTag()).item;

					Intent intent = new Intent();
					intent.setClass(getActivity(), EditReadingActivity.class);
					// The whole model and the tapped reading go to the editor as extras.
					intent.putExtra(EditReadingActivity.DATA_READINGS_MODEL, model);
					intent.putExtra(EditReadingActivity.DATA_READING, reading);
					startActivityForResult(intent, REQUEST_CODE_EDIT);
					return true;
				}
			});
           
            // The year starts at 0, which no reading's year equals, so the first reading always
            // opens a new group. Because the list is sorted, readings of one year are contiguous
            // and each year becomes exactly one group.
            int year = 0;
            ArrayList<Reading> yearList = new ArrayList<Reading>();
            for (int i = 0; i < readings.size(); i++) {
                Reading r = readings.get(i);
                Calendar d = new GregorianCalendar();
                d.setTimeInMillis(r.getNormalizedTimestamp());
                
                // A change of year closes the collected group and starts an empty one.
                if (d.get(Calendar.YEAR) != year) {

                    // Add previous group of readings
                    if (yearList.size() > 0) {
                        adapter.addGroup(year, yearList);
                    }
                    yearList = new ArrayList<Reading>();
                    
                    // Update year
                    year = d.get(Calendar.YEAR);
                }
                yearList.add(r);
            }
            
            // Add last group of readings
            if (yearList.size() > 0) {
                // The loop only adds a group when the year changes, so the final year has to be
                // added after it.
                adapter.addGroup(year, yearList);
            }
            
            // Monitor longclick item
        	list.setEmptyView(getView().findViewById(R.id.empty_list_msg));
	        // Long clicks on group headers are ignored because only child rows carry a Reading.
	        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	
					// The id passed here is the packed position, which encodes whether a group or
					// a child was pressed.
					if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
						longClickedItem = ((ListReadingsRowAdapter.RowHolder) view.getTag()).item;
	
					}
					// Returning false leaves the long click unconsumed, so other long-click
					// handling such as a context menu still runs.
					return false;
				}
	        });
			
            // Expand most recent year
            list.expandGroup(0);
        }

    }

	@Override
	public Loader<StandardReadingsModel> onCreateLoader(int arg0, Bundle arg1) {
		// The content is hidden whenever a loader is created, including after restartLoader.
		showLoader(R.id.listdata_content);  
        return new StandardReadingsModelLoader(getActivity(),
        		meterId);
	}

	@Override
	public void onLoadFinished(Loader<StandardReadingsModel> loader,
			StandardReadingsModel data) {
		// This is called when a previously created loader has finished loading.
    	hideLoader(R.id.listdata_content);
    	// Must follow hideLoader so the rebuilt list appears in the content view just revealed.
    	setModel(data);
	}

	// This is is called when a previously created loader is being reset
	@Override
	public void onLoaderReset(Loader<StandardReadingsModel> arg0) {
		// An empty model replaces the released data so the adapter no longer refers to it.
		setModel(new NullReadingsModel());		
	}

	@Override
	public int getMeterId() {
		// Read from the arguments with a default of 0 when the key is absent.
		return getArguments().getInt("meterId");
	}

	@Override
	public String getMeterTitle() {
		// Falls back to the arguments when called before onCreate has copied the title.
		return meterTitle != null ? meterTitle : getArguments().getString("meterTitle");
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result code is checked; any returning activity that reports RESULT_DATA_CHANGED
        // triggers a reload.
        if (resultCode == EditReadingActivity.RESULT_DATA_CHANGED) {
            // When activity is returning, restart loaders to refresh data
            model = StandardReadingsModel.PLACEHOLDER;
            // restartLoader discards the old loader's data and runs a new load, which ends in
            // onLoadFinished and setModel.
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }
}
