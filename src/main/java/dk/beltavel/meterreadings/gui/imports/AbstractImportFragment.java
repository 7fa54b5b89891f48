/*
 * Shared base for the import screens. onCreateView inflates the import layout, keeps references to
 * its content area, progress bars and help text, then has the subclass fill the content with
 * listFiles before showing how many readings are stored. onAttach stores the host activity in a
 * static weak reference, which showMsg uses to show a one-button dialog. displayNumberOfReadings
 * also caches the count in currentNumberOfReadings, and subclasses check it before replacing the
 * database.
 */
package dk.beltavel.meterreadings.gui.imports;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.beltavel.meterreadings.Database;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.BaseFragment;
import dk.beltavel.meterreadings.gui.BaseFragmentActivity;
import dk.beltavel.meterreadings.ui.widget.ConfirmDialogFragment;

import java.lang.ref.WeakReference;

public abstract class AbstractImportFragment extends BaseFragment {

    public static final String IMPORT_DIR = "meter_readings";
    private static final String LOG_TAG = ImportActivity.class.toString();

    /**
     * Static, so one reference is shared by every instance of every subclass. Each attach
     * overwrites it, and get() returns null once the activity has been collected.
     */
    protected static WeakReference<BaseFragmentActivity> activityReference = null;
    protected View v;
    protected View content;
    ProgressBar progressBar;
    ProgressBar listLoader;
    /**
     * Row count from the last displayNumberOfReadings call. It stays 0 until the view has been
     * created.
     */
    protected int currentNumberOfReadings = 0;
    protected TextView helpText;

    private SQLiteDatabase db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_import, null);
        content = v.findViewById(R.id.content);
        progressBar = (ProgressBar) v.findViewById(R.id.import_progress);
        listLoader = (ProgressBar) v.findViewById(R.id.list_loader);
        helpText = ((TextView) v.findViewById(R.id.help));
        listFiles(v);
        displayNumberOfReadings(v);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a BaseFragmentActivity, because showMsg needs its
        // support fragment manager.
        activityReference = new WeakReference<>((BaseFragmentActivity) activity);
    }

    protected void showMsg(String msg) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setMessage(msg).setPositiveButtonHandler(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        dialog.show(activityReference.get().getSupportFragmentManager(), "");
    }

    protected void displayNumberOfReadings(View v) {
        TextView view = (TextView) v.findViewById(R.id.info_text);
        SQLiteDatabase db = new Database(getActivity()).getReadableDatabase();
        String[] columns = {"timestamp"};
        // Only the number of rows is used: 42 stored readings put 42 into the number_of_readings
        // format string and into currentNumberOfReadings.
        Cursor c = db.query("readings", columns, null, null, null, null, "timestamp DESC");
        currentNumberOfReadings = c.getCount();
        String infoText = String.format(getResources().getString(R.string.number_of_readings), currentNumberOfReadings);
        view.setText(infoText);
        // Each call opens a new helper and connection, so the cursor and the database are both
        // closed before returning.
        c.close();
        db.close();
    }

    protected abstract void listFiles(View v);
}
