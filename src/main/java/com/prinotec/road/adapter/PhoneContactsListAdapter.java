/*
 * Renders one row per phone contact from a list of ListItem entries, each of which pairs a Contact
 * with an optional User and a background color. getView recycles row views through a ViewHolder
 * kept in the row's tag. It fills the name, a space-joined line of phone numbers and an avatar.
 * The avatar is the user's logo when there is one, otherwise a placeholder image.
 */
package com.prinotec.road.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.s2b.roadsdk.model.User;
import com.prinotec.road.R;
import com.prinotec.road.image.ImageLoader;
import com.prinotec.road.model.Contact;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneContactsListAdapter extends BaseListArrayAdapter {

    private Context mContext;
    private int mLayoutResourceId;
    private ArrayList<ListItem> mData;

    private Typeface mRobotoCondensedFont;

    private LayoutInflater mInflater;

    HashMap<String, Integer> alphaIndexer;
    String[] sections;

    public PhoneContactsListAdapter(Context context, int layoutResourceId, ArrayList<ListItem> data) {
        super(context, layoutResourceId, data);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mData = data;

        // The context is cast to Activity to get its inflater, so constructing this adapter with
        // any other kind of Context throws ClassCastException.
        mInflater = ((Activity)mContext).getLayoutInflater();

        mRobotoCondensedFont = Typeface.createFromAsset(mContext.getAssets(), "RobotoCondensed-Regular.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When the list hands back a recycled row, its ViewHolder is read from the tag instead of
        // inflating again and repeating the findViewById calls.
        View row = convertView;
        ViewHolder mHolder;
        if (row == null) {
            row = mInflater.inflate(mLayoutResourceId, parent, false);

            mHolder = new ViewHolder();

            mHolder.icon = (ImageView) row.findViewById(R.id.icon);
            mHolder.name = (TextView) row.findViewById(R.id.text);

            mHolder.phones = (TextView) row.findViewById(R.id.subText);

            row.setTag(mHolder);
        } else {

            mHolder = (ViewHolder) row.getTag();
        }

        // Each call rebinds every view. A recycled row still shows the previous contact's data
        // until it is overwritten here.
        ListItem listItem = mData.get(position);

        Contact contact = listItem.contact;

        // An empty or missing name is set to "" explicitly, so a recycled row never keeps another
        // contact's name.
        if (!TextUtils.isEmpty(contact.name)) {
            mHolder.name.setText(contact.name);
        } else {
            mHolder.name.setText("");
        }

        // Every number is followed by one space, so {"123", "456"} shows as "123 456 " with a
        // trailing space. A null or empty array clears the text.
        if (contact.phoneNumbers != null && contact.phoneNumbers.length != 0) {
            StringBuilder numbsBuilder = new StringBuilder();
            for (String numb : contact.phoneNumbers) {
                numbsBuilder.append(numb).append(" ");
            }

            mHolder.phones.setText(numbsBuilder.toString());
        } else
            mHolder.phones.setText("");

        // colorResId is passed as a color int. If the call throws, the icon falls back to the red
        // color resource.
        try {
            mHolder.icon.setBackgroundColor(listItem.colorResId);
        } catch(Exception ex) {
            mHolder.icon.setBackgroundResource(R.color.abh__bg__red);
        }

        // The logo URL goes to the shared ImageLoader together with the number 200. Without a user
        // or a logo, the placeholder resource replaces any image a recycled row still held.
        if (listItem.user != null && !TextUtils.isEmpty(listItem.user.logo)) {
            ImageLoader.getInstance().displayImage(listItem.user.logo, mHolder.icon, 200);
        } else {
            mHolder.icon.setImageResource(R.drawable.ic_inf__no_avatar_mono_white);
        }

        return row;
    }

    /**
     * Returns the same list object passed to the constructor, not a copy.
     */
    @Override
    public ArrayList<ListItem> getData() {
        return mData;
    }

    /**
     * Caches the three child views of one row so that rebinding skips the view lookups.
     */
    public class ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView phones;
    }

    /**
     * The data for one row. contact must be non-null because getView reads its fields directly,
     * while user may be null.
     */
    public static class ListItem {
        public Contact contact;
        public User user;
        public int colorResId;
    }
}
