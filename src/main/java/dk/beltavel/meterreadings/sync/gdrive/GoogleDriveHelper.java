/*
 * Connects to Google Drive through a GoogleApiClient and moves files between the device and a
 * Drive folder titled "Meter Readings for Android". connect builds the client with this object as
 * its listener. onConnected and onDisconnected update the isConnected flag and pass the event on
 * to the caller's callback, and that flag gates reading, writing and the file picker. initialize
 * must supply the activity before a connection can fail, because failure handling shows dialogs on
 * it. The Drive calls block with await, for up to 10 or 30 seconds each.
 */
package dk.beltavel.meterreadings.sync.gdrive;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class GoogleDriveHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = null;
    private GoogleApiClient apiClient;
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    /**
     * True from onConnected until the next disconnect, connection failure or connect call.
     */
    private boolean isConnected;
    /**
     * Used only for the error dialog and resolution intent in onConnectionFailed; it is separate
     * from the activity passed to connect.
     */
    private Activity activity;

    public void initialize(Activity activity) {
        this.activity = activity;
    }

    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void onConnected(Bundle bundle) {
        isConnected = true;
        connectionCallbacks.onConnected(bundle);
    }

    @Override
    public void onDisconnected() {
        isConnected = false;
        connectionCallbacks.onDisconnected();
    }

    /**
     * Either shows the Play Services error dialog, whose request code 0 is not one that
     * handleResponse knows, or starts the resolution flow, whose result later reaches
     * handleResponse under REQUEST_CODE_RESOLUTION.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        isConnected = false;

        // No resolution available, show the Google Play Services error dialog
        if (!result.hasResolution()) {
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, 0).show();
            return;
        }

        // start a Google Services dialog intent for reconnection
        try {
            result.startResolutionForResult(activity, GoogleDriveHelper.REQUEST_CODE_RESOLUTION);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Exception while starting resolution activity", e);
        }
    }

    /**
     * Only REQUEST_CODE_RESOLUTION is recognised; any other code, REQUEST_PICK_FILE included,
     * returns false so the caller can handle it.
     */
    public boolean handleResponse(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        switch (requestCode) {
            case REQUEST_CODE_RESOLUTION:
                // Any result other than RESULT_CANCELED counts as handled. This does not
                // reconnect by itself.
                handled = resultCode != Activity.RESULT_CANCELED;
                break;
        }
        return handled;
    }


    /**
     * The TITLE filter matches by containment, so the loop keeps only an exact title match that is
     * a folder and not trashed; a folder titled "Old Meter Readings for Android" passes the query
     * but not the loop. Returns null when the query fails, times out or finds no match, and the
     * first match wins if there are several.
     */
    private DriveId getMeterReadingsFolderId() {
        DriveId appFolderId = null;
        Query query = new Query.Builder()
                .addFilter(Filters.and(
                        Filters.eq(SearchableField.MIME_TYPE, DriveFolder.MIME_TYPE),
                        Filters.contains(SearchableField.TITLE, "Meter Readings for Android"),
                        Filters.eq(SearchableField.TRASHED, false)))

                .build();
        DriveApi.MetadataBufferResult result = Drive.DriveApi.query(apiClient, query).await(10,
                TimeUnit.SECONDS);
        if (result.getStatus().isSuccess()) {
            MetadataBuffer mdb = result.getMetadataBuffer();


            for (int i = 0; i < mdb.getCount(); i++) {
                Metadata md = mdb.get(i);
                if (md.getTitle().equals("Meter Readings for Android") && md.isFolder() && !md.isTrashed()){
                    appFolderId = md.getDriveId();
                    break;
                }
            }
            mdb.close();
        }
        return appFolderId;
    }


    public static final int REQUEST_CODE_RESOLUTION = 3;

    /**
     * Returns null when not connected, or when opening the contents fails or takes more than 30
     * seconds; otherwise returns a stream over the file's contents opened read-only.
     */
    public InputStream readFile(DriveId fileId) {
        InputStream stream = null;
        if (isConnected) {
            DriveFile file = Drive.DriveApi.getFile(apiClient, fileId);
            DriveApi.ContentsResult readContentsResult = file.openContents(apiClient, DriveFile.MODE_READ_ONLY, null).await(30,
                    TimeUnit.SECONDS);
            if (readContentsResult.getStatus().isSuccess()) {
                stream = readContentsResult.getContents().getInputStream();
            }
        }
        return stream;
    }

    /**
     * Returns 1 after the upload is committed and 0 on every other outcome. The steps run in
     * order: find or create the app folder, find or create the titled file inside it, open its
     * contents write-only, copy the local file in 1024-byte chunks, then commit.
     */
    public Integer writeFile(String title, String mimeType, File file) {
        if (!isConnected) {
            return 0;
        }

        DriveId folder = getMeterReadingsFolderId();
        if (folder == null) {
            folder = createAppFolder();
        }

        if (folder == null) {
            return 0;
        } else {
            // Check if a file exist in the cloud
            DriveId fileId = getMeterReadingsFile(folder, title, mimeType);
            if (fileId == null) {
                return 0;
            }

            // If it exists, it will be overwritten. Else, it will be created.
            try {
                DriveFile driveFile = Drive.DriveApi.getFile(apiClient, fileId);
                final DriveApi.ContentsResult driveContentsResult = driveFile.openContents(apiClient, DriveFile.MODE_WRITE_ONLY, null).await(10, TimeUnit.SECONDS);
                if (!driveContentsResult.getStatus().isSuccess()) {
                    return 0;
                }

                OutputStream outputStream = driveContentsResult.getContents().getOutputStream();
                FileInputStream fileInputStream = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                int count;
                try {
                    // read returns -1 only at end of stream, so a zero-length read just writes
                    // nothing and the loop goes on.
                    while ((count = fileInputStream.read(buffer)) >= 0) {
                        outputStream.write(buffer, 0, count);
                    }
                } finally {
                    fileInputStream.close();
                }

                // Without this commit the written bytes are not saved to the Drive file. Unlike
                // the other calls, this await has no timeout, so it waits until the commit
                // finishes.
                final PendingResult<Status> status = driveFile.commitAndCloseContents(apiClient, driveContentsResult.getContents());
                return status.await().getStatus().isSuccess() ? 1 : 0;

            } catch (IOException e) {
                Log.e(TAG, "IOException while appending to the output stream", e);
                return 0;

            }
        }
    }

    /**
     * Looks only among the folder's children, narrowing by title containment and then requiring an
     * exact, non-folder, untrashed match. When none is found, including when the query itself
     * fails, an empty file with the given title and MIME type is created in the folder. Null comes
     * back only when that creation fails too.
     */
    private DriveId getMeterReadingsFile(DriveId folder, String title, String mimeType) {
        DriveId fileId = null;

        // Query cloud
        Query query = new Query.Builder().addFilter(
                Filters.and(Filters.contains(SearchableField.TITLE, title),
                        Filters.eq(SearchableField.MIME_TYPE, mimeType),
                        Filters.eq(SearchableField.TRASHED, false))
        ).build();
        DriveApi.MetadataBufferResult rawResult = Drive.DriveApi.getFolder(apiClient, folder).queryChildren(apiClient, query).await(10, TimeUnit.SECONDS);
        if (rawResult.getStatus().isSuccess()) {
            MetadataBuffer mdb = rawResult.getMetadataBuffer();
            for (int i = 0; i < mdb.getCount(); i++) {
                Metadata md = mdb.get(i);
                if (md.getTitle().equals(title) && !md.isFolder() && !md.isTrashed()) {
                    fileId = md.getDriveId();
                    break;
                }
            }
            mdb.close();
        }

        // No file found, create new
        if (fileId == null) {
            final DriveApi.ContentsResult driveResult = Drive.DriveApi.newContents(apiClient).await(10, TimeUnit.SECONDS);
            if (driveResult.getStatus().isSuccess()) {
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle(title)
                        .setMimeType(mimeType)
                        .build();
                final DriveFolder.DriveFileResult fileResult = Drive.DriveApi.getFolder(apiClient, folder)
                        .createFile(apiClient, changeSet, driveResult.getContents())
                        .await(10, TimeUnit.SECONDS);
                if (fileResult.getStatus().isSuccess()) {
                    fileId = fileResult.getDriveFile().getDriveId();
                }
            }
        }
        return fileId;
    }

    /**
     * Creates the folder in the Drive root with the title that getMeterReadingsFolderId searches
     * for, and returns its id, or null on failure or timeout.
     */
    private DriveId createAppFolder() {
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle("Meter Readings for Android")
                .build();
        final DriveFolder.DriveFolderResult folderResult = Drive.DriveApi.getRootFolder(apiClient).createFolder(apiClient, changeSet).await(10, TimeUnit.SECONDS);
        return folderResult.getStatus().isSuccess() ? folderResult.getDriveFolder().getDriveId() : null;
    }

    /**
     * Each call drops the previous client reference, builds a new client with file-scope Drive
     * access and starts connecting. The result arrives later through onConnected or
     * onConnectionFailed, so isConnected stays false until then.
     */
    public void connect(FragmentActivity activity, GoogleApiClient.ConnectionCallbacks callback) {
        this.connectionCallbacks = callback;
        isConnected = false;
        apiClient = new GoogleApiClient.Builder(activity)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        apiClient.connect();
    }

    /**
     * Uses the fragment's host activity, so the fragment must be attached when this is called.
     */
    public void connect(Fragment fragment, GoogleApiClient.ConnectionCallbacks callback) {
        connect(fragment.getActivity(), callback);
    }


    public static final int REQUEST_PICK_FILE = 4;

    /**
     * Does nothing unless connected. The picker offers only CSV and SQLite files, and its result
     * comes back to act's onActivityResult with REQUEST_PICK_FILE.
     */
    public void selectFileFromDrive(Activity act) {
        if (isConnected) {
            IntentSender intentSender = Drive.DriveApi
                    .newOpenFileActivityBuilder()
                    .setMimeType(new String[]{"text/csv", "application/x-sqlite"})
                    .build(apiClient);
            try {
                act.startIntentSenderForResult(
                        intentSender, REQUEST_PICK_FILE, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.w(TAG, "Unable to send intent", e);
            }
        }
    }

    /**
     * Decides by title alone: it returns true when the metadata arrives within 30 seconds and the
     * title ends in ".db", such as meter_readings.db from DatabaseUtil. A failed lookup gives
     * false.
     */
    public boolean isDatabase(DriveId driveId) {
        DriveResource.MetadataResult mdRslt = Drive.DriveApi.getFile(apiClient, driveId).getMetadata(apiClient).await(30, TimeUnit.SECONDS);
        return (mdRslt.getStatus().isSuccess()) ? mdRslt.getMetadata().getTitle().endsWith(".db") : false;
    }


}
