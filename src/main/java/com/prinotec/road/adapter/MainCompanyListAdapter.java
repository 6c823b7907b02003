/*
 * Binds a list of companies, each optionally preceded by a section header, into rows whose action
 * button look depends on the item's offer status. getView inflates a row or reuses one through a
 * ViewHolder kept in the row's tag. It then fills the header, name and address from the ListItem
 * at that position and routes clicks on either action button to the single listener set via
 * setOnListItemButtonClickListener. The STATUS constants choose whether the action area shows and
 * which background, text and icon its first button gets. The list passed to the constructor is
 * read directly by position and returned as is by getData.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.s2b.roadsdk.model.Company;
import com.prinotec.road.R;
import com.prinotec.road.listeners.OnListItemButtonClickListener;

import java.util.ArrayList;

public class MainCompanyListAdapter extends BaseListArrayAdapter {

	private Context mContext;
	private int mLayoutResourceId;	
	private LayoutInflater mInflater;
	private Typeface mRobotoCondensedFont;
	private OnListItemButtonClickListener mOnListItemButtonClickListener;	
	private ArrayList<ListItem> mData;
	
	/**
	 * Status codes stored in ListItem.status; getView switches on them to decide whether the
	 * action area and separator are shown and how the first button is styled.
	 */
	public static class STATUS {
		public static final int ALL_NO_OFFER = 101; // all companies (show button to send offer)		
		public static final int ALL_SENT_OFFER = 102; // all companies (user send offer for company, show sent offer status)
		
		public static final int TRUSTED__CONFIRMED = 201; // trusted companies (second user has confirmed trust company)
		public static final int TRUSTED__NOT_CONFIRMED = 202; // trusted companies (show button to remove trust company offer)
	}
	
	public static class ListItem {
		public String headerTitle;
		public Company company;
		/**
		 * New items default to ALL_NO_OFFER, so an item whose status is never set shows the
		 * send-offer button.
		 */
		public int status = STATUS.ALL_NO_OFFER;
	}	
	
	public MainCompanyListAdapter(Context context, int layoutResourceId, ArrayList<ListItem> data) {
		super(context, layoutResourceId, data);
		this.mContext = context;
		this.mLayoutResourceId = layoutResourceId;		
		this.mData = data;
		// The context must be an Activity; any other Context makes this cast throw
		// ClassCastException.
		this.mInflater = ((Activity) mContext).getLayoutInflater();
		this.mRobotoCondensedFont = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Light.ttf");
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		
		ViewHolder mHolder;
		View row = convertView;		
		// A null convertView means there is no row to recycle: inflate one and cache its child
		// views in a ViewHolder stored as the row's tag, so later calls skip the findViewById
		// lookups.
		if (row == null) {
			row = mInflater.inflate(mLayoutResourceId, parent, false);			
			
			mHolder = new ViewHolder();			
			mHolder.headerTitleContainer = (LinearLayout) row.findViewById(R.id.head_title_container);
			mHolder.headerTitle = (TextView) row.findViewById(R.id.head_title_title);
			
			mHolder.name = (TextView) row.findViewById(R.id.company_name);
			mHolder.address = (TextView) row.findViewById(R.id.company_address_txt);
			
			mHolder.actionContainer = (LinearLayout) row.findViewById(R.id.company_action_btns_container);
			mHolder.actionBtn1 = (Button) row.findViewById(R.id.company_action_btn_1);
			mHolder.actionBtn1Text = (TextView) row.findViewById(R.id.company_action_btn_1_txt);
			mHolder.actionBtn1Icon = (ImageView) row.findViewById(R.id.company_action_btn_1_icon);
			mHolder.actionBtn1Container = (RelativeLayout) row.findViewById(R.id.company_action_btn_1_container);
			mHolder.actionBtn2 = (Button) row.findViewById(R.id.company_action_btn_2);
			mHolder.actionBtn2Text = (TextView) row.findViewById(R.id.company_action_btn_2_txt);
			mHolder.actionBtn2Icon = (ImageView) row.findViewById(R.id.company_action_btn_2_icon);
			mHolder.actionBtn2Container = (RelativeLayout) row.findViewById(R.id.company_action_btn_2_container);
			
			mHolder.separatorLine = (FrameLayout) row.findViewById(R.id.separator_line);
			
			row.setTag(mHolder);
		} else {			
			mHolder = (ViewHolder) row.getTag();
		}	
		
		// Each view below is set on every binding because a recycled row still carries the
		// previous item's state.
		final ListItem listItem = mData.get(position);			
		
		// Title 
		if (!TextUtils.isEmpty(listItem.headerTitle)) {
			// A null or empty headerTitle hides the header container, so only items carrying a
			// title open a visible section; the title is shown uppercased.
			mHolder.headerTitleContainer.setVisibility(View.VISIBLE);
			mHolder.headerTitle.setText(listItem.headerTitle.toUpperCase());	
		} else {
			mHolder.headerTitleContainer.setVisibility(View.GONE);
		}			
		
		// Name 
		mHolder.name.setText(listItem.company.name);
				
		// Address 
		mHolder.address.setText(listItem.company.address.addressText());	
		
		// Both buttons report through the same listener with the same position and item; the
		// receiver tells them apart by the clicked view's id passed as the last argument.
		final int pos = position;
		mHolder.actionBtn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {				
				if (mOnListItemButtonClickListener != null) {
					mOnListItemButtonClickListener.onListItemButtonClick(MainCompanyListAdapter.this, pos, listItem, view, view.getId());					
				}				
			}
		});
		
		mHolder.actionBtn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {				
				if (mOnListItemButtonClickListener != null) {
					mOnListItemButtonClickListener.onListItemButtonClick(MainCompanyListAdapter.this, pos, listItem, view, view.getId());
				}				
			}
		});
	
		
		// Each case sets the separator and action container explicitly since the row may be reused
		// from another status, and button 2's container is hidden in every case, so only button 1
		// can appear. A status other than these four constants leaves these views as the recycled
		// row had them.
		switch (listItem.status) {
			case STATUS.TRUSTED__CONFIRMED:				
				mHolder.separatorLine.setVisibility(View.GONE);
				
				mHolder.actionContainer.setVisibility(View.GONE);
				break;

			case STATUS.TRUSTED__NOT_CONFIRMED:
				mHolder.separatorLine.setVisibility(View.VISIBLE);
				
				mHolder.actionContainer.setVisibility(View.VISIBLE);								
								
				mHolder.actionBtn1Container.setVisibility(View.VISIBLE);
				mHolder.actionBtn1Container.setBackgroundResource(R.drawable.btn__main_green);
				mHolder.actionBtn1Text.setText(mContext.getString(R.string.main_companies__trusted_list__action__remove_sent_offer));
				mHolder.actionBtn1Icon.setImageResource(R.drawable.ic__android_close__white);
				
				mHolder.actionBtn2Container.setVisibility(View.GONE);
				break;	
				
			case STATUS.ALL_NO_OFFER:				
				mHolder.separatorLine.setVisibility(View.VISIBLE);
				
				mHolder.actionContainer.setVisibility(View.VISIBLE);								
				
				mHolder.actionBtn1Container.setVisibility(View.VISIBLE);
				mHolder.actionBtn1Container.setBackgroundResource(R.drawable.btn__main_green);
				mHolder.actionBtn1Text.setText(mContext.getString(R.string.main_companies__all_list__action__start_sent_offer));
				mHolder.actionBtn1Icon.setImageResource(R.drawable.ic__link__white);				
				
				mHolder.actionBtn2Container.setVisibility(View.GONE);				
				break;
				
			case STATUS.ALL_SENT_OFFER:				
				mHolder.separatorLine.setVisibility(View.VISIBLE);

				mHolder.actionContainer.setVisibility(View.VISIBLE);
								
				mHolder.actionBtn1Container.setVisibility(View.VISIBLE);
				mHolder.actionBtn1Container.setBackgroundResource(R.drawable.bg__main_companies_list_action_sent_offer_btn);
				mHolder.actionBtn1Text.setText(mContext.getString(R.string.main_companies__all_list__action__offer_sent));
				mHolder.actionBtn1Icon.setImageResource(R.drawable.ic__accept_mono_white);
				
				mHolder.actionBtn2Container.setVisibility(View.GONE);
				break;	
		}
				
		return row;
	}
	
	/**
	 * Returns the same list object given to the constructor, so changes to it change what getView
	 * reads.
	 */
	@Override
	public ArrayList<ListItem> getData() {
		return this.mData;
	}	
		
	public class ViewHolder {
		
		public LinearLayout headerTitleContainer;
		public TextView headerTitle;
		
		public TextView name;		
		public TextView address;		
		
		public LinearLayout actionContainer;
		
		public Button actionBtn1;
		public RelativeLayout actionBtn1Container;
		public ImageView actionBtn1Icon;
		public TextView actionBtn1Text;
		public Button actionBtn2;
		public RelativeLayout actionBtn2Container;
		public ImageView actionBtn2Icon;
		public TextView actionBtn2Text;
		
		public FrameLayout separatorLine;
	}	 
	
	public void setOnListItemButtonClickListener(OnListItemButtonClickListener onListItemButtonClickListener) {
		this.mOnListItemButtonClickListener = onListItemButtonClickListener;
	}	 	
}
