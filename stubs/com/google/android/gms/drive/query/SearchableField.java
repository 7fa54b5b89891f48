// Stand-in for Google Play services' Drive searchable fields: the property names items of the
// local Drive folder keep.
package com.google.android.gms.drive.query;

public class SearchableField {

    public static final String TITLE = "title";
    public static final String MIME_TYPE = "mimeType";
    public static final String TRASHED = "trashed";
}
