// Stand-in for Google Play services' Drive metadata change set: the properties a new item of the
// local Drive folder gets.
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.SearchableField;

import java.util.Properties;

public class MetadataChangeSet {

    final Properties item = new Properties();

    public static class Builder {

        private final MetadataChangeSet changeSet = new MetadataChangeSet();

        public Builder setTitle(String title) {
            changeSet.item.setProperty(SearchableField.TITLE, title);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            changeSet.item.setProperty(SearchableField.MIME_TYPE, mimeType);
            return this;
        }

        public MetadataChangeSet build() {
            return changeSet;
        }
    }
}
