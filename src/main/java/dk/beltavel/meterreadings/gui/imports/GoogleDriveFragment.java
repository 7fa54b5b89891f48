/*
 * Imports meter readings or a whole database from a file picked in Google Drive. listFiles either
 * shows a Connect button, whose callback calls listFiles again once connected, or, when already
 * connected, swaps the content for a loader, registers this fragment with ImportActivity and opens
 * the Drive file picker. importFile takes the chosen DriveId, checks in the background whether it
 * is a database, then starts ImportGoogleDriveDatabaseTask (after confirmation if readings exist)
 * or ImportGoogleDriveFileTask. The tasks receive the id as an encoded string and decode it in the
 * background; onPause cancels the listing task and both import tasks.
 */
package dk.beltavel.meterreadings.gui.imports;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;

import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.sync.gdrive.DatabaseUtil;
import dk.beltavel.meterreadings.sync.gdrive.GoogleDriveHelper;
import dk.beltavel.meterreadings.ui.widget.ConfirmDialogFragment;
import dk.beltavel.meterreadings.utils.AnimationHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

public class GoogleDriveFragment extends AbstractImportFragment {

    private static final String TAG = GoogleDriveFragment.class.getSimpleName();
    GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    GoogleDriveHelper gdHelper = new GoogleDriveHelper();
    private AsyncTask<Void, Void, List<Metadata>> loadGoogleDriveFilesTask;
    /**
     * Most recent import task of each kind, kept so onPause can cancel it.
     */
    private ImportGoogleDriveDatabaseTask importDatabaseTask;
    private ImportGoogleDriveFileTask importFileTask;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        helpText.setText(R.string.import_help_googledrive);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so the helper is initialized by the time listFiles
        // checks isConnected.
        gdHelper.initialize(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) interrupts a running task, and a cancelled task gets onCancelled instead of
        // onPostExecute. The import tasks then hide the progress bar there.
        if (loadGoogleDriveFilesTask != null) {
            loadGoogleDriveFilesTask.cancel(true);
        }
        if (importDatabaseTask != null) {
            importDatabaseTask.cancel(true);
        }
        if (importFileTask != null) {
            importFileTask.cancel(true);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The list is rebuilt only when handleResponse returns true; any other result is ignored.
        if (gdHelper.handleResponse(requestCode, resultCode, data)) {
            listFiles(v);
        }
    }

