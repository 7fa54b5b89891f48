/*
 * Lists the files in the meter_readings folder on external storage as buttons, and when one is
 * tapped imports it on a background ImportFileTask that feeds a file reader to
 * ImportMeterDataTask.importFile. The progress bar is shown before the task runs and hidden when
 * it finishes or is cancelled. onPause cancels the most recently started task.
 */
package dk.beltavel.meterreadings.gui.imports;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import dk.beltavel.meterreadings.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

public class LocalFilesFragment extends AbstractImportFragment {

    private ImportFileTask importFileTask;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        helpText.setText(R.string.import_help_local);
    }
    
    @Override
    protected void listFiles(View v) {
        ViewGroup list = (ViewGroup)v.findViewById(R.id.content);
        File root = new File(Environment.getExternalStorageDirectory(), "meter_readings");
        if( root.isDirectory() ) {
            String[] files = root.list();
            for (final String file : files) {
                // With a non-null parent, inflate attaches the row and returns the parent itself,
                // so the new row is the parent's last child, which is cast here to a Button.
                ViewGroup g = (ViewGroup)getLayoutInflater(null).inflate(R.layout.import_row, list);
                Button b = (Button)g.getChildAt(g.getChildCount() - 1);
                b.setText(file);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap replaces importFileTask, so only the latest task is held here
                        // for onPause to cancel; the file name is captured from the loop variable.
                        importFileTask = new ImportFileTask(progressBar, "meter_readings", file);
                        importFileTask.execute();
                    }
                });
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (importFileTask != null) {
            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, and
            // onCancelled hides the progress bar.
            importFileTask.cancel(true);
        }
    }
    
    // --------------- File import ----------
    /** Class for importing files from a local external storage directory. */
    class ImportFileTask extends ImportMeterDataTask {

        private final String TAG = ImportFileTask.class.getSimpleName();
        private View progressBar;
        private String importDir;
        private String fileName;

        public ImportFileTask(View progressBar, String importDir, String fileName) {
            this.progressBar = progressBar;
            this.importDir = importDir;
            this.fileName = fileName;
        }
        
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }
        
        @Override
        protected ImportStatus doInBackground(String... params) {
            // The params are not used, since the folder and file name come from the constructor; a
            // missing, non-regular or unreadable file gives a fresh ImportStatus whose success is
            // false, which is shown as the import error.
            ImportStatus status;
            File root = Environment.getExternalStorageDirectory();
            File importFile = new File(new File(root, importDir), fileName);
            if (importFile.isFile() && importFile.canRead()) {
                try {
                    FileReader fr = new FileReader(importFile);
                    BufferedReader reader = new BufferedReader(fr);
                    // importFile closes the reader, and with it the FileReader, when it finishes.
                    status = importFile(reader);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Error importing meters", e);
                    status = new ImportStatus();
                } 
            } else {
                status = new ImportStatus();
            }
            return status;
        }
        
        @Override
        protected void onPostExecute(ImportStatus result) {
            // A result that arrives after the fragment is no longer resumed is dropped without
            // touching the views.
            if (!isResumed() || result == null) {
                return;
            }
            progressBar.setVisibility(ProgressBar.GONE);
            if (result.success) {
                // import_success receives meters, rows imported and duplicates in that order; the
                // failed-row count is not shown.
                showMsg(String.format(getResources().getString(R.string.import_success), result.metersImported, result.rowsImported, result.duplicateRows));
            } else {
                showMsg(getResources().getString(R.string.import_error));
            }
            displayNumberOfReadings(v);
        }
          
        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressBar.setVisibility(ProgressBar.GONE);
        }
    }
}
