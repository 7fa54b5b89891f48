/*
 * Home screen that offers six navigation buttons, shows when the newest reading was taken, and
 * switches between a free and an upgraded layout. onCreate wires every button, with export and
 * import opening an upgrade dialog, and starts a background thread that creates a data folder on
 * external storage. onResume runs after onCreate and again whenever the screen returns. It
 * refreshes the last-reading text, then asks PersistentState whether the app is upgraded: if so it
 * rebinds export and import to their real screens and removes ads, otherwise it shows ads.
 * PersistentState must already be initialized before onResume, because isAppUpgraded reads its
 * preferences.
 */
package dk.beltavel.meterreadings.gui;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.apps.analytics.easytracking.EasyTracker;

import dk.beltavel.meterreadings.Database;
import dk.beltavel.meterreadings.PersistentState;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.configuration.ConfigurationActivity;
import dk.beltavel.meterreadings.gui.exports.ExportActivity;
import dk.beltavel.meterreadings.gui.imports.ImportActivity;
import dk.beltavel.meterreadings.gui.measurements.NewShowReadingsActivity;
import dk.beltavel.meterreadings.gui.report.ReportActivity;
import dk.beltavel.meterreadings.gui.upgrade.UpgradeActivity;
import dk.beltavel.meterreadings.ui.widget.ConfirmDialogFragment;
import dk.beltavel.meterreadings.utils.Logger;

import java.io.File;
import java.util.Date;

public class HomeActivity extends BaseFragmentActivity {

	TextView lastReadingView;
	Button reportButton;
	Button measurementsButton;
	Button importButton;
	Button exportButton;
	Button configButton;
	Button upgradeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		// The base class turns the up arrow on; this is the top screen, so it is switched back off
		// here.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		
		setContentView(R.layout.main);
		lastReadingView = (TextView) findViewById(R.id.last_reading);

