/*
 * Binds chat messages into rows where each inflated row holds two mirrored halves, one for the app
 * user's messages and one for other users' messages, and shows only the half that fits the item.
 * In the shown half, a message with both coordinates is drawn as a map image with an address
 * caption. Failing that, a message with a photo shows the photo, and any other message shows as
 * text. Avatar, photo and map images load asynchronously over placeholders. Address captions are
 * looked up on a background thread, passed back through mUiHandler and cached in
 * mAddressLoadedMap, which getAddressTextByLatLng also reads.
 */
package com.prinotec.road.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.s2b.roadsdk.model.Message;
import com.s2b.roadsdk.model.User;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.image.ImageLoader;
import com.prinotec.road.image.ImageLoaderListener;
import com.prinotec.road.listeners.OnListItemButtonClickListener;
import com.prinotec.road.utils.NetworkUtils;
import com.prinotec.road.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class MainChatMessengerAdapter extends BaseListArrayAdapter {
    public static final String TAG = "MainChatMessengerAdapter";
    
    /**
     * One message row; isAppUserMessage chooses which half of the row shows it.
     */
    public static class ListItem {
        public Message message;
        public boolean isAppUserMessage;
        public boolean selected;
    }

    private Context mContext;
    private ArrayList<ListItem> mData;
    private LayoutInflater mInflater;
    private int mLayoutResourceId;
    private OnListItemButtonClickListener mOnListItemButtonClickListener;
    private Typeface mRobotoCondensedFont;
    /**
     * Gives day, short month and 24-hour time, such as 3 Mar, 9:05 in an English locale.
     */
    private final String DATE_FORMAT_PATTERN = "d MMM, H:mm";
    
    /**
     * Address captions keyed by lat+","+lng, for example "55.75,37.61"; entries are added only
     * inside runnables posted to mUiHandler and are never removed.
     */
    private HashMap<String, String> mAddressLoadedMap;
    /**
     * Created with no Looper argument, so it binds to the thread that runs the constructor, and
     * that thread must have a looper. Address results are posted through it so the views and the
     * cache are touched on that thread.
     */
    private Handler mUiHandler;
    

    /**
     * Holds both halves because a recycled row may be reused for either kind of message.
     */
    public static class ViewHolder {
        ViewHolderMsg senderViews;
        ViewHolderMsg readerViews;
    }
    
    /**
     * The same set of views for one half, so the binding code works on either half through a
     * single reference.
     */
    public static class ViewHolderMsg {
        public LinearLayout mainContainer;
        public TextView dateTxt;        
        public ImageView avatarImg;
        public Button avatarBtn;
        public LinearLayout textContainer;
        public TextView textName;
        public Button textTextBtn;
        public LinearLayout imageContainer;
        public TextView imageTitle;
        public ImageView imageImg;
        public Button imageBtn;
    }

    /**
     * context must be an Activity, because its layout inflater is taken by a cast; any other
     * Context throws ClassCastException.
     */
    public MainChatMessengerAdapter(Context context, int layoutResourceId, ArrayList<ListItem> data) {
        super(context, layoutResourceId, data);
        this.mContext = context;
        this.mLayoutResourceId = layoutResourceId;
        this.mData = data;
        this.mInflater = ((Activity) this.mContext).getLayoutInflater();
        this.mRobotoCondensedFont = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Light.ttf");
        mUiHandler = new Handler();
        mAddressLoadedMap = new HashMap<String, String>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final ViewHolder mHolder;

        // Both halves are looked up once, when the row is first inflated, and kept in the tag.
        if (row == null) {
            row = this.mInflater.inflate(this.mLayoutResourceId, parent, false);
            mHolder = new ViewHolder();
            
            //sender
            mHolder.senderViews = new ViewHolderMsg();
            
            mHolder.senderViews.mainContainer = (LinearLayout) row.findViewById(R.id.from_container);
            
            mHolder.senderViews.dateTxt = (TextView) row.findViewById(R.id.from__msg_date);

            mHolder.senderViews.avatarImg = (ImageView) row.findViewById(R.id.from__avatar_img);
            
            mHolder.senderViews.avatarBtn = (Button) row.findViewById(R.id.from__avatar_btn);
            
            mHolder.senderViews.textContainer = (LinearLayout) row.findViewById(R.id.from__text_container);

            mHolder.senderViews.textName = (TextView) row.findViewById(R.id.from__name);
            
            mHolder.senderViews.textTextBtn = (Button) row.findViewById(R.id.from__msg_txt_btn);
            
            mHolder.senderViews.imageContainer = (LinearLayout) row.findViewById(R.id.from__img_container);

            mHolder.senderViews.imageTitle = (TextView) row.findViewById(R.id.from__img_title);
            
            mHolder.senderViews.imageImg = (ImageView) row.findViewById(R.id.from__img);
            
            mHolder.senderViews.imageBtn = (Button) row.findViewById(R.id.from__img_btn);
            
            
            //reader
            mHolder.readerViews = new ViewHolderMsg();
            
            mHolder.readerViews.mainContainer = (LinearLayout) row.findViewById(R.id.to_container);
            
            mHolder.readerViews.dateTxt = (TextView) row.findViewById(R.id.to__msg_date);

            mHolder.readerViews.avatarImg = (ImageView) row.findViewById(R.id.to__avatar_img);
            
            mHolder.readerViews.avatarBtn = (Button) row.findViewById(R.id.to__avatar_btn);
            
            mHolder.readerViews.textContainer = (LinearLayout) row.findViewById(R.id.to__text_container);

            mHolder.readerViews.textName = (TextView) row.findViewById(R.id.to__name);
            
            mHolder.readerViews.textTextBtn = (Button) row.findViewById(R.id.to__msg_txt_btn);
            
            mHolder.readerViews.imageContainer = (LinearLayout) row.findViewById(R.id.to__img_container);

            mHolder.readerViews.imageTitle = (TextView) row.findViewById(R.id.to__img_title);
            
            mHolder.readerViews.imageImg = (ImageView) row.findViewById(R.id.to__img);
            
            mHolder.readerViews.imageBtn = (Button) row.findViewById(R.id.to__img_btn);

            

            row.setTag(mHolder);

        } else {
            mHolder = (ViewHolder) row.getTag();
        }

        final ListItem listItem = this.mData.get(position);
        final int pos = position;
        
        ViewHolderMsg mHolderMsg;
        User user = listItem.message.fromUser;
        // The hidden half's image is cleared so it does not hold a bitmap from an earlier message.
        // From here on getView binds only through mHolderMsg.
        if(listItem.isAppUserMessage){            
            mHolder.senderViews.mainContainer.setVisibility(LinearLayout.GONE);
            mHolder.senderViews.imageImg.setImageResource(R.drawable.bg__transparent);
            mHolder.readerViews.mainContainer.setVisibility(LinearLayout.VISIBLE);
            mHolderMsg = mHolder.readerViews;
        }
        else{
            mHolder.readerViews.mainContainer.setVisibility(LinearLayout.GONE);
            mHolder.readerViews.imageImg.setImageResource(R.drawable.bg__transparent);
            mHolder.senderViews.mainContainer.setVisibility(LinearLayout.VISIBLE);
            mHolderMsg = mHolder.senderViews;
        }
        
        // Rebound on every bind so a tap on a recycled row reports its current pos and listItem.
        mHolderMsg.avatarBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override 
            public void onClick(View v) {
                if (mOnListItemButtonClickListener!=null) {
                    mOnListItemButtonClickListener.onListItemButtonClick(MainChatMessengerAdapter.this, pos, listItem, v, v.getId());
                }
            }
        });
        
        // Placeholder first, so a recycled row does not show another user's avatar while the new
        // one loads or when this user has no logo.
        mHolderMsg.avatarImg.setImageResource(R.drawable.ic_inf__no_avatar_mono_dark_tr);
        
        if (!TextUtils.isEmpty(user.logo)) {  
            ImageLoader.getInstance().loadImage(user.logo, mHolderMsg.avatarImg, 200, new ImageLoaderListener() {
                
                @Override
                public void onImgLoadingFailed(String imgUrl, View view) {
                }
                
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
        
        // A location takes precedence: the map branch needs both coordinates non-empty, and a
        // photo shows only when there is no location. A message with neither shows its text.
        if(TextUtils.isEmpty(listItem.message.latitude) || TextUtils.isEmpty(listItem.message.longitude)){
            if(TextUtils.isEmpty(listItem.message.photo)){
                mHolderMsg.textContainer.setVisibility(LinearLayout.VISIBLE);
                mHolderMsg.textTextBtn.setText(listItem.message.text);
                mHolderMsg.textTextBtn.setOnClickListener(new View.OnClickListener() {
                    
                    @Override 
                    public void onClick(View v) {
                        if (mOnListItemButtonClickListener!=null) {
                            mOnListItemButtonClickListener.onListItemButtonClick(MainChatMessengerAdapter.this, pos, listItem, v, v.getId());
                        }
                    }
                });
                // Hides the image area and clears its bitmap, since this half may have shown a
                // photo or map before it was reused.
                mHolderMsg.imageContainer.setVisibility(LinearLayout.GONE);
                mHolderMsg.imageTitle.setVisibility(View.GONE);
                mHolderMsg.imageImg.setImageResource(R.drawable.bg__transparent);
                
            }
            else{
                mHolderMsg.textContainer.setVisibility(LinearLayout.GONE);
                // Clears the text so the hidden text block keeps nothing from an earlier message.
                mHolderMsg.textTextBtn.setText("");
                mHolderMsg.imageContainer.setVisibility(LinearLayout.VISIBLE);
                mHolderMsg.imageTitle.setVisibility(View.GONE);
                // A loading stub shows until the callback sets the bitmap, or until the no-image
                // stub replaces it on failure.
                mHolderMsg.imageImg.setImageResource(R.drawable.ic__androd_loading_image_stub);
                ImageLoader.getInstance().loadImage(listItem.message.photo, mHolderMsg.imageImg, 450, new ImageLoaderListener() {
                    
                    @Override
                    public void onImgLoadingFailed(String imgUrl, View view) {
                        try {
                            ImageView img = (ImageView) view;
                            img.setImageResource(R.drawable.ic__androd_no_image_stub);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    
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
                mHolderMsg.imageBtn.setOnClickListener(new View.OnClickListener() {
                    
                    @Override 
                    public void onClick(View v) {
                        if (mOnListItemButtonClickListener!=null) {
                            mOnListItemButtonClickListener.onListItemButtonClick(MainChatMessengerAdapter.this, pos, listItem, v, v.getId());
                        }
                    }
                });
            }
        }
        else{
            mHolderMsg.textContainer.setVisibility(LinearLayout.GONE);
            mHolderMsg.textTextBtn.setText("");
            mHolderMsg.imageContainer.setVisibility(LinearLayout.VISIBLE);
            // Both strings must parse as doubles; Double.valueOf throws NumberFormatException
            // otherwise.
            double lat = Double.valueOf(listItem.message.latitude);
            double lng = Double.valueOf(listItem.message.longitude);
            final String mapUrl = NetworkUtils.getMapImgUrl(lat, lng, 16, 350, "I");
            L.d(TAG+" mapUrl: " + mapUrl);
            mHolderMsg.imageImg.setImageResource(R.drawable.ic__androd_loading_image_stub);
            ImageLoader.getInstance().loadImage(mapUrl, mHolderMsg.imageImg, 450, new ImageLoaderListener() {
                
                @Override
                public void onImgLoadingFailed(String imgUrl, View view) {
                    try {
                        ImageView img = (ImageView) view;
                        // A failed map load gets its own stub, separate from the one for photos.
                        img.setImageResource(R.drawable.ic__androd_no_map_image_stub);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                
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
            mHolderMsg.imageBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override 
                public void onClick(View v) {
                    if (mOnListItemButtonClickListener!=null) {
                        mOnListItemButtonClickListener.onListItemButtonClick(MainChatMessengerAdapter.this, pos, listItem, v, v.getId());
                    }
                }
            });
            mHolderMsg.imageTitle.setVisibility(View.VISIBLE);
            // address text is cached per coordinates; otherwise it is loaded in the background
            String addressKey = lat+","+lng;
            mHolderMsg.imageTitle.setTag(addressKey);
            // A cached caption is shown at once with no lookup, and that includes a cached no-data
            // string from an earlier empty reply.
            if(mAddressLoadedMap.size() != 0 && mAddressLoadedMap.containsKey(addressKey)){                
                String addressTxt = mAddressLoadedMap.get(addressKey);
                mHolderMsg.imageTitle.setText(addressTxt);
            }
            else{
                // Offline, the caption shows no data and nothing is cached, so the next bind of
                // the same coordinates tries the lookup again.
                if(NetworkUtils.isConnected(mContext)){
                    mHolderMsg.imageTitle.setText(mContext.getString(R.string.loading_vs_dots));
                    LatLng latLng = new LatLng(lat, lng);
                    // The result goes to this captured view only while it is still tagged with
                    // these coordinates. A key is cached only when the reply arrives, so each bind
                    // before that starts another lookup thread.
                    final TextView imgTitleView = mHolderMsg.imageTitle;
                    Thread addressLoadThread = new Thread(new Runnable() {
                        
                        @Override
                        public void run() {
                            
                            // Runs on the worker thread; only the runnable posted below touches
                            // the view and the cache.
                            final String address = NetworkUtils.getAddressByLocation(latLng , "ru");
                            if(mUiHandler != null){
                                mUiHandler.post(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        
                                        if(imgTitleView != null){
                                            // A non-empty reply is shown only if the view still
                                            // carries this key, but it is cached either way, so a
                                            // row bound later finds it.
                                            if(!TextUtils.isEmpty(address)){
                                                if(addressKey.equals(imgTitleView.getTag())) imgTitleView.setText(address);
                                                // The key is rebuilt from the same lat and lng, so
                                                // it equals addressKey and
                                                // getAddressTextByLatLng(lat, lng) finds it.
                                                mAddressLoadedMap.put(lat+","+lng, address);
                                            }
                                            else{
                                                // An empty reply caches the no-data string under
                                                // this key. A lookup for 55.75,37.61 that returns
                                                // nothing therefore shows no data for those
                                                // coordinates from then on, while this adapter
                                                // lives.
                                                String addrStub = mContext.getString(R.string.no_data);
                                                if(addressKey.equals(imgTitleView.getTag())) imgTitleView.setText(addrStub);
                                                mAddressLoadedMap.put(lat+","+lng, addrStub);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                    addressLoadThread.start();
                    
                    L.d(TAG+" get Address text by LatLng: " + latLng.latitude + "," + latLng.longitude);
                }
                else{
                    mHolderMsg.imageTitle.setText(mContext.getString(R.string.no_data));
                }
            }
        }
        
        
        // message.date must be decimal digits for Long.valueOf; when it is empty, the no-data
        // string shows instead of a blank.
        if(!TextUtils.isEmpty(listItem.message.date)){
            long dMills = Long.valueOf(listItem.message.date);
            String dateTxt = Utils.formatDateToString(dMills, new SimpleDateFormat(DATE_FORMAT_PATTERN));
            mHolderMsg.dateTxt.setText(dateTxt);
        }
        else{
            mHolderMsg.dateTxt.setText(mContext.getString(R.string.no_data));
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
    
    /**
     * Reads the caption cache that getView fills. It returns null until a lookup for exactly these
     * coordinates has finished, and returns the no-data string if that lookup came back empty. The
     * key uses Java's double-to-string form, so the values must be the same doubles that getView
     * parsed.
     */
    public String getAddressTextByLatLng(double lat, double lng){
        String addressKey = lat+","+lng;
        if(mAddressLoadedMap.size() != 0 && mAddressLoadedMap.containsKey(addressKey)){                
            String addressTxt = mAddressLoadedMap.get(addressKey);
            return addressTxt;
        }
        
        return null;
    }

}
