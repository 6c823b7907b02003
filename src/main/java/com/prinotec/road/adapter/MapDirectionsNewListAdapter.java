/*
 * Binds the editable list of route points, where each row's ListItem drives its icon badge,
 * description text, connecting dotted lines, an add button and a clear button. getView caches
 * views in a ViewHolder on the row tag and sets each shown property on every bind, so a recycled
 * row carries nothing visible from its previous entry. The description, add and clear buttons each
 * forward taps to the one OnListItemButtonClickListener. Each call passes the position, the entry
 * and the tapped view's own id, so a single handler can tell the three apart.
 */
package com.prinotec.road.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.s2b.roadsdk.model.Address;
import com.prinotec.road.R;
import com.prinotec.road.listeners.OnListItemButtonClickListener;

import java.util.ArrayList;

public class MapDirectionsNewListAdapter extends BaseListArrayAdapter {

	private Context mContext;
	private int mLayoutResourceId;
	private LayoutInflater mInflater;
	private Typeface mRobotoCondensedFont;
	private ArrayList<ListItem> mData;
	private OnListItemButtonClickListener mOnListItemButtonClickListener;	
	
	public MapDirectionsNewListAdapter(Context _context, int _layoutResourceId, ArrayList<ListItem> _data) {
		super(_context, _layoutResourceId, _data);
		mContext = _context;
		mLayoutResourceId = _layoutResourceId;				
		mData = _data;		
		// The context must be an Activity, because its inflater is taken by cast.
		mInflater = ((Activity) mContext).getLayoutInflater();
		mRobotoCondensedFont = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Light.ttf");
	}

	/**
	 * Display flags and values for one row. iconVisible defaults to true and the other booleans to
	 * false. A 0 in iconSizeInPx or descArrowDrawableResId selects the fallback handled in
	 * getView. address is carried for the click receiver and is not drawn by this adapter.
	 */
	public static class ListItem {
		
		public String tag;
		public boolean iconVisible = true;
		public String iconText;
		public int iconBgDrawableResId;
		public int descArrowDrawableResId;
		
		public String descTitle;
		public String descSubTitle;
		
		public boolean addBtnVisible;		
		public String addBtnTitle;
		
		public boolean clearBtnVisible;
		
		public boolean dotsTopVisible;
		public boolean dotsBottomVisible;
		
		public int iconSizeInPx;
		public int iconPaddingInPx;	
		