		// Must follow setContentView, because initButtons looks each button up by id in the
		// inflated layout.
		initButtons();
		// Returns at once; the folder is created on a separate thread.
		createDataDir();

	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().trackPageView("/home");
	}

	/**
	 * Export and import start out bound to the upgrade dialog. onResume replaces those two
	 * listeners when the app is upgraded, and the other four listeners are never changed.
	 */
	private void initButtons() {
		reportButton = (Button) findViewById(R.id.button_report);
		measurementsButton = (Button) findViewById(R.id.button_measurements);
		importButton = (Button) findViewById(R.id.button_import);
		exportButton = (Button) findViewById(R.id.button_export);
		configButton = (Button) findViewById(R.id.button_config);
		upgradeButton = (Button) findViewById(R.id.button_upgrade);

		// Action for 'report'

		reportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(HomeActivity.this, ReportActivity.class);
				startActivity(intent);
			}
		});

		// Action for 'Readings'
		measurementsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(HomeActivity.this,
						NewShowReadingsActivity.class);
				startActivity(intent);
			}
		});

		// Action for 'export'
		exportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUpgradeDialog(getString(R.string.export_upgrade_message));
			}
		});

		// Action for 'import'
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUpgradeDialog(getString(R.string.import_upgrade_message));
			}
		});

		// Action for 'configuration'
		configButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(HomeActivity.this, ConfigurationActivity.class);
				startActivity(intent);
			}
		});

		// Action for 'Upgrade'
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(HomeActivity.this, UpgradeActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		setLastReadingInfo();
		
		// Checked on every resume, so an upgrade made on UpgradeActivity takes effect as soon as
		// the user comes back here. The free branch only shows ads and does not restore the dialog
		// listeners.
		if (PersistentState.isAppUpgraded()) {
			// Upgrade button isn't visible
			upgradeButton.setVisibility(View.INVISIBLE);
			
			// Export/import buttons should be activated + showing icons
			replaceBackground(importButton, R.drawable.button_import);
			replaceBackground(exportButton, R.drawable.button_export);

			exportButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(HomeActivity.this, ExportActivity.class);
					startActivity(intent);
				}
			});
			

			importButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(HomeActivity.this, ImportActivity.class);
					startActivity(intent);
				}
			});
	
			// Both paths clear the container first, because showAds calls removeAllViews before
			// adding a new banner, so repeated resumes never stack ads.
			hideAds((ViewGroup) findViewById(R.id.ads_container));
		} else {
			showAds((ViewGroup) findViewById(R.id.ads_container));
		}
	}

	private void replaceBackground(Button view, int backgroundRessource) {
		// Swap the top drawable while keeping the original padding
		int top = view.getPaddingTop();
		int left = view.getPaddingLeft();
		int bottom = view.getPaddingBottom();
		int right = view.getPaddingRight();
		
		view.setCompoundDrawablesWithIntrinsicBounds(0,
				backgroundRessource, 0, 0);
		view.setPadding(left, top, right, bottom);
	}

	private void showUpgradeDialog(String msg) {

		// The positive button opens UpgradeActivity; the negative button only closes the dialog.
		// "UpgradeDialog" is the tag under which the fragment manager holds it.
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();
		dialog.setTitle(getString(R.string.upgrade_dialog_title));
		dialog.setMessage(msg);
		dialog.setPositiveButtonHandler(getString(R.string.upgrade),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Open upgrade screen
						Intent intent = new Intent();
						intent.setClass(HomeActivity.this,
								UpgradeActivity.class);
						startActivity(intent);
					}
				});
		dialog.setNegativeButtonHandler(getResources().getString(
				R.string.cancel), new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Do nothing, just close the dialog.
			}
		});
		dialog.show(getSupportFragmentManager(), "UpgradeDialog");
	}

	private void setLastReadingInfo() {
		// -- Fill the reading info field --------
		SQLiteDatabase db = new Database(this).getWritableDatabase();
		String[] columns = { "timestamp" };
		// Sorting by timestamp descending puts the newest reading first, so moveToFirst yields the
		// latest time. An empty table makes moveToFirst false and fills the same template with the
		// "none" string.
		Cursor c = db.query("readings", columns, null, null, null,
				null, "timestamp DESC");
		String date;
		if (c.moveToFirst()) {
			long timestamp = c.getLong(c
					.getColumnIndex("timestamp"));
			// The column holds milliseconds since the epoch, which is what Date expects; a stored
			// 0 would show as 1 January 1970 UTC.
			Date d = new Date(timestamp);
			date = String.format(getResources().getString(
					R.string.last_reading),
					DateFormat.getLongDateFormat(this).format(d));
			// The device's time format is appended after the long date, separated by a single
			// space.
			date = date + " " + DateFormat.getTimeFormat(this).format(d);
		} else {
			date = String.format(getResources().getString(
					R.string.last_reading), getResources()
							.getString(R.string.none));
		}
		lastReadingView.setText(date);
		// Closed after the text is set. A new Database helper is opened on every resume, so both
		// must be closed each time.
		c.close();
		db.close();
	}

	/**
	 * Create this apps directory on the external storage medium if possible.
	 */
	private void createDataDir() {
		// Runs off the main thread so file-system access does not delay onCreate. Any exception is
		// swallowed, which leaves the app running without the folder.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File root = Environment.getExternalStorageDirectory();
					// A null or unwritable root, for example storage that is not mounted for
					// writing, skips creation silently.
					if (root != null && root.canWrite()) {
						File dataDir = new File(root, "meter_readings");
						if (!dataDir.exists()) {
							// mkdir creates only this one level, which works because root already
							// exists; a failure is logged rather than thrown.
							boolean dirCreated = dataDir.mkdir();
							if (!dirCreated) {
								Logger.i("MeterReadings",
										"Could not create data dir: meter_readings");
							}
						}
					}
				} catch (Exception e) {
					// Not able to create data dir
				}
			}
		});
		t.start();
	}
}
