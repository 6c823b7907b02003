/*
 * Fills list rows from plain ListItem records, each with an origin and a destination (address,
 * time, person, phone, company), a cargo description with volume and weight, and driver details.
 * getView inflates a row only when the list offers no recycled view. It then looks up the
 * seventeen TextViews once, gives each the condensed font and caches them in a ViewHolder stored
 * as the row's tag. Later calls reuse that holder and only rebind text from the ListItem at the
 * same position. getData hands back the list given to the constructor.
 */
package com.prinotec.road.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinotec.road.R;
import com.prinotec.road.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Список событий
 */
public class EventsListArrayAdapter extends BaseListArrayAdapter {
    /**
     * Must be an Activity, because the constructor casts it to reach the layout inflater; it is
     * also used to open the font asset.
     */
    private Context mContext;
    private int mLayoutResourceId;
    private ArrayList<ListItem> mData = null;
    private LayoutInflater mInflater;
    private Typeface mRobotoCondensedFont;

    public EventsListArrayAdapter(Context context, int layoutResourceId, ArrayList<ListItem> data) {
        super(context, layoutResourceId, data);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mData = data;
        // The cast throws ClassCastException when the adapter is built with a context that is not
        // an Activity, such as the application context.
        mInflater = ((Activity) mContext).getLayoutInflater();
        // The font is loaded once per adapter and shared by every row, so getView never has to
        // open the asset.
        mRobotoCondensedFont = Typeface.createFromAsset(mContext.getAssets(), "RobotoCondensed-Regular.ttf");
    }

