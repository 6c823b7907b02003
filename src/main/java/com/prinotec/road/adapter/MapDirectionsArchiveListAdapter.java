/*
 * Renders archived route entries, each holding a MapDirection, as list rows. Each row shows the
 * creation time, the start and finish addresses, and one nested sub-row per intermediate address.
 * getView reuses the row and its ViewHolder, formats dateCreated, then rebuilds the transit
 * sub-rows from scratch on each bind. Each button tap goes to the single
 * OnListItemButtonClickListener with the row position, the entry and a fixed view id that tells
 * the receiver which part was tapped.
 */
package com.prinotec.road.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.s2b.roadsdk.model.Address;
import com.prinotec.road.R;
import com.prinotec.road.listeners.OnListItemButtonClickListener;
import com.prinotec.road.model.MapDirection;
import com.prinotec.road.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MapDirectionsArchiveListAdapter extends BaseListArrayAdapter {

	private Context mContext;
	private int mLayoutResourceId;
	private LayoutInflater mInflater;
	private Typeface mRobotoCondensedFont;
	private ArrayList<ListItem> mData;
	private OnListItemButtonClickListener mOnListItemButtonClickListener;	
	
	public MapDirectionsArchiveListAdapter(Context _context, int _layoutResourceId, ArrayList<ListItem> _data) {
		super(_context, _layoutResourceId, _data);
		mContext = _context;
		mLayoutResourceId = _layoutResourceId;				
		mData = _data;		
		// Requires the context to be an Activity; the transit sub-rows later also cast it to
		// FragmentActivity.
		mInflater = ((Activity) mContext).getLayoutInflater();
		mRobotoCondensedFont = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Light.ttf");
	}

	public static class ListItem {
		/**
		 * getView expects at least one point here: points[0] is the start and the last element is
		 * the finish.
		 */
		public MapDirection direction;
	}	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {	
		View row = convertView;		
		ViewHolder h;
		if (row == null) {
			row = mInflater.inflate(mLayoutResourceId, parent, false);
			h = new ViewHolder();
			h.dateTxt = (TextView) row.findViewById(R.id.date_txt);
			h.actionBtn = (ImageButton) row.findViewById(R.id.action_btn);
			
			h.startPointTitle = (TextView) row.findViewById(R.id.start_point_address);
			h.startPointBtn = (Button) row.findViewById(R.id.start_point_address_btn);
			
			h.finishPointTitle = (TextView) row.findViewById(R.id.finish_point_address);
			h.finishPointBtn = (Button) row.findViewById(R.id.finish_point_address_btn);
			
			h.transitPointsContainer = (LinearLayout) row.findViewById(R.id.transit_points_container);		
			row.setTag(h);
		} else {
			h = (ViewHolder) row.getTag();
		}
		final ListItem listItem = mData.get(position);
		
		long date = listItem.direction.dateCreated;		
		// The pattern gives 24-hour time followed by the day and short month name;
		// Utils.formatDateToString turns the long dateCreated into that text.
		DateFormat defaultFormatter = new SimpleDateFormat("HH:mm, dd MMM");
		String dateTxt = Utils.formatDateToString(date, defaultFormatter);
		h.dateTxt.setText(dateTxt);		
		h.actionBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(mOnListItemButtonClickListener != null) {
					// The id is passed as a constant rather than v.getId(), so the receiver can
					// match on R.id.action_btn.
					mOnListItemButtonClickListener.onListItemButtonClick(MapDirectionsArchiveListAdapter.this, position, listItem, v, R.id.action_btn);
				}				
			}
		});		
		
		// A one-point route shows the same address as both start and finish, since both read the
		// same array element.
		Address startP = listItem.direction.points[0];
		h.startPointTitle.setText(startP.addressText());
		h.startPointBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(mOnListItemButtonClickListener != null) {
					mOnListItemButtonClickListener.onListItemButtonClick(MapDirectionsArchiveListAdapter.this, position, listItem, v, R.id.start_point_address_btn);
				}
			}
		});
		
		Address finishP = listItem.direction.points[listItem.direction.points.length-1];
		h.finishPointTitle.setText(finishP.addressText());
		h.finishPointBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(mOnListItemButtonClickListener != null) {
					mOnListItemButtonClickListener.onListItemButtonClick(MapDirectionsArchiveListAdapter.this, position, listItem, v, R.id.finish_point_address_btn);
				}				
			}
		});
				
		View trPView;			
		// Sub-rows from the previous bind are cleared first; without this, a recycled row would
		// show its old transit addresses plus the new ones.
		if(h.transitPointsContainer.getChildCount() > 0) {
			h.transitPointsContainer.removeAllViews();
		}		
		
		// Only indices strictly between the first and last become transit rows. With 4 points,
		// indices 1 and 2 are added, while 0 and 3 stay as start and finish. Routes with 1 or 2
		// points get no sub-rows.
		if(listItem.direction.points.length > 2) {								
			for(int i = 1; i < listItem.direction.points.length-1; i++) {			
				// A new sub-row view is inflated on each bind; sub-rows are not reused between
				// binds.
				trPView = ((FragmentActivity)mContext).getLayoutInflater().inflate(R.layout.listitem__map_directios_archive_list_subitem, null);
				h.transitPointsContainer.addView(trPView);
				
				Address trPoint = listItem.direction.points[i];
				TextView title = (TextView) trPView.findViewById(R.id.transit_point_address);
				title.setText(trPoint.addressText());
				Button titleBtn =  (Button) trPView.findViewById(R.id.transit_point_address_btn);
				titleBtn.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						if(mOnListItemButtonClickListener != null) {
							// All transit buttons in a row report the same id and position, so
							// only the passed view v tells them apart.
							mOnListItemButtonClickListener.onListItemButtonClick(MapDirectionsArchiveListAdapter.this, position, listItem, v, R.id.transit_point_address_btn);
						}						
					}
				});								
			}
		}
		return row;
	}

	public class ViewHolder {
		public TextView dateTxt;
		public ImageButton actionBtn;
		public TextView startPointTitle;
		public Button startPointBtn;
		public TextView finishPointTitle;
		public Button finishPointBtn;
		public LinearLayout transitPointsContainer;
	}	
	
	@Override
	public ArrayList<ListItem> getData() {
		return mData;
	}
	
	public void setOnListItemButtonClickListener(OnListItemButtonClickListener _listener) {
		mOnListItemButtonClickListener = _listener;		
	}
}
