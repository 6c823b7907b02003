/*
 * Holds a map marker's position, icon resource, info-window title, description and visibility, a
 * direction type and an optional attached Parcelable entry, and moves them all through a Parcel.
 * writeToParcel and the private Parcel constructor must keep exactly the same field order. The
 * entry's class name is written just before the entry so the reader can load the entry with that
 * class's loader. setEntry is the only way to attach an entry, and it records the class name at
 * the same time.
 */
package com.prinotec.road.map;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class MapMarker implements Parcelable {
    public double lat;
    public double lng;
    public int iconResId;

    public String infoWindowTitle;
    public String infoWindowDesc;
    public boolean infoWindowVisible;
    public String directionType;

    private String entryClassName;
    private Parcelable entry;

    public static final Creator<MapMarker> CREATOR = new Creator<MapMarker>() {
        @Override
        public MapMarker createFromParcel(Parcel in) {
            return new MapMarker(in);
        }

        @Override
        public MapMarker[] newArray(int size) {
            return new MapMarker[size];
        }
    };

    public MapMarker() {

    }

    private MapMarker(Parcel in) {
        lat = in.readDouble();
        lng = in.readDouble();
        iconResId = in.readInt();

        infoWindowTitle = in.readString();
        infoWindowDesc = in.readString();
        // The byte is 1 for visible; any other value reads back as false.
        infoWindowVisible = in.readByte() == 1;
        directionType = in.readString();

        // The entry's class name is stored so its class loader can be used to read it back
        entryClassName = in.readString();
        // The entry is read with its own class loader only when a class name was written; otherwise
        // its null slot is still consumed and it stays null.
        if(!TextUtils.isEmpty(entryClassName)) {
            try {
                // Class.forName needs the recorded name to resolve to a class on this process's
                // class path.
                Class<?> entClass = Class.forName(entryClassName);
                ClassLoader entClassLoader = entClass.getClassLoader();

                entry = in.readParcelable(entClassLoader);
            } catch (Exception ex) {

            }
        } else {
            in.readParcelable(MapMarker.class.getClassLoader());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeInt(iconResId);

        dest.writeString(infoWindowTitle);
        dest.writeString(infoWindowDesc);
        dest.writeByte((byte) (infoWindowVisible ? 1: 0));
        dest.writeString(directionType);

        dest.writeString(entryClassName);
        dest.writeParcelable(entry, flags);
    }

    /**
     * The stored name comes from entryClass, not from entry's runtime class, so the class passed
     * here decides which loader reads the entry back. entryClass must not be null, or getName
     * throws.
     */
    public void setEntry(Parcelable entry, Class entryClass) {
        this.entry = entry;

        entryClassName = entryClass.getName();
    }

    public Parcelable getEntry() {
        return this.entry;
    }
}
