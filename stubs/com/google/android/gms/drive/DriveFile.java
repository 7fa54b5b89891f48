// Stand-in for Google Play services' Drive file: <id> in the local Drive folder holds its content.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DriveFile extends DriveResource {

    public static final int MODE_READ_ONLY = 0;
    public static final int MODE_WRITE_ONLY = 1;

    public interface DownloadProgressListener {
    }

    DriveFile(DriveId id) {
        super(id);
    }

    /**
     * Read mode reads the content; write mode writes new content that commitAndCloseContents
     * puts in place.
     */
    public PendingResult<DriveApi.ContentsResult> openContents(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        File folder = Drive.folder(client.getContext());
        Contents contents;
        try {
            contents = mode == MODE_READ_ONLY ? new Contents(new FileInputStream(new File(folder, id.id))) : new Contents(folder);
        } catch (IOException e) {
            contents = null;
        }
        return new PendingResult<>(new DriveApi.ContentsResult(contents));
    }

    public PendingResult<Status> commitAndCloseContents(GoogleApiClient client, Contents contents) {
        boolean committed;
        try {
            contents.commitTo(new File(Drive.folder(client.getContext()), id.id));
            committed = true;
        } catch (IOException e) {
            committed = false;
        }
        return new PendingResult<>(new Status(committed));
    }
}
