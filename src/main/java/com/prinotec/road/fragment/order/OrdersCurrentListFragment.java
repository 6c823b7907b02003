/*
 * Shows the driver's current order as a list item and lets the driver move it forward through its
 * delivery statuses. On creation the fragment fetches orders from RoadSdk when online; when
 * offline it shows the order cached by AppUtils, or an empty-state panel if there is none.
 * Pull-to-refresh through ActionBarHybrid and the empty-panel button both call
 * startGetOrdersRequest. That request keeps only the first returned order, caches it and hands it
 * to the map in MainOrdersFragment. Action button 1 opens a confirm dialog, then sends the next
 * status computed by getOrderNextStatus, and a successful status change reloads the orders.
 */
package com.prinotec.road.fragment.order;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.s2b.roadsdk.RoadSdk;
import com.s2b.roadsdk.hendlers.JsonRpcArrayResponseHandler;
import com.s2b.roadsdk.hendlers.JsonRpcObjectResponseHandler;
import com.s2b.roadsdk.model.JsonRpcArrayMessage;
import com.s2b.roadsdk.model.JsonRpcObjectMessage;
import com.s2b.roadsdk.model.Order;
import com.s2b.roadsdk.model.OrderPoint;
import com.prinotec.road.ErrorList;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.activity.OrderImageGalleryActivity;
import com.prinotec.road.adapter.OrdersCurrentListAdapters;
import com.prinotec.road.adapter.OrdersCurrentListAdapters.ListItem;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.dialog.DialogProgressFragment;
import com.prinotec.road.fragment.dialog.DialogTextFragment;
import com.prinotec.road.fragment.map.MainMapFragment;
import com.prinotec.road.listeners.OnListItemButtonClickListener;
import com.prinotec.road.model.DialogConfig;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.NetworkUtils;
import com.prinotec.road.view.ABHListView;
import com.prinotec.road.view.ActionBarHybrid;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersCurrentListFragment extends BaseFragment {

    public static final String TAG = "OrdersCurrentListFragment";

    /**
     * Sets no arguments Bundle, so the fragment has no arguments to restore; all of its state
     * comes from the network or the AppUtils cache.
     */
    public static OrdersCurrentListFragment newInstance() {
        OrdersCurrentListFragment fragment = new OrdersCurrentListFragment();
        return fragment;
    }

    /**
     * Handed to ActionBarHybrid in setupActionBar, which drives the pull-to-refresh on this list.
     */
    private ABHListView mList;
    private LinearLayout mEmptyListContainer;

    /**
     * Item 0 of this adapter's data is the order that action button 1, its dialog and the status
     * request act on.
     */
    private OrdersCurrentListAdapters mListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout__current_order, container, false);

        mEmptyListContainer = (LinearLayout) view.findViewById(R.id.empty_list_container);
        // Starts as GONE so that the first setEmptyListVisibility(true) sees a state change and
        // plays the fade-in.
        mEmptyListContainer.setVisibility(View.GONE);

        Button repBtn = (Button) view.findViewById(R.id.empty_list_btn);
        repBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ActionBarHybrid abh = getActionBarHybrid();

                // Ignores taps while a load is already running, so a second request is not started
                // on top of the first.
                if (!abh.isLoading()) {
                    if (!NetworkUtils.isConnected(getActivity())) {
                        Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        abh.setLoading(false);
                    } else {
                        startGetOrdersRequest();
                    }
                }
            }
        });

        // Starts with an empty list; items are added only through setListItemOrder.
        mListAdapter = new OrdersCurrentListAdapters(getActivity(), R.layout.listitem__orders_current_list, new ArrayList<OrdersCurrentListAdapters.ListItem>());
        mListAdapter.setOnListItemButtonClickListener(onListItemButtonClickListener);

        mList = (ABHListView) view.findViewById(R.id.list);
        // Header and footer are added before setAdapter, which older ListView versions require.
        mList.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.abh__list_header, null));
        mList.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.layout__orders_list_footer, null));
        mList.setAdapter(mListAdapter);

        // Binds the list and the loading listener to the action bar before any request, because
        // the request callbacks update that action bar's loading state.
        setupActionBar();

        // Online starts a fresh fetch. Offline falls back to the order read by
        // AppUtils.getOrderCurrentFullData, and with no cached order shows the empty panel
        // instead.
        if (NetworkUtils.isConnected(getActivity())) {
            startGetOrdersRequest();
        } else {
            Order lastOrder = AppUtils.getOrderCurrentFullData(getActivity());
            L.d("OrdersCurrentListFragment lastOrder != null: " + (lastOrder != null));
            if (lastOrder != null) {
                setListItemOrder(lastOrder);
            } else {
                setEmptyListVisibility(true);
            }
        }

        return view;
    }

    @Override
    public void onContentShown() {
        super.onContentShown();

        // Re-binds this fragment's list and loading listener each time the content is shown, and
        // resets the loading flag and title to the idle prompt.
        setupActionBar();
    }

    private void setupActionBar() {
        ActionBarHybrid abh = getActionBarHybrid();
        abh.setLoading(false);
        abh.setLoadingTitle(getString(R.string.slide_to_start_update));
        abh.setAbhListView(mList);
        // When loading turns on, the listener starts a fetch if the device is online; if offline
        // it shows a toast and turns loading back off. When loading turns off, the idle prompt
        // title is restored.
        abh.setOnLoadingStateListener(new ActionBarHybrid.OnLoadingStateListener() {
            @Override
            public void onLoadingStateChange(TextView title, boolean isLoading) {
                if (isLoading) {
                    if (!NetworkUtils.isConnected(getActivity())) {
                        Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        getActionBarHybrid().setLoading(false);
                    } else {
                        title.setText(getString(R.string.updating_vs_dots));
                        startGetOrdersRequest();
                    }
                } else {
                    title.setText(getString(R.string.slide_to_start_update));
                }
            }
        });
    }

    /**
     * Changes visibility and animates only on a real state change. For example, calling it with
     * true while the panel is already VISIBLE does nothing, so repeated calls from the callbacks
     * do not restart the fade.
     */
    private void setEmptyListVisibility(boolean visible) {
        if (visible && mEmptyListContainer.getVisibility() != View.VISIBLE) {
            mEmptyListContainer.setVisibility(View.VISIBLE);

            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            mEmptyListContainer.startAnimation(anim);
        } else if (!visible && mEmptyListContainer.getVisibility() != View.GONE) {
            mEmptyListContainer.setVisibility(View.GONE);

            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            mEmptyListContainer.startAnimation(anim);
        }
    }

    /**
     * Appends the order and does not clear the list first, so callers that replace the order must
     * clear the adapter before calling. It also points the main map at the same order.
     */
    private void setListItemOrder(Order order) {
        ListItem listItem = new ListItem();
        listItem.order = order;
        listItem.orderTitleVisible = true;
        setupListItemByOrder(listItem);

        mListAdapter.add(listItem);

        // getMainFragment casts the activity's content, so this needs MainOrdersFragment to be the
        // current content.
        getMainFragment().setMapOrder(order);
    }

    /**
     * Start getting orders with given statuses
     */
    private void startGetOrdersRequest() {
        // Asks for orders in every status listed in Order.STATUS.ARRAY_ALL_AVAILABLE. Every
        // callback below checks isAdded, because the response can arrive after the fragment has
        // been detached, when getString and getActivity cannot be used.
        RoadSdk.getInstance().getOrdersByStatus(Order.STATUS.ARRAY_ALL_AVAILABLE, new JsonRpcArrayResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (isAdded()) {
                    getActionBarHybrid().setLoading(true);
                    getActionBarHybrid().setLoadingTitle(getString(R.string.updating_vs_dots));
                    // Hides the empty panel while a load is in progress; onSuccess or onFailure
                    // shows it again if the list is still empty.
                    setEmptyListVisibility(false);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (isAdded()) {
                    getActionBarHybrid().setLoading(false);
                    getActionBarHybrid().setLoadingTitle(getString(R.string.slide_to_start_update));
                }
            }

            @Override
            public void onSuccess(String action, JsonRpcArrayMessage response) {
                if (isAdded()) {
                    L.d("OrdersCurrentListFragment onSuccess()");
                    JSONArray ordersJson = response.getResult();
                    try {
                        // Clearing first makes a refresh replace the shown order instead of adding
                        // a second item.
                        mListAdapter.clear();

                        // Only element 0 of the result is used; any further orders in the array
                        // are ignored.
                        if (ordersJson.length() > 0) {
                            JSONObject item = ordersJson.getJSONObject(0);
                            // parse Order
                            Order order = Order.parse(item);

                            Order.printLog("OrdersCurrentListFragment onSuccess()", order);

                            setListItemOrder(order);
                            // Stores the parsed order together with its raw JSON through AppUtils.
                            AppUtils.setOrderCurrent(getActivity(), order, item);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        AppUtils.showErrorMessage(getActivity(), 2000);
                    }

                    // No usable order: the cached order data is removed, the empty panel is shown
                    // and the map is told there is no order.
                    if (mListAdapter.isEmpty()) {
                        AppUtils.removeOrderCurrentFullData(getActivity());
                        setEmptyListVisibility(true);
                        getMainFragment().setMapOrder(null);
                    }
                }
            }

            @Override
            public void onFailure(String action, JsonRpcArrayMessage response, Throwable throwable) {
                if (isAdded()) {
                    L.d("OrdersCurrentListFragment onFailure()");
                    // The error code goes to ErrorList with the context. The shown list is left as
                    // it is, so a previously displayed order survives a failed refresh.
                    int code = response.getErrorCode();
                    ErrorList.getErrorList(code, getContext());
                    // The empty panel and the map reset happen only when nothing is displayed at
                    // all.
                    if (mListAdapter.isEmpty()) {
                        setEmptyListVisibility(true);
                        getMainFragment().setMapOrder(null);
                    }
                }
            }
        });
    }

    /**
     * Start setting order status
     * @param order
     * @param status
     */
    private void startSetOrderStatusRequest(final Order order, String status) {

        L.d("OrdersCurrentListFragment startSetOrderStatusRequest() order.id: " + order.id);
        L.d("OrdersCurrentListFragment startSetOrderStatusRequest() order.statusId: " + order.statusId);
        L.d("OrdersCurrentListFragment startSetOrderStatusRequest() next statusId: " + status);

        // Sends the order id with both its current and requested status ids.
        RoadSdk.getInstance().setOrderStatus(order.id, order.statusId, status, new JsonRpcObjectResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                if (isAdded()) {
                    // The progress dialog is shown on start and hidden on finish under the same
                    // tag string, so the two tags must stay identical.
                    DialogProgressFragment.showDialog(getActivity(), "DialogProgressFragment", 0, 0);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (isAdded()) {
                    DialogProgressFragment.hideDialog(getActivity(), "DialogProgressFragment");
                }
            }

            @Override
            public void onSuccess(String action, JsonRpcObjectMessage response) {
                if (isAdded()) {
                    L.d("OrdersCurrentListFragment onSuccess()");
                    // The response body is not read. Reloading the orders is what brings the new
                    // status, icon and button text onto the screen.
                    startGetOrdersRequest();

                    Toast.makeText(getActivity(),
                            getString(R.string.main_current_order__dialog_status_confirmed_msg),
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {
                // Logged before the isAdded check, so it is written even for a detached fragment.
                L.d("OrdersCurrentListFragment onFailure()");
                if (!isAdded()) {
                    return;
                }
                int code = response.getErrorCode();
                // Codes 32800 and 32802 each log the user out through AppUtils, the first with the
                // extra false argument. Any other code builds and shows an error dialog.
                switch(code) {
                    case 32800:
                        AppUtils.logoutAppUser(getActivity(), false);
                        break;
                    case 32802:
                        AppUtils.logoutAppUser(getActivity());
                        break;
                    default:
                        DialogConfig config = new DialogConfig();
                        config.setCancelable(true);
                        config.setTitle(getString(R.string.dialog_error_title));
                        String errMsg = response.getErrorMessage();
                        // Builds markup with b and br tags. For example, message "X" and code 5
                        // give "<b>title</b><br/>X<br/><br/><b>label</b><br/>5", where title and
                        // label are the two string resources.
                        StringBuilder textMsg = new StringBuilder();
                        textMsg.append("<b>").append(getString(R.string.main_current_order__dialog_error_msg)).append("</b>");
                        textMsg.append("<br/>").append(errMsg);
                        textMsg.append("<br/>");
                        textMsg.append("<br/>");
                        textMsg.append("<b>").append(getString(R.string.main_current_order__dialog_error_code)).append("</b>");
                        textMsg.append("<br/>");
                        textMsg.append(code);
                        config.setText(textMsg.toString());
                        config.setTextLong(false);
                        config.setOkBtnText(getString(R.string.button_ok));
                        config.setOkBtnOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DialogTextFragment.hideDialog(getActivity());
                            }
                        });

                        // show error dialog
                        final DialogConfig finalConfig = config;
                        // The dialog appears 300 ms later. The Handler posts to the looper of the
                        // thread running this callback, and isAdded is checked again because the
                        // fragment can detach during the delay.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    DialogTextFragment.showDialog(getActivity(), finalConfig);
                                }
                            }
                        }, 300);
                        break;
                }
            }
        });
    }

    private MainActivity getMainActivity() {
        // Throws ClassCastException if the host activity is not a MainActivity.
        return (MainActivity) getActivity();
    }

    private MainOrdersFragment getMainFragment() {
        return (MainOrdersFragment) getMainActivity().getContent();
    }

    /**
     * Fills the display fields of an item from its order's status. Statuses 7 to 10 and 12 get
     * orderType 1 and statuses 13 to 15 get orderType 2, each with its own icon and button 1
     * label. Status 16 only sets actionButtonsVisible. Any other status gets a transparent icon
     * and no button 1. For example, status "11" falls to default and gets orderType 1 because 11 <
     * 13. Fields not set here keep their ListItem defaults.
     */
    private void setupListItemByOrder(ListItem item) {
        item.actionButtonsVisible = true;
        // Integer.valueOf throws NumberFormatException for a null or non-numeric status. On the
        // onSuccess path that is caught by its try block; on the offline path in onCreateView it
        // is not.
        int statusId = Integer.valueOf(item.order.statusId);
        switch(statusId) {
            case 7: // wait for confirm
                item.orderType = 1;
                item.orderStatusIconRes = R.drawable.ic__android_contact_vs_clock__white;
                item.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
                // action buttons
                item.actionBtn1Visible = true;
                item.actionBtn1Text = getString(R.string.current_order__action_btn_status_7);
                item.actionBtn1IconResId = R.drawable.ic__accept_mono_white;
                break;
            case 8: // confirmed
                item.orderType = 1;
                item.orderStatusIconRes = R.drawable.ic__android_contact_vs_checkbox__white;
                item.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
                // action buttons
                item.actionBtn1Visible = true;
                item.actionBtn1Text = getString(R.string.current_order__action_btn_status_8);
                item.actionBtn1IconResId = R.drawable.ic__accept_mono_white;
                break;
            case 9: // on the way to shipment
                item.orderType = 1;
                item.orderStatusIconRes = R.drawable.ic__android_arrow_right_vs_cube_white;
                item.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
                // action buttons
                item.actionBtn1Visible = true;
                item.actionBtn1Text = getString(R.string.current_order__action_btn_status_9);
                item.actionBtn1IconResId = R.drawable.ic__accept_mono_white;
                break;
            case 10: // loading
                item.orderType = 1;
                item.orderStatusIconRes = R.drawable.ic__android_stopwhatch_vs_download__white;
                item.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
                // action buttons
                item.actionBtn1Visible = true;
                item.actionBtn1Text = getString(R.string.current_order__action_btn_status_10);
                item.actionBtn1IconResId = R.drawable.ic__accept_mono_white;
                break;
            case 12: // loaded
                item.orderType = 1;
                item.orderStatusIconRes = R.drawable.ic__android_download_vs_cube__white;
                item.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
                // action buttons
                item.actionBtn1Visible = true;
                item.actionBtn1Text = getString(R.string.current_order__action_btn_status_12);
                item.actionBtn1IconResId = R.drawable.ic__accept_mono_white;
                break;
            case 13: // on the way to delivery
                item.orderType = 2;
                item.orderStatusIconRes = R.drawable.ic__android_arrow_right_vs_pin_white;
                item.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
                // action buttons
                item.actionBtn1Visible = true;
                item.actionBtn1Text = getString(R.string.current_order__action_btn_status_13);
                item.actionBtn1IconResId = R.drawable.ic__accept_mono_white;
                break;
            case 14: // unloading
                item.orderType = 2;
                item.orderStatusIconRes = R.drawable.ic__android_stopwhatch_vs_upload__white;
                item.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
                // action buttons
                item.actionBtn1Visible = true;
                item.actionBtn1Text = getString(R.string.current_order__action_btn_status_14);
                item.actionBtn1IconResId = R.drawable.ic__accept_mono_white;
                break;
            case 15: // unloaded
                item.orderType = 2;
                item.orderStatusIconRes = R.drawable.ic__android_upload_vs_cube__white;
                item.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
                // action buttons
                item.actionBtn1Visible = true;
                item.actionBtn1Text = getString(R.string.current_order__action_btn_status_15);
                item.actionBtn1IconResId = R.drawable.ic__accept_mono_white;
                break;
            case 16: // finished
                break;
            default:
            {
                item.orderType = statusId >= 13 ? 2 : 1;
                item.orderStatusIconRes = R.drawable.bg_transparent;
                item.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
            }
            break;
        }
    }

    /**
     * Dispatches by the id of the tapped view. Every branch uses element 0 of the order point
     * arrays it reads, so those arrays must be non-empty.
     */
    private OnListItemButtonClickListener onListItemButtonClickListener = new OnListItemButtonClickListener() {

        @Override
        public void onListItemButtonClick(BaseAdapter adapter, int itemPosition, Object item, View btnView, int btnId) {
            L.d("OrdersCurrentListFragment onListItemButtonClick() itemPosition: " + itemPosition);
            ListItem listItem = (ListItem) item;
            OrderPoint currentPoint;
            switch(btnId) {
                case R.id.order_action_btn_1:
                {
                    // Reads adapter item 0 rather than the tapped item. Status "7" gets its own
                    // confirmation text; any other status repeats the item's button label.
                    final boolean confirmNewOrder = mListAdapter.getData().get(0).order.statusId.equals("7");
                    DialogConfig config = new DialogConfig();
                    config.setCancelable(true);
                    config.setTitle(getString(R.string.current_order__change_status__dialog_title));
                    StringBuilder text = new StringBuilder();
                    text.append("<b>");
                    if(confirmNewOrder){
                        text.append(getString(R.string.current_order__change_status__dialog_txt__order_status_7));
                    } else {
                        text.append(listItem.actionBtn1Text);
                    }
                    text.append("</b>");
                    config.setText(text.toString());
                    config.setOkBtnText(getString(R.string.confirm));
                    config.setOkBtnOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogTextFragment.hideDialog(getActivity());
                            // Item 0 is read again when Confirm is pressed, so if a refresh
                            // replaced the order while the dialog was open, the newer order is
                            // used.
                            Order order = mListAdapter.getData().get(0).order;
                            // For example, current status "10" gives nextId "12", which is then
                            // sent as the requested status.
                            String nextId = String.valueOf(getOrderNextStatus(order.statusId));

                            startSetOrderStatusRequest(mListAdapter.getData().get(0).order, nextId);
                        }
                    });
                    config.setCancelBtnText(getString(R.string.cancel));
                    config.setCancelBtnOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogTextFragment.hideDialog(getActivity());
                        }
                    });

                    DialogTextFragment.showDialog(getActivity(), config);

                }
                    break;
                case R.id.order_action_btn_2:
                    // Button 2 only shows a message and starts no request.
                    Toast.makeText(getActivity(), getString(R.string.error_msg__available_next_app_ver), Toast.LENGTH_LONG).show();
                    break;
                case R.id.order_options_btn:
                    L.d("OrdersCurrentListFragment OnListItemButtonClickListener() listItem.order:" + listItem.order.name);
                    // Opens the image gallery for the tapped item's own order, not adapter item 0.
                    getActivity().startActivity(OrderImageGalleryActivity.getIntent(getActivity(), listItem.order));
                    break;
                case R.id.shipment_address_btn:
                    // API levels above 15 show the in-app map page centred on the first shipment
                    // point. Older versions pass the coordinates as strings to
                    // DeviceUtils.openMap.
                    if (Build.VERSION.SDK_INT > 15) {
                        int currentOrderStatusId = Integer.valueOf(listItem.order.statusId);
                        currentPoint = listItem.order.shipmentOrderPoints[0];

                        MainMapFragment.MapConfig mapConfig = new MainMapFragment.MapConfig();
                        mapConfig.updateMyLocation = true;
                        mapConfig.zoomToShowAll = true;
                        mapConfig.moveToLat = currentPoint.address.latitude;
                        mapConfig.moveToLng = currentPoint.address.longitude;
                        getMainFragment().showMapPage(mapConfig);
                    } else {
                        currentPoint = listItem.order.shipmentOrderPoints[0];
                        DeviceUtils.openMap(getContext(), String.valueOf(currentPoint.address.latitude), String.valueOf(currentPoint.address.longitude));
                    }
                    break;
                case R.id.current_order_company_vs_address_btn:
                    int currentOrderStatusId = Integer.valueOf(listItem.order.statusId);
                    // The point depends on status, with the same threshold as orderType: 13 and
                    // above use the first destination point, lower statuses the first shipment
                    // point. For example, 12 maps to the shipment point and 14 to the destination
                    // point.
                    currentPoint = currentOrderStatusId >= 13 ? listItem.order.destinationOrderPoints[0] : listItem.order.shipmentOrderPoints[0];
                    if (Build.VERSION.SDK_INT > 15) {
                        MainMapFragment.MapConfig mapConfig = new MainMapFragment.MapConfig();
                        mapConfig.updateMyLocation = true;
                        mapConfig.zoomToShowAll = true;
                        mapConfig.moveToLat = currentPoint.address.latitude;
                        mapConfig.moveToLng = currentPoint.address.longitude;
                        getMainFragment().showMapPage(mapConfig);
                    } else {
                        DeviceUtils.openMap(getContext(), String.valueOf(currentPoint.address.latitude), String.valueOf(currentPoint.address.longitude));
                    }
                    break;
                case R.id.destination_address_btn:
                    // The same API-level split as the shipment button, always using the first
                    // destination point.
                    if (Build.VERSION.SDK_INT > 15) {
                        MainMapFragment.MapConfig mapConfig = new MainMapFragment.MapConfig();
                        mapConfig.updateMyLocation = true;
                        mapConfig.zoomToShowAll = true;
                        mapConfig.moveToLat = listItem.order.destinationOrderPoints[0].address.latitude;
                        mapConfig.moveToLng = listItem.order.destinationOrderPoints[0].address.longitude;
                        getMainFragment().showMapPage(mapConfig);
                    } else {
                        DeviceUtils.openMap(getContext(), String.valueOf(listItem.order.destinationOrderPoints[0].address.latitude), String.valueOf(listItem.order.destinationOrderPoints[0].address.longitude));
                    }
                    break;
            }
        }
    };

    /**
     * Gives the next status in the chain 7, 8, 9, 10, 12, 13, 14, 15, 16; status 10 goes straight
     * to 12. Any status outside the chain, 16 included, comes back unchanged, so "16" gives 16 and
     * "11" gives 11. A non-numeric id throws NumberFormatException.
     */
    public static int getOrderNextStatus(String currentStatusId){
        int nextId;
        int currId = Integer.valueOf(currentStatusId);
        switch(currId) {
            case 7: // wait for confirm
                nextId = 8;
                break;
            case 8: // confirmed
                nextId = 9;
                break;
            case 9: // on the way to shipment
                nextId = 10;
                break;
            case 10: // loading
                nextId = 12;
                break;
            case 12: // loaded
                nextId = 13;
                break;
            case 13: // on the way to delivery
                nextId = 14;
                break;
            case 14: // unloading
                nextId = 15;
                break;
            case 15: // unloaded
                nextId = 16;
                break;
            default:
                // Returning the input unchanged means a caller would request the same status the
                // order already has.
                nextId = currId;
        }

        return nextId;
    }

}
