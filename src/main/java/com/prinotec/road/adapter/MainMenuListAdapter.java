/*
 * Binds a list of main-menu entries to recycled row views. Each row shows a title, an icon and a
 * highlight that depend on whether the entry is selected, plus an optional heading above it.
 * getView inflates a row once and caches its child views in a ViewHolder stored as the row's tag.
 * It then rebinds what the row shows on each call, so a recycled row drops the previous entry's
 * state. Taps on a row's button go to whichever OnListItemButtonClickListener was set last, with
 * this adapter, the position and the entry.
 */
package com.prinotec.road.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinotec.road.R;
import com.prinotec.road.listeners.OnListItemButtonClickListener;

import java.util.ArrayList;

public class MainMenuListAdapter extends BaseListArrayAdapter {

	private Context mContext;
	private int mLayoutResourceId;
	private LayoutInflater mInflater;
	private ArrayList<ListItem> mData;
	private Typeface mRobotoCondensedFont;
	private OnListItemButtonClickListener mOnListItemButtonClickListener;
	
	public MainMenuListAdapter(Context _context, int _layoutResourceId, ArrayList<ListItem> _data) {
		super(_context, _layoutResourceId, _data);
		mContext = _context;
		mLayoutResourceId = _layoutResourceId;				
		mData = _data;		
		// The context must be an Activity, since its layout inflater is taken by cast; any other
		// Context type fails here with a ClassCastException.
		mInflater = ((Activity) mContext).getLayoutInflater();
		// Loads the Roboto-Light.ttf asset once per adapter, so all rows share one Typeface
		// instead of reading the asset on each bind.
		mRobotoCondensedFont = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Light.ttf");
	}

	/**
	 * Plain data for one row: iconResIdSelected replaces iconResId while selected is true, and
	 * titleTop controls the heading above the row.
	 */
	public static class ListItem {		
		public String tag;
		public String title;
		public int iconResId;
		public int iconResIdSelected;		
		public boolean selected;				
		public String titleTop;
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder mHolder;
		if (row == null) {
			row = mInflater.inflate(mLayoutResourceId, parent, false);
			mHolder = new ViewHolder();
			mHolder.icon = (ImageView) row.findViewById(R.id.icon);
			mHolder.name = (TextView) row.findViewById(R.id.text);
			// The typeface is set only when the row is inflated, because it stays on the view when
			// the row is recycled.
			mHolder.name.setTypeface(mRobotoCondensedFont);
			mHolder.selector = (FrameLayout) row.findViewById(R.id.selector_container);
			mHolder.btn = (Button) row.findViewById(R.id.item_btn);
			mHolder.titleTopContainer = (RelativeLayout) row.findViewById(R.id.title_top_container);
			mHolder.titleTop = (TextView) row.findViewById(R.id.title_top);
			mHolder.titleTop.setTypeface(mRobotoCondensedFont);
			row.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) row.getTag();
		}

		final ListItem listItem = mData.get(position);

		mHolder.selector.setVisibility(listItem.selected ? View.VISIBLE : View.GONE);
		// A selected entry shows its selector overlay, the selected icon and white text, while an
		// unselected one hides the overlay and uses the regular icon and the menu text color.
		mHolder.icon.setImageResource(listItem.selected ? listItem.iconResIdSelected : listItem.iconResId);
		mHolder.name.setText(listItem.title);
		mHolder.name.setTextColor(mContext.getResources().getColor((listItem.selected ? R.color.white : R.color.main_menu__item_text_color)));
		
		final int pos = position;
		// A fresh listener is attached on each bind because a recycled button would otherwise
		// still report the position and entry it was first bound to.
		mHolder.btn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View view) {
				// While no listener is set, taps are ignored.
				if(mOnListItemButtonClickListener != null) {
					final int id = view.getId();
					mOnListItemButtonClickListener.onListItemButtonClick(MainMenuListAdapter.this, pos, listItem, view, id);
				}
			}
		});
		
		// Null hides the heading area entirely, while an empty string keeps the area visible with
		// blank text, so an empty heading still takes up space.
		if(listItem.titleTop != null) {
			mHolder.titleTopContainer.setVisibility(View.VISIBLE);
			if(listItem.titleTop.length() != 0) {
				mHolder.titleTop.setText(listItem.titleTop);
			} else {
				mHolder.titleTop.setText("");
			}			
		} else {
			mHolder.titleTopContainer.setVisibility(View.GONE);
		}			
		
		return row;
	}

	public class ViewHolder {
		public ImageView icon;
		public TextView name;
		public FrameLayout selector;
		public Button btn;
		public RelativeLayout titleTopContainer;
		public TextView titleTop;
	}	
	
	/**
	 * Returns the same list passed to the constructor, so changes made through it change what the
	 * adapter shows.
	 */
	@Override
	public ArrayList<ListItem> getData() {
		return mData;
	}
	
	/**
	 * Passing null stops button taps from being forwarded.
	 */
	public void setOnListItemButtonClickListener(OnListItemButtonClickListener _listener) {
		mOnListItemButtonClickListener = _listener;		
	}
}
