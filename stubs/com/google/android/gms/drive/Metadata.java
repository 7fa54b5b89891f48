// Stand-in for Google Play services' Drive metadata: an item's properties in the local Drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.SearchableField;

import java.util.Properties;

public class Metadata {

    private final DriveId id;
    private final Properties item;

    Metadata(DriveId id, Properties item) {
        this.id = id;
        this.item = item;
    }

    public DriveId getDriveId() {
        return id;
    }

    public String getTitle() {
        return item.getProperty(SearchableField.TITLE);
    }

    public boolean isFolder() {
        return DriveFolder.MIME_TYPE.equals(item.getProperty(SearchableField.MIME_TYPE));
    }

    public boolean isTrashed() {
        return Boolean.parseBoolean(item.getProperty(SearchableField.TRASHED));
    }
}
