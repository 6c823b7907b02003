/*
 * Pairs an OrderImage with a selection flag and parcels both.
 */
package com.prinotec.road.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.s2b.roadsdk.model.OrderImage;

public class OrderImageViewerPageItem implements Parcelable {
    public OrderImage orderImage;
    public boolean selected;

    public static final Creator<OrderImageViewerPageItem> CREATOR = new Creator<OrderImageViewerPageItem>() {
        @Override
        public OrderImageViewerPageItem createFromParcel(Parcel in) {
            return new OrderImageViewerPageItem(in);
        }

        @Override
        public OrderImageViewerPageItem[] newArray(int size) {
            return new OrderImageViewerPageItem[size];
        }
    };

    public OrderImageViewerPageItem() {

    }

    private OrderImageViewerPageItem(Parcel in) {
        // The image is read first and the flag second, matching writeToParcel. ChatMsgListItem
        // uses the reverse order, so the two read paths can't be copied between classes unchanged.
        // OrderImage's class loader resolves the parcelled image class.
        orderImage = in.readParcelable(OrderImage.class.getClassLoader());
        selected = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(orderImage, flags);
        dest.writeByte((byte) (selected ? 1 : 0));
    }
}