		public Address address;
	}	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {	
		View row = convertView;
		ViewHolder h;
		if (row == null) {
			row = mInflater.inflate(mLayoutResourceId, parent, false);
			h = new ViewHolder();
			h.icon = (TextView) row.findViewById(R.id.item_icon);
			h.descContainer = (RelativeLayout) row.findViewById(R.id.desc_container);
			h.descArrow = (FrameLayout) row.findViewById(R.id.desc_arrow_container);
			h.descTitle = (TextView) row.findViewById(R.id.desc_title);
			h.descTitle = (TextView) row.findViewById(R.id.desc_title);
			h.descSubTitle = (TextView) row.findViewById(R.id.desc_subtitle);				
			h.descBtn = (Button) row.findViewById(R.id.desc__btn);
			h.descAddBtn = (Button) row.findViewById(R.id.desc_add_btn);
			h.clearBtn = (ImageButton) row.findViewById(R.id.desc_action_btn);
			h.dottedLineTop = (LinearLayout) row.findViewById(R.id.dots_line_container_top);		
			h.dottedLineBottom = (LinearLayout) row.findViewById(R.id.dots_line_container_bottom);
			row.setTag(h);
		} else {
			h = (ViewHolder) row.getTag();
		}

		final ListItem listItem = mData.get(position);
		
		if(listItem.iconVisible) {		
			// The icon's existing layout params are changed in place and then set again, so the
			// new size takes effect.
			ViewGroup.LayoutParams params = h.icon.getLayoutParams();
			// A zero size falls back to the normal icon dimension resource. For example,
			// iconSizeInPx 48 gives a 48 by 48 pixel icon, while 0 uses the size that
			// map_directions_list__icon_size_normal resolves to.
			if(listItem.iconSizeInPx != 0) {
				params.width = listItem.iconSizeInPx;
				params.height = listItem.iconSizeInPx;
			} else {
				int iconSizeInPx = mContext.getResources().getDimensionPixelSize(R.dimen.map_directions_list__icon_size_normal);
				params.width = iconSizeInPx;
				params.height = iconSizeInPx;
			}
			
			h.icon.setLayoutParams(params);
			h.icon.setBackgroundResource(listItem.iconBgDrawableResId);
			// Null or empty text clears the badge; without the else branch, a recycled row would
			// keep the previous entry's label.
			if(!TextUtils.isEmpty(listItem.iconText)) {
				h.icon.setText(listItem.iconText);
			} else {
				h.icon.setText("");	
			}
			h.icon.setVisibility(View.VISIBLE);
		} else {
			h.icon.setVisibility(View.GONE);
		}		
		h.dottedLineTop.setVisibility(listItem.dotsTopVisible ? View.VISIBLE : View.GONE);
		h.dottedLineBottom.setVisibility(listItem.dotsBottomVisible ? View.VISIBLE : View.GONE);
		h.descTitle.setText(listItem.descTitle);			
		h.descSubTitle.setText(listItem.descSubTitle);			
		h.descBtn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View view) {
				if(mOnListItemButtonClickListener != null) {
					final int id = view.getId();
					mOnListItemButtonClickListener.onListItemButtonClick(MapDirectionsNewListAdapter.this, position, listItem, view, id);
				}
			}
		});		
		
		// The add button and the description area never show together: addBtnVisible shows the
		// button in place of the description.
		if(listItem.addBtnVisible) {
			h.descContainer.setVisibility(View.GONE);
			h.descAddBtn.setVisibility(View.VISIBLE);
		} else {
			h.descContainer.setVisibility(View.VISIBLE);
			h.descAddBtn.setVisibility(View.GONE);				
		}
		// The add button's title and listener are set even while it is hidden, so the same row can
		// later be bound with addBtnVisible true.
		h.descAddBtn.setText(listItem.addBtnTitle);
		h.descAddBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mOnListItemButtonClickListener != null) {
					final int id = view.getId();
					mOnListItemButtonClickListener.onListItemButtonClick(MapDirectionsNewListAdapter.this, position, listItem, view, id);
				}
			}
		});
		
		// A value of 0 means no arrow drawable, and it hides the arrow container instead of
		// clearing its background.
		if(listItem.descArrowDrawableResId != 0) {
			h.descArrow.setBackgroundResource(listItem.descArrowDrawableResId);
			h.descArrow.setVisibility(View.VISIBLE);
		} else {
			h.descArrow.setVisibility(View.GONE);
		}
		
		h.clearBtn.setVisibility(listItem.clearBtnVisible ? View.VISIBLE : View.GONE);
		// The listener is attached even while the button is hidden; a button with visibility GONE
		// receives no taps.
		h.clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mOnListItemButtonClickListener != null) {
					final int id = v.getId();
					mOnListItemButtonClickListener.onListItemButtonClick(MapDirectionsNewListAdapter.this, position, listItem, v, id);
				}				
			}
		});
		return row;
	}

	public class ViewHolder {
		public TextView icon;
		public RelativeLayout descContainer;
		public FrameLayout descArrow;
		public TextView descTitle;
		public TextView descSubTitle;
		public Button descAddBtn;
		public Button descBtn;
		public ImageButton clearBtn;
		public LinearLayout dottedLineTop;
		public LinearLayout dottedLineBottom;
	}	
	
	@Override
	public ArrayList<ListItem> getData() {
		return mData;
	}
	
	/**
	 * Passing null stops taps from being forwarded.
	 */
	public void setOnListItemButtonClickListener(OnListItemButtonClickListener _listener) {
		mOnListItemButtonClickListener = _listener;		
	}
}
