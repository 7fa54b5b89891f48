package dk.beltavel.meterreadings.sync.dropbox;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DropboxHelper {

    private DbxAccountManager accountManager;
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    /**
     * Links and handleLinkResponse must use the same request code, or a successful link is
     * reported as failed.
     */
    private static final int REQUEST_CODE_LINK = 1000;

    /**
     * Get the underlying Dropbox interface.
     */
    public void initialize(Context ctx) {
        // Every other method except handleLinkResponse needs this to have run first. makeLink,
        // isDropboxEnabled and forceSync do not check and fail with NullPointerException before
        // it.
        accountManager = DbxAccountManager.getInstance(ctx, APP_KEY, APP_SECRET);
    }

    /**
     * Link with Dropbox option
     */
    public void makeLink(Fragment fragment) {
        accountManager.startLink(fragment, REQUEST_CODE_LINK);
    }

    /**
     * Link with Dropbox option
     */
    public void makeLink(final Activity activity) {
        accountManager.startLink(activity, REQUEST_CODE_LINK);
    }

    /**
     * Returns true if the linking was successful.
     * This check should be part of onActivityResult.
     */
    public boolean handleLinkResponse(int resultCode, int requestCode) {
        // Parameter order here is resultCode then requestCode, the reverse of onActivityResult's
        // order.
        return (requestCode == REQUEST_CODE_LINK && resultCode == Activity.RESULT_OK);
    }

    /**
     * Dropbox is turned on when user is logged in.
     */
    public boolean isDropboxEnabled() {
        return accountManager.hasLinkedAccount();
    }

    /**
     * Will write a file to dropbox
     *
     * @throws com.dropbox.sync.android.DbxPath.InvalidPathException
     * @throws IOException
     */
    public void writeFile(String fileName, File dataFile) throws DbxPath.InvalidPathException, IOException {
        assertAccountManager();

        DbxFileSystem dbxfileSystem = DbxFileSystem.forAccount(accountManager.getLinkedAccount());
        DbxPath path = new DbxPath(fileName);

        // Get existing or create new Dropbox file
        DbxFile dbxfile = null;
        // Existing files are opened and overwritten, missing ones are created, so the same name
        // always ends up holding dataFile's content.
        if (dbxfileSystem.exists(new DbxPath(fileName))) {
            dbxfile = dbxfileSystem.open(path);
        } else {
            dbxfile = dbxfileSystem.create(path);
        }

        // Write file
        try {
            // The local file is deleted only after writeFromExistingFile returns. If the write
            // throws, the local copy stays, and close still runs.
            dbxfile.writeFromExistingFile(dataFile, false);
            dataFile.delete();
        } finally {
            dbxfile.close();
        }
    }

    /**
     * Will force Dropbox to sync. If an exception occurs, it will be justly ignored.
     */
    public void forceSync() {
        try {
            DbxFileSystem dbxfileSystem = DbxFileSystem.forAccount(accountManager.getLinkedAccount());
            // This blocks until the sync completes, so do not call it on the UI thread.
            dbxfileSystem.syncNowAndWait();
        } catch (DbxException e) {
            // Ignore if we cannot sync.
        }
    }

    /**
     * Get all files on Dropbox
     *
     * @throws com.dropbox.sync.android.DbxPath.InvalidPathException
     * @throws DbxException
     */
    public String[] getListOfFiles() throws DbxPath.InvalidPathException, DbxException {
        assertAccountManager();

        DbxFileSystem dbxfileSystem = DbxFileSystem.forAccount(accountManager.getLinkedAccount());

        // Lists only the root folder, not subfolders. The array holds bare names in the order
        // Dropbox returns them.
        List<DbxFileInfo> files = dbxfileSystem.listFolder(new DbxPath("/"));
        String[] result = new String[files.size()];
        for (int i = 0; i < files.size(); i++) {
            result[i] = files.get(i).path.getName();
        }
        return result;
    }

    private void assertAccountManager() {
        if (accountManager == null) {
            throw new IllegalStateException("Must call initialize first");
        }
    }

    /**
     * Will get a DbxFile that may be read.
     *
     * @throws com.dropbox.sync.android.DbxPath.InvalidPathException
     * @throws IOException
     */
    public DbxFile readFile(String fileName) throws DbxPath.InvalidPathException, IOException {
        assertAccountManager();

        DbxFileSystem dbxfileSystem = DbxFileSystem.forAccount(accountManager.getLinkedAccount());
        // The caller owns the returned file and must close it.
        DbxFile dbxfile = dbxfileSystem.open(new DbxPath(fileName));
        return dbxfile;
    }

    public DbxFile getFile(String fileName) throws DbxPath.InvalidPathException, IOException {
        assertAccountManager();

        DbxFileSystem dbxfileSystem = DbxFileSystem.forAccount(accountManager.getLinkedAccount());
        DbxFile dbxfile = dbxfileSystem.open(new DbxPath(fileName));
        return dbxfile;

    }

}
