// Stand-in for the Dropbox Sync API's file info: the path of an entry of the local Dropbox folder.
package com.dropbox.sync.android;

public class DbxFileInfo {

    public final DbxPath path;

    DbxFileInfo(DbxPath path) {
        this.path = path;
    }
}
