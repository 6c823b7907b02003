/*
 * Describes a route with an id, name, tracking flag, related order id and name, creation time and
 * an array of Address points, and parcels them. The parcel order is id, name, orderId, orderName,
 * isTracked, dateCreated, points. That order differs from the field declaration order, so
 * writeToParcel and the private constructor must change together.
 */
package com.prinotec.road.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.s2b.roadsdk.model.Address;

public class MapDirection implements Parcelable {
    public long id;
    public String name;
    public boolean isTracked;
    public long orderId;
    public String orderName;
    public long dateCreated;
    public Address[] points;

    public static final Creator<MapDirection> CREATOR = new Creator<MapDirection>() {
        @Override
        public MapDirection createFromParcel(Parcel in) {
            return new MapDirection(in);
        }

        @Override
        public MapDirection[] newArray(int size) {
            return new MapDirection[size];
        }
    };

    public MapDirection() {

    }

    private MapDirection(Parcel in) {
        id = in.readLong();
        name = in.readString();
        orderId = in.readLong();
        orderName = in.readString();
        isTracked = in.readByte() == 1;
        dateCreated = in.readLong();
        // createTypedArray builds each element with Address.CREATOR, and a null array written by
        // writeTypedArray reads back as null.
        points = in.createTypedArray(Address.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeLong(orderId);
        dest.writeString(orderName);
        dest.writeByte((byte) (isTracked ? 1 : 0));
        dest.writeLong(dateCreated);
        dest.writeTypedArray(points, flags);
    }
}
