/*
 * Shows a pull-to-refresh list of orders fetched from the server with status 16, turning each
 * order into a list row whose icon and action buttons depend on its status. onCreateView builds
 * the list and the empty-state view, registers the action bar's loading listener and starts the
 * first fetch. The fetch handler rebuilds the adapter from the JSON result and shows the
 * empty-state view when no rows remain. Row button taps do one of four things: confirm and send a
 * move to the next status in a fixed chain, send status "1", open a map with the order's shipment
 * and destination markers, or open the image gallery. A successful status change reloads the list
 * and shows the server's message in a dialog 300 ms later.
 */
package com.prinotec.road.fragment.order;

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
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.dialog.DialogProgressFragment;
import com.prinotec.road.fragment.dialog.DialogTextFragment;
import com.prinotec.road.fragment.map.MainMapFragment;
import com.prinotec.road.listeners.OnListItemButtonClickListener;
import com.prinotec.road.map.MapMarker;
import com.prinotec.road.model.DialogConfig;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.NetworkUtils;
import com.prinotec.road.view.ABHListView;
import com.prinotec.road.view.ActionBarHybrid;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds all rows from server data on each fetch and keeps no order state of its own beyond the
 * adapter's contents.
 */
public class OrderArchiveListFragment extends BaseFragment {

    /**
     * Prefix for every debug log line written by this fragment.
     */
    public static final String TAG = "OrderArchiveListFragment";

    /**
     * Hidden when the view is created and while a fetch is starting; made visible only when a
     * response leaves the adapter empty.
     */
    private LinearLayout mEmptyListContainer;

    /**
     * Holds the ListItem rows; startGetOrdersRequest clears and refills it on each successful
     * response.
     */
    private OrdersCurrentListAdapters mListAdapter;
    /**
     * Also handed to the action bar in setupActionBar, so it must be assigned before that method
     * runs.
     */
    private ABHListView mList;

