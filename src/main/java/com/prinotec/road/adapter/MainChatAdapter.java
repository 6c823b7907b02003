/*
 * Binds a list of chat summaries into rows, one per ListItem, and reuses inflated rows through a
 * ViewHolder kept in each row's tag. getView fills in the avatar, the sender name, the message
 * text or a no-data fallback, an optional icon and a formatted time. The avatar starts as a
 * placeholder and is replaced when an asynchronous image load finishes. Taps on the avatar and
 * message buttons go to the one listener set through setOnListItemButtonClickListener. That
 * listener gets the adapter, position, item, view and view id, so it can tell the two buttons
 * apart.
 */
package com.prinotec.road.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.s2b.roadsdk.model.User;
import com.prinotec.road.R;
import com.prinotec.road.image.ImageLoader;
import com.prinotec.road.image.ImageLoaderListener;
import com.prinotec.road.listeners.OnListItemButtonClickListener;
import com.prinotec.road.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MainChatAdapter extends BaseListArrayAdapter {

    /**
     * One row's data; fromUser must be non-null, because getView reads its logo and username
     * without a check.
     */
    public static class ListItem {
        public String chatId;
        public String tag;
        public String date;
        public String msgText;
        public User fromUser;
        /**
         * Drawable resource id of the icon shown beside the message; 0 means no icon, and the icon
         * view is hidden.
         */
        public int msgIconResId;
    }

    private Context mContext;
    private ArrayList<ListItem> mData;
    private LayoutInflater mInflater;
    private int mLayoutResourceId;
    private OnListItemButtonClickListener mOnListItemButtonClickListener;
    private Typeface mRobotoCondensedFont;
    /**
     * As a SimpleDateFormat, this pattern gives a 24-hour time followed by day and short month,
     * such as 9:05, 3 Mar in an English locale.
     */
    private final String DATE_FORMAT_PATTERN = "H:mm, d MMM";

    /**
     * The context must be an Activity, because its layout inflater is taken by a cast; any other
     * Context throws ClassCastException here.
     */
    public MainChatAdapter(Context context, int layoutResourceId, ArrayList<ListItem> data) {
        super(context, layoutResourceId, data);
        this.mContext = context;
        this.mLayoutResourceId = layoutResourceId;
        this.mData = data;
        this.mInflater = ((Activity) this.mContext).getLayoutInflater();
        this.mRobotoCondensedFont = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Light.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder mHolder;

        // A row is inflated only when the list has none to recycle; the view lookups happen once
        // and are kept in the tag, so later binds skip findViewById.
        if (row == null) {
            row = this.mInflater.inflate(this.mLayoutResourceId, parent, false);
            mHolder = new ViewHolder();

            mHolder.logo = (ImageView) row.findViewById(R.id.icon_img);

            mHolder.logoBtn = (Button) row.findViewById(R.id.icon_btn);
            
            mHolder.name = (TextView) row.findViewById(R.id.name);
            
            
            mHolder.msgTxt = (TextView) row.findViewById(R.id.msg_txt);
            
            mHolder.msgIcon = (ImageView) row.findViewById(R.id.msg_icon);
            
            mHolder.msgBtn = (Button) row.findViewById(R.id.msg_btn);
            
            mHolder.date = (TextView) row.findViewById(R.id.date_txt);
            


            row.setTag(mHolder);

        } else {
            mHolder = (ViewHolder) row.getTag();
        }

        final ListItem listItem = this.mData.get(position);
        final int pos = position;
        
        // The placeholder is set first so a recycled row does not keep the previous user's avatar
        // while the new one loads, or when this user has no logo.
        mHolder.logo.setImageResource(R.drawable.ic_inf__no_avatar_mono_dark_tr);
        
        if (!TextUtils.isEmpty(listItem.fromUser.logo)) {            
            ImageLoader.getInstance().loadImage(listItem.fromUser.logo, mHolder.logo, 200, new ImageLoaderListener() {
                
                @Override
                public void onImgLoadingFailed(String imgUrl, View view) {
                }
                
                // Receives the view the load targeted and casts it back to ImageView; any
                // exception here is only printed.
                @Override
                public void onImgLoadingComplete(String imgUrl, View view, Bitmap loadedBitmap) {                   
                    try {                        
                        ImageView img = (ImageView) view;
                        img.setImageBitmap(loadedBitmap);
                        Animation animFadeIn = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in);
                        img.startAnimation(animFadeIn);                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        
        // Listeners are replaced on every bind so a recycled row reports the position and item it
        // now shows. Both buttons call the same listener, which tells them apart by the view id.
        mHolder.logoBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override 
            public void onClick(View v) {
                if (mOnListItemButtonClickListener!=null) {
                    mOnListItemButtonClickListener.onListItemButtonClick(MainChatAdapter.this, pos, listItem, v, v.getId());
                }
            }
        });
        
        mHolder.name.setText(listItem.fromUser.username);
        
        mHolder.msgTxt.setText(!TextUtils.isEmpty(listItem.msgText)? listItem.msgText : mContext.getString(R.string.no_data));
        
        // GONE rather than INVISIBLE, so the text takes the icon's space when there is no icon.
        if(listItem.msgIconResId != 0){
            mHolder.msgIcon.setVisibility(View.VISIBLE);
            mHolder.msgIcon.setImageResource(listItem.msgIconResId);
        }
        else{
            mHolder.msgIcon.setVisibility(View.GONE);
        }
        mHolder.msgBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override 
            public void onClick(View v) {
                if (mOnListItemButtonClickListener!=null) {
                    mOnListItemButtonClickListener.onListItemButtonClick(MainChatAdapter.this, pos, listItem, v, v.getId());
                }
            }
        });
        
        
        
        // date holds a millisecond count as decimal digits; Long.valueOf throws
        // NumberFormatException on anything else. The empty case clears the text so a recycled row
        // does not show the old time.
        if(!TextUtils.isEmpty(listItem.date)){
            long dMills = Long.valueOf(listItem.date);
            String dateTxt = Utils.formatDateToString(dMills, new SimpleDateFormat(DATE_FORMAT_PATTERN));
            mHolder.date.setText(dateTxt);
        }
        else{
            mHolder.date.setText("");
        }

        return row;
    }

    /**
     * Returns the list passed to the constructor itself, not a copy.
     */
    @Override
    public ArrayList<ListItem> getData() {
        return this.mData;
    }
    
    public void setOnListItemButtonClickListener(OnListItemButtonClickListener onListItemButtonClickListener) {
        this.mOnListItemButtonClickListener = onListItemButtonClickListener;
    }

    public class ViewHolder {
        public ImageView logo;
        public Button logoBtn;
        public TextView name;
        public TextView msgTxt;
        public ImageView msgIcon;
        public Button msgBtn;
        public TextView date;
    }

}
