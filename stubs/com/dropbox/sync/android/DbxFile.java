// Stand-in for the Dropbox Sync API's open file: a file of the local Dropbox folder.
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbxFile {

    private final File file;
    private FileInputStream readStream;

    DbxFile(File file) {
        this.file = file;
    }

    /**
     * Replaces the content with that of source; source is copied, also when it may be stolen.
     */
    public void writeFromExistingFile(File source, boolean shouldSteal) throws IOException {
        InputStream in = new FileInputStream(source);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public FileInputStream getReadStream() throws IOException {
        readStream = new FileInputStream(file);
        return readStream;
    }

    public void close() {
        if (readStream != null) {
            try {
                readStream.close();
            } catch (IOException e) {
                // Nothing left to release.
            }
        }
    }
}
