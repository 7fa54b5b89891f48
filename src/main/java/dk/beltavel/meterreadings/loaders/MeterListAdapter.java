/*
 * Feeds a view pager one fragment per meter row of a cursor and tells it which existing pages
 * survive a cursor change. swapCursor caches the row count and copies the _ID of each row into
 * currentIds, moving the previous array into oldIds. getCount and getItem then read the cursor.
 * getItemPosition compares a page's meter id against both arrays to report whether the page stays,
 * moves or goes. The public showList flag switches getItem to list fragments, and
 * showList(boolean) asks the pager to re-check its pages.
 */
package dk.beltavel.meterreadings.loaders;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import dk.beltavel.meterreadings.gui.measurements.meters.BaseMeterFragment;
import dk.beltavel.meterreadings.gui.measurements.meters.MeterDataListFragment;
import dk.beltavel.meterreadings.gui.measurements.meters.MeterGroupFragment;
import dk.beltavel.meterreadings.gui.measurements.meters.StandardMeterFragment;
import dk.beltavel.meterreadings.model.SimpleReadingType;

/**
 * Adapter for displaying list of meters
 * 
 */

public class MeterListAdapter extends FragmentStatePagerAdapter {

    /**
     * Held by the adapter until it is swapped out; swapCursor hands the previous one back to the
     * caller.
     */
    private Cursor mCursor;
    private int mMeterCount = 0;

    /**
     * Meter ids in row order for the previous and the current cursor; either is null when no
     * cursor was set at that point.
     */
    private int[] oldIds = null;
    private int[] currentIds = null;
    
    public boolean showList = false;
    
    public MeterListAdapter(FragmentManager fm) {
        super(fm);
    }
    
    public void showList(boolean showList) {
        this.showList = showList;
        notifyDataSetChanged();
    }

    /**
     * Swap in a new Cursor and remember the meter ids of the old and the new one,
     * so getItemPosition can tell which pages have changed.
     * @return the old Cursor, or null if the cursor was not swapped
     */
    public Cursor swapCursor(Cursor cursor) {
        Cursor returnCursor = null;
        
        // Passing the same non-null cursor again changes nothing and returns null. Passing null
        // clears the state, giving count 0 and null currentIds.
        if (cursor == null || !cursor.equals(mCursor)) {
            returnCursor = mCursor;
            mCursor = cursor;

            mMeterCount = (mCursor != null) ? mCursor.getCount() : 0;
            oldIds = currentIds;
            currentIds = (mCursor != null) ? new int[cursor.getCount()] : null;
            
            if (cursor != null && cursor.getCount() > 0) {
                int i = 0;
                // Ids are gathered by stepping forward from the cursor's current position, and
                // that position is restored afterwards so later reads start where they were.
                int startPotion = mCursor.getPosition();
                while (cursor.moveToNext()) {
                    currentIds[i] = cursor.getInt(cursor.getColumnIndex("_ID"));
                    i++;
                }
                cursor.moveToPosition(startPotion);
            } 
        }
        
        return returnCursor;
    }

    @Override
    public int getCount() {
        return mMeterCount;
    }

    @Override
    public Fragment getItem(int position) {
        
        // Create the fragment for the meter at the given position, using its id and title.
        if (mCursor != null && mCursor.moveToPosition(position)) {
            String meterType = mCursor.getString(mCursor.getColumnIndex("meter_type"));
            int meterId = mCursor.getInt(mCursor.getColumnIndex("_ID"));
            String title = mCursor.getString(mCursor.getColumnIndex("type_description"));
            
            if (showList) {
                return MeterDataListFragment.newInstance(meterId, title);
            }
            
            Fragment f;
            // The meter type key picks the fragment: the virtual key gives a group page, the
            // standard or none key gives a standard page, and any other key gives a placeholder
            // page with id -1.
            if (meterType.equals(SimpleReadingType.MeterType.VIRTUAL.getKey())) {
                f = MeterGroupFragment.newInstance(meterId, title);
            } else if (meterType.equals(SimpleReadingType.MeterType.STANDARD.getKey()) ||
                    meterType.equals(SimpleReadingType.MeterType.NONE.getKey())) {
                f = StandardMeterFragment.newInstance(meterId, title);
            } else {
                f = StandardMeterFragment.newInstance(-1, "");
            }
            return f;
        }
        
        // Reached when there is no cursor or the position lies outside it.
        return StandardMeterFragment.newInstance(-1, "");
    }
    
    @Override
    public int getItemPosition(Object object) {
        int position; // Return value
        // The cast assumes each page handed back by the pager is a BaseMeterFragment.
        BaseMeterFragment fragment = (BaseMeterFragment) object;
        int meterId = fragment.getMeterId();
        
        // Before a second cursor has arrived there is nothing to compare, so every page is kept.
        if (oldIds == null) {
            position = POSITION_UNCHANGED;
        } else if (currentIds == null) {
            position = POSITION_NONE;
        } else {
            int oldPosition = -1;
            position = -1;
            
            // If an id appears twice, the last matching index wins, here and in the loop below.
            for (int i = 0; i < oldIds.length; i++) {
                if (oldIds[i] == meterId) {
                    oldPosition = i;
                }
            }
            
            for (int i = 0; i < currentIds.length; i++) {
                if (currentIds[i] == meterId) {
                    position = i;
                }
            }

            // Worked case: oldIds {3,5,7} and currentIds {5,7}. Meter 3 is missing and gives
            // POSITION_NONE, meter 5 moves from index 1 to 0 and returns 0, and a meter at the
            // same index in both arrays gives POSITION_UNCHANGED.
            if (position == -1) {
                position = POSITION_NONE; 
            } else if (oldPosition == position) {
                position = POSITION_UNCHANGED; 
            }
        }
        return position;
    }
}
