/*
 * Groups a contact, an address and a date/time into one stop of an order. The three travel through
 * a Parcel as nested Parcelables, written and read in the same order, and each may be null. parse
 * only checks for null and returns a point whose three fields are all null. Order.parse builds its
 * points directly instead.
 */
package com.s2b.roadsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPoint implements Parcelable {

    public Contact contact;
    public Address address;
    public DateTime dateTime;

    /**
     * Shipment and destination markers; no field of this class stores them.
     */
    public static final int TYPE__SHIPMENT = 1;
    public static final int TYPE__DESTINATION = 2;

    public OrderPoint( ){

    }

    public static OrderPoint parse(JSONObject object) throws JSONException{
        if( object == null ) return null;

        OrderPoint orderPoint = new OrderPoint();

        return orderPoint;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.contact, flags);
        dest.writeParcelable(this.address, flags);
        dest.writeParcelable(this.dateTime, flags);
    }

    private OrderPoint(Parcel in) {
        this.contact = in.readParcelable(Contact.class.getClassLoader());
        this.address = in.readParcelable(Address.class.getClassLoader());
        this.dateTime = in.readParcelable(DateTime.class.getClassLoader());
    }

    public static final Parcelable.Creator<OrderPoint> CREATOR = new Parcelable.Creator<OrderPoint>() {
        @Override
        public OrderPoint createFromParcel(Parcel source) {
            return new OrderPoint(source);
        }

        @Override
        public OrderPoint[] newArray(int size) {
            return new OrderPoint[size];
        }
    };
}