    @Override
    protected void listFiles(final View view) {
        final ViewGroup list = ((ViewGroup) view.findViewById(R.id.content));
        // The cast requires the host to be an ImportActivity. The activity is given this fragment
        // before any picker is opened.
        ImportActivity activity = (ImportActivity) activityReference.get();
        activity.waitForFileSelectToFinish(this);

        // When not connected, the content is cleared and replaced by a single Connect button.
        if (!gdHelper.isConnected()) {
            list.removeAllViews();
            // Inflating with list as root attaches the row and returns list itself, so the last
            // child is the new row. The row layout's root must be a Button.
            ViewGroup g = (ViewGroup) getLayoutInflater(null).inflate(R.layout.import_row, list);
            Button b = (Button) g.getChildAt(g.getChildCount() - 1);
            b.setText("Connect");
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The connect callback reruns listFiles with the same view, which then takes
                    // the connected branch.
                    gdHelper.connect(GoogleDriveFragment.this, new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            listFiles(view);
                        }

                        @Override
                        public void onDisconnected() {
                        }
                    });
                }
            });
        } else {
            // showLoader fades from the list to the spinner. hideLoader in importFile reverses
            // this when the picked id arrives, including a null one.
            showLoader();
            activity = (ImportActivity) activityReference.get();
            activity.waitForFileSelectToFinish(this);
            // The picker is launched with the host activity.
            gdHelper.selectFileFromDrive(getActivity());
        }
    }

    private void hideLoader() {
        AnimationHelper.fadeBetween(content, listLoader);
    }

    private void showLoader() {
        AnimationHelper.fadeBetween(listLoader, content);
    }

    public void importFile(final DriveId driveId) {
        // A null id only hides the loader; no check or import task is started.
        if (driveId == null) {
            hideLoader();
        } else {
            // isDatabase runs in doInBackground, off the UI thread, and its Boolean decides which
            // import task follows on the UI thread.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return gdHelper.isDatabase(driveId);
                }

                @Override
                protected void onPostExecute(final Boolean isDB) {
                    hideLoader();
                    // The screen may have been left while the check ran; a detached fragment has
                    // no resources or fragment manager to use.
                    if (!isAdded()) {
                        return;
                    }
                    if (isDB) {
                        // Confirmation is asked only when readings exist: a count of 42 shows the
                        // dialog, while 0 starts the restore at once.
                        if (currentNumberOfReadings > 0) {
                            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                            dialog.setTitle(getString(R.string.replace_database_title));
                            dialog.setMessage(getString(R.string.replace_database_confirm_msg));
                            dialog.setPositiveButtonHandler(getString(R.string.replace_database_confirm_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    importDatabaseTask = new ImportGoogleDriveDatabaseTask(progressBar);
                                    // The DriveId is encoded to a String to fit the tasks' String
                                    // parameters, and doInBackground decodes it again.
                                    importDatabaseTask.execute(driveId.encodeToString());
                                }
                            });
                            dialog.setNegativeButtonHandler(getResources().getString(R.string.cancel), new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                }
                            });
                            dialog.show(getFragmentManager(), "ReplaceDatabaseDialog");
                        } else {
                            importDatabaseTask = new ImportGoogleDriveDatabaseTask(progressBar);
                            importDatabaseTask.execute(driveId.encodeToString());
                        }
                    } else {
                        importFileTask = new ImportGoogleDriveFileTask(progressBar);
                        importFileTask.execute(driveId.encodeToString());
                    }
                }
            }.execute();
        }
    }

    /**
     * Connects and then runs listFiles, which opens the picker. It relies on v, which is only set
     * after onCreateView has run.
     */
    public void pickFile() {
        gdHelper.connect(this, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                listFiles(v);
            }

            @Override
            public void onDisconnected() {

            }
        });
    }

    /**
     * Reads the picked Drive file as text lines of readings on a background thread and reports the
     * counts from the resulting ImportStatus.
     */
    class ImportGoogleDriveFileTask extends ImportMeterDataTask {

        private final String TAG = ImportGoogleDriveFileTask.class.getSimpleName();

        private View progressBar;

        public ImportGoogleDriveFileTask(View progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ImportStatus doInBackground(String... params) {
            String fileId = params[0];

            ImportStatus status;
            try {
                // The id string is decoded back into a DriveId, and the returned stream is wrapped
                // in a BufferedReader for importFile.
                BufferedReader reader = new BufferedReader(new InputStreamReader(gdHelper.readFile(DriveId.decodeFromString(fileId))));
                status = this.importFile(reader);
            } catch (Exception e) {
                Log.e(TAG, "Error reading dropbox file", e);
                // On any error a newly built ImportStatus is returned, so onPostExecute always
                // receives a non-null value.
                status = new ImportStatus();
            }
            return status;
        }

        @Override
        protected void onPostExecute(ImportStatus result) {
            // A result that arrives while the fragment is not resumed is dropped, so neither the
            // message nor the count refresh happens.
            if (isResumed() && result != null) {
                progressBar.setVisibility(View.GONE);
                if (result.success) {
                    // For 3 meters, 120 rows and 5 duplicates, these values fill the three
                    // placeholders of import_success in order.
                    showMsg(String.format(getResources().getString(R.string.import_success), result.metersImported, result.rowsImported, result.duplicateRows));
                } else {
                    showMsg(getResources().getString(R.string.import_error));
                }
                displayNumberOfReadings(v);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Restores a whole database from the picked Drive file on a background thread.
     */
    class ImportGoogleDriveDatabaseTask extends ImportMeterDataTask {

        private final String TAG = ImportGoogleDriveFileTask.class.getSimpleName();

        private View progressBar;

        public ImportGoogleDriveDatabaseTask(View progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ImportStatus doInBackground(String... params) {
            String fileId = params[0];
            ImportStatus status;
            try {
                // The raw Drive stream goes straight to DatabaseUtil.restoreDb, and the
                // ImportStatus it returns also tells whether the database was replaced.
                status = DatabaseUtil.restoreDb(gdHelper.readFile(DriveId.decodeFromString(fileId)));
            } catch (Exception e) {
                Log.e(TAG, "Error reading google drive file", e);
                status = new ImportStatus();
            }
            return status;
        }

        @Override
        protected void onPostExecute(ImportStatus result) {
            // Also requires isAdded, because getResources and the fragment manager used by the
            // messages need an attached fragment.
            if (isResumed() && isAdded() && result != null) {
                progressBar.setVisibility(View.GONE);
                if (result.success) {
                    // databaseReplaced chooses between the replacement message and the row counts
                    // of import_success.
                    if (result.databaseReplaced) {
                        showMsg(getResources().getString(R.string.replace_database_success));
                    } else {
                        showMsg(String.format(getResources().getString(R.string.import_success), result.metersImported, result.rowsImported, result.duplicateRows));
                    }
                } else {
                    showMsg(getResources().getString(R.string.import_error));
                }
                // Refreshing the count also updates currentNumberOfReadings, which the next
                // database import checks before asking for confirmation.
                displayNumberOfReadings(v);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressBar.setVisibility(View.GONE);
        }

    }
}
