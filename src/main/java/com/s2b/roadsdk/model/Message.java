/*
 * Holds one chat message with text, photo, date, optional coordinates and its sender and recipient
 * users, and it can travel through a Parcel. All string fields except the coordinates start empty,
 * and the users travel as nested Parcelables.
 */
package com.s2b.roadsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Parcelable {
    public String id = "";
    public String chat_id = "";
    public String text = "";
    public String photo = "";
    public String date = "";
    public String commentMessageId = "";
    
    public String latitude;
    public String longitude;
    
    public User toUser;
    public User fromUser;
    
    public Message() {
    }
    
    /**
     * Reads date before photo, matching writeToParcel. Both sides must keep this order, or fields
     * land in the wrong place.
     */
    private Message(Parcel in) {
        id = in.readString();
        chat_id = in.readString();
        text = in.readString();
        date = in.readString();
        photo = in.readString();
        commentMessageId = in.readString();
        
        latitude = in.readString();
        longitude = in.readString();
        
        // The nested users are read with User's class loader in the same order they are written,
        // recipient first.
        toUser = in.readParcelable(User.class.getClassLoader());
        fromUser = in.readParcelable(User.class.getClassLoader());
    }
    
    public static Message parse(JSONObject obj) throws JSONException {
        Message result = new Message();
        return result;
    }
    
    /**
     * True only when the message and its sender exist and the sender's id equals userId. A null
     * message or sender gives false.
     */
    public static boolean isUserMessage(Message message, String userId) {
        return message != null && message.fromUser != null && message.fromUser.id.equals(userId);
    }
    
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(chat_id);
        out.writeString(text);
        out.writeString(date);
        out.writeString(photo);
        out.writeString(commentMessageId);
        
        out.writeString(latitude);
        out.writeString(longitude);
        
        out.writeParcelable(toUser, flags);
        out.writeParcelable(fromUser, flags);
    }
    
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }
        
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
