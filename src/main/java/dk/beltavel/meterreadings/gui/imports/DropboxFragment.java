/*
 * Lists the files of a linked Dropbox account as buttons on the import screen and imports the one
 * tapped. When Dropbox is not linked, listFiles shows a single Connect button that starts linking,
 * and onActivityResult rebuilds the list once the helper accepts the link response. A name ending
 * in "db" is restored as a whole database by ImportDropboxDatabaseTask, after a confirmation
 * dialog if readings already exist; any other name is parsed as readings by ImportDropboxFileTask.
 * Both tasks drive the shared progress bar, are cancelled in onPause and refresh the reading count
 * when they finish.
 */
package dk.beltavel.meterreadings.gui.imports;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dropbox.sync.android.DbxFile;

import dk.beltavel.meterreadings.MeterReadingsApplication;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.sync.dropbox.DropboxHelper;
import dk.beltavel.meterreadings.sync.gdrive.DatabaseUtil;
import dk.beltavel.meterreadings.ui.widget.ConfirmDialogFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class DropboxFragment extends AbstractImportFragment {

    /**
     * Used on the UI thread for linking and listing; each background task builds and initializes
     * its own helper.
     */
    private DropboxHelper dbxHelper = new DropboxHelper();
    /**
     * Most recently started task of each kind, kept so onPause can cancel it.
     */
    private ImportDropboxFileTask importFileTask;
    private ImportDropboxDatabaseTask importDatabaseTask;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        helpText.setText(R.string.import_help_dropbox);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so the helper is initialized before listFiles asks it
        // for the link state.
        dbxHelper.initialize(activity.getApplicationContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) interrupts the background thread. A cancelled task gets onCancelled instead
        // of onPostExecute, and onCancelled hides the progress bar.
        if (importDatabaseTask != null) {
            importDatabaseTask.cancel(true);
        }
        if (importFileTask != null) {
            importFileTask.cancel(true);
        }
    }

    @Override
    protected void listFiles(View v) {
        ViewGroup list = ((ViewGroup) v.findViewById(R.id.content));
        // Cleared first because listFiles runs again after linking; without this the Connect row
        // would stay next to the file rows.
        list.removeAllViews();
        if (!dbxHelper.isDropboxEnabled()) {
            // Inflating with list as root attaches the row and returns list itself, so the last
            // child is the row just added. The cast requires the row layout's root to be a Button.
            ViewGroup g = (ViewGroup) getLayoutInflater(null).inflate(R.layout.import_row, list);
            Button b = (Button) g.getChildAt(g.getChildCount() - 1);
            b.setText("Connect");
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dbxHelper.makeLink(DropboxFragment.this);
                }
            });
        } else {
            try {
                // Each returned name becomes one row whose button text is the file name; an empty
                // array leaves the list empty.
                String[] files = dbxHelper.getListOfFiles();
                for (final String file : files) {
                    ViewGroup g = (ViewGroup) getLayoutInflater(null).inflate(R.layout.import_row, list);
                    Button b = (Button) g.getChildAt(g.getChildCount() - 1);
                    b.setText(file);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the name's ending decides the route: "readings.db" goes to
                            // database restore, "readings.csv" to row import.
                            if (file.endsWith("db")) {
                                // A database replacement asks for confirmation only when readings
                                // exist; with a count of 0 the restore starts at once.
                                if (currentNumberOfReadings > 0) {
                                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                                    dialog.setTitle(getString(R.string.replace_database_title));
                                    dialog.setMessage(getString(R.string.replace_database_confirm_msg));
                                    dialog.setPositiveButtonHandler(getString(R.string.replace_database_confirm_button), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            importDatabaseTask = new ImportDropboxDatabaseTask(progressBar);
                                            importDatabaseTask.execute(file);
                                        }
                                    });
                                    dialog.setNegativeButtonHandler(getResources().getString(R.string.cancel), new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                        }
                                    });
                                    dialog.show(getFragmentManager(), "ReplaceDatabaseDialog");
                                } else {
                                    importDatabaseTask = new ImportDropboxDatabaseTask(progressBar);
                                    importDatabaseTask.execute(file);
                                }
                            } else {
                                importFileTask = new ImportDropboxFileTask(progressBar);
                                importFileTask.execute(file);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // A failure while listing is only logged; rows added before it stay in the list.
                Log.e(getClass().getSimpleName(), "Dropbox error", e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is rebuilt only when handleLinkResponse returns true; the file rows then
        // replace the Connect button.
        if (dbxHelper.handleLinkResponse(resultCode, requestCode)) {
            listFiles(v);
        }
    }

    /**
     * Parses a Dropbox file as text lines of readings on a background thread and reports the
     * counts from the resulting ImportStatus.
     */
    class ImportDropboxFileTask extends ImportMeterDataTask {

        private final String TAG = ImportDropboxFileTask.class.getSimpleName();

        private View progressBar;

        public ImportDropboxFileTask(View progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ImportStatus doInBackground(String... params) {
            String fileName = params[0];
            // The task builds and initializes its own helper from the application context instead
            // of using the fragment's helper.
            DropboxHelper helper = new DropboxHelper();
            helper.initialize(MeterReadingsApplication.getContext());
            helper.forceSync();
            DbxFile file = null;
            ImportStatus status;
            try {
                file = helper.readFile(fileName);
                BufferedReader reader = new BufferedReader(new InputStreamReader(file.getReadStream()));
                status = this.importFile(reader);
            } catch (Exception e) {
                Log.e(TAG, "Error reading dropbox file", e);
                // On any error a newly built ImportStatus is returned, so onPostExecute still
                // receives a non-null result and reports according to its success flag.
                status = new ImportStatus();
            } finally {
                // The DbxFile is closed after both success and failure; it stays null if readFile
                // threw.
                if (file != null) {
                    file.close();
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(ImportStatus result) {
            // A result that arrives while the fragment is not resumed is dropped, together with
            // the progress bar reset and the count refresh.
            if (isResumed() && result != null) {
                progressBar.setVisibility(View.GONE);
                if (result.success) {
                    // For 3 meters, 120 rows and 5 duplicates, these three values fill the
                    // placeholders of import_success in that order.
                    showMsg(String.format(getResources().getString(R.string.import_success), result.metersImported, result.rowsImported, result.duplicateRows));
                } else {
                    showMsg(getResources().getString(R.string.import_error));
                }
                // Refreshing the count also updates currentNumberOfReadings, so the next database
                // import asks for confirmation once rows exist.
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
     * Restores a whole database from a Dropbox file on a background thread.
     */
    class ImportDropboxDatabaseTask extends ImportMeterDataTask {

        private final String TAG = ImportDropboxFileTask.class.getSimpleName();

        private View progressBar;

        public ImportDropboxDatabaseTask(View progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ImportStatus doInBackground(String... params) {
            String fileName = params[0];
            DropboxHelper helper = new DropboxHelper();
            helper.initialize(MeterReadingsApplication.getContext());
            helper.forceSync();
            DbxFile file = null;
            ImportStatus status;
            try {
                // The file is fetched with getFile, and its raw read stream goes to
                // DatabaseUtil.restoreDb instead of through a line reader.
                file = helper.getFile(fileName);
                status = DatabaseUtil.restoreDb(file.getReadStream());
            } catch (Exception e) {
                Log.e(TAG, "Error reading dropbox file", e);
                status = new ImportStatus();
            } finally {
                if (file != null) {
                    file.close();
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(ImportStatus result) {
            if (isResumed() && result != null) {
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