    /**
     * The list recycles row views: a non-null convertView already carries the ViewHolder built for
     * it in its tag, so only the text is rebound. position indexes mData directly and must be
     * below its size.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder mHolder;
        if (row == null) {
            row = mInflater.inflate(mLayoutResourceId, parent, false);
            mHolder = new ViewHolder();

            // Each lookup runs once per inflated row. Every id must exist in the row layout, or
            // the setTypeface call on the missing view throws NullPointerException.
            mHolder.fromAddress = (TextView) row.findViewById(R.id.from_address);
            mHolder.fromAddress.setTypeface(mRobotoCondensedFont);
            mHolder.fromTime = (TextView) row.findViewById(R.id.from_time);
            mHolder.fromTime.setTypeface(mRobotoCondensedFont);
            mHolder.fromUserName = (TextView) row.findViewById(R.id.from_user_name);
            mHolder.fromUserName.setTypeface(mRobotoCondensedFont);
            mHolder.fromUserPhone = (TextView) row.findViewById(R.id.from_user_phone);
            mHolder.fromUserPhone.setTypeface(mRobotoCondensedFont);
            mHolder.fromCompanyName = (TextView) row.findViewById(R.id.from_company_name);
            mHolder.fromCompanyName.setTypeface(mRobotoCondensedFont);

            mHolder.toAddress = (TextView) row.findViewById(R.id.to_address);
            mHolder.toAddress.setTypeface(mRobotoCondensedFont);
            mHolder.toTime = (TextView) row.findViewById(R.id.to_time);
            mHolder.toTime.setTypeface(mRobotoCondensedFont);
            mHolder.toUserName = (TextView) row.findViewById(R.id.to_user_name);
            mHolder.toUserName.setTypeface(mRobotoCondensedFont);
            mHolder.toUserPhone = (TextView) row.findViewById(R.id.to_user_phone);
            mHolder.toUserPhone.setTypeface(mRobotoCondensedFont);
            mHolder.toCompanyName = (TextView) row.findViewById(R.id.to_company_name);
            mHolder.toCompanyName.setTypeface(mRobotoCondensedFont);

            mHolder.whatDesc = (TextView) row.findViewById(R.id.what_desc);
            mHolder.whatDesc.setTypeface(mRobotoCondensedFont);
            mHolder.whatVolume = (TextView) row.findViewById(R.id.what_volume);
            mHolder.whatVolume.setTypeface(mRobotoCondensedFont);
            mHolder.whatWeight = (TextView) row.findViewById(R.id.what_weight);
            mHolder.whatWeight.setTypeface(mRobotoCondensedFont);

            mHolder.driverCarDescTitle = (TextView) row.findViewById(R.id.driver_car);
            mHolder.driverCarDescTitle.setTypeface(mRobotoCondensedFont);
            mHolder.driverCarDescSubTitle = (TextView) row.findViewById(R.id.driver_car_category);
            mHolder.driverCarDescSubTitle.setTypeface(mRobotoCondensedFont);
            mHolder.driverName = (TextView) row.findViewById(R.id.driver_name);
            mHolder.driverName.setTypeface(mRobotoCondensedFont);
            mHolder.driverStatus = (TextView) row.findViewById(R.id.driver_position);
            mHolder.driverStatus.setTypeface(mRobotoCondensedFont);

            // The tag is what lets the else branch recover the holder when this row comes back as
            // convertView.
            row.setTag(mHolder);

        } else {
            mHolder = (ViewHolder)row.getTag();
        }

        ListItem listItem = mData.get(position);

        mHolder.fromAddress.setText(listItem.fromAddress);
        // The long time value is rendered as day.month.four-digit year followed by 24-hour
        // hours:minutes. A new formatter is built for each time field on every bind.
        mHolder.fromTime.setText(Utils.formatDateToString(listItem.fromTime, new SimpleDateFormat("dd.MM.yyyy HH:mm")));
        mHolder.fromUserName.setText(listItem.fromUserName);
        // The phone is shown after the fixed prefix т.; a null phone produces the text т.null,
        // because Java string concatenation turns null into the word null.
        mHolder.fromUserPhone.setText("т." + listItem.fromUserPhone);
        mHolder.fromCompanyName.setText(listItem.fromCompanyName);

        mHolder.toAddress.setText(listItem.toAddress);
        mHolder.toTime.setText(Utils.formatDateToString(listItem.toTime, new SimpleDateFormat("dd.MM.yyyy HH:mm")));
        mHolder.toUserName.setText(listItem.toUserName);
        mHolder.toUserPhone.setText("т." + listItem.toUserPhone);
        mHolder.toCompanyName.setText(listItem.toCompanyName);

        mHolder.whatDesc.setText(listItem.whatDesc);
        // Volume and weight are already strings here, so any units or number formatting must come
        // from whoever fills the ListItem.
        mHolder.whatVolume.setText(listItem.whatVolume);
        mHolder.whatWeight.setText(listItem.whatWeight);

        mHolder.driverCarDescTitle.setText(listItem.driverCarDescTitle);
        mHolder.driverCarDescSubTitle.setText(listItem.driverCarDescSubTitle);
        mHolder.driverName.setText(listItem.driverName);
        mHolder.driverStatus.setText(listItem.driverStatus);

        return row;
    }

    @Override
    public ArrayList<ListItem> getData() {
        return mData;
    }

    /**
     * Plain data record for one row, read field by field in getView. A null string field shows as
     * empty text, because TextView.setText treats null as an empty string.
     */
    public static class ListItem {
        public String fromAddress;
        public long fromTime;
        public String fromUserName;
        public String fromUserPhone;
        public String fromCompanyName;

        public String toAddress;
        public long toTime;
        public String toUserName;
        public String toUserPhone;
        public String toCompanyName;

        public String whatDesc;
        public String whatVolume;
        public String whatWeight;

        public String driverCarDescTitle;
        public String driverCarDescSubTitle;
        public String driverName;
        public String driverStatus;
    }

    /**
     * Caches the TextViews of one inflated row, one for each ListItem field, so rebinding a
     * recycled row needs no view lookups.
     */
    public class ViewHolder {
        public TextView fromAddress;
        public TextView fromTime;
        public TextView fromUserName;
        public TextView fromUserPhone;
        public TextView fromCompanyName;

        public TextView toAddress;
        public TextView toTime;
        public TextView toUserName;
        public TextView toUserPhone;
        public TextView toCompanyName;

        public TextView whatDesc;
        public TextView whatVolume;
        public TextView whatWeight;

        public TextView driverCarDescTitle;
        public TextView driverCarDescSubTitle;
        public TextView driverName;
        public TextView driverStatus;
    }
}
