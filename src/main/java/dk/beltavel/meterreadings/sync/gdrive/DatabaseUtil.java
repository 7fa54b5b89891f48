/*
 * Copies the app's SQLite database file out to a folder on external storage, and copies an
 * incoming stream over that database file. Both directions end in one byte-copy routine, which
 * every copyFile overload reaches by wrapping its source in a BufferedInputStream. The database
 * path is read from the application context when the class is first loaded, so that context must
 * already be available then.
 */
package dk.beltavel.meterreadings.sync.gdrive;

import android.os.Environment;

import dk.beltavel.meterreadings.Database;
import dk.beltavel.meterreadings.MeterReadingsApplication;
import dk.beltavel.meterreadings.gui.imports.ImportStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class for exporting and restoring the database
 */
public class DatabaseUtil {

    public static final String EXPORT_DATABASE_FILE_NAME = "meter_readings.db";
    public static final String TAG = DatabaseUtil.class.getName();

    protected static final File DATABASE_DIRECTORY = new File(Environment.getExternalStorageDirectory(), "meter_readings");
    protected static final File IMPORT_FILE = new File(DATABASE_DIRECTORY , EXPORT_DATABASE_FILE_NAME);
    private static final File DATA_DIRECTORY_DATABASE = MeterReadingsApplication.getContext().getDatabasePath(Database.DATABASE_NAME);

    /**
     * Returns true only when external storage is mounted and the whole copy finishes. Opening the
     * target with FileOutputStream truncates it, so a previous export with the same name is
     * replaced.
     */
    public static boolean exportDb() {
        boolean exported = false;
        if (SdIsPresent()) {
            File currentDB = DATA_DIRECTORY_DATABASE;
            File backupDB = new File(DATABASE_DIRECTORY, EXPORT_DATABASE_FILE_NAME); // database name on sd card

            if (!DATABASE_DIRECTORY.exists()) {
                DATABASE_DIRECTORY.mkdirs();
            }

            try {
                backupDB.createNewFile();
                copyFile(currentDB, backupDB);
                exported = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return exported;
    }

    /**
     * Overwrites the live database file with the stream's bytes, without checking their content.
     * On success the status marks both databaseReplaced and success. After an IOException a fresh
     * ImportStatus is returned with those fields as its constructor leaves them, and the database
     * file may already be partly overwritten.
     */
    public static ImportStatus restoreDb(InputStream importFile) {
        File currentDatabase = DATA_DIRECTORY_DATABASE;
        try {
            currentDatabase.createNewFile();
            copyFile(importFile, currentDatabase);
            ImportStatus status = new ImportStatus();
            status.databaseReplaced = true;
            status.success = true;
            return status;
        } catch (IOException e) {
            e.printStackTrace();
            return new ImportStatus();
        }
    }

    private static void copyFile(File src, File dst) throws IOException {
        copyFile(new BufferedInputStream( new FileInputStream(src)), dst);
    }

    private static void copyFile(FileInputStream src, File dst) throws IOException {
        copyFile(new BufferedInputStream(src), dst);
    }

    /**
     * Java picks the BufferedInputStream overload here because it is the more specific one, so
     * this wraps the stream once and delegates instead of calling itself.
     */
    private static void copyFile(InputStream src, File dst) throws IOException {
        copyFile(new BufferedInputStream(src), dst);

    }

    /**
     * Copies one byte per call through buffered streams. The streams are closed also when the copy
     * fails.
     */
    private static void copyFile(BufferedInputStream src, File dst) throws IOException {
        BufferedInputStream in = src;
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dst));

        try {
            int i;
            while ((i = in.read()) != -1) {
                out.write(i);
            }
        } finally {
            // Close the streams
            in.close();
            out.close();
        }
    }

    public static boolean SdIsPresent() {
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }
}
