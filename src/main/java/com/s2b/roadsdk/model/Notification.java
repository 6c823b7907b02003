/*
 * Holds one notification decoded from a JSON object and passes it between Android components as a
 * Parcelable. parse reads the server keys into the public fields, turning a comma-separated image
 * list into an array and string coordinates into doubles. writeToParcel and the private Parcel
 * constructor carry the same fields in one fixed sequence, and CREATOR connects that constructor
 * to Android's Parcelable machinery. Any added field must be written and read at the same position
 * in both methods.
 */
package com.s2b.roadsdk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.s2b.roadsdk.L;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification implements Parcelable {

    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_NEWS = "news";
    public static final String TYPE_SHARE_PLACE = "share_place";


    /**
     * parse builds through this constructor. The Parcel constructor does not, and takes both flags
     * from the parcel instead.
     */
    public Notification() {
        shown = false;
        important = false;
    }

    public String id;
    public String type;
    public String[] contentImages;
    public String contentText;
    public String url;
    /**
     * These coordinates are read with optDouble, so a missing key leaves NaN rather than 0. The
     * date fields use optLong and fall back to 0.
     */
    public double latCreated;
    public double lngCreated;
    public long dateCreated;
    public double latDelivered;
    public double lngDelivered;
    public long dateDelivered;
    public double latReaded;
    public double lngReaded;
    public long dateReaded;
    public String toType;
    public String toId;
    public String toLogo;
    public String toTitle;
    public String fromType;
    public String fromId;
    public String fromLogo;
    public String fromTitle;
    public String contentUrl;
    public String contentUri;
    public String contentTitle;
    public String contentId;
    /**
     * Unlike the other coordinate pairs, contentLat and contentLng are parsed from strings and
     * default to 0 when absent. In the parcel, contentLat is written before contentLng, the
     * opposite of the declaration order here.
     */
    public double contentLng;
    public double contentLat;
    /**
     * parse never sets these flags, so a freshly parsed notification has both false. Each one
     * travels through the parcel as a single byte.
     */
    public boolean shown = false;
    public boolean important = false;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This sequence is the wire format. Notification(Parcel) reads values back by position only,
     * so reordering, adding or dropping a write without the matching read shifts every later
     * field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {


        dest.writeString(id);
        dest.writeString(type);

        // writeStringArray records a null array distinctly, so createStringArray on the reading
        // side gives null back rather than an empty array.
        dest.writeStringArray(contentImages);
        dest.writeString(contentText);
        dest.writeString(url);
        dest.writeDouble(latCreated);
        dest.writeDouble(lngCreated);
        dest.writeLong(dateCreated);
        dest.writeDouble(latDelivered);
        dest.writeDouble(lngDelivered);
        dest.writeLong(dateDelivered);
        dest.writeDouble(latReaded);
        dest.writeDouble(lngReaded);
        dest.writeLong(dateReaded);
        dest.writeString(toType);
        dest.writeString(toId);
        dest.writeString(toLogo);
        dest.writeString(toTitle);
        dest.writeString(fromType);
        dest.writeString(fromId);
        dest.writeString(fromLogo);
        dest.writeString(fromTitle);
        // A boolean travels as a byte, 1 for true and 0 for false. The reader treats only 1 as
        // true.
        dest.writeByte((byte) (shown ? 1 : 0));
        dest.writeByte((byte) (important ? 1 : 0));
        dest.writeString(contentUrl);
        dest.writeString(contentUri);
        dest.writeString(contentTitle);
        dest.writeString(contentId);
        dest.writeDouble(contentLat);
        dest.writeDouble(contentLng);
    }

    private Notification(Parcel in) {
        this.id = in.readString();
        this.type = in.readString();

        this.contentImages = in.createStringArray();

        this.contentText = in.readString();
        this.url = in.readString();
        this.latCreated = in.readDouble();
        this.lngCreated = in.readDouble();
        this.dateCreated = in.readLong();
        this.latDelivered = in.readDouble();
        this.lngDelivered = in.readDouble();
        this.dateDelivered = in.readLong();
        this.latReaded = in.readDouble();
        this.lngReaded = in.readDouble();
        this.dateReaded = in.readLong();
        this.toType = in.readString();
        this.toId = in.readString();
        this.toLogo = in.readString();
        this.toTitle = in.readString();
        this.fromType = in.readString();
        this.fromId = in.readString();
        this.fromLogo = in.readString();
        this.fromTitle = in.readString();
        this.shown = in.readByte() == 1;
        this.important = in.readByte() == 1;
        this.contentUrl = in.readString();
        this.contentUri = in.readString();
        this.contentTitle = in.readString();
        this.contentId = in.readString();
        this.contentLat = in.readDouble();
        this.contentLng = in.readDouble();
    }

    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    /**
     * optString turns a missing key into an empty string rather than null, so callers should test
     * these fields with isEmpty. Every read uses an opt method, so none of them throws
     * JSONException.
     */
    public static Notification parse(JSONObject rawObject) throws JSONException {
        Notification notification = new Notification();

        notification.id = rawObject.optString("ID");
        notification.type = rawObject.optString("type");

        // The images arrive as one comma-separated string, so "a.jpg,b.jpg" splits into {"a.jpg",
        // "b.jpg"}. String.split drops trailing empty pieces, so "a.jpg," gives a one-element
        // array. An empty or absent value leaves contentImages null.
        String contentImagesString = rawObject.optString("contentImages");
        if (!TextUtils.isEmpty(contentImagesString)) {
            try {
                notification.contentImages = contentImagesString.split(",");
            } catch (Exception ex) {
                // A failure here is only logged. contentImages then stays null and parsing carries
                // on.
                L.ex(ex);
            }
        }

        notification.contentText = rawObject.optString("content_text");
        notification.url = rawObject.optString("url");
        notification.latCreated = rawObject.optDouble("lat_created");
        notification.lngCreated = rawObject.optDouble("lng_created");
        notification.dateCreated = rawObject.optLong("date_created");
        notification.latDelivered = rawObject.optDouble("lat_delivered");
        notification.lngDelivered = rawObject.optDouble("lng_delivered");
        notification.dateDelivered = rawObject.optLong("date_delivered");
        notification.latReaded = rawObject.optDouble("lat_readed");
        notification.lngReaded = rawObject.optDouble("lng_readed");
        notification.dateReaded = rawObject.optLong("date_readed");
        notification.toType = rawObject.optString("to_type");
        notification.toId = rawObject.optString("to_id");
        notification.toLogo = rawObject.optString("to_logo");
        notification.toTitle = rawObject.optString("to_title");
        notification.fromType = rawObject.optString("from_type");
        notification.fromId = rawObject.optString("from_id");
        notification.fromLogo = rawObject.optString("from_logo");
        notification.fromTitle = rawObject.optString("from_title");

        notification.contentId = rawObject.optString("content_id");
        notification.contentUrl = rawObject.optString("content_url");
        notification.contentUri = rawObject.optString("content_uri");
        notification.contentTitle = rawObject.optString("content_title");
        // An absent or empty value maps to 0. A value such as 55.75, numeric or quoted, becomes
        // 55.75. Non-numeric text makes Double.valueOf throw NumberFormatException, which is not
        // caught here and leaves parse.
        String contentLatString = rawObject.optString("content_lat");
        notification.contentLat = !TextUtils.isEmpty(contentLatString) ? Double.valueOf(contentLatString) : 0;
        String contentLngString = rawObject.optString("content_lng");
        notification.contentLng = !TextUtils.isEmpty(contentLngString) ? Double.valueOf(contentLngString) : 0;

        return notification;
    }
}
