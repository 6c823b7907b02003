/*
 * Contact details of an order point, built from JSON by parse and passed between Android
 * components as a Parcelable. parse fills every field through optString and optDouble, so missing
 * keys give empty strings and zero coordinates rather than exceptions. A null object gives a
 * contact with null strings and zero coordinates.
 */
package com.s2b.roadsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Contact of an order point. A missing JSON object gives an empty contact, never null.
 */
public class Contact implements Parcelable {
    public String address;
    public double latitude;
    public double longitude;
    public String companyName;
    public String name;
    public String phone;

    public Contact() {
    }

    public static Contact parse(JSONObject object) {
        Contact contact = new Contact();
        if (object == null) {
            return contact;
        }
        contact.address = object.optString("address");
        // A value that cannot be read as a number also falls back to 0.
        contact.latitude = object.optDouble("latitude", 0);
        contact.longitude = object.optDouble("longitude", 0);
        contact.companyName = object.optString("companyName");
        contact.name = object.optString("name");
        contact.phone = object.optString("phone");
        return contact;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one order without
     * the other mixes up the values.
     */
    private Contact(Parcel in) {
        address = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        companyName = in.readString();
        name = in.readString();
        phone = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(address);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeString(companyName);
        out.writeString(name);
        out.writeString(phone);
    }

    /**
     * Android looks up this static CREATOR field to rebuild a Contact from a parcel; it uses the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {

        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
