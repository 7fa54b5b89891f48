/*
 * Shows one page per meter in a view pager with swiping turned off, so pages change only through
 * the arrow buttons and the action bar drop-down list. A cursor loader supplies the meter rows.
 * Each load swaps the cursor into MeterListAdapter, resets the pager to the first page, resizes
 * the page indicator and rebuilds the drop-down from the type_description column. The settings
 * action opens MeterSettingsDialog for the current meter, and after it is confirmed the adapter is
 * reattached so the pages are rebuilt with the new settings.
 */
package dk.beltavel.meterreadings.gui.measurements;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.easytracking.EasyTracker;

import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.BaseFragmentActivity;
import dk.beltavel.meterreadings.gui.measurements.meters.AbstractMeterFragment;
import dk.beltavel.meterreadings.gui.measurements.meters.BaseMeterFragment;
import dk.beltavel.meterreadings.loaders.MeterListAdapter;
import dk.beltavel.meterreadings.loaders.MeterListCursorLoader;
import dk.beltavel.meterreadings.ui.widget.DisableableViewPager;
import dk.beltavel.meterreadings.ui.widget.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewShowReadingsActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    protected static final String TAG = NewShowReadingsActivity.class.getSimpleName();

    /**
     * Current mode: list when true, graph otherwise; toggleList keeps this flag and the adapter in
     * step.
     */
    public boolean showList = false;
    public AbstractMeterFragment.DataType dataType = AbstractMeterFragment.DataType.USAGE;

    /**
     * Menu ids dispatched in onOptionsItemSelected.
     */
    public final static int ACTION_ID_LIST = 1;
    public final static int ACTION_ID_GRAPH = 2;
    public final static int ACTION_SETTINGS = 3;


    static private final int LOADER_ID = 16;

    /**
     * Latest cursor from the loader; the adapter uses it until it is swapped out and closed.
     */
    private Cursor currentCursor;
    private DisableableViewPager pager;
    private PageIndicator pageIndicator;
    private ImageButton leftArrowButton;
    private ImageButton rightArrowButton;
    private MeterListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EasyTracker.getTracker().trackPageView("/display_readings");
        super.onCreate(savedInstanceState);

        // Initialize UI
        setContentView(R.layout.activity_show_readings);
        initViews();
        getSupportActionBar().setTitle("");

        // Starts without a cursor; rows arrive in onLoadFinished.
        adapter = new MeterListAdapter(getSupportFragmentManager());

        // Load data
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    private void setNavigationDropDown(Cursor cursor) {
        int selectedItemLayaout = R.layout.actionbar_dropdown_selected;
        int dropDownLayout = R.layout.actionbar_dropdown_item;
        // Uses the drop-down position directly as the pager page.
        final ActionBar.OnNavigationListener handler = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                pager.setCurrentItem(itemPosition);
                return true;
            }
        };

        Context context = getSupportActionBar().getThemedContext();
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        if (cursor != null) {
            // The position is saved and restored because the same cursor is also used by the
            // adapter.
            int pos = cursor.getPosition();
            // Position -1 sits before the first row, so moveToNext visits every row, including the
            // first.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<String, String>();
                row.put("type_description", cursor.getString(cursor.getColumnIndex("type_description")));
                data.add(row);
            }
            cursor.moveToPosition(pos);
        }
        // Maps the type_description key to text1 in both the selected and the drop-down layouts.
        SimpleAdapter list = new SimpleAdapter(context, data, selectedItemLayaout, new String[]{"type_description"}, new int[]{android.R.id.text1});
        list.setDropDownViewResource(dropDownLayout);
        getSupportActionBar().setListNavigationCallbacks(list, handler);
    }

    private void initViews() {
        pager = (DisableableViewPager) findViewById(R.id.viewpager);
        // Swiping is disabled; the arrows and the drop-down are the only ways to change page.
        pager.setPagingEnabled(false);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int tabPosition) {
                // Keeps the indicator on the same page as the pager.
                pageIndicator.setCurrentPage(tabPosition);
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        pageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
        leftArrowButton = ((ImageButton) findViewById(R.id.left_arrow_button));
        rightArrowButton = ((ImageButton) findViewById(R.id.right_arrow_button));
        leftArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewShowReadingsActivity.this.showPrevious();
            }
        });
        rightArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewShowReadingsActivity.this.showNext();
            }
        });
    }

    /**
     * Shows the next fragment. The last fragment will show the first fragment
     */
    private void showNext() {
        // An empty adapter returns early, which also avoids a modulo by zero.
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        // Wraps around, e.g. with 3 pages, page 2 goes to (2+1)%3 = 0.
        int nextPage = (pager.getCurrentItem() + 1) % adapter.getCount();
        pager.setCurrentItem(nextPage, true);
        // Keeps the drop-down selection in step with the pager.
        getSupportActionBar().setSelectedNavigationItem(nextPage);

    }

    /**
     * Shows the previous fragment. The first fragment will show the last fragment.
     */
    private void showPrevious() {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        // E.g. with 3 pages, page 0 gives -1, which wraps to page 2.
        int previousPage = pager.getCurrentItem() - 1;
        if (previousPage < 0) {
            previousPage = adapter.getCount() - 1;
        }
        pager.setCurrentItem(previousPage, true);
        getSupportActionBar().setSelectedNavigationItem(previousPage);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, ACTION_SETTINGS, 20, getString(R.string.settings));
        item.setIcon(R.drawable.icon_settings);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem = true;
        switch (item.getItemId()) {
            case ACTION_ID_LIST:
                toggleList(true);
                break;
            case ACTION_ID_GRAPH:
                toggleList(false);
                break;
            case ACTION_SETTINGS:
                // The adapter's item for the current page is cast to BaseMeterFragment to read the
                // meter id and title.
                BaseMeterFragment curFragment = (BaseMeterFragment) adapter.getItem(pager.getCurrentItem());
                if (curFragment != null) {
                    MeterSettingsDialog dialog = MeterSettingsDialog.newInstance(curFragment.getMeterId(),
                            curFragment.getMeterTitle());
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Runs only after the dialog's confirm button, once the new settings
                            // are stored.
                            refreshGraphs();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "MeterSettings");
                }

                break;
            default:
                handledItem = false;
        }

        return handledItem ? handledItem : super.onOptionsItemSelected(item);
    }

    private void refreshGraphs() {
        int currentItem = pager.getCurrentItem();
        // Detaching and reattaching the adapter makes the pager build its pages again, and the
        // current page is then restored.
        pager.setAdapter(null);
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentItem);
    }

    /**
     * Toggles between a list view and graph view of the current reading
     *
     * @param showList True to show the list, false to show the graph
     */
    @TargetApi(11)
    private void toggleList(boolean showList) {
        // Asking for the mode already shown does nothing.
        if (showList == this.showList) {
            // Trying to set it as its own mode, don't do anything
            return;
        }

        this.showList = showList;
        adapter.showList(this.showList);

        int curItem = pager.getCurrentItem();
        // Reattaching rebuilds the pages in the new mode while keeping the same meter.
        pager.setAdapter(adapter);
        pager.setCurrentItem(curItem);

        BaseMeterFragment curFragment = (BaseMeterFragment) adapter.getItem(curItem);
        if (curFragment != null) {
            // Rebuilds the action bar menu; @TargetApi(11) is present because
            // invalidateOptionsMenu exists from API 11.
            invalidateOptionsMenu(); // Run onPrepareOptionsMenu
        }
    }

    // Reading loader callback

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id is not checked; LOADER_ID is the only loader started.
        return new MeterListCursorLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Set adapter to use new cursor
        currentCursor = data;
        // swapCursor returns the previous cursor, which is closed here unless already closed, so
        // each load leaves only the new cursor open.
        Cursor c = adapter.swapCursor(currentCursor);
        if (c != null && !c.isClosed()) {
            c.close();
        }
        int count = adapter.getCount();
        pager.setAdapter(adapter);
        // Every load jumps back to the first meter.
        pager.setCurrentItem(0);

        if (count > 0) {
            int currentItem = pager.getCurrentItem();
        }
        // The indicator shows one dot per adapter page.
        pageIndicator.setNumPages(adapter.getCount());

        pageIndicator.setCurrentPage(0);

        // The drop-down is rebuilt for the new rows.
        setNavigationDropDown(currentCursor);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Loader reset. Release the old cursor.
        if (adapter != null) {
            // Swapping in null makes the adapter stop using the cursor before the old one is
            // closed.
            Cursor c = adapter.swapCursor(null);
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

}
