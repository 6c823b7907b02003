/*
 * Supplies icon-and-title button cells to GridListviewAdapter, which hands getViewHolder a row
 * view and the holder from a previous call, or null for a new view. getViewHolder builds the
 * holder on first use, binds the GridItem at that position and forwards button clicks to the
 * listener set via setOnListItemButtonClickListener, then returns the holder for reuse.
 */
package com.prinotec.road.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinotec.road.R;
import com.prinotec.road.listeners.OnListItemButtonClickListener;

import java.util.ArrayList;

public class MainDashboardGridAdapter extends GridListviewAdapter {

	public static final String TAG = "MainDashboardGridAdapter";
	
	private Context mContext;
	
	private GridListviewAdapter.Options mOptions;
	private ArrayList<GridItem> mData;
	
	@SuppressWarnings("unused")
	private Typeface mRobotoCondensedBoldFont;
	private Typeface mRobotoCondensedFont;	
	private OnListItemButtonClickListener onListItemButtonClickListener;	
	
	public static class GridItem {
		public int id;
		public int iconResId;
		public String title;
	}	
	
	/**
	 * The caller's list is kept as mData and indexed directly in getViewHolder and getItem.
	 */
	public MainDashboardGridAdapter(Context applicationContext, int layoutResourceId, ArrayList<GridItem> data, GridListviewAdapter.Options options) {
		super(applicationContext, layoutResourceId, data, options);
		mOptions = options;
		mContext = applicationContext;
		mData = data;
		
		mRobotoCondensedFont = Typeface.createFromAsset(mContext.getAssets(), "RobotoCondensed-Regular.ttf");
		mRobotoCondensedBoldFont = Typeface.createFromAsset(mContext.getAssets(), "RobotoCondensed-Bold.ttf");  	 
	}	 		

	
	@Override
	public Object getViewHolder(final int position, View row, Object holder) {
		ViewHolder mHolder;

		// A null holder means the cell view is new: its children are looked up once and the
		// condensed font is set on the title, which then stays for later binds of the same view.
		if (holder == null) {
			mHolder = new ViewHolder();			
			mHolder.icon = (ImageView) row.findViewById(R.id.item_btn_icon);			
			mHolder.text = (TextView) row.findViewById(R.id.item_btn_txt);
			mHolder.text.setTypeface(mRobotoCondensedFont);			
			
			mHolder.btn = (Button) row.findViewById(R.id.item_btn);
			
			holder = mHolder;
		} else {
			mHolder = (ViewHolder) holder;
		}

		// The click listener is reattached on every bind so it captures this call's position and
		// item rather than those of whatever the cell showed before.
		final GridItem gridItem = mData.get(position);	

		// Icon
		mHolder.icon.setImageResource(gridItem.iconResId);
		
		// Text
		mHolder.text.setText(gridItem.title);			
		
		// Click listeners
		mHolder.btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onListItemButtonClickListener != null) {
					onListItemButtonClickListener.onListItemButtonClick(MainDashboardGridAdapter.this, position, gridItem, v, v.getId());
				}
			}
		});	

		// Returning the holder, new or reused, lets the next bind of this row view skip the
		// lookups.
		return holder;
	}	
	
	@Override
	public GridItem getItem(int position) {
		return mData.get(position);
	}	
	
	@Override
	public void clear() {
		super.clear();	 
	}	
	
	public GridListviewAdapter.Options getOptions() {
		return this.mOptions;
	}
	
	private class ViewHolder {		
		public ImageView icon;
		public TextView text;
		public Button btn;		
	}		
	
	public void setOnListItemButtonClickListener(OnListItemButtonClickListener onListItemButtonClickListener) {
		this.onListItemButtonClickListener = onListItemButtonClickListener;		
	}		
}
