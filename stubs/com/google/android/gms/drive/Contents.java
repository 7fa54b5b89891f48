// Stand-in for Google Play services' Drive contents: a stream on a file of the local Drive folder.
// New content goes to a temporary file there until it is committed.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Contents {

    private final InputStream in;
    private final File tmp;
    private final OutputStream out;

    Contents(InputStream in) {
        this.in = in;
        tmp = null;
        out = null;
    }

    Contents(File folder) throws IOException {
        in = null;
        tmp = File.createTempFile("contents", ".tmp", folder);
        out = new FileOutputStream(tmp);
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    void commitTo(File file) throws IOException {
        out.close();
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot commit " + file);
        }
    }
}
