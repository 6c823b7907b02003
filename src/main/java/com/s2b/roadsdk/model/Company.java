/*
 * Builds a parcelable company record from a JSON object, reading the id and name and copying
 * nested country, region and city objects into an Address. The Parcel constructor and
 * writeToParcel keep the same field order, and the address travels as a nested Parcelable.
 */
package com.s2b.roadsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Company implements Parcelable {
    public String id;
    public String name;
    public Address address;
    
    public Company() {
    }
    
    /**
     * Returns null for null input. Otherwise every result has a non-null address, even when none
     * of the nested objects is present.
     */
    public static Company parse(JSONObject dataJson) throws JSONException {
        Company result = null;
        
        if (dataJson != null) {
            result = new Company();
            
            // optString yields an empty string for a missing key, so id and name are never null
            // after parsing.
            result.id = dataJson.optString("id");
            result.name = dataJson.optString("name");
            
            result.address = new Address();
            // Each of countryid, regionid and cityid is read as an object with name and id. A
            // missing or non-object value leaves those address fields null.
            JSONObject country = dataJson.optJSONObject("countryid");
            if (country != null) {
                result.address.country = country.optString("name");
                result.address.countryId = country.optString("id");
            }
            
            JSONObject region = dataJson.optJSONObject("regionid");
            if (region != null) {
                result.address.region = region.optString("name");
                result.address.regionId = region.optString("id");
            }
            
            JSONObject city = dataJson.optJSONObject("cityid");
            if (city != null) {
                result.address.city = city.optString("name");
                result.address.cityId = city.optString("id");
            }
        }
        
        return result;
    }
    
    private Company(Parcel in) {
        id = in.readString();
        name = in.readString();
        address = in.readParcelable(Address.class.getClassLoader());
    }
    
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeParcelable(address, flags);
    }
    
    
    public static final Parcelable.Creator<Company> CREATOR = new Parcelable.Creator<Company>() {
        
        public Company createFromParcel(Parcel in) {
            return new Company(in);
        }
        
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };
}
