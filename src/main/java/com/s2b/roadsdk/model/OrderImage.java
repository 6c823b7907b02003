/*
 * Describes one image attached to an order. parse maps the server's file keys into the id, the
 * urls, the name, the description and an optional OrderImageCategory. orderId, the file metadata,
 * the local path, the date and the bitmap stay at their defaults unless a caller sets them.
 * writeToParcel and the private Parcel constructor carry every field, including the nested
 * category and the Bitmap itself, in one shared order.
 */
package com.s2b.roadsdk.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderImage implements Parcelable{
    public static final String TAG = "OrderImage";

    public String id;
    public String orderId;
    public OrderImageCategory category;
    public String url;
    public String urlOriginal;
    public String fileHex;
    public String fileSize;
    public String fileMimetype;
    public String fileAbsolutePath;
    public String descName;
    public String descDesc;
    public long date;
    /**
     * Bitmap is Parcelable, so writeToParcel puts its pixel data into the parcel along with the
     * text fields. It may be null, because writeParcelable records null.
     */
    public Bitmap fileBitmap;

    public OrderImage(){

    }

    /**
     * Returns null for a null object. JSON keys differ from field names: "fileid" becomes id and
     * "fileorigin" becomes urlOriginal. A missing categories object leaves category null.
     */
    public static OrderImage parse(JSONObject object) throws JSONException {
        if (object == null) return null;

        OrderImage orderImage = new OrderImage();

        orderImage.id = object.optString("fileid");

        orderImage.url = object.optString("file");
        orderImage.urlOriginal = object.optString("fileorigin");
        orderImage.descName = object.optString("name");
        orderImage.descDesc = object.optString("desc");

        {
            JSONObject category = object.optJSONObject("categories");
            if( category != null ){
                orderImage.category = OrderImageCategory.parse(category);
            }

        }

        return orderImage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * OrderImage(Parcel) reads these values back by position. It reads the category and the bitmap
     * with their own class loaders.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.id);
        dest.writeString(this.orderId);
        dest.writeParcelable(this.category, flags);
        dest.writeString(this.url);
        dest.writeString(this.urlOriginal);
        dest.writeString(this.fileHex);
        dest.writeString(this.fileSize);
        dest.writeString(this.fileMimetype);
        dest.writeString(this.fileAbsolutePath);
        dest.writeString(this.descName);
        dest.writeString(this.descDesc);
        dest.writeLong(this.date);
        dest.writeParcelable(this.fileBitmap, flags);
    }

    private OrderImage(Parcel in) {

        this.id = in.readString();
        this.orderId = in.readString();
        this.category = in.readParcelable(OrderImageCategory.class.getClassLoader());
        this.url = in.readString();
        this.urlOriginal = in.readString();
        this.fileHex = in.readString();
        this.fileSize = in.readString();
        this.fileMimetype = in.readString();
        this.fileAbsolutePath = in.readString();
        this.descName = in.readString();
        this.descDesc = in.readString();
        this.date = in.readLong();
        this.fileBitmap = in.readParcelable(Bitmap.class.getClassLoader());
    }

    public static final Parcelable.Creator<OrderImage> CREATOR = new Parcelable.Creator<OrderImage>() {
        @Override
        public OrderImage createFromParcel(Parcel source) {
            return new OrderImage(source);
        }

        @Override
        public OrderImage[] newArray(int size) {
            return new OrderImage[size];
        }
    };
}
