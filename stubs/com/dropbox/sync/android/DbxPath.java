// Stand-in for the Dropbox Sync API's path: a path inside the local Dropbox folder, "/" its root.
package com.dropbox.sync.android;

public class DbxPath {

    final String path;

    public DbxPath(String path) {
        this.path = path.replaceAll("^/+|/+$", "");
        if (("/" + this.path + "/").contains("/../")) {
            throw new InvalidPathException(path);
        }
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A path that would leave the Dropbox folder.
     */
    public static class InvalidPathException extends IllegalArgumentException {

        InvalidPathException(String path) {
            super("Invalid path: " + path);
        }
    }
}
