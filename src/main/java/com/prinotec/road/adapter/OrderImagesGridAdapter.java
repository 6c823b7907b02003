/*
 * Fills each grid cell with an order image's name, its picture and an action button. getViewHolder
 * finds a cell's views only when no holder is passed in, and otherwise reuses the given one. It
 * then reads the item at the position from the same list handed to the base class. The picture is
 * fetched by URL through the shared ImageLoader. A failed fetch is retried once before a no-image
 * stub is shown. Button taps go to whichever listener is set when the tap happens, so the listener
 * may be set before or after binding.
 */
package com.prinotec.road.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.s2b.roadsdk.model.OrderImage;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.image.ImageLoader;
import com.prinotec.road.image.ImageLoaderListener;
import com.prinotec.road.listeners.OnListItemButtonClickListener;

import java.util.ArrayList;

public class OrderImagesGridAdapter extends GridListviewAdapter {

    public static final String TAG = "OrderImagesGridAdapter";

    private Options mOptions;
    private Context mContext;
    /**
     * Same list given to the superclass; getItem and getViewHolder index it directly, so positions
     * must be valid for it.
     */
    private ArrayList<GridItem> mData;
    /**
     * May stay null, in which case button clicks are ignored.
     */
    private OnListItemButtonClickListener onListItemButtonClickListener;

    private Typeface mRobotoCondensedFont;

    /**
     * getViewHolder reads image.descName and image.url without a null check, so image must be set
     * on every item.
     */
    public static class GridItem {
        public OrderImage image;
    }

    public OrderImagesGridAdapter(
            Context context,
            int layoutResourceId,
            ArrayList<GridItem> objects,
            Options options) {
        super(context, layoutResourceId, objects, options);

        mOptions = options;
        mContext = context;
        mData = objects;

        // Loaded once per adapter and applied only when a new holder is built.
        mRobotoCondensedFont = Typeface.createFromAsset(mContext.getAssets(), "RobotoCondensed-Regular.ttf");
    }

    @Override
    public Object getViewHolder(final int position, View convertView, Object holderView) {
        ViewHolder holder;

        // A null holderView means the cell has no holder yet, so its views are looked up once
        // here; otherwise the reused holder already has them.
        if (holderView == null) {
            holder = new ViewHolder();

            holder.icon = (ImageView) convertView.findViewById(R.id.order_image);

            holder.text = (TextView) convertView.findViewById(R.id.order_image_name);
            holder.text.setTypeface(mRobotoCondensedFont);

            holder.btn = (Button) convertView.findViewById(R.id.order_image_btn);
        } else {
            holder = (ViewHolder) holderView;
        }

        final GridItem gridItem = mData.get(position);

        // Set on every bind because a reused holder still shows the previous item's text.
        holder.text.setText(gridItem.image.descName);

        /** Load image, retrying once on failure */

        if (!TextUtils.isEmpty(gridItem.image.url)) {
            // The loading stub replaces any bitmap left from an earlier item while the new one
            // loads.
            holder.icon.setImageResource(R.drawable.ic__androd_loading_image_stub);

            ImageLoader.getInstance().loadImage(
                    gridItem.image.url,
                    holder.icon,
                    new ImageLoaderListener() {
                        @Override
                        public void onImgLoadingComplete(String nUrl, View img, Bitmap imgBitmap) {

                            if (img != null) {

                                ((ImageView) img).setImageBitmap(imgBitmap);

                                // The bitmap is already shown, so a failure to load or start the
                                // fade-in only prints a stack trace.
                                try {
                                    Animation animFadeIn = AnimationUtils.loadAnimation(img.getContext(), R.anim.fade_in);
                                    ((ImageView) img).startAnimation(animFadeIn);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        @Override
                        public void onImgLoadingFailed(final String nUrl, View img) {

                            // The retry loads the same URL into the same view, and its failure
                            // handler does not retry again, so there are at most two attempts per
                            // bind. For example, two failures in a row end on the no-image stub.
                            if (img != null) {
                                L.d("OrderImagesGridAdapter onImgLoadingFailed() try repeat! +++++++++++++++++++++++++++++++++");

                                ImageLoader.getInstance().loadImage(
                                        nUrl,
                                        (ImageView) img,
                                        new ImageLoaderListener() {
                                            @Override
                                            public void onImgLoadingComplete(String nUrl, View img, Bitmap imgBitmap) {

                                                if (img != null) {

                                                    ((ImageView) img).setImageBitmap(imgBitmap);

                                                    try {
                                                        Animation animFadeIn = AnimationUtils.loadAnimation(img.getContext(), R.anim.fade_in);
                                                        ((ImageView) img).startAnimation(animFadeIn);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            }

                                            @Override
                                            public void onImgLoadingFailed(String nUrl, View img) {

                                                if (img != null) {
                                                    ((ImageView) img).setImageResource(R.drawable.ic__androd_no_image_stub);
                                                }

                                            }
                                        });
                            }
                        }
                    });
        } else {
            // A null or empty URL skips loading and shows the no-image stub at once.
            holder.icon.setImageResource(R.drawable.ic__androd_no_image_stub);
        }

        // A new listener is set on each bind and captures this bind's position and item, so a
        // reused button reports the item it currently shows.
        holder.btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives this adapter, the position, the item, the clicked view and
                // that view's id.
                if (onListItemButtonClickListener != null)
                    onListItemButtonClickListener.onListItemButtonClick(
                            OrderImagesGridAdapter.this,
                            position,
                            gridItem,
                            v,
                            v.getId());
            }
        });

        return holder;

    }

    @Override
    public GridItem getItem(int position) {
        // Returns the typed item from mData; an out-of-range position throws from ArrayList.
        return mData.get(position);
    }

    @Override
    public void clear() {
        super.clear();
    }

    private class ViewHolder {
        public Button btn;
        public TextView text;
        public ImageView icon;
    }

    /**
     * Returns the same Options object that was passed to the constructor and the superclass.
     */
    public Options getOptions() {
        return mOptions;
    }

    public void setOnListItemButtonClickListener(OnListItemButtonClickListener onListItemButtonClickListener) {
        this.onListItemButtonClickListener = onListItemButtonClickListener;
    }
}
