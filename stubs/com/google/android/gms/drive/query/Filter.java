// Stand-in for Google Play services' Drive query filter: a test on an item's properties in the
// local Drive folder.
package com.google.android.gms.drive.query;

import java.util.Properties;

public interface Filter {

    boolean matches(Properties item);
}
