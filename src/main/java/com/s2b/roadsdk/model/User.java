/*
 * Carries a user's profile as public string fields. It is built either from a server JSON object
 * by parse or from an Android Parcel, and it can be written back to a Parcel. parse fills flat
 * fields from top-level keys and fills the id/name pairs from nested objects. The Parcel
 * constructor and writeToParcel must keep the same field order. A static helper turns a color
 * string into an Android color int.
 */
package com.s2b.roadsdk.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.s2b.roadsdk.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for a user.
 * Includes displayable user properties.
 */
public final class User implements Parcelable {

    public String id;
    public String username;
    public String firstname;
    public String lastname;
    public String email;
    public String phone;
    public String localeId;
    public String localeName;
    public String timezoneId;
    public String timezoneName;
    public String countryId;
    public String countryName;
    public String regionId;
    public String regionName;
    public String cityId;
    public String cityName;
    public String logo;

    public User() {
    }

    /**
     * Parse an user from a JSONObject.
     */
    public static User parse(final JSONObject json) throws JSONException {
        // A key that is missing or JSON null leaves its field null. parse never sets id or logo,
        // and email is read from the key "useremail".
        final User u = new User();
        if (!json.isNull("username")) u.username = json.getString("username");
        if (!json.isNull("firstname")) u.firstname = json.getString("firstname");
        if (!json.isNull("lastname")) u.lastname = json.getString("lastname");
        if (!json.isNull("useremail")) u.email = json.getString("useremail");
        if (!json.isNull("phone")) u.phone = json.getString("phone");
        // optJSONObject gives null when "locale" is absent or not an object, so the whole pair is
        // skipped. The timezone, country, region and city blocks below work the same way; their
        // keys end in "id" but each holds an object with its own id and name.
        JSONObject obj = json.optJSONObject("locale");
        if (obj != null) {
            if (!obj.isNull("id")) u.localeId = obj.getString("id");
            if (!obj.isNull("name")) u.localeName = obj.getString("name");
        }
        obj = json.optJSONObject("timezone");
        if (obj != null) {
            if (!obj.isNull("id")) u.timezoneId = obj.getString("id");
            if (!obj.isNull("name")) u.timezoneName = obj.getString("name");
        }
        obj = json.optJSONObject("countryid");
        if (obj != null) {
            if (!obj.isNull("id")) u.countryId = obj.getString("id");
            if (!obj.isNull("name")) u.countryName = obj.getString("name");
        }
        obj = json.optJSONObject("regionid");
        if (obj != null) {
            if (!obj.isNull("id")) u.regionId = obj.getString("id");
            if (!obj.isNull("name")) u.regionName = obj.getString("name");
        }
        obj = json.optJSONObject("cityid");
        if (obj != null) {
            if (!obj.isNull("id")) u.cityId = obj.getString("id");
            if (!obj.isNull("name")) u.cityName = obj.getString("name");
        }

        return u;
    }

    /**
     * Adds a "#" only when none appears anywhere in the text, so "ff8800" is parsed as "#ff8800".
     * Empty or null input returns defaultColorId unchanged. Text that Color.parseColor rejects
     * also returns defaultColorId, after the exception is logged.
     */
    public static int getThemeColor(final String themeColor, final int defaultColorId) {
        if (TextUtils.isEmpty(themeColor)) return defaultColorId;
        try {
            return Color.parseColor(themeColor.contains("#") ? themeColor : "#".concat(themeColor));
        } catch (Exception e) {
            L.ex(e);
        }
        return defaultColorId;
    }

    /**
     * Reads the seventeen strings in exactly the order writeToParcel writes them. Adding, removing
     * or reordering a field in one place without the other shifts every later value.
     */
    private User(Parcel in) {
        this.id = in.readString();
        this.username = in.readString();
        this.firstname = in.readString();
        this.lastname = in.readString();
        this.email = in.readString();
        this.phone = in.readString();
        this.localeId = in.readString();
        this.localeName = in.readString();
        this.timezoneId = in.readString();
        this.timezoneName = in.readString();
        this.countryId = in.readString();
        this.countryName = in.readString();
        this.regionId = in.readString();
        this.regionName = in.readString();
        this.cityId = in.readString();
        this.cityName = in.readString();
        this.logo = in.readString();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(username);
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(localeId);
        dest.writeString(localeName);
        dest.writeString(timezoneId);
        dest.writeString(timezoneName);
        dest.writeString(countryId);
        dest.writeString(countryName);
        dest.writeString(regionId);
        dest.writeString(regionName);
        dest.writeString(cityId);
        dest.writeString(cityName);
        dest.writeString(logo);
    }

    /**
     * Android uses this to rebuild a User from a Parcel through the private constructor and to
     * allocate typed arrays.
     */
    public static final Parcelable.Creator<User> CREATOR
            = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

}
