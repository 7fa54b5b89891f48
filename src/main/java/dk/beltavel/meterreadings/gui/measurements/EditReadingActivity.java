/*
 * Lets the user change the value, comment, date and time of one stored meter reading, or delete
 * it. onCreate takes a StandardReadingsModel and a Reading from the launching intent, fills the
 * fields from them and wires the buttons. The date and time pickers write into the year, month,
 * day, hour and minute fields and refresh the button labels through updateDateTime. Saving first
 * runs isReadingsValid, which parses the input into newValue and newComment, and only then does
 * updateReadings write those values together with the picked timestamp to the readings table. Both
 * save and delete finish with RESULT_DATA_CHANGED so the caller can reload.
 */
package dk.beltavel.meterreadings.gui.measurements;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.easytracking.EasyTracker;

import dk.beltavel.meterreadings.Database;
import dk.beltavel.meterreadings.PersistentState;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.BaseFragmentActivity;
import dk.beltavel.meterreadings.gui.report.ReadingKeyListener;
import dk.beltavel.meterreadings.gui.report.ReadingTextWatcher;
import dk.beltavel.meterreadings.model.Reading;
import dk.beltavel.meterreadings.model.StandardReadingsModel;
import dk.beltavel.meterreadings.utils.Formatter;
import dk.beltavel.meterreadings.utils.Logger;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class EditReadingActivity extends BaseFragmentActivity {

    /**
     * Intent extra keys; the launching intent must carry both, otherwise onCreate finishes at
     * once.
     */
    public static final String DATA_READINGS_MODEL = "data_readings_model";
    public static final String DATA_READING = "data_reading";
    /**
     * Result codes start at 1, so they do not collide with RESULT_OK (-1) or RESULT_CANCELED (0).
     */
    public static final int RESULT_DATA_CHANGED = 1;
    public static final int RESULT_DATE_DELETED = 2;

    /**
     * Menu item id matched in onOptionsItemSelected.
     */
    private static final int ACTION_DELETE = 1;

    private static final String LOG_TAG = EditReadingActivity.class.getName();

    private StandardReadingsModel dataModel;
    private Reading reading;

    private EditText readingField;
    private EditText commentField;

    private Button dateButton;
    private Button timeButton;
    private Button saveButton;
    private Button cancelButton;
    /**
     * Currently picked date and time in local time; month is zero-based as in Calendar and
     * DatePicker, and hour runs 0 to 23.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

    static final int DATE_DIALOG_ID = 0;
    static final int TIME_DIALOG_ID = 1;
    /**
     * Filled only by isReadingsValid and read by updateReadings, so they hold the user's input
     * only after a successful validation.
     */
    private float newValue;
    private String newComment;

    LocalActivityManager mlam;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up the window layout
        setContentView(R.layout.activity_edit_reading);

        // Both extras are required; without either one the activity closes before any view is
        // touched.
        if (getIntent().hasExtra(DATA_READINGS_MODEL) && getIntent().hasExtra(DATA_READING)) {
            // If data was in the intent, get it
            dataModel = (StandardReadingsModel) getIntent().getExtras().get(DATA_READINGS_MODEL);
            reading = (Reading) getIntent().getExtras().get(DATA_READING);

            // We have a valid ReadingsModel, lets continue start the activity
            initViews();

            // Initialize date/time with the one from the reading
            Calendar cal = new GregorianCalendar();
            // Splits the stored timestamp into local fields, e.g. a reading on 5 March at 14:07
            // gives month 2, hour 14, minute 7; seconds are not kept.
            cal.setTimeInMillis(reading.getOriginalTimestamp());
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
            updateDateTime();

            // Initialize reading field with the value from the reading
            readingField.setText(Formatter.formatNumber(reading.getReading(), dataModel.getMaxDecimalCount()));
            readingField.setHint(dataModel.getReadingsType());
            readingField.addTextChangedListener(new ReadingTextWatcher());
            readingField.setKeyListener(new ReadingKeyListener());

            // Initialize comment field with the comment from the reading
            commentField.setText(reading.getComment());

            // Display header and unit of the meter
            TextView header = (TextView) findViewById(R.id.header);
            header.setText(dataModel.getReadingsType());
            TextView unit = (TextView) findViewById(R.id.unit);
            unit.setText(dataModel.getUnit());

            // Buttons are wired last, after the fields and date/time they read have been set.
            setupButtons();

        } else {
            // Intent contained invalid model
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shown permanently in the action bar.
        MenuItem item = menu.add(Menu.NONE, ACTION_DELETE, Menu.NONE, getString(R.string.delete_reading));
        item.setIcon(R.drawable.icon_delete);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem = true;
        switch (item.getItemId()) {
            case ACTION_DELETE:
                Database db = new Database(this);
                SQLiteDatabase database = db.getWritableDatabase();
                // Removes the row by its id at once, without asking for confirmation, and reports
                // a change so the caller refreshes.
                database.delete("readings", "_ID=" + reading.getId(), null);
                database.close();
                setResult(RESULT_DATA_CHANGED);
                finish();
                break;
            default:
                handledItem = false;
        }
        // Items not handled here go to the superclass.
        return handledItem ? handledItem : super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Counts a page view each time the activity becomes visible.
        EasyTracker.getTracker().trackPageView("/edit_reading");
    }

    /**
     * Initialization method for class specific views
     */
    private void initViews() {
        readingField = ((EditText) findViewById(R.id.reading));
        commentField = ((EditText) findViewById(R.id.comment));

        dateButton = (Button) findViewById(R.id.date_button);
        timeButton = (Button) findViewById(R.id.time_button);
        saveButton = ((Button) findViewById(R.id.save_button));
        cancelButton = ((Button) findViewById(R.id.cancel_button));

        // Hide comment field if the app hasn't been upgraded
        if (!PersistentState.isAppUpgraded()) {
            findViewById(R.id.comment_row).setVisibility(View.GONE);
        }
    }

    /**
     * Updates button/headers with the currently selected time
     */
    private void updateDateTime() {
        // Seconds are fixed to zero; only the labels change here, and nothing is stored.
        Calendar cal = new GregorianCalendar(year, month, day, hour, minute, 0);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy");
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
        dateButton.setText(dateFormatter.format(cal.getTime()));
        timeButton.setText(timeFormatter.format(cal.getTime()));
    }

    private boolean updateReadings() {

        // Retrieve datetime
        Calendar cal = new GregorianCalendar(year, month, day, hour, minute);
        long timestamp = cal.getTimeInMillis();

        Database db = new Database(this);
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues row = new ContentValues();
        // newValue and newComment must already have been set by isReadingsValid.
        row.put("reading", newValue);
        row.put("comment", newComment);
        row.put("timestamp", timestamp);

        boolean success = true;
        try {
            // Matches the single row with this id; if no row has it, zero rows change and success
            // still stays true.
            database.update("readings",
                    row,
                    "_ID=?",
                    new String[]{Integer.toString(reading.getId())});
        } catch (SQLException e) {
            // A failed write is only logged and reported as false, so the screen stays open with
            // the input intact.
            Logger.w(LOG_TAG, "Error updating reading: " + e.getMessage());
            success = false;
        } finally {
            // Closed in finally so the connection is released on both the success and the failure
            // path.
            database.close();
        }
        return success;
    }

    /**
     * Initializes the clickbuttons
     */
    private void setupButtons() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is written on cancel.
                setResult(RESULT_CANCELED);
                EditReadingActivity.this.finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation must run first because it fills the newValue and newComment that
                // updateReadings writes.
                if (isReadingsValid()) {
                    boolean success = updateReadings();
                    if (success) {
                        Intent data = new Intent();
                        data.putExtra(DATA_READINGS_MODEL, dataModel);
                        data.putExtra(DATA_READING, reading);
                        setResult(RESULT_DATA_CHANGED);
                        EditReadingActivity.this.finish();
                    }
                } else {
                    reportErrors();
                }
            }
        });

        dateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is built in onCreateDialog from this id.
                showDialog(DATE_DIALOG_ID);
            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(TIME_DIALOG_ID);
            }
        });
    }

    /**
     * Initializes the date/time dialogs
     *
     * @param id Id of the dialog
     * @return The dialog, or null for an unknown id
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Android calls this once per id and reuses the dialog, so each picker starts from the
        // fields as they were when it first opened.
        switch (id) {
            case DATE_DIALOG_ID:
                return new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int tempYear, int tempMonth,
                                                  int dayOfMonth) {
                                // DatePicker months are zero-based like Calendar, so they are
                                // stored as given.
                                year = tempYear;
                                month = tempMonth;
                                day = dayOfMonth;
                                updateDateTime();
                            }
                        }, year, month, day);
            case TIME_DIALOG_ID:
                // The last argument selects a 24-hour picker, matching the HH:mm label.
                TimePickerDialog timepicker = new TimePickerDialog(this,
                        new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet(TimePicker view, int hourOfDay, int tempminute) {
                                minute = tempminute;
                                hour = hourOfDay;
                                updateDateTime();
                            }
                        },
                        hour,
                        minute,
                        true);
                return timepicker;
        }
        return null;
    }

    /**
     * Checks if the reading is valid. The reading must contain a valid number.
     * If the reading is valid, newValue and newComment will be set. An empty reading sets newValue to -1.
     *
     * @return True if the reading is valid, false otherwise
     */
    private boolean isReadingsValid() {
        // The parser uses the default locale, so in a comma locale "12,5" gives 12.5; it reads
        // only a leading number, so "12abc" gives 12.
        final NumberFormat formatter = NumberFormat.getInstance();
        boolean success = false;

        View v = findViewById(R.id.edit_reading_row);
        EditText reading = (EditText) v.findViewById(R.id.reading);

        try {
            // Empty input is rejected, and newComment keeps its previous value.
            if (reading.getText().toString().equals("")) {
                // Empty - Set readings to something invalid
                newValue = -1;
                success = false;
            } else {
                // Not empty, assume valid readings format
                newValue = formatter.parse(reading.getText().toString()).floatValue();
                newComment = commentField.getText().toString().trim();
                success = true;
            }
        } catch (ParseException e) {
            // Input with no leading number, such as "abc", ends up here.
            newValue = -1;
            success = false;
        }

        return success;
    }

    /**
     * Marks invalid readings fields
     */
    private void reportErrors() {
        View v = findViewById(R.id.edit_reading_row);
        // Both failing paths in isReadingsValid leave newValue at -1, so after a rejected save the
        // row gets the error colour.
        if (newValue >= 0) {
            v.setBackgroundColor(getResources().getColor(R.color.reading_ok));
        } else {
            v.setBackgroundColor(getResources().getColor(R.color.reading_error));
        }
    }

}
