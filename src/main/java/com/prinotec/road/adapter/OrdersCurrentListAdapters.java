/*
 * Binds a list of current orders to row views, one ListItem per row, and reuses inflated rows
 * through a ViewHolder kept in each row's tag. getView picks which order point to show from the
 * status id. It then fills the header, dates, address and action buttons according to the
 * ListItem's flags. The address, options, action and detail address buttons all call one internal
 * listener, which forwards to whatever listener was set through setOnListItemButtonClickListener.
 * The show-more button builds a fresh detail view with getOrderDescriptionView and toggles it
 * inside the row's description container, where contact buttons open the phone dialer through
 * DeviceUtils.
 */
package com.prinotec.road.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.s2b.roadsdk.model.Order;
import com.s2b.roadsdk.model.OrderPoint;
import com.prinotec.road.R;
import com.prinotec.road.activity.BaseActivity;
import com.prinotec.road.listeners.OnListItemButtonClickListener;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.PrefUtils;
import com.prinotec.road.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class OrdersCurrentListAdapters extends BaseListArrayAdapter {

	private Context mContext;
	private int mLayoutResourceId;
	private LayoutInflater mInflater;
	private Typeface mRobotoCondensedFont;
	/**
	 * Listener supplied by the caller; it stays null until setOnListItemButtonClickListener is
	 * called, and clicks made while it is null are dropped.
	 */
	private OnListItemButtonClickListener mClientOnListItemButtonClickListener;
	/**
	 * Single forwarding listener shared by all rows. It reads the client field at click time, so a
	 * listener set or replaced later also applies to rows that are already bound.
	 */
	private OnListItemButtonClickListener onListItemButtonClickListener = new OnListItemButtonClickListener() {

		@Override
		public void onListItemButtonClick(BaseAdapter adapter, int itemPosition, Object dataItem, View view,
				int btnID) {
			if (mClientOnListItemButtonClickListener != null) {
				mClientOnListItemButtonClickListener.onListItemButtonClick(adapter, itemPosition, dataItem, view, btnID);
			}
		}
	};

	/**
	 * Per-row display model: the order plus flags and resources chosen by the caller; getView
	 * reads it on every bind and never modifies it.
	 */
	public static class ListItem {
		public Order order;
		public int orderType;
		public boolean actionButtonsVisible; // действие для заказа включено
		public boolean actionBtn1Visible; // кнопка "1" включена
		public boolean actionBtn2Visible; // кнопка "2" включена
		public boolean orderTitleVisible; // заголовок заказа
		public String actionBtn1Text;
		public String actionBtn2Text;
		/**
		 * Icon resource ids; 0 means no icon, and for button 1 it also hides the icon view.
		 */
		public int actionBtn1IconResId;
		public int actionBtn2IconResId;
		/**
		 * Status indicator image and background color resource ids; a value of 0 skips setting
		 * that property.
		 */
		public int orderStatusIconRes;
		public int orderStatusIconBgColorRes;
	}

	/**
	 * The list given to the constructor; getView reads it by position and getData returns it.
	 */
	private ArrayList<ListItem> mData;

	public OrdersCurrentListAdapters(Context context, int layoutResourceId, ArrayList<ListItem> data) {
		super(context, layoutResourceId, data);

		this.mContext = context;
		this.mLayoutResourceId = layoutResourceId;
		this.mData = data;

		// The cast requires the context to be an Activity; any other Context throws
		// ClassCastException when the adapter is constructed.
		mInflater = ((Activity) mContext).getLayoutInflater();

		// Loaded once per adapter and applied only to the order number and creation date views,
		// when a row is first inflated.
		mRobotoCondensedFont = Typeface.createFromAsset(mContext.getAssets(), "RobotoCondensed-Regular.ttf");
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View row = convertView;
		ViewHolder mHolder;

		// A new row is inflated only when there is no recycled view. Its child lookups are cached
		// in a ViewHolder stored as the row's tag, so later binds skip findViewById.
		if (row == null) {
			row = mInflater.inflate(mLayoutResourceId, parent, false);
			mHolder = new ViewHolder();

			mHolder.orderNumberContainer = (LinearLayout) row.findViewById(R.id.order_number_container);
			// The header, description and action containers start hidden; the binding code below
			// sets each one's visibility for the current item.
			mHolder.orderNumberContainer.setVisibility(View.GONE);

			mHolder.orderNumberTitle = (TextView) row.findViewById(R.id.order_number_title);
			mHolder.orderNumberTitle.setTypeface(mRobotoCondensedFont);

			mHolder.orderNumberValue = (TextView) row.findViewById(R.id.order_number_value);
			mHolder.orderNumberValue.setTypeface(mRobotoCondensedFont);

			mHolder.orderCreateDate = (TextView) row.findViewById(R.id.order_created_date);
			mHolder.orderCreateDate.setTypeface(mRobotoCondensedFont);

			mHolder.orderStatusName = (TextView) row.findViewById(R.id.current_order__status_name);

			mHolder.orderDate = (TextView) row.findViewById(R.id.current_order_date);

			mHolder.orderTime = (TextView) row.findViewById(R.id.current_order_time);

			mHolder.orderName = (TextView) row.findViewById(R.id.current_order_name);

			mHolder.orderAddress = (TextView) row.findViewById(R.id.current_order_address);

			mHolder.orderAddressBtn = (Button) row.findViewById(R.id.current_order_company_vs_address_btn);

			mHolder.statusTextValue = (TextView) row.findViewById(R.id.status_text_desc_txt);

			mHolder.orderOptionBtn = (Button) row.findViewById(R.id.order_options_btn);

			mHolder.orderActionBtn1Container = (RelativeLayout) row.findViewById(R.id.order_action_btn_1_container);

			mHolder.orderActionBtn1Txt = (TextView) row.findViewById(R.id.order_action_btn_1_txt);

			mHolder.orderActionBtn1Icon = (ImageView) row.findViewById(R.id.order_action_btn_1_icon);

			mHolder.orderActionBtn1 = (Button) row.findViewById(R.id.order_action_btn_1);

			mHolder.orderActionBtn2Container = (RelativeLayout) row.findViewById(R.id.order_action_btn_2_container);

			mHolder.orderActionBtn2Txt = (TextView) row.findViewById(R.id.order_action_btn_2_txt);

			mHolder.orderActionBtn2Icon = (ImageView) row.findViewById(R.id.order_action_btn_2_icon);

			mHolder.orderActionBtn2 = (Button) row.findViewById(R.id.order_action_btn_2);

			mHolder.showDescIcon = (ImageView) row.findViewById(R.id.order_full_desc_show_icon);
			mHolder.showDescIcon.setImageResource(R.drawable.ic__chevron_down_black_tr);

			mHolder.showDescBtnTxt = (TextView) row.findViewById(R.id.show_more_btn);
			// Uppercases the layout's own label once, at inflation time.
			mHolder.showDescBtnTxt.setText(mHolder.showDescBtnTxt.getText().toString().toUpperCase());

			mHolder.showDescBtn = (Button) row.findViewById(R.id.order_full_desc_show_btn);

			mHolder.descContainer = (LinearLayout) row.findViewById(R.id.order_full_desc);
			mHolder.descContainer.setVisibility(View.GONE);

			mHolder.currentOrderIndicatorIcon = (ImageView) row.findViewById(R.id.current_order_indicator_icon);

			mHolder.mainActionBtnsContainer = (LinearLayout) row.findViewById(R.id.current_order_action_btns_container);
			mHolder.mainActionBtnsContainer.setVisibility(View.GONE);

			row.setTag(mHolder);
		}
		else {
			// Recycled row: reuse the cached holder. The row still shows the previous item's
			// state, so everything below must be set again on each bind.
			mHolder = (ViewHolder) row.getTag();
		}

		// Updating
		final ListItem listItem = mData.get(position);
		String str;
		OrderPoint orderPoint = null;

		// statusId is a string parsed as an int, so a non-numeric id throws NumberFormatException.
		// Status 13 or above shows the first destination point, lower values the first shipment
		// point; e.g. "14" picks destinationOrderPoints[0]. The chosen array must hold at least
		// one point.
		int orderStatus = Integer.valueOf(listItem.order.statusId);
		if (orderStatus >= 13) {
			orderPoint = listItem.order.destinationOrderPoints[0];
		}
		else {
			orderPoint = listItem.order.shipmentOrderPoints[0];
		}

		// The order number header appears only when the item asks for it; otherwise the container
		// is hidden so a recycled row does not keep a previous header.
		if (listItem.orderTitleVisible) {
			mHolder.orderNumberValue.setText(listItem.order.orderNum);

			str = "";
			// A missing creation time, or one of 0 millis, shows an empty date.
			if (listItem.order.createDateTime != null && listItem.order.createDateTime.dateMillis != 0) {
				// Uses the time zone id stored in preferences unless it is empty or "device", in
				// which case the device default zone applies; e.g. a stored "Europe/Moscow"
				// formats the creation time in that zone as dd.MM.yyyy HH:mm.
				String tzId = PrefUtils.getTimeZone(getContext());
				if (!TextUtils.isEmpty(tzId) && !tzId.equals("device")) {
					TimeZone tz = null;
					try {
						tz = TimeZone.getTimeZone(tzId);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					if (tz != null) {
						str = Utils.formatDateToString(listItem.order.createDateTime.dateMillis, new SimpleDateFormat(
								"dd.MM.yyyy HH:mm"), tz);
					}
					else {
						str = "Error";
					}
				}
				else {
					str = Utils.formatDateToString(listItem.order.createDateTime.dateMillis, new SimpleDateFormat(
							"dd.MM.yyyy HH:mm"));
				}

				mHolder.orderCreateDate.setText(str);
			}
			else {
				mHolder.orderCreateDate.setText("");
			}

			mHolder.orderNumberContainer.setVisibility(View.VISIBLE);
		}
		else {
			mHolder.orderNumberContainer.setVisibility(View.GONE);
		}

		// Indicator image and background change only for non-zero resource ids, so a zero leaves
		// the values the reused row already shows.
		if (listItem.orderStatusIconRes != 0) {
			mHolder.currentOrderIndicatorIcon.setImageResource(listItem.orderStatusIconRes);
		}
		if (listItem.orderStatusIconBgColorRes != 0) {
			mHolder.currentOrderIndicatorIcon.setBackgroundColor(mContext.getResources().getColor(
					listItem.orderStatusIconBgColorRes));
		}

		mHolder.statusTextValue.setText(listItem.order.statusName);

		// The point's date and time are formatted in UTC, not in the preferred zone used for the
		// creation date. A value of 0 or below shows the no-data text in both fields.
		if (orderPoint.dateTime.dateMillis > 0) {
			TimeZone tzUTC = TimeZone.getTimeZone("UTC");
			String dateOrder = Utils.formatDateToString(orderPoint.dateTime.dateMillis, new SimpleDateFormat(
					"dd.MM.yyyy"), tzUTC);
			String timeOrder = Utils.formatDateToString(orderPoint.dateTime.dateMillis, new SimpleDateFormat("HH:mm"),
					tzUTC);

			mHolder.orderDate.setText(dateOrder);
			mHolder.orderTime.setText(timeOrder);
		}
		else {
			mHolder.orderDate.setText(mContext.getString(R.string.no_data));
			mHolder.orderTime.setText(mContext.getString(R.string.no_data));
		}

		mHolder.orderName.setText(TextUtils.isEmpty(listItem.order.name) ? mContext.getString(R.string.no_data)
				: listItem.order.name);

		// Joins country, region, city and street with ", " in that order; a null part is appended
		// as the text "null" by StringBuilder.
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(orderPoint.address.country);

		strBuilder.append(", ").append(orderPoint.address.region);
		strBuilder.append(", ").append(orderPoint.address.city);
		strBuilder.append(", ").append(orderPoint.address.address);

		str = strBuilder.toString();
		mHolder.orderAddress.setText(str);

		// Listeners are replaced on every bind so that they capture this bind's position and
		// listItem rather than those of the item the row showed before.
		mHolder.orderAddressBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onListItemButtonClickListener.onListItemButtonClick(OrdersCurrentListAdapters.this, position, listItem,
						view, R.id.current_order_company_vs_address_btn);
			}
		});

		mHolder.orderOptionBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onListItemButtonClickListener.onListItemButtonClick(OrdersCurrentListAdapters.this, position, listItem,
						view, R.id.order_options_btn);
			}
		});

		// When the whole action area is hidden, the inner buttons are left untouched because their
		// container is gone.
		if (listItem.actionButtonsVisible) {

			mHolder.mainActionBtnsContainer.setVisibility(View.VISIBLE);

			if (listItem.actionBtn1Visible) {
				mHolder.orderActionBtn1Container.setVisibility(View.VISIBLE);

				mHolder.orderActionBtn1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						onListItemButtonClickListener.onListItemButtonClick(OrdersCurrentListAdapters.this, position,
								listItem, view, R.id.order_action_btn_1);
					}
				});
			}
			else {
				mHolder.orderActionBtn1Container.setVisibility(View.GONE);
				// Clearing the listener keeps a hidden, recycled button from firing for the item
				// it showed before.
				mHolder.orderActionBtn1.setOnClickListener(null);
			}

			// Button 1's icon visibility follows its resource id, independent of whether the
			// button itself is shown.
			if (listItem.actionBtn1IconResId != 0) {
				mHolder.orderActionBtn1Icon.setImageResource(listItem.actionBtn1IconResId);
				mHolder.orderActionBtn1Icon.setVisibility(View.VISIBLE);
			}
			else {
				mHolder.orderActionBtn1Icon.setVisibility(View.GONE);
			}

			// Text is always reset, empty when absent, so a recycled row does not keep the
			// previous label.
			if (!TextUtils.isEmpty(listItem.actionBtn1Text)) {
				mHolder.orderActionBtn1Txt.setText(listItem.actionBtn1Text);
			}
			else {
				mHolder.orderActionBtn1Txt.setText("");
			}

			if (listItem.actionBtn2Visible) {
				mHolder.orderActionBtn2Container.setVisibility(View.VISIBLE);

				mHolder.orderActionBtn2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						onListItemButtonClickListener.onListItemButtonClick(OrdersCurrentListAdapters.this, position,
								listItem, view, R.id.order_action_btn_2);
					}
				});
			}
			else {
				mHolder.orderActionBtn2Container.setVisibility(View.GONE);
				mHolder.orderActionBtn2.setOnClickListener(null);
			}

			if (listItem.actionBtn2IconResId != 0) {
				mHolder.orderActionBtn2Icon.setImageResource(listItem.actionBtn2IconResId);
			}

			if (!TextUtils.isEmpty(listItem.actionBtn2Text)) {
				mHolder.orderActionBtn2Txt.setText(listItem.actionBtn2Text);
			}
			else {
				mHolder.orderActionBtn2Txt.setText("");
			}
		}
		else {
			mHolder.mainActionBtnsContainer.setVisibility(View.GONE);
		}

		// Every bind resets the description to collapsed and empty, so a detail view expanded for
		// another item never appears in a recycled row.
		mHolder.showDescIcon.setImageResource(R.drawable.ic__chevron_down_black_tr);

		mHolder.descContainer.removeAllViews();
		mHolder.descContainer.setVisibility(View.GONE);

		// Final copies let the click listener reach this row's holder views.
		final LinearLayout descCont = mHolder.descContainer;
		final ViewHolder holder = mHolder;

		mHolder.showDescBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (descCont != null) {

					// Collapsed: build a new detail view from the current item, add it and flip
					// the chevron up. Expanded: remove the view and flip it back down. The detail
					// view is rebuilt on each expand and never kept.
					if (descCont.getVisibility() != View.VISIBLE) {

						View v = getOrderDescriptionView(mContext, listItem, position);

						descCont.setVisibility(View.VISIBLE);
						holder.descContainer.removeAllViews();
						holder.descContainer.addView(v);
						holder.showDescIcon.setImageResource(R.drawable.ic__chevron_up_black_tr);
					}
					else {
						holder.descContainer.removeAllViews();
						descCont.setVisibility(View.GONE);
						holder.showDescIcon.setImageResource(R.drawable.ic__chevron_down_black_tr);
					}
				}
			}
		});

		return row;
	}

	/**
	 * Cached child views of one inflated row, stored as the row's tag.
	 */
	public class ViewHolder {
		public LinearLayout orderNumberContainer;
		public TextView orderNumberTitle;
		public TextView orderNumberValue;
		public TextView orderCreateDate;
		public TextView orderStatusName;
		public TextView orderDate;
		public TextView orderTime;
		public TextView orderName;
		public TextView orderAddress;
		public Button orderAddressBtn;
		public TextView statusTextValue;
		public Button orderOptionBtn;
		public RelativeLayout orderActionBtn1Container;
		public ImageView orderActionBtn1Icon;
		public TextView orderActionBtn1Txt;
		public Button orderActionBtn1;
		public RelativeLayout orderActionBtn2Container;
		public ImageView orderActionBtn2Icon;
		public TextView orderActionBtn2Txt;
		public Button orderActionBtn2;
		public ImageView showDescIcon;
		public TextView showDescBtnTxt;
		public Button showDescBtn;
		public LinearLayout descContainer;
		public ImageView currentOrderIndicatorIcon;
		public LinearLayout mainActionBtnsContainer;
	}

	/**
	 * Returns the same list the adapter reads from, not a copy.
	 */
	@Override
	public ArrayList<ListItem> getData() {
		return mData;
	}

	/**
	 * Can be called before or after rows are bound, because bound rows go through the forwarding
	 * listener; passing null stops forwarding.
	 */
	public void setOnListItemButtonClickListener(OnListItemButtonClickListener listener) {
		mClientOnListItemButtonClickListener = listener;
	}

	/**
	 * Inflates a fresh detail layout for one item. Fills the shipment and destination sections
	 * from the first point of each array, then description, car body, weight and capacity. Empty
	 * strings and missing contacts fall back to the no-data text; the destination company uses its
	 * own no-data string.
	 */
	private View getOrderDescriptionView(final Context context, final ListItem listItem, final int position) {

		// Requires the context to be a BaseActivity. Inflated with a null parent because the
		// caller adds the view to the description container itself.
		View view = ((BaseActivity) context).getLayoutInflater().inflate(
				R.layout.listitem__orders_current_list__entry, null);

		OrderPoint shpOrderPoint = listItem.order.shipmentOrderPoints[0];

		TextView shpCompanyName = (TextView) view.findViewById(R.id.shipment_name_value);
		shpCompanyName.setText(shpOrderPoint.contact == null || TextUtils.isEmpty(shpOrderPoint.contact.companyName)
				? mContext.getString(R.string.no_data)
				: shpOrderPoint.contact.companyName);

		TextView shpAddress = (TextView) view.findViewById(R.id.shipment_address);
		shpAddress.setText(shpOrderPoint.address.addressText());

		Button shpAddressBtn = (Button) view.findViewById(R.id.shipment_address_btn);
		shpAddressBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onListItemButtonClickListener.onListItemButtonClick(OrdersCurrentListAdapters.this, position, listItem,
						view, R.id.shipment_address_btn);
			}
		});

		TextView shpContactName = (TextView) view.findViewById(R.id.shipment_contact_name);
		TextView shpContactPhone = (TextView) view.findViewById(R.id.shipment_contact_phone);
		Button shpContactBtn = (Button) view.findViewById(R.id.shipment_contact_btn);

		// Without a contact the call button gets no listener here, so tapping it does nothing.
		if (shpOrderPoint.contact != null) {
			shpContactName.setText(TextUtils.isEmpty(shpOrderPoint.contact.name) ? context.getString(R.string.no_data)
					: shpOrderPoint.contact.name);

			shpContactPhone.setText(TextUtils.isEmpty(shpOrderPoint.contact.phone) ? context.getString(R.string.no_data)
					: shpOrderPoint.contact.phone);

			// The number is captured when the view is built and passed as is to
			// DeviceUtils.makePhoneCallDial on tap.
			final String pNumb = shpOrderPoint.contact.phone;
			shpContactBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					DeviceUtils.makePhoneCallDial(context, pNumb);
				}
			});
		}
		else {
			shpContactName.setText(context.getString(R.string.no_data));
			shpContactPhone.setText(context.getString(R.string.no_data));
		}

		OrderPoint dstOrderPoint = listItem.order.destinationOrderPoints[0];

		TextView dstCompanyName = (TextView) view.findViewById(R.id.destination_name_value);
		dstCompanyName
				.setText(dstOrderPoint.contact == null || TextUtils.isEmpty(dstOrderPoint.contact.companyName) ? mContext
						.getString(R.string.current_order__desc__destination_company_no_data)
						: dstOrderPoint.contact.companyName);

		TextView dstAddress = (TextView) view.findViewById(R.id.destination_address);
		dstAddress.setText(dstOrderPoint.address.addressText());

		Button dstAddressBtn = (Button) view.findViewById(R.id.destination_address_btn);
		dstAddressBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onListItemButtonClickListener.onListItemButtonClick(OrdersCurrentListAdapters.this, position, listItem,
						view, R.id.destination_address_btn);
			}
		});

		TextView dstContactName = (TextView) view.findViewById(R.id.destination_contact_name);
		TextView dstContactPhone = (TextView) view.findViewById(R.id.destination_contact_phone);
		Button dstContactBtn = (Button) view.findViewById(R.id.destination_contact_btn);

		if (dstOrderPoint.contact != null) {
			dstContactName.setText(TextUtils.isEmpty(dstOrderPoint.contact.name) ? context.getString(R.string.no_data)
					: dstOrderPoint.contact.name);

			dstContactPhone.setText(TextUtils.isEmpty(dstOrderPoint.contact.phone) ? context.getString(R.string.no_data)
					: dstOrderPoint.contact.phone);

			final String pNumb = dstOrderPoint.contact.phone;
			dstContactBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					DeviceUtils.makePhoneCallDial(context, pNumb);
				}
			});
		}
		else {
			dstContactName.setText(context.getString(R.string.no_data));
			dstContactPhone.setText(context.getString(R.string.no_data));
		}

		TextView descTxt = (TextView) view.findViewById(R.id.desc_value);
		descTxt.setText(TextUtils.isEmpty(listItem.order.description) ? context.getString(R.string.no_data)
				: listItem.order.description);

		TextView carbodyTxt = (TextView) view.findViewById(R.id.carbody_value);
		carbodyTxt.setText(TextUtils.isEmpty(listItem.order.carbodyType) ? context.getString(R.string.no_data)
				: listItem.order.carbodyType);

		TextView weightTxt = (TextView) view.findViewById(R.id.goods_weight_value);
		// E.g. weight "20" gives the weight label, ": " and "20"; an empty weight gives the label
		// followed by the no-data text.
		weightTxt.setText(TextUtils.isEmpty(listItem.order.weight) ? context.getString(R.string.weight) + ": "
				+ context.getString(R.string.no_data) : context.getString(R.string.weight) + ": "
				+ listItem.order.weight);

		TextView capacityTxt = (TextView) view.findViewById(R.id.goods_value);

		StringBuilder capTxt = new StringBuilder();
		capTxt.append(context.getString(R.string.capacity));
		capTxt.append(": ");
		// Capacity is the value, a space, then the type name, e.g. value "82" with name "m3" gives
		// "82 m3" after the label. The name is not shown when the value is empty.
		if (!TextUtils.isEmpty(listItem.order.capacityTypeValue)) {
			capTxt.append(listItem.order.capacityTypeValue);
			capTxt.append(" ");
			capTxt.append(listItem.order.capacityTypeName);
		}
		else {
			capTxt.append(context.getString(R.string.no_data));
		}

		capacityTxt.setText(capTxt.toString());

		return view;
	}
}
