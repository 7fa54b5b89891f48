// Stand-in for the Dropbox Sync API's file system, working on the local Dropbox folder.
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DbxFileSystem {

    private final File folder;

    private DbxFileSystem(File folder) {
        this.folder = folder;
    }

    public static DbxFileSystem forAccount(DbxAccount account) {
        return new DbxFileSystem(account.folder);
    }

    public boolean exists(DbxPath path) {
        return new File(folder, path.path).exists();
    }

    public DbxFile open(DbxPath path) throws DbxException {
        File file = new File(folder, path.path);
        if (!file.isFile()) {
            throw new DbxException("No file at " + path.path);
        }
        return new DbxFile(file);
    }

    public DbxFile create(DbxPath path) throws DbxException {
        File file = new File(folder, path.path);
        try {
            if (file.createNewFile()) {
                return new DbxFile(file);
            }
        } catch (IOException e) {
            // Reported below.
        }
        throw new DbxException("Cannot create " + path.path);
    }

    public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException {
        String[] names = new File(folder, path.path).list();
        if (names == null) {
            throw new DbxException("No folder at " + path.path);
        }
        List<DbxFileInfo> infos = new ArrayList<>();
        for (String name : names) {
            infos.add(new DbxFileInfo(new DbxPath(path.path + "/" + name)));
        }
        return infos;
    }

    /**
     * The local folder is the store itself, so there is nothing to sync.
     */
    public void syncNowAndWait() throws DbxException {
    }
}
