/*
 * Holds an image category's id and name. parse reads both from a JSON object and returns null for
 * a null one. The Parcel constructor reads them back in the order writeToParcel wrote them, id
 * first.
 */
package com.s2b.roadsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderImageCategory implements Parcelable {

    public String          id;
    public String          name;

    public OrderImageCategory(){

    }


    /**
     * optString gives empty strings for missing keys, not null.
     */
    public static OrderImageCategory parse(JSONObject object) throws JSONException {

        if (object == null) return null;

        OrderImageCategory result = new OrderImageCategory();

        result.id = object.optString("id");
        result.name = object.optString("name");

        return result;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
    }

    private OrderImageCategory(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();

    }

    public static final Parcelable.Creator<OrderImageCategory> CREATOR = new Parcelable.Creator<OrderImageCategory>() {
        @Override
        public OrderImageCategory createFromParcel(Parcel source) {
            return new OrderImageCategory(source);
        }

        @Override
        public OrderImageCategory[] newArray(int size) {
            return new OrderImageCategory[size];
        }
    };
}
