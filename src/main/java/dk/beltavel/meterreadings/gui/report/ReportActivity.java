/*
 * Builds one input row per standard meter that is neither hidden on this screen nor always hidden,
 * narrowed to one interval when one is given, and saves each filled-in value as a reading. The
 * readings and rows lists are filled side by side in onCreate, so index i of one belongs to index
 * i of the other. On save, isReadingsValid parses every field and records value, comment and
 * validity on its reading, and saveReadings then inserts only the readings marked valid. A
 * flashlight toggle appears in the action bar when the device supports it, and it is switched off
 * whenever the screen pauses.
 */
package dk.beltavel.meterreadings.gui.report;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.easytracking.EasyTracker;

import dk.beltavel.meterreadings.Database;
import dk.beltavel.meterreadings.PersistentState;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.BaseFragmentActivity;
import dk.beltavel.meterreadings.gui.configuration.MeterLoaderHelper;
import dk.beltavel.meterreadings.gui.report.flashlight.Flashlight;
import dk.beltavel.meterreadings.model.ReadingType;
import dk.beltavel.meterreadings.model.ReportedReading;
import dk.beltavel.meterreadings.model.SimpleReadingType;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Screen for reporting new readings: one entry per standard meter that is not hidden. Started
 * with the extra "extras_interval" only the meters of that interval are shown.
 */
public class ReportActivity extends BaseFragmentActivity {

	public static final String EXTRAS_INTERVAL = "extras_interval";

	private static final int ACTION_FLASHLIGHT = 1;

	/**
	 * Parallel to rows: both lists get one entry per shown meter, in the same order, and nothing
	 * else adds or removes entries.
	 */
	private List<ReportedReading> readings = new ArrayList<ReportedReading>();
	private List<View> rows = new ArrayList<View>();
	private Flashlight flashlight;
	/**
	 * Tracks whether the flashlight was last enabled, so the menu item can toggle it; onPause
	 * resets it when it turns the light off.
	 */
	private boolean lightOn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);

		flashlight = new Flashlight(this, false);
		// Null when the extra is absent, and then the interval test below never skips a meter.
		SimpleReadingType.Interval interval = (SimpleReadingType.Interval) getIntent().getSerializableExtra(EXTRAS_INTERVAL);
		((TextView) findViewById(R.id.date)).setText(DateFormat.getLongDateFormat(this).format(new Date())
				+ " " + DateFormat.getTimeFormat(this).format(new Date()));

		ViewGroup container = (ViewGroup) findViewById(R.id.readings);
		for (ReadingType meter : MeterLoaderHelper.loadMeterList()) {
			PersistentState.HideMeter hidden = PersistentState.getMeterHiddenState(meter.getId());
			if (hidden == PersistentState.HideMeter.READINGS_SCREEN || hidden == PersistentState.HideMeter.ALWAYS
					|| (interval != null && meter.getInterval() != interval)) {
				continue;
			}
			ReportedReading reading = new ReportedReading(meter);
			View row = getLayoutInflater().inflate(R.layout.report_row, container, false);
			((TextView) row.findViewById(R.id.header)).setText(reading.getHeader());
			((TextView) row.findViewById(R.id.unit)).setText(reading.getUnit());
			EditText value = (EditText) row.findViewById(R.id.reading);
			// The watcher drops every decimal separator after the first, and the key listener
			// admits only digits and that separator. In a comma locale, typing 12,3,4 leaves 12,34
			// for the parser.
			value.addTextChangedListener(new ReadingTextWatcher());
			value.setKeyListener(new ReadingKeyListener());
			// Comments are only offered in the upgraded version
			if (!PersistentState.isAppUpgraded()) {
				row.findViewById(R.id.comment).setVisibility(View.GONE);
			}
			container.addView(row);
			readings.add(reading);
			rows.add(row);
		}

		// While any row fails to parse, nothing is saved and the screen stays open, with the
		// failing rows in the error colour.
		findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isReadingsValid()) {
					saveReadings();
					finish();
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().trackPageView("/report");
	}

	@Override
	protected void onPause() {
		super.onPause();
		flashlight.disable();
		lightOn = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (flashlight.isSupported()) {
			MenuItem item = menu.add(Menu.NONE, ACTION_FLASHLIGHT, Menu.NONE, getString(R.string.flashlight));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == ACTION_FLASHLIGHT) {
			if (lightOn) {
				flashlight.disable();
			} else {
				flashlight.enable();
			}
			lightOn = !lightOn;
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Parses every filled in entry with the default locale and marks the entries that are not a
	 * number.
	 *
	 * @return True if no entry is invalid
	 */
	private boolean isReadingsValid() {
		// Uses the default locale, the same one whose decimal separator the watcher and key
		// listener use.
		NumberFormat formatter = NumberFormat.getInstance();
		boolean allValid = true;
		for (int i = 0; i < readings.size(); i++) {
			ReportedReading reading = readings.get(i);
			View row = rows.get(i);
			String value = ((EditText) row.findViewById(R.id.reading)).getText().toString().trim();
			// Reset first, so an entry that was valid on an earlier tap and has since been emptied
			// or broken is not saved.
			reading.setValidity(false);
			// An empty field is not an error: its mark is cleared and the reading stays invalid,
			// so saving skips it.
			if (value.equals("")) {
				row.setBackgroundColor(0);
				continue;
			}
			try {
				// NumberFormat.parse reads the number at the start of the text and throws only
				// when there is none there; the value is kept as a float.
				reading.setReading(formatter.parse(value).floatValue());
				reading.setComment(((EditText) row.findViewById(R.id.comment)).getText().toString().trim());
				reading.setValidity(true);
				row.setBackgroundColor(0);
			} catch (ParseException e) {
				// The loop goes on after a failure, so every bad row is marked in one pass.
				row.setBackgroundColor(getResources().getColor(R.color.reading_error));
				allValid = false;
			}
		}
		return allValid;
	}

	/**
	 * Inserts one row per valid entry, all with the time of saving.
	 */
	private void saveReadings() {
		// One timestamp for the whole save, so all readings entered together share the same time.
		long timestamp = System.currentTimeMillis();
		SQLiteDatabase db = new Database(this).getWritableDatabase();
		for (ReportedReading reading : readings) {
			if (reading.isValid()) {
				ContentValues row = new ContentValues();
				row.put(Database.COLUMN_TYPE, reading.getReadingTypeId());
				row.put(Database.COLUMN_READING, reading.getReading());
				row.put(Database.COLUMN_TIMESTAMP, timestamp);
				row.put(Database.COLUMN_COMMENT, reading.getComment());
				db.insert(Database.TABLE_READINGS, null, row);
			}
		}
		db.close();
	}
}
