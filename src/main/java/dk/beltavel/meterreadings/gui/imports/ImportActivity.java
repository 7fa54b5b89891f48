/*
 * Hosts the import screen as three action-bar tabs, Local, Dropbox and Google drive, and swaps the
 * matching fragment into R.id.content when a tab is selected. Each fragment is created the first
 * time its tab is chosen and reused afterwards. Drive picker results come back through
 * onActivityResult and go to whichever GoogleDriveFragment last registered itself through
 * waitForFileSelectToFinish, so that call must come before the result arrives.
 */
package dk.beltavel.meterreadings.gui.imports;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.gms.drive.DriveId;

import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.BaseFragmentActivity;
import dk.beltavel.meterreadings.sync.gdrive.GoogleDriveHelper;

public class ImportActivity extends BaseFragmentActivity implements ActionBar.TabListener {

    private static final String LOG_TAG=ImportActivity.class.toString();
    /**
     * Folder under external storage that holds files to import; LocalFilesFragment writes the same
     * "meter_readings" value out literally.
     */
    public static final String IMPORT_DIR = "meter_readings";

    private SQLiteDatabase db;
    private ProgressBar progressBar;
    
    private Fragment googleDriveFragment;
    private Fragment localFilesFragment;
    private Fragment dropboxFragment;
    /**
     * Set by waitForFileSelectToFinish and read only in onActivityResult; it is kept apart from
     * googleDriveFragment, which is the instance held for the tab.
     */
    private GoogleDriveFragment googleDriveImportFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // REQUEST_CODE_RESOLUTION re-opens the Drive file picker after any result except a cancel;
        // REQUEST_PICK_FILE carries the picked file. Both call googleDriveImportFragment, which is
        // only set by waitForFileSelectToFinish, so that must run before these results arrive.
        if (requestCode == GoogleDriveHelper.REQUEST_CODE_RESOLUTION && resultCode != Activity.RESULT_CANCELED) {
            googleDriveImportFragment.pickFile();
        } else if (requestCode == GoogleDriveHelper.REQUEST_PICK_FILE) {
            if (data == null || resultCode == Activity.RESULT_CANCELED) {
                googleDriveImportFragment.importFile(null);
            } else {
                // The picked file's id comes from the "response_drive_id" extra, and importFile
                // receives null when the extra is absent.
                DriveId driveId = (DriveId) data.getParcelableExtra("response_drive_id");
                googleDriveImportFragment.importFile(driveId);   
            }
        }
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Tabs are added in order, so Local, Dropbox and Google drive get positions 0, 1 and 2,
        // which onTabSelected relies on.
        for (int i = 1; i<=3; i++) {
            ActionBar.Tab tab = getSupportActionBar().newTab();
            switch (i) {
            case 1:
                tab.setText("Local");
                break;
            case 2:
                tab.setText("Dropbox");
                break;
            case 3:
                tab.setText("Google drive");
                break;
            }
            // Every tab reports to this activity, and its onTabSelected chooses the fragment to
            // show.
            tab.setTabListener(this);
            getSupportActionBar().addTab(tab);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Generate Analytics
        EasyTracker.getTracker().trackPageView("/import");
    }
    
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Position 1 shows Dropbox and 2 shows Google drive; position 0, or any other value, falls
        // to default and shows the local files.
        switch (tab.getPosition()) {
        case 1:
            if (dropboxFragment == null) {
                dropboxFragment = new DropboxFragment();
            }
            // replace removes whatever fragment was shown before, while the cached field keeps
            // this instance for the next time the tab is chosen.
            ft.replace(R.id.content, dropboxFragment);
            break;
        case 2:
            if (googleDriveFragment == null) {
                googleDriveFragment = new GoogleDriveFragment();
            }
            ft.replace(R.id.content, googleDriveFragment);
            break;
        default:
            if (localFilesFragment == null) {
                localFilesFragment = new LocalFilesFragment();
            }
            ft.replace(R.id.content, localFilesFragment);
            break;
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }
    
    public void waitForFileSelectToFinish(GoogleDriveFragment googleDriveFragment) {
        // Only the most recently registered fragment receives picker results, because a later call
        // overwrites the earlier one.
        this.googleDriveImportFragment = googleDriveFragment;
    }

}
