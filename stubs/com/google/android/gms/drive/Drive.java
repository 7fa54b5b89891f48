// Stand-in for Google Play services' Drive API, working on a local folder: <app files dir>/gdrive.
// Each item is <id>.properties (title, mimeType, trashed, parent; "root" is the top folder) and,
// for a file, its content in <id>.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.SearchableField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class Drive {

    public static final String API = "drive";
    public static final String SCOPE_FILE = "drive.file";
    public static final DriveApi DriveApi = new DriveApi();

    private static final String PARENT = "parent";
    private static final String PROPERTIES = ".properties";

    static File folder(Context context) {
        File folder = new File(context.getFilesDir(), "gdrive");
        folder.mkdirs();
        return folder;
    }

    static Properties load(File folder, DriveId id) {
        Properties item = new Properties();
        try {
            InputStream in = new FileInputStream(new File(folder, id.id + PROPERTIES));
            try {
                item.load(in);
            } finally {
                in.close();
            }
            return item;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Items matching filter, anywhere when parent is null, else directly in parent.
     */
    static List<Metadata> find(File folder, Filter filter, DriveId parent) {
        List<Metadata> found = new ArrayList<>();
        for (String name : folder.list()) {
            if (name.endsWith(PROPERTIES)) {
                DriveId id = new DriveId(name.substring(0, name.length() - PROPERTIES.length()));
                Properties item = load(folder, id);
                if (item != null && (parent == null || parent.id.equals(item.getProperty(PARENT))) && filter.matches(item)) {
                    found.add(new Metadata(id, item));
                }
            }
        }
        return found;
    }

    /**
     * Creates an item in parent: a file holding contents, or a folder when contents is null.
     * Returns null on failure.
     */
    static DriveId create(File folder, DriveId parent, MetadataChangeSet changeSet, Contents contents) {
        DriveId id = new DriveId(UUID.randomUUID().toString());
        Properties item = new Properties();
        item.putAll(changeSet.item);
        if (contents == null) {
            item.setProperty(SearchableField.MIME_TYPE, DriveFolder.MIME_TYPE);
        }
        item.setProperty(SearchableField.TRASHED, "false");
        item.setProperty(PARENT, parent.id);
        try {
            if (contents != null) {
                contents.commitTo(new File(folder, id.id));
            }
            OutputStream out = new FileOutputStream(new File(folder, id.id + PROPERTIES));
            try {
                item.store(out, null);
            } finally {
                out.close();
            }
            return id;
        } catch (IOException e) {
            return null;
        }
    }
}
