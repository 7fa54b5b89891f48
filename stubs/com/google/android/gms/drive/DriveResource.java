// Stand-in for Google Play services' Drive item (file or folder) of the local Drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Properties;

public class DriveResource {

    final DriveId id;

    DriveResource(DriveId id) {
        this.id = id;
    }

    public DriveId getDriveId() {
        return id;
    }

    /**
     * Reads the item's local properties during this call, unlike Play services, which fetches
     * metadata asynchronously.
     */
    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        Properties item = Drive.load(Drive.folder(client.getContext()), id);
        return new PendingResult<>(new MetadataResult(item == null ? null : new Metadata(id, item)));
    }

    public static class MetadataResult {

        private final Metadata metadata;

        MetadataResult(Metadata metadata) {
            this.metadata = metadata;
        }

        public Status getStatus() {
            return new Status(metadata != null);
        }

        public Metadata getMetadata() {
            return metadata;
        }
    }
}
