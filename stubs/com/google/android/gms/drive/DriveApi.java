// Stand-in for Google Play services' Drive API entry points, on the local Drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.IOException;
import java.util.List;

public class DriveApi {

    public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
        return new PendingResult<>(new MetadataBufferResult(Drive.find(Drive.folder(client.getContext()), query.getFilter(), null)));
    }

    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return new DriveFile(id);
    }

    public DriveFolder getFolder(GoogleApiClient client, DriveId id) {
        return new DriveFolder(id);
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new DriveId("root"));
    }

    public PendingResult<ContentsResult> newContents(GoogleApiClient client) {
        Contents contents;
        try {
            contents = new Contents(Drive.folder(client.getContext()));
        } catch (IOException e) {
            contents = null;
        }
        return new PendingResult<>(new ContentsResult(contents));
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    public static class MetadataBufferResult {

        private final MetadataBuffer buffer;

        MetadataBufferResult(List<Metadata> items) {
            buffer = new MetadataBuffer(items);
        }

        public Status getStatus() {
            // Always reports success, whereas a Drive API query can fail.
            return new Status(true);
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }
    }

    public static class ContentsResult {

        private final Contents contents;

        ContentsResult(Contents contents) {
            this.contents = contents;
        }

        public Status getStatus() {
            return new Status(contents != null);
        }

        public Contents getContents() {
            return contents;
        }
    }
}
