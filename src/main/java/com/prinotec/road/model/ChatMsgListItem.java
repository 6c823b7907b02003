/*
 * Wraps a chat Message with a selection flag and parcels both. The flag byte is written before the
 * message, and the private constructor reads them back in that order. toListItems turns a plain
 * message list into unselected items.
 */
package com.prinotec.road.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.s2b.roadsdk.model.Message;

import java.util.ArrayList;

public class ChatMsgListItem implements Parcelable {
    public Message message;
    public boolean selected;

    public static final Creator<ChatMsgListItem> CREATOR = new Creator<ChatMsgListItem>() {
        @Override
        public ChatMsgListItem createFromParcel(Parcel in) {
            return new ChatMsgListItem(in);
        }

        @Override
        public ChatMsgListItem[] newArray(int size) {
            return new ChatMsgListItem[size];
        }
    };

    /**
     * Keeps the input order, and an empty list gives an empty list. A null list throws
     * NullPointerException in the loop.
     */
    public static ArrayList<ChatMsgListItem> toListItems(ArrayList<Message> messages) {
        ArrayList<ChatMsgListItem> listItems = new ArrayList<>();
        for (Message message: messages) {
            listItems.add(new ChatMsgListItem(message, false));
        }
        return listItems;
    }

    public ChatMsgListItem() {

    }

    public ChatMsgListItem(Message message, boolean selected) {
        this.message = message;
        this.selected = selected;
    }

    private ChatMsgListItem(Parcel in) {
        // A byte of 1 means selected; it must be read before the message to match writeToParcel.
        selected = in.readByte() == 1;
        message = in.readParcelable(Message.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (selected ? 1:0));
        dest.writeParcelable(message, flags);
    }
}
