// Stand-in for the Dropbox Sync API's error, raised by the local Dropbox folder.
package com.dropbox.sync.android;

import java.io.IOException;

public class DbxException extends IOException {

    DbxException(String message) {
        super(message);
    }
}