    /**
     * Takes no arguments, so the fragment carries no arguments Bundle.
     */
    public static OrderArchiveListFragment newInstance() {
        OrderArchiveListFragment fragment = new OrderArchiveListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is passed only for layout parameters; attachToRoot is false, so the
        // returned view is not yet added to it.
        View view = inflater.inflate(R.layout.layout__current_order, container, false);

        mEmptyListContainer = (LinearLayout) view.findViewById(R.id.empty_list_container);
        // Starts hidden so the empty message does not appear during the first load, before any
        // response is known.
        mEmptyListContainer.setVisibility(View.GONE);

        // Retry button on the empty-state view; it only starts a request when the action bar is
        // not already loading, so repeated taps during a fetch do not send duplicate requests.
        Button repBtn = (Button) view.findViewById(R.id.empty_list_btn);
        repBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionBarHybrid abh = getActionBarHybrid();
                if (abh.isLoading() == false) {
                    if (NetworkUtils.isConnected(getActivity()) == false) {
                        Toast.makeText(getActivity(), getString(R.string.no_internet_connection),
                                Toast.LENGTH_SHORT).show();
                        // No request was sent, so the loading flag is set back to false to keep
                        // the action bar out of the loading state.
                        abh.setLoading(false);
                    } else {
                        startGetOrdersRequest();
                    }
                }
            }
        });

        // The adapter starts with an empty list; rows arrive only from startGetOrdersRequest.
        mListAdapter = new OrdersCurrentListAdapters(getActivity(), R.layout.listitem__orders_current_list, new ArrayList<OrdersCurrentListAdapters.ListItem>());
        // All row button taps are routed to onListItemButtonClickListener, which dispatches on the
        // button's id.
        mListAdapter.setOnListItemButtonClickListener(onListItemButtonClickListener);

        mList = (ABHListView) view.findViewById(R.id.list);
        // Header and footer views are added before setAdapter is called on the list.
        mList.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.abh__list_header, null));
        mList.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.layout__orders_list_footer, null));
        mList.setAdapter(mListAdapter);

        // Runs after mList is assigned, because setupActionBar passes the list to the action bar.
        setupActionBar();

        // The first fetch runs every time the view is created, so a recreated view always reloads
        // from the server.
        startGetOrdersRequest();

        return view;
    }

    @Override
    public void onContentShown() {
        super.onContentShown();
        // Registers this fragment's list and loading listener on the action bar again, so they are
        // in place whenever the fragment is shown.
        setupActionBar();
    }

    /**
     * Resets the action bar to the idle state with its pull hint, attaches mList to it and
     * registers the listener that turns a loading-state change into a fetch.
     */
    private void setupActionBar() {
        ActionBarHybrid abh = getActionBarHybrid();

        abh.setLoading(false);
        abh.setLoadingTitle(getString(R.string.slide_to_start_update));
        abh.setAbhListView(mList);
        // When loading turns on, the listener checks the network: offline shows a toast and turns
        // loading off again; online shows the updating text and starts a fetch. When loading turns
        // off, the hint text comes back.
        abh.setOnLoadingStateListener(new ActionBarHybrid.OnLoadingStateListener() {
            @Override
            public void onLoadingStateChange(TextView title, boolean isLoading) {
                if (isLoading) {
                    if (NetworkUtils.isConnected(getActivity()) == false) {
                        Toast.makeText(getActivity(), getString(R.string.no_internet_connection),
                                Toast.LENGTH_SHORT).show();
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
     * Acts only when the visibility would actually change, so calling it twice with the same value
     * does nothing and does not run the fade animation again; for example, two empty responses in
     * a row fade the message in only once.
     */
    private void setEmptyListVisibility(boolean visible) {
        if (visible && mEmptyListContainer.getVisibility() != View.VISIBLE) {
            mEmptyListContainer.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            mEmptyListContainer.startAnimation(anim);
        } else if (visible == false && mEmptyListContainer.getVisibility() != View.GONE) {
            mEmptyListContainer.setVisibility(View.GONE);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            mEmptyListContainer.startAnimation(anim);
        }
    }

    /**
     * Dispatches on btnId. The item argument is cast to ListItem, so the adapter has to pass
     * ListItem objects here.
     */
    private OnListItemButtonClickListener onListItemButtonClickListener = new OnListItemButtonClickListener() {
        @Override
        public void onListItemButtonClick(BaseAdapter adapter, int itemPosition,
                                          Object item, View btnView, int btnId) {
            L.d(TAG + " onListItemButtonClick() itemPosition: " + String.valueOf(itemPosition));

            // Declared final so the dialog's confirm listener below can capture the tapped row.
            final OrdersCurrentListAdapters.ListItem li = (OrdersCurrentListAdapters.ListItem) item;
            switch (btnId) {

                // First action button: asks for confirmation in a dialog before sending the status
                // change.
                case R.id.order_action_btn_1:
                    DialogConfig config = new DialogConfig();
                    config.setCancelable(true);
                    config.setTitle(getString(R.string.current_order__change_status__dialog_title));
                    {
                        // The dialog text is wrapped in bold tags as markup for the dialog.
                        StringBuilder text = new StringBuilder();
                        text.append("<b>");
                        // The status check, the fallback text and the confirm action all use
                        // the tapped item li.
                        if (li.order.statusId.equals("7")) {
                            // Status "7" gets its own dialog text; every other status reuses the
                            // row's first button label.
                            text.append(getString(R.string.current_order__change_status__dialog_txt__order_status_7));
                        } else {
                            text.append(li.actionBtn1Text);
                        }
                        text.append("</b>");
                        config.setText(text.toString());
                    }
                    config.setOkBtnText(getString(R.string.confirm));
                    config.setOkBtnOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogTextFragment.hideDialog(getActivity());
                            Order order = li.order;
                            // Derives the target status from the current one. For example, "10"
                            // maps to 12, which is sent as "12". A status outside the chain maps
                            // to itself, so the request then carries the current status as the
                            // next one.
                            String nextStatusId = String.valueOf(getOrderNextStatus(order.statusId));
                            // Uses the Order object captured when the dialog opened, even if the
                            // list was reloaded while the dialog was showing.
                            startSetOrderStatusRequest(order, nextStatusId);
                        }
                    });
                    config.setCancelBtnText(getString(R.string.cancel));
                    config.setCancelBtnOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogTextFragment.hideDialog(getActivity());
                        }
                    });
                    DialogTextFragment.showDialog(getActivity(), config);
                    break;

                case R.id.order_action_btn_2:
                    // Cancel order
                    startSetOrderStatusRequest(li.order, "1");
                    break;

                // Builds a map with one marker for the first shipment point and one for the first
                // destination point. Integer.valueOf throws NumberFormatException on a non-numeric
                // status, and an empty point array throws when index 0 is read.
                case R.id.current_order_company_vs_address_btn:
                    int statusId = Integer.valueOf(li.order.statusId);
                    {
                        MainMapFragment.MapConfig cfg = new MainMapFragment.MapConfig();
                        cfg.updateMyLocation = true;

                        OrderPoint point;
                        MapMarker marker;
                        // Marker: Shipment
                        point = li.order.shipmentOrderPoints[0];
                        marker = new MapMarker();
                        marker.lat = point.address.latitude;
                        marker.lng = point.address.longitude;
                        marker.iconResId = R.drawable.ic__map_marker__green_a;
                        marker.infoWindowTitle = getString(R.string.map_marker_title__address);
                        marker.infoWindowDesc = point.address.addressText();
                        // The shipment info window is open only below status 13. For example,
                        // status 12 opens the shipment window and status 13 opens the destination
                        // window.
                        marker.infoWindowVisible = statusId < 13;
                        marker.setEntry(point, OrderPoint.class);
                        cfg.addMarker(marker);
                        // Marker: Destination
                        point = li.order.destinationOrderPoints[0];
                        marker = new MapMarker();
                        marker.lat = point.address.latitude;
                        marker.lng = point.address.longitude;
                        marker.iconResId = R.drawable.ic__map_marker__green_a;
                        marker.infoWindowTitle = getString(R.string.map_marker_title__address);
                        marker.infoWindowDesc = point.address.addressText();
                        // This condition is the opposite of the shipment marker's, so exactly one
                        // of the two info windows starts open.
                        marker.infoWindowVisible = statusId >= 13;
                        marker.setEntry(point, OrderPoint.class);
                        cfg.addMarker(marker);
                        // Show map
                        getMainFragment().showMapPage(cfg);
                    }
                    break;

                // Builds the same two-marker map as the company and address button, with the same
                // status rule for the info windows.
                case R.id.shipment_address_btn:
                    int statusId2 = Integer.valueOf(li.order.statusId);
                    {
                        MainMapFragment.MapConfig cfg = new MainMapFragment.MapConfig();
                        cfg.updateMyLocation = true;
                        OrderPoint point;
                        MapMarker marker;
                        // Marker: Shipment
                        point = li.order.shipmentOrderPoints[0];
                        marker = new MapMarker();
                        marker.lat = point.address.latitude;
                        marker.lng = point.address.longitude;
                        marker.iconResId = R.drawable.ic__map_marker__green_a;
                        marker.infoWindowTitle = getString(R.string.map_marker_title__address);
                        marker.infoWindowDesc = point.address.addressText();
                        marker.infoWindowVisible = statusId2 < 13;
                        marker.setEntry(point, OrderPoint.class);
                        cfg.addMarker(marker);
                        // Marker: Destination
                        point = li.order.destinationOrderPoints[0];
                        marker = new MapMarker();
                        marker.lat = point.address.latitude;
                        marker.lng = point.address.longitude;
                        marker.iconResId = R.drawable.ic__map_marker__green_a;
                        marker.infoWindowTitle = getString(R.string.map_marker_title__address);
                        marker.infoWindowDesc = point.address.addressText();
                        marker.infoWindowVisible = statusId2 >= 13;
                        marker.setEntry(point, OrderPoint.class);
                        cfg.addMarker(marker);
                        // Show map
                        getMainFragment().showMapPage(cfg);
                    }
                    break;

                // Also builds the same two-marker map; all three map buttons produce the same map
                // configuration for a given order.
                case R.id.destination_address_btn:
                    int statusId3 = Integer.valueOf(li.order.statusId);
                    {
                        MainMapFragment.MapConfig cfg = new MainMapFragment.MapConfig();
                        cfg.updateMyLocation = true;
                        OrderPoint point;
                        MapMarker marker;
                        // Marker: Shipment
                        point = li.order.shipmentOrderPoints[0];
                        marker = new MapMarker();
                        marker.lat = point.address.latitude;
                        marker.lng = point.address.longitude;
                        marker.iconResId = R.drawable.ic__map_marker__green_a;
                        marker.infoWindowTitle = getString(R.string.map_marker_title__address);
                        marker.infoWindowDesc = point.address.addressText();
                        marker.infoWindowVisible = statusId3 < 13;
                        marker.setEntry(point, OrderPoint.class);
                        cfg.addMarker(marker);
                        // Marker: Destination
                        point = li.order.destinationOrderPoints[0];
                        marker = new MapMarker();
                        marker.lat = point.address.latitude;
                        marker.lng = point.address.longitude;
                        marker.iconResId = R.drawable.ic__map_marker__green_a;
                        marker.infoWindowTitle = getString(R.string.map_marker_title__address);
                        marker.infoWindowDesc = point.address.addressText();
                        marker.infoWindowVisible = statusId3 >= 13;
                        marker.setEntry(point, OrderPoint.class);
                        cfg.addMarker(marker);
                        // Show map
                        getMainFragment().showMapPage(cfg);
                    }
                    break;

                case R.id.order_options_btn:
                    // Opens the image gallery activity with an intent built for the tapped order.
                    getActivity().startActivity(OrderImageGalleryActivity.getIntent(getActivity(), li.order));
                    break;
            }
        }
    };

    /**
     * Fetches the orders in the listed statuses and rebuilds the list from the result. It is
     * called at view creation, on pull-to-refresh, from the retry button and after a successful
     * status change.
     */
    private void startGetOrdersRequest() {
        // Only status 16 is requested, so rows normally go through the case 16 branch of
        // setupListItemByOrder.
        int[] statusIds = new int[]{16};
        RoadSdk.getInstance().getOrdersByStatus(statusIds, new JsonRpcArrayResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Callbacks can arrive after the fragment has left its activity; isAdded() guards
                // every view and resource access in this handler.
                if (OrderArchiveListFragment.this.isAdded()) {
                    getActionBarHybrid().setLoading(true);
                    getActionBarHybrid().setLoadingTitle(getString(R.string.updating_vs_dots));
                    // Hides the empty message while a request is running, so it does not show next
                    // to the loading state.
                    setEmptyListVisibility(false);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (OrderArchiveListFragment.this.isAdded()) {
                    getActionBarHybrid().setLoading(false);
                    getActionBarHybrid().setLoadingTitle(getString(R.string.slide_to_start_update));
                }
            }

            @Override
            public void onSuccess(String method, JsonRpcArrayMessage response) {
                if (OrderArchiveListFragment.this.isAdded()) {
                    L.d(TAG + " onSuccess()");
                    // The result is read as a JSON array of order objects.
                    JSONArray ordersJson = response.getResult();
                    try {
                        Order order;
                        JSONObject item;
                        // Print orders parsing log
                        for (int i = 0; i < ordersJson.length(); i++) {
                            // The first pass only parses and logs. A parse exception here jumps to
                            // the catch before the adapter is cleared, so the rows already shown
                            // stay in the list.
                            item = ordersJson.getJSONObject(i);
                            order = Order.parse(item);
                            Order.printLog(TAG + " onSuccess()", order);
                        }
                        // Clear old list
                        mListAdapter.clear();
                        // Add orders to list
                        if (ordersJson.length() > 0) {
                            // The second pass parses again and adds rows one by one. An exception
                            // partway through keeps the rows added so far; for example, a bad
                            // third item out of three leaves two rows and reports the error.
                            for (int i = 0; i < ordersJson.length(); i++) {
                                item = ordersJson.getJSONObject(i);
                                order = Order.parse(item);
                                Order.printLog(TAG + " onSuccess()", order);
                                OrdersCurrentListAdapters.ListItem listItem = new OrdersCurrentListAdapters.ListItem();
                                listItem.order = order;
                                // Every row shows its order title.
                                listItem.orderTitleVisible = true;
                                setupListItemByOrder(listItem);
                                mListAdapter.add(listItem);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // After an error, control still reaches the empty-list check below, so a
                        // list left empty still shows the empty message.
                        AppUtils.showErrorMessage(getActivity(), 2000);
                    }
                    // Show/hide: empty list message view
                    if (mListAdapter.isEmpty()) {
                        // An empty result also clears the order shown on the main map page. When
                        // rows exist, the empty message stays hidden, as onStart left it.
                        setEmptyListVisibility(true);
                        getMainFragment().setMapOrder(null);
                    }
                }
            }

            @Override
            public void onFailure(String method, JsonRpcArrayMessage response, Throwable throwable) {
                if (OrderArchiveListFragment.this.isAdded()) {
                    L.d(TAG + " onFailure()");
                    // The response's error code is passed to ErrorList together with the context.
                    int statusCode = response.getErrorCode();
                    ErrorList.getErrorList(statusCode, getContext());
                    // Show/hide: empty list message view
                    if (mListAdapter.isEmpty()) {
                        setEmptyListVisibility(true);
                        getMainFragment().setMapOrder(null);
                    }
                }
            }
        });
    }

    /**
     * Sends the order id, its current status and the requested status. A progress dialog is shown
     * in onStart and hidden in onFinish; both calls use the same tag string, so the hide finds the
     * dialog the show created.
     */
    private void startSetOrderStatusRequest(final Order order, String nextStatusId) {
        L.d(TAG + " startSetOrderStatusRequest() order.id: " + String.valueOf(order.id));
        L.d(TAG + " startSetOrderStatusRequest() order.statusId: " + String.valueOf(order.statusId));
        L.d(TAG + " startSetOrderStatusRequest() next statusId: " + String.valueOf(nextStatusId));
        RoadSdk.getInstance().setOrderStatus(order.id, order.statusId, nextStatusId, new JsonRpcObjectResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (OrderArchiveListFragment.this.isAdded()) {
                    DialogProgressFragment.showDialog(getActivity(), "DialogProgressFragment", 0, 0);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (OrderArchiveListFragment.this.isAdded()) {
                    DialogProgressFragment.hideDialog(getActivity(), "DialogProgressFragment");
                }
            }

            @Override
            public void onSuccess(String method, final JsonRpcObjectMessage response) {
                if (OrderArchiveListFragment.this.isAdded()) {
                    L.d(TAG + " onSuccess()");
                    // Reloads the list so the rows reflect the order's new status.
                    startGetOrdersRequest(); // Load orders list
                    // Show delayed: Response message
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (OrderArchiveListFragment.this.isAdded() == false) {
                                return;
                            }
                            DialogConfig config = new DialogConfig();
                            config.setCancelable(true);
                            // Dialog title: server message or default text
                            {
                                // With a result object, the title is its "message" field;
                                // optString returns an empty string when that key is absent, so
                                // the title is empty rather than the default text. Without a
                                // result object, the default response title is used.
                                JSONObject resultJson = response.getResult();
                                if (resultJson != null) {
                                    String msgTxt = resultJson.optString("message");
                                    config.setTitle(msgTxt);
                                } else {
                                    config.setTitle(getString(R.string.current_order__change_status__dialog_title__response_msg));
                                }
                            }
                            config.setOkBtnText(getString(R.string.button_ok));
                            config.setOkBtnOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DialogTextFragment.hideDialog(getActivity());
                                }
                            });
                            DialogTextFragment.showDialog(getActivity(), config);
                        }
                    }, 300);
                }
            }

            @Override
            public void onFailure(String method, JsonRpcObjectMessage response, Throwable throwable) {
                // A failed status change only logs and passes the error code to ErrorList; the
                // list is not reloaded.
                L.d(TAG + " onFailure()");
                int statusCode = response.getErrorCode();
                ErrorList.getErrorList(statusCode, getContext());
            }
        });
    }

    /**
     * Casts the host activity, so this fragment expects to be hosted by MainActivity.
     */
    private MainActivity getMainActivity() {
        return ((MainActivity) getActivity());
    }

    /**
     * Expects the main activity's current content to be a MainOrdersFragment; it is used to open
     * the map page and to clear the map order.
     */
    private MainOrdersFragment getMainFragment() {
        return (MainOrdersFragment) getMainActivity().getContent();
    }

    /**
     * Fills a row's display fields from its order's numeric status. Statuses below 13 get
     * orderType 1 and statuses of 13 and above get orderType 2, both in the listed cases and in
     * the default branch.
     */
    private void setupListItemByOrder(OrdersCurrentListAdapters.ListItem listItem) {
        // Set for every status, including 16, which configures no buttons.
        listItem.actionButtonsVisible = true;
        int statusId = Integer.valueOf(listItem.order.statusId);
        switch (statusId) {

            // Status 7 is the only case with a second, cancel button, and the only one whose first
            // button has an icon.
            case 7:
                listItem.orderType = 1;
                listItem.orderStatusIconRes = R.drawable.ic__android_contact_vs_clock__white;
                listItem.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
                listItem.actionBtn1Visible = true;
                listItem.actionBtn1Text = getString(R.string.current_order__action_btn_status_7);
                listItem.actionBtn1IconResId = R.drawable.ic__accept_mono_white;
                listItem.actionBtn2Visible = true;
                listItem.actionBtn2Text = getString(R.string.current_order__action_btn_status_7_cancel);
                listItem.actionBtn2IconResId = R.drawable.ic__android_close__white;
                break;
            case 8:
                listItem.orderType = 1;
                listItem.orderStatusIconRes = R.drawable.ic__android_contact_vs_checkbox__white;
                listItem.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
                listItem.actionBtn1Visible = true;
                listItem.actionBtn1Text = getString(R.string.current_order__action_btn_status_8);
                // From status 8 on, the first button's icon resource is set to 0.
                listItem.actionBtn1IconResId = 0;
                break;
            case 9:
                listItem.orderType = 1;
                listItem.orderStatusIconRes = R.drawable.ic__android_arrow_right_vs_cube_white;
                listItem.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
                listItem.actionBtn1Visible = true;
                listItem.actionBtn1Text = getString(R.string.current_order__action_btn_status_9);
                listItem.actionBtn1IconResId = 0;
                break;
            case 10:
                listItem.orderType = 1;
                listItem.orderStatusIconRes = R.drawable.ic__android_stopwhatch_vs_download__white;
                listItem.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
                listItem.actionBtn1Visible = true;
                listItem.actionBtn1Text = getString(R.string.current_order__action_btn_status_10);
                listItem.actionBtn1IconResId = 0;
                break;
            case 12:
                listItem.orderType = 1;
                listItem.orderStatusIconRes = R.drawable.ic__android_download_vs_cube__white;
                listItem.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
                listItem.actionBtn1Visible = true;
                listItem.actionBtn1Text = getString(R.string.current_order__action_btn_status_12);
                listItem.actionBtn1IconResId = 0;
                break;

            case 13:
                listItem.orderType = 2;
                listItem.orderStatusIconRes = R.drawable.ic__android_arrow_right_vs_pin_white;
                listItem.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
                listItem.actionBtn1Visible = true;
                listItem.actionBtn1Text = getString(R.string.current_order__action_btn_status_13);
                listItem.actionBtn1IconResId = 0;
                break;
            case 14:
                listItem.orderType = 2;
                listItem.orderStatusIconRes = R.drawable.ic__android_stopwhatch_vs_upload__white;
                listItem.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
                listItem.actionBtn1Visible = true;
                listItem.actionBtn1Text = getString(R.string.current_order__action_btn_status_14);
                listItem.actionBtn1IconResId = 0;
                break;
            case 15:
                listItem.orderType = 2;
                listItem.orderStatusIconRes = R.drawable.ic__android_upload_vs_cube__white;
                listItem.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
                listItem.actionBtn1Visible = true;
                listItem.actionBtn1Text = getString(R.string.current_order__action_btn_status_15);
                listItem.actionBtn1IconResId = 0;
                break;

            case 16:
                // No action buttons for this status
                break;

            // For example, status 11 lands here with orderType 1, a transparent icon and no action
            // button fields set.
            default:
                // Other order statuses
                if (statusId >= 13) {
                    listItem.orderType = 2;
                } else {
                    listItem.orderType = 1;
                }
                listItem.orderStatusIconRes = R.drawable.bg_transparent;
                listItem.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
                break;
        }
    }

    /**
     * Maps each status to the next one in the chain 7, 8, 9, 10, 12, 13, 14, 15, 16; status 11 is
     * not part of it. Integer.valueOf throws NumberFormatException on a non-numeric status.
     */
    private int getOrderNextStatus(String orderCurrentStatus) {
        int statusId = Integer.valueOf(orderCurrentStatus);
        switch (statusId) {
            case 7:
                return 8;
            case 8:
                return 9;
            case 9:
                return 10;
            case 10:
                return 12;
            case 12:
                return 13;
            case 13:
                return 14;
            case 14:
                return 15;
            case 15:
                return 16;
        }
        // Any other status, including 16, is returned unchanged. For example, "16" gives 16 and
        // "11" gives 11.
        return statusId;
    }
}
