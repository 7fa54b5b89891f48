// Stand-in for Google Play services' Drive query filters, tested on the local Drive folder's items.
package com.google.android.gms.drive.query;

import java.util.Properties;

public class Filters {

    public static Filter and(final Filter... filters) {
        return new Filter() {
            @Override
            public boolean matches(Properties item) {
                for (Filter filter : filters) {
                    if (!filter.matches(item)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /**
     * Compares the value's text with the stored property, so eq(TRASHED, false) matches "false";
     * Play services takes a typed field, not a name.
     */
    public static Filter eq(final String field, final Object value) {
        return new Filter() {
            @Override
            public boolean matches(Properties item) {
                return String.valueOf(value).equals(item.getProperty(field));
            }
        };
    }

    public static Filter contains(final String field, final String value) {
        return new Filter() {
            @Override
            public boolean matches(Properties item) {
                String text = item.getProperty(field);
                return text != null && text.contains(value);
            }
        };
    }
}
