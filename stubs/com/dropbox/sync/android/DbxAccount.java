// Stand-in for the Dropbox Sync API's linked account: the local Dropbox folder.
package com.dropbox.sync.android;

import java.io.File;

public class DbxAccount {

    final File folder;

    DbxAccount(File folder) {
        this.folder = folder;
    }
}
