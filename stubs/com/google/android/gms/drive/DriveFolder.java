// Stand-in for Google Play services' Drive folder: an item of the local Drive folder that others
// name as their parent.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

public class DriveFolder extends DriveResource {

    public static final String MIME_TYPE = "application/vnd.google-apps.folder";

    DriveFolder(DriveId id) {
        super(id);
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        return new PendingResult<>(new DriveApi.MetadataBufferResult(Drive.find(Drive.folder(client.getContext()), query.getFilter(), id)));
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, Contents contents) {
        // Any id is taken as the parent without checking that such a folder exists, while the
        // Drive API fails for an unknown folder.
        DriveId created = Drive.create(Drive.folder(client.getContext()), id, changeSet, contents);
        return new PendingResult<>(new DriveFileResult(created == null ? null : new DriveFile(created)));
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        DriveId created = Drive.create(Drive.folder(client.getContext()), id, changeSet, null);
        return new PendingResult<>(new DriveFolderResult(created == null ? null : new DriveFolder(created)));
    }

    public static class DriveFileResult {

        private final DriveFile file;

        DriveFileResult(DriveFile file) {
            this.file = file;
        }

        public Status getStatus() {
            return new Status(file != null);
        }

        public DriveFile getDriveFile() {
            return file;
        }
    }

    public static class DriveFolderResult {

        private final DriveFolder folder;

        DriveFolderResult(DriveFolder folder) {
            this.folder = folder;
        }

        public Status getStatus() {
            return new Status(folder != null);
        }

        public DriveFolder getDriveFolder() {
            return folder;
        }
    }
}
