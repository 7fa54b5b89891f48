/*
 * Exports every stored meter reading as a CSV file, shares it by email, or uploads it to Dropbox
 * or Google Drive, and can also back up the SQLite database file to either service. loadData fills
 * the readings list with one model per reading type, and exportCSV writes that list into the file
 * held by the writer field, which the email and upload steps then read. Cloud work can be
 * deferred: Dropbox waits for linking to come back through onActivityResult, Google Drive waits
 * for a connection callback, and the two backup flags then choose between the CSV and the database
 * file. Uploads run in ExportTask subclasses, whose Integer result of 1 or 0 becomes a success or
 * error dialog.
 */
package dk.beltavel.meterreadings.gui.exports;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.gms.common.api.GoogleApiClient;

import dk.beltavel.meterreadings.Database;
import dk.beltavel.meterreadings.ExportFileWriter;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.BaseFragmentActivity;
import dk.beltavel.meterreadings.model.Reading;
import dk.beltavel.meterreadings.model.ReadingType;
import dk.beltavel.meterreadings.model.ReadingsModel;
import dk.beltavel.meterreadings.model.SimpleReadingType;
import dk.beltavel.meterreadings.model.StandardReadingsModel;
import dk.beltavel.meterreadings.sync.dropbox.DropboxHelper;
import dk.beltavel.meterreadings.sync.gdrive.DatabaseUtil;
import dk.beltavel.meterreadings.sync.gdrive.GoogleDriveHelper;
import dk.beltavel.meterreadings.ui.widget.ConfirmDialogFragment;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 
 * Export readings to storage.
 * 
 * 
 */
public class ExportActivity extends BaseFragmentActivity {
	
	/**
	 * Default base name and type for the local CSV export; the cloud uploads pass their own names
	 * to exportCSV.
	 */
	private static final String FILE_NAME ="readings";
	private static final String FILE_TYPE ="csv";
	
	/**
	 * Replaced on each exportCSV call, so it always refers to the file written last; the email and
	 * upload steps call getFile on it after that call.
	 */
	private ExportFileWriter writer;
	/**
	 * Format of the date column in each reading line: day/month/four-digit year, then 24-hour
	 * time.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	/**
	 * One model per reading type, cleared and refilled by loadData; background upload tasks read
	 * it later, so it must be loaded first.
	 */
	private ArrayList<StandardReadingsModel> readings = new ArrayList<StandardReadingsModel>();
	private GoogleDriveHelper gdriveHelper;
	private DropboxHelper dbxHelper;
	private ProgressBar progressBar;
	private ExportTask exportTask;
	
	/**
	 * Set only by the backup buttons and cleared by export(); the link and connect callbacks read
	 * these to decide whether to upload the database or the CSV.
	 */
	private boolean backupDatabaseToGoogleDrive = false;
	private boolean backupDatabaseToDropbox = false;
	
