/*
 * Creates a uniquely named file in the meter_readings folder on external storage and writes text
 * to it. open picks the name and opens a buffered writer. write adds text and flushes it. close
 * releases the writer, after which write does nothing. getFile returns the chosen file.
 */
package dk.beltavel.meterreadings;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes an export file to external storage, picking a file name that
 * does not already exist.
 */
public class ExportFileWriter {

    public static final String EXPORT_DIR = "meter_readings";
    private BufferedWriter writer;
    private File outputFile;

    public boolean open(String filename, String extension) throws IOException {
        File externalStorage = Environment.getExternalStorageDirectory();
        boolean isExternalStorageAvaliable = externalStorage != null && externalStorage.canWrite();
        if (isExternalStorageAvaliable) {
            String name = null;
            int count = 0;
            // Tries "name.ext", then "name_1.ext", "name_2.ext" and so on until createNewFile
            // makes a file that did not exist. With export.csv and export_1.csv present, the loop
            // stops at export_2.csv. The folder is not created here; if it is missing,
            // createNewFile throws IOException out of open.
            do { 
                if (count == 0) {
                    name = filename + "." + extension;
                } else {
                    name = filename + "_" + count + "." + extension;
                }
                outputFile = new File(new File(externalStorage, EXPORT_DIR), name);
                count++;
            } while (!outputFile.createNewFile());            
            FileWriter fw = new FileWriter(outputFile);
            writer = new BufferedWriter(fw);
            return true;
        } else {
            return false;
        }
    }
    
    public void write(String content) throws IOException {
        if (writer != null) {
            synchronized (writer) {
                writer.write(content);
                // Flushing after each write puts the content on disk even if close is never
                // called.
                writer.flush();
            }
        }
    }
    
    public boolean close() throws IOException {
        if (writer == null) {
            // false means no file was open or it was already closed.
            return false;
        } else {
            synchronized (writer) {
                writer.close();
                writer = null;
            }
            return true;
        }
    }
    
    public File getFile() {
        return outputFile;
    }
}
