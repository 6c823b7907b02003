/*
 * Represents a contact with user id, name, logo URL and optional phone and email arrays, and
 * parcels those five fields. buildContactList turns each contact into a JSON object through
 * buildContact. buildContact writes only the name, phone numbers and emails, so userId and logoUrl
 * never reach the JSON.
 */
package com.prinotec.road.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements Parcelable {
    public String userId = "";
    public String name = "";
    public String logoUrl = "";
    /**
     * Null means no numbers. Parcelling keeps null as null, and buildContact writes an empty array
     * in its place.
     */
    public String[] phoneNumbers = null;
    public String[] emails = null;

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public Contact() {

    }

    /**
     * Reads userId, name, logoUrl, phoneNumbers and emails in the same order writeToParcel writes them.
     */
    private Contact(Parcel in) {
        userId = in.readString();
        name = in.readString();
        logoUrl = in.readString();
        phoneNumbers = in.createStringArray();
        emails = in.createStringArray();
    }

    public static Contact parse(JSONObject jsonObject) throws JSONException {
        Contact contact = new Contact();

        return contact;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeString(logoUrl);
        dest.writeStringArray(phoneNumbers);
        dest.writeStringArray(emails);
    }

    public static JSONArray buildContactList(ArrayList<Contact> contacts) throws JSONException {
        JSONArray jo = new JSONArray();
        // List order is kept. A null element throws NullPointerException inside buildContact.
        for (Contact contact: contacts) {
            JSONObject jContact = buildContact(contact);
            jo.put(jContact);
        }
        return jo;
    }

    public static JSONObject buildContact(Contact contact) throws JSONException {
        JSONObject jo = new JSONObject();
        // If name is null, org.json's put removes the key, so the object has no name entry.
        jo.put("name", contact.name);

        JSONArray phones = new JSONArray();
        // A null array still yields an empty phone_numbers array, so the key is always present;
        // the same holds for emails below.
        if(contact.phoneNumbers != null) {
            for(String number:contact.phoneNumbers) {
                phones.put(number);
            }
        }
        jo.put("phone_numbers", phones);

        JSONArray emails = new JSONArray();
        if(contact.emails != null) {
            for(String email: contact.emails) {
                emails.put(email);
            }
        }
        jo.put("emails", emails);

        return jo;
    }
}
