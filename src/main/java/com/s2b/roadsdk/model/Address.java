/*
 * Holds one address point: its direction link and position, location names and ids, coordinates
 * and a visited flag, and it can travel through an Android Parcel. addressText joins the non-empty
 * name parts into one display string. The private Parcel constructor rebuilds exactly what
 * writeToParcel wrote, in the same order.
 */
package com.s2b.roadsdk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Address implements Parcelable {
    public long id;
    public long directionId;
    public int directionPosition;
    public String type;
    public String country;
    public String countryId;
    public String region;
    public String regionId;
    public String city;
    public String cityId;
    public String address;
    public double latitude;
    public double longitude;
    public boolean visited;
    
    public Address() {
    }
    
    /**
     * Joins country, region, city and address in that order and skips null or empty parts. Each of
     * the first three is followed by ", ". So country "A", an empty region, city "B" and address
     * "C" give "A, B, C", while an empty address leaves a trailing ", ".
     */
    public String addressText() {
        StringBuilder addStr = new StringBuilder();
        
        if (!TextUtils.isEmpty(country)) {
            addStr.append(country).append(", ");
        }
        
        if (!TextUtils.isEmpty(region)) {
            addStr.append(region).append(", ");
        }
        
        if (!TextUtils.isEmpty(city)) {
            addStr.append(city).append(", ");
        }
        
        if (!TextUtils.isEmpty(address)) {
            addStr.append(address);
        }
        
        return addStr.toString();
    }
    
    /**
     * Reads the fields in the exact order writeToParcel writes them, so a change to one side must
     * be mirrored on the other.
     */
    private Address(Parcel in) {
        id = in.readLong();
        directionId = in.readLong();
        directionPosition = in.readInt();
        type = in.readString();
        country = in.readString();
        countryId = in.readString();
        region = in.readString();
        regionId = in.readString();
        city = in.readString();
        cityId = in.readString();
        address = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        // visited travels as a byte, 1 for true and 0 for false.
        visited = in.readByte() == 1;
    }
    
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeLong(directionId);
        out.writeInt(directionPosition);
        out.writeString(type);
        out.writeString(country);
        out.writeString(countryId);
        out.writeString(region);
        out.writeString(regionId);
        out.writeString(city);
        out.writeString(cityId);
        out.writeString(address);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeByte((byte) (visited ? 1 : 0));
    }
    
    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }
        
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
