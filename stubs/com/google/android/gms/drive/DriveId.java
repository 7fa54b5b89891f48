// Stand-in for Google Play services' Drive id: the name of an item of the local Drive folder.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public class DriveId implements Parcelable {

    final String id;

    DriveId(String id) {
        this.id = id;
    }

    public String encodeToString() {
        return id;
    }

    /**
     * Accepts any string, whereas the Drive API throws for a string that encodeToString did not
     * produce.
     */
    public static DriveId decodeFromString(String encoded) {
        return new DriveId(encoded);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