	/**
	 * Tracks whether the activity is between onResume and onPause; showMsg shows nothing while
	 * this is false.
	 */
	private boolean isVisible = false;
	/**
	 * Static weak reference set in onResume; showMsg takes the fragment manager from it rather
	 * than from this instance.
	 */
	private static WeakReference<ExportActivity> activityReference = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export);
		progressBar = (ProgressBar) findViewById(R.id.export_progress);

		Button csv = (Button) findViewById(R.id.csv_button);
		csv.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				export(ExportType.CSV);
			}
		});
		
		// Shows the count of all stored readings across every type when the screen is built.
		displayNumberOfReadings();
		
		Button email = (Button) findViewById(R.id.email_button);
		email.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				export(ExportType.EMAIL);
			}
		});
		
		Button dropbox = (Button) findViewById(R.id.dropbox_button);
		dropbox.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				export(ExportType.DROPBOX);
			}
		});
		
		Button googleDrive = (Button) findViewById(R.id.gdrive_button);
		googleDrive.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				export(ExportType.GOOGLE_DRIVE);
			}
		});		
		
		// This path starts the database backup straight from onConnected without checking the
		// flag; the flag matters only if the connection has to go through onActivityResult first.
		Button googleDriveBackup = (Button) findViewById(R.id.gdrive_backup_button);
		googleDriveBackup.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				backupDatabaseToGoogleDrive = true;
				gdriveHelper = new GoogleDriveHelper();
				gdriveHelper.initialize(ExportActivity.this);
				gdriveHelper.connect(ExportActivity.this, new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle bundle) {
						exportDatabaseToGoogleDrive();
					}
					@Override
					public void onDisconnected() {
						showMsg(getResources().getString(R.string.export_error));
					}
				});
			}
		});
		
		// If Dropbox is not linked yet, makeLink starts linking, and onActivityResult sees
		// backupDatabaseToDropbox and uploads the database once the link succeeds.
		Button dropboxBackupButton = (Button) findViewById(R.id.dropbox_backup_button);
		dropboxBackupButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				backupDatabaseToDropbox = true;
				dbxHelper = new DropboxHelper();
				dbxHelper.initialize(getApplicationContext());
				if (!dbxHelper.isDropboxEnabled()){
					dbxHelper.makeLink(ExportActivity.this);
				} else {
					exportDatabaseToDropbox();
				}
			}
		});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
		ExportActivity.activityReference = new WeakReference<ExportActivity>(this);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so leaving the screen
		// mid-upload hides the progress bar and shows no result dialog.
		if (exportTask != null) {
			exportTask.cancel(true);
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		EasyTracker.getTracker().trackPageView("/export");
	}
	
	/**
	 * Runs DatabaseUtil.exportDb in the background; only when it reports success is external
	 * storage meter_readings/meter_readings.db uploaded, and the helper's Integer is passed
	 * straight to onPostExecute.
	 */
	private void exportDatabaseToGoogleDrive(){
		exportTask = new ExportTask() {

			@Override
			protected Integer doInBackground(Void... params) {
				boolean exportOK = DatabaseUtil.exportDb();
				// Stays 0 when the database export fails, which shows the export error dialog.
				Integer result = 0;
				if (exportOK){
					File sd = new File(Environment.getExternalStorageDirectory(),"meter_readings");
					File source = new File(sd, "meter_readings.db");
					result = gdriveHelper.writeFile("meter_readings.db", "application/x-sqlite", source);
				}
				return result;
			}
		};
		exportTask.execute();
				
	}
	
	/**
	 * Unlike the Drive version, writeFile's return value is not used: success is 1 unless the
	 * upload throws, in which case the error is logged and 0 is returned.
	 */
	private void exportDatabaseToDropbox(){		
		exportTask = new ExportTask(){
			@Override
			protected Integer doInBackground(Void... params) {
				boolean exportOK = DatabaseUtil.exportDb();
				int result = 0;
				if (exportOK) {
					try {
						File sd = new File(Environment.getExternalStorageDirectory(),"meter_readings");
						File source = new File(sd, "meter_readings.db");
						dbxHelper.writeFile("meter_readings.db", source);
						result = 1;
					} catch (Exception e) {
						Log.e(ExportActivity.class.getName(), "Failed to export database to dropbox", e);
					}
				}
				return result;
			}
		};
		exportTask.execute();
	}
	
	private void export(ExportType type) {
		// Both backup flags are reset here, so a CSV export that first needs linking or connecting
		// uploads the CSV, not a database backup.
		backupDatabaseToGoogleDrive = false;
		backupDatabaseToDropbox = false;
		boolean exportOK = false;
		// Readings are reloaded for every export type before the switch, so later Dropbox or Drive
		// tasks write the CSV from this snapshot.
		loadData();
		switch (type) {
		case CSV:
			exportOK = exportCSV();
			break;
		case EMAIL:
			boolean success = exportCSV();
			if (success) {
				exportOK = sendExportEmail();
			} else {
				exportOK = false;
			}
			break;
		// Cloud cases return early because their outcome is reported later by
		// ExportTask.onPostExecute, not by the dialog at the end of this method.
		case DROPBOX:				
			dbxHelper = new DropboxHelper();
			dbxHelper.initialize(getApplicationContext());
			if (!dbxHelper.isDropboxEnabled()){
				dbxHelper.makeLink(this);
				// Execute will continue once Dropbox Authentication has been completed.
			} else {
				exportToDropbox();
			}
			return;
		case GOOGLE_DRIVE:
			gdriveHelper = new GoogleDriveHelper();
			gdriveHelper.initialize(this);
			gdriveHelper.connect(this, new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle bundle) {
					if (backupDatabaseToGoogleDrive){
						exportDatabaseToGoogleDrive();						
					} else {
						exportToGoogleDrive();	
					}
				}
				@Override
				public void onDisconnected() {
					showMsg(getResources().getString(R.string.export_error));
				}
			});
			return;
		// NONE and GOOGLE_DRIVE_BACKUP land here with exportOK still false, so they end with the
		// export error dialog.
		default:
			break;
		}
		
		// For EMAIL, no success dialog follows a sent chooser; only a failed CSV write reports an
		// error.
		if (exportOK){
			if (type != ExportType.EMAIL) {
				showMsg(getResources().getString(R.string.export_success));
			}
		} else {
			showMsg(getResources().getString(R.string.export_error));
		}
	}
	
	private void exportToDropbox() {
		exportTask = new ExportTask() {

			@Override
			protected Integer doInBackground(Void... params) {
				int result;
				// Only a CSV file written in full is uploaded; a failed write shows the export
				// error.
				if (!exportCSV("dropbox","csv")) {
					return 0;
				}
				try {
					// The CSV is written locally as "dropbox.csv" and uploaded under the name
					// meter-readings.csv; any exception from the upload gives 0 without being
					// logged.
					dbxHelper.writeFile("meter-readings.csv", writer.getFile());
					result = 1;
				} catch (Exception e) {
					result = 0;
				}
				
				return result;
			}
		};
		exportTask.execute();
	}
	
	private void exportToGoogleDrive() {
		exportTask = new ExportTask() {
			@Override
			protected Integer doInBackground(Void... params) {
				// Same pattern as Dropbox, with a local "google-drive.csv", but the helper's own
				// Integer becomes the task result.
				boolean exportOK = exportCSV("google-drive","csv");
				Integer result = 0;
				if (exportOK) {
					result = gdriveHelper.writeFile("meter-readings.csv", "text/csv", writer.getFile());
				}
				return result;
			}
		};
		exportTask.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Either helper may exist from earlier use of this screen, so each one checks whether the
		// response is its own before it acts.
		if (dbxHelper != null){
			if (dbxHelper.handleLinkResponse(resultCode, requestCode)){
				if (backupDatabaseToDropbox) {
					exportDatabaseToDropbox();
				} else {
					exportToDropbox();
				}
			}
		}

		if (gdriveHelper != null) {
			// When Drive reports the response as handled, the client reconnects, and onConnected
			// then uploads the database or the CSV according to the backup flag; a disconnect on
			// this path shows nothing.
			if (gdriveHelper.handleResponse(requestCode, resultCode, data)) {
				gdriveHelper.connect(this, new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onDisconnected() {
						// Ignore
					}
					
					@Override
					public void onConnected(Bundle arg0) {
						if (backupDatabaseToGoogleDrive) {
							exportDatabaseToGoogleDrive();
						} else {
							exportToGoogleDrive();
						}
					}
				});
			} 
		}
	}

	/**
	 * Attaches the file last written by exportCSV through a file URI and puts the current time
	 * into the body text; returns true as soon as the chooser starts, whether or not the user
	 * sends anything.
	 */
	private boolean sendExportEmail() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    sendIntent.setType("text/plain");
		    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_header));
		    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(writer.getFile()));
		    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.email_content), new Date().toLocaleString()));
		    startActivity(Intent.createChooser(sendIntent, "Email:"));
		return true;
	}
	
	/**
	 * Builds one StandardReadingsModel per row of reading_types, in _ID order, and fills each with
	 * that type's rows from readings, sorted by timestamp.
	 */
	private void loadData() {
		readings.clear();
		Database database = new Database(this);
		SQLiteDatabase db = database.getWritableDatabase();
		
		// Create meter data -> readings mapping
		Cursor c = db.query("reading_types", Database.READING_TYPE_COLUMNS, null, null, null, null, "_ID");
		c.moveToFirst();
		while (!c.isAfterLast() && c.getCount() > 0) {
			int id = c.getInt(c.getColumnIndex("_ID"));
			String description = c.getString(c.getColumnIndex("type_description"));
			String unit = c.getString(c.getColumnIndex("unit"));
			SimpleReadingType.Interval interval = SimpleReadingType.Interval.getInterval(c.getString(c.getColumnIndex("interval")));
			int maxMeterValue = c.getInt(c.getColumnIndex("max_meter_value"));
			SimpleReadingType.MeterType meterType = SimpleReadingType.MeterType.getMeterType(c.getString(c.getColumnIndex("meter_type")));
			String currency = c.getString(c.getColumnIndex("cost_currency"));
			double costPrUnit = c.getDouble(c.getColumnIndex("cost_pr_unit"));
			double fixedCost = c.getDouble(c.getColumnIndex("cost_fixed"));
					
			ReadingType type = new SimpleReadingType(id, description, unit, interval, maxMeterValue, meterType, currency, costPrUnit, fixedCost);
			StandardReadingsModel data = new StandardReadingsModel(type);
						
			// Extract readings
			String[] columns = new String[4];
			columns[0] = "_ID";
			columns[1] = "reading";
			columns[2] = "timestamp";
			columns[3] = "comment";
			
			// The selection is built from the integer id read just above, so it matches only
			// readings whose type column equals this reading type.
			Cursor c1 = db.query("readings", columns, "type=" + id, null, null, null, "timestamp"); 
			c1.moveToFirst();
			while (!c1.isAfterLast() && c1.getCount() > 0){
				int dbid = c1.getInt(c1.getColumnIndex("_ID"));
				long timestamp = c1.getLong(c1.getColumnIndex("timestamp"));
				float reading = c1.getFloat(c1.getColumnIndex("reading"));
				String comment = c1.getString(c1.getColumnIndex("comment"));
										
				data.addReading(dbid, timestamp, reading, comment);				
				c1.moveToNext();
			}
			c1.close();
			readings.add(data);
			c.moveToNext();
		}
		c.close();
		// Both cursors are closed before the database itself is closed.
		db.close();
	}
	
	private boolean exportCSV() {
		return exportCSV(ExportActivity.FILE_NAME, ExportActivity.FILE_TYPE);
	}
	
	/**
	 * Output is two header lines, then for each meter a blank line, a specification line such as
	 * "Water (m3,key,max,currency,price,fixed)", and one line per reading with four quoted,
	 * comma-separated fields: date, reading, adjusted reading and comment.
	 */
	private boolean exportCSV(String fileName, String fileType) {
		writer = new ExportFileWriter();
		try {
			// If the file cannot be opened, this returns false without writing anything. An
			// IOException during writing also gives false, after closing the writer.
			if (!writer.open(fileName, fileType)){
				return false;
			}
			
			// Write start of file
			writer.write("# Meter format: ReadingType, Unit, Interval, MaxMeterValue, Currency, PricePrUnit, FixedPrice\n");
			writer.write("# Readings format: Date;Reading;AdjustedValue;Comment");
			for (ReadingsModel model : readings){
				writer.write("\n\n");
				// Write meter specification
				writer.write(
						new StringBuilder()
						.append(model.getReadingsType())
						.append(" (")
						.append(model.getUnit())
						.append(",")
						.append(model.getType().getInterval().getKey())
						.append(",")
						.append(model.getType().getMaxMeterValue())
						.append(",")
						.append(model.getType().getCurrency())
						.append(",")
						.append(model.getType().getPricePrUnit())
						.append(",")
						.append(model.getType().getFixedPrice())
						.append(")\n")
						.toString()
						);
				// Sort meter readings by original timestamp
				ArrayList<Reading> readings = new ArrayList<Reading>();
				for (Reading r : model.getReadings()) {
					readings.add(r);
				}
				// Null entries sort first, then readings run in ascending order of original
				// timestamp; equal timestamps compare as 0, so their order is left to the sort.
				Collections.sort(readings, new Comparator<Reading>() {
					@Override
					public int compare(Reading r1, Reading r2) {
						if (r1 == null && r2 == null) {
							return 0;
						} else if (r1 == null && r2 != null) {
							return -1;
						} else if (r1 != null && r2 == null) {
							return 1;
						} else if (r1.getOriginalTimestamp() < r2.getOriginalTimestamp()) {
							return -1;
						} else if (r1.getOriginalTimestamp() == r2.getOriginalTimestamp()) {
							return 0;
						} else {
							return 1;
						}
					}
				});
				// Write meter readings
				for (Reading r : readings) {
					writer.write("\n");
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTimeInMillis(r.getOriginalTimestamp());
					
					writer.write("\"" + dateFormatter.format(cal.getTime()) + "\"");
					writer.write(",\"" + r.getReading() + "\"");
					writer.write(",\"" + r.getAdjustedReading() + "\"");
					writer.write(",\"" + r.getComment().replace("\"", "'") + "\""); // Remove " from comment to keep CSV parsers happy
				}
			}
			// The writer is closed before true is returned, so the file is complete when the
			// caller attaches or uploads it.
			writer.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				// The close in the failure path ignores its own IOException so that false is still
				// returned.
				writer.close();
			} catch (IOException e1) { }
			return false;
		}
	}
	
	private void showMsg(String msg){
		if (isVisible){
			ConfirmDialogFragment dialog = new ConfirmDialogFragment();
			dialog.setMessage(msg)
			.setPositiveButtonHandler(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Do nothing
				}
			});
			// The dialog is attached through the weak reference's activity, which onResume has
			// just pointed at the visible instance.
			dialog.show(ExportActivity.activityReference.get().getSupportFragmentManager(), "ExportDialog");
		}
	}
	
	private void displayNumberOfReadings(){
		TextView view = (TextView) findViewById(R.id.info_text);
		Database database = new Database(this);
		SQLiteDatabase db = database.getReadableDatabase();
		String[] projection = {"timestamp"};
		// Only the row count is used; the timestamp column and the descending order do not change
		// the number shown.
		Cursor c = db.query("readings", projection,null, null, null, null, "timestamp DESC");
		int readings = c.getCount();
		String infoText = String.format(getResources().getString(R.string.number_of_readings), readings);
		view.setText(infoText);
		c.close();
		db.close();
	}
	
	/**
	 * The buttons pass only CSV, EMAIL, DROPBOX and GOOGLE_DRIVE; any other value falls to the
	 * default case in export().
	 */
	private enum ExportType {
		NONE,
		CSV,
		EMAIL,
		DROPBOX,
		GOOGLE_DRIVE, 
		GOOGLE_DRIVE_BACKUP
	}
	
	/**
	 * Inner class, so each task shows and hides this activity's progress bar and reports through
	 * its showMsg; subclasses return 1 for success and 0 for failure.
	 */
	abstract class ExportTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// result == 1: Show success
			// result == 0: Upload error
			if (!isFinishing() && result != null) {
				progressBar.setVisibility(View.GONE);
				if (result == 1){
					showMsg(getResources().getString(R.string.export_success));
				} else if (result == 0) {
					showMsg(getResources().getString(R.string.export_error));
				} else if (result == -1){
					// Unused
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Hides the progress bar that onPreExecute showed, since onPostExecute does not run
			// after cancel.
			progressBar.setVisibility(View.GONE);
		}
		
		@Override
		protected abstract Integer doInBackground(Void... params);
	}
	
}
