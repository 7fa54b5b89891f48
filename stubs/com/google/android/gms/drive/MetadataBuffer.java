// Stand-in for Google Play services' Drive metadata buffer: the items a query on the local Drive
// folder found.
package com.google.android.gms.drive;

import java.util.List;

public class MetadataBuffer {

    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    /**
     * The items are plain objects, so there is nothing to release.
     */
    public void close() {
    }
}
