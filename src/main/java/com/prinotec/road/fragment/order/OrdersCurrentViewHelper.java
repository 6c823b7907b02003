/*
 * Shows the driver's current order in a view inflated into a supplied container, loads that order
 * from RoadSdk, and lets the driver move it to its next status. startGetOrdersRequest fetches
 * orders of all available statuses and keeps only the first one. setListItemOrder turns that order
 * into a list item through setupListItemByOrder, stores it in mCurrentOrder, and has fillViews
 * write the address, the status and the date into the views and the host fragment's bottom bar.
 * The action button opens a confirmation dialog whose OK runs startSetOrderStatusRequest, and a
 * successful status change calls startGetOrdersRequest again to refresh. The activity, host
 * fragment and map fragment all come from the caller passed to the constructor. Request events go
 * to an optional client listener through the internal onOrderStatusChanged forwarder, and the
 * click handlers read mCurrentOrder when they run.
 */
package com.prinotec.road.fragment.order;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.prinotec.road.adapter.OrdersCurrentListAdapters;
import com.prinotec.road.fragment.dialog.DialogTextFragment;
import com.prinotec.road.fragment.map.MainMapFragment;
import com.prinotec.road.fragment.map.MapRouteDirectionsHelper;
import com.prinotec.road.fragment.map.osm.MainOsmMapFragment;
import com.prinotec.road.model.DialogConfig;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Вспомогательный класс для получения и отображения
 * данных по текущему заказу
 */
public class OrdersCurrentViewHelper
        implements MapRouteDirectionsHelper.FragmentInstanceCaller {
    /**
     * Prefix for every log line this helper writes through L.d.
     */
    public static final String TAG = "OrdersCurrentViewHelper";

    /**
     * Контейнер для отображения
     */
    private LinearLayout parentContainer;

    /**
     * Вспомогательный класс, свзяывающий с холдером или
     * с конечным фрагментом
     */
    private MapRouteDirectionsHelper.FragmentInstanceCaller insCaller;


    /**
     * Ссылка на клиентский обработчик событий текушего помощника
     * через интерфейс {@link OnOrderStatusChanged}
     */
    private OnOrderStatusChanged mClientOnOrderStatusChanged;

    /**
     * Контейнер, показывающий прогрессбар
     */
    private RelativeLayout mProgressContainer;

    /**
     * Прогрессбар внутри mProgressContainer
     */
    private ProgressBar mProgressBar;

    /**
     * Текущий заказ, отображаемый в виде
     */
    private OrdersCurrentListAdapters.ListItem mCurrentOrder = null;


    /**
     * Адрес текущей точки заказа
     */
    private TextView orderAddress;

    /**
     * Перемещение карты к адресу текущей точки заказа
     */
    private Button orderAddressBtn;

    /**
     *  Статус Ордера
     */
    private TextView statusTextValue;

    /**
     * Кнопка 1
     */
    private RelativeLayout orderActionBtn1Container;
    private ImageView orderActionBtn1Icon;
    private TextView orderActionBtn1Txt;
    private Button orderActionBtn1;


    /**
     * Only stores references and creates no views. The client listener may be null, because the
     * forwarder checks it before each call. The caller must be able to supply an activity and a
     * host fragment by the time initViews or fillViews runs.
     */
    public OrdersCurrentViewHelper(LinearLayout parentContainer,
                                   MapRouteDirectionsHelper.FragmentInstanceCaller caller,
                                   OnOrderStatusChanged onOrderStatusChanged){
        this.parentContainer = parentContainer;
        this.insCaller = caller;
        this.mClientOnOrderStatusChanged = onOrderStatusChanged;
    }


    public void initViews() {
        // Inflates with a null parent, so the layout is attached only when it is added to
        // parentContainer at the end of this method.
        View v = getActivity()
                .getLayoutInflater()
                .inflate(R.layout.layout__main_map_current_order, null);

        // The progress container and the action-button container start hidden and are shown only
        // by setProgressVisibility and fillViews.
        this.mProgressContainer = (RelativeLayout) v.findViewById(R.id.order_update_container);
        this.mProgressContainer.setVisibility(View.GONE);
        this.mProgressBar = (ProgressBar) v.findViewById(R.id.order_update_progress__bar);
        // The bar stays determinate while hidden, and setProgressVisibility switches indeterminate
        // mode on and off together with visibility.
        this.mProgressBar.setIndeterminate(false);

        this.orderAddress = (TextView) v.findViewById(R.id.current_order_address);

        this.orderAddressBtn = (Button) v.findViewById(R.id.current_order_company_vs_address_btn);
        // Both buttons share one listener, which tells them apart by view id.
        this.orderAddressBtn.setOnClickListener(onClickListener);

        this.statusTextValue = (TextView) v.findViewById(R.id.status_text_desc_txt);

        this.orderActionBtn1Container = (RelativeLayout) v.findViewById(R.id.order_action_btn_1_container);
        this.orderActionBtn1Container.setVisibility(View.GONE);
        this.orderActionBtn1Txt = (TextView) v.findViewById(R.id.order_action_btn_1_txt);
        this.orderActionBtn1Icon = (ImageView) v.findViewById(R.id.order_action_btn_1_icon);
        this.orderActionBtn1 = (Button) v.findViewById(R.id.order_action_btn_1);
        this.orderActionBtn1.setOnClickListener(onClickListener);

        // Resets the bottom bar title and date in the host fragment before the new view appears,
        // so a freshly inflated view never shows an old order's header.
        clearViews();

        this.parentContainer.addView(v);
    }
    /**
     * Removes every child of the container, not only the view this helper added. The fields still
     * point at the removed views until fillViews inflates a new copy.
     */
    public void removeViews(){
        if(this.parentContainer.getChildCount() > 0){
            this.parentContainer.removeAllViews();
        }
    }

    private void fillViews(OrdersCurrentListAdapters.ListItem curOrder) {
        // Inflates the view again after removeViews, or on first use. The empty-container check
        // keeps repeated fills from stacking several copies of the layout.
        if(this.parentContainer.getChildCount() == 0){
            initViews();
        }
        OrderPoint mOrderPointFrom = null;

        // statusId is a string, and Integer.valueOf throws on non-numeric text. When fillViews
        // runs from onSuccess, that exception and an empty points array both land in its catch
        // block. For example, statusId "13" takes destinationOrderPoints[0], while "12" takes
        // shipmentOrderPoints[0].
        if(Integer.valueOf(curOrder.order.statusId) >= 13) {
            mOrderPointFrom = curOrder.order.destinationOrderPoints[0];
        }
        else {
            mOrderPointFrom = curOrder.order.shipmentOrderPoints[0];
        }
        // Builds "country, region, city, address". A null part is appended by StringBuilder as the
        // text "null".
        StringBuilder adr = new StringBuilder();
        adr.append(mOrderPointFrom.address.country);
        adr.append(", ").append(mOrderPointFrom.address.region);
        adr.append(", ").append(mOrderPointFrom.address.city);
        adr.append(", ").append(mOrderPointFrom.address.address);
        this.orderAddress.setText(adr.toString());
        // Rebinds the same shared listener. Because the listener reads mCurrentOrder only when
        // clicked, it always acts on the latest order.
        this.orderAddressBtn.setOnClickListener(onClickListener);

        // setupListItemByOrder sets actionBtn1Visible only for statuses 7 to 10 and 12 to 15.
        // Other statuses keep whatever the new ListItem holds.
        this.orderActionBtn1Container.setVisibility(curOrder.actionBtn1Visible ? View.VISIBLE : View.GONE);
        if(curOrder.actionBtn1IconResId != 0){
            this.orderActionBtn1Icon.setImageResource(curOrder.actionBtn1IconResId);
            this.orderActionBtn1Icon.setVisibility(View.VISIBLE);
        }
        else {
            this.orderActionBtn1Icon.setVisibility(View.GONE);
        }
        // An empty label leaves the previous text on the button instead of clearing it.
        if(!TextUtils.isEmpty(curOrder.actionBtn1Text)){
            this.orderActionBtn1Txt.setText(curOrder.actionBtn1Text);
        }


        this.statusTextValue.setText(curOrder.order.statusName);

        // Mirrors the status name into the host fragment's bottom bar, using the icon that
        // setupListItemByOrder chose for this status.
        getHostFragment().setBottomBarTitleText(
                curOrder.order.statusName, curOrder.orderStatusIconRes);


        // The date comes from the same order point whose address is shown. Only a positive value
        // is formatted, using the UTC zone for both the date and the time pattern. A value of zero
        // or less shows "00:00" together with the no_data string.
        long dateMillis = mOrderPointFrom.dateTime.dateMillis;
        if(dateMillis > 0){
            TimeZone tmZero = TimeZone.getTimeZone("UTC");
            String dateTxt = Utils.formatDateToString(dateMillis, new SimpleDateFormat("dd.MM.yyyy"), tmZero);
            String timeTxt = Utils.formatDateToString(dateMillis, new SimpleDateFormat("HH:mm"), tmZero);
            // The time is passed first and the date second, matching the order of
            // setBottomBarTitleDate's parameters.
            getHostFragment().setBottomBarTitleDate(timeTxt, dateTxt);
        }
        else {
            getHostFragment().setBottomBarTitleDate("00:00", getActivity().getString(R.string.no_data));
        }
    }
    private void clearViews() {
        // Clears the bottom bar through the host fragment, so it needs a host fragment even on the
        // first initViews call.
        getHostFragment().setBottomBarTitleText("", R.drawable.bg__transparent);
        getHostFragment().setBottomBarTitleDate("","");

        // The null check allows this to run before initViews has bound the action-button
        // container.
        if(this.orderActionBtn1Container != null) {
            this.orderActionBtn1Container.setVisibility(View.GONE);
        }
    }


    @Override
    public FragmentActivity getActivity() {
        // Forwards to the caller given in the constructor, and so do the two methods below. This
        // helper therefore always reports the caller's current activity and fragments.
        return this.insCaller.getActivity();
    }
    @Override
    public MainMapFragment getHostFragment() {
        return this.insCaller.getHostFragment();
    }
    @Override
    public MainOsmMapFragment getMapFragment() {
        return this.insCaller.getMapFragment();
    }


    /**
     * Состояние прогресра обновления задач
     * {@link #mProgressContainer}
     * @param progressVisible
     */
    private void setProgressVisibility(boolean progressVisible) {
        // Does nothing before initViews has bound the container. Each branch changes state and
        // plays its fade only when visibility actually changes, so overlapping requests that both
        // show or both hide the progress do not restart the animation.
        if(this.mProgressContainer == null){
            return;
        }
        if(progressVisible) {
            if(this.mProgressContainer.getVisibility() != View.VISIBLE) {
                this.mProgressBar.setIndeterminate(true);
                this.mProgressContainer.setVisibility(View.VISIBLE);

                Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_fast);
                this.mProgressContainer.startAnimation(a);
            }
        }
        else {
            if(this.mProgressContainer.getVisibility() != View.GONE) {
                this.mProgressBar.setIndeterminate(false);
                this.mProgressContainer.setVisibility(View.GONE);

                Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                this.mProgressContainer.startAnimation(a);
            }
        }
    }


    public void startGetOrdersRequest() {
        // Requests orders in every status listed in Order.STATUS.ARRAY_ALL_AVAILABLE. Only element
        // 0 of the returned array is treated as the current order.
        RoadSdk.getInstance()
            .getOrdersByStatus(
                    Order.STATUS.ARRAY_ALL_AVAILABLE,
                    new JsonRpcArrayResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            // The response may arrive after the host fragment has been detached,
                            // so view updates and client events are skipped in that case.
                            if(getHostFragment().isAdded()) {
                                setProgressVisibility(true);

                                onOrderStatusChanged.onStartGetOrder();
                            }
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            if(getHostFragment().isAdded()) {
                                // Hides the progress in onFinish, so it is hidden whether the
                                // request succeeded or failed.
                                setProgressVisibility(false);
                            }
                        }

                        @Override
                        public void onSuccess(String route, JsonRpcArrayMessage response) {
                            if(getHostFragment().isAdded()) {
                                L.d(TAG + " onSuccess()");

                                JSONArray orders = response.getResult();

                                try {
                                    // Cleared before parsing, so the check below can tell whether
                                    // a new order was actually stored.
                                    mCurrentOrder = null;
                                    if (orders.length() > 0) {
                                        JSONObject orderJson = orders.getJSONObject(0);
                                        // Order.parse and the order-point lookups in fillViews may
                                        // throw, and any exception falls into the catch below.
                                        Order order = Order.parse(orderJson);
                                        Order.printLog(TAG + " onSuccess()", order);

                                        // The client is told about the new order before the views
                                        // are filled and before the order is saved to settings.
                                        onOrderStatusChanged.onFinishGetOrder(order);

                                        setListItemOrder(order);

                                        //Сохраняем полученный заказ в настройки
                                        AppUtils.setOrderCurrent(getActivity(), order, orderJson);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    // Shows AppUtils' generic error message to the user; the null
                                    // check below then decides whether stored data is removed.
                                    AppUtils.showErrorMessage(getActivity(), 2000);
                                }
                                // mCurrentOrder is null here only for an empty result or an
                                // exception before setListItemOrder assigns it. If fillViews
                                // throws after the assignment, the old stored order is neither
                                // replaced nor removed.
                                if (mCurrentOrder == null) {
                                    /**
                                     * Значит в результате запроса на получение последнего ордера,
                                     * мы получили Нулл или не смогли спарсить данные о ордере.
                                     * Значит удаляем все данные по ордеру из настроек.
                                     */
                                    AppUtils.removeOrderCurrentFullData(getActivity());

                                    // The client gets null both for an empty result and for a
                                    // parse failure, so the argument does not tell these two cases
                                    // apart.
                                    onOrderStatusChanged.onErrorGetOrder(null);

                                }
                            }
                        }

                        @Override
                        public void onFailure(String route, JsonRpcArrayMessage response, Throwable t) {
                            if(getHostFragment().isAdded()) {
                                L.d(TAG + " onFailure()");
                                // The server error code is passed to ErrorList together with the
                                // activity.
                                int errorCode = response.getErrorCode();
                                ErrorList.getErrorList(errorCode, getActivity());

                                // Passes along the order already on screen, if there is one, so
                                // the client still knows the last order that loaded successfully.
                                onOrderStatusChanged.onErrorGetOrder(
                                        mCurrentOrder != null ? mCurrentOrder.order : null);
                            }
                        }
                    }
            );
    }




    /**
     * Вспомогательный клиентский обработчик событий процесса
     * получения и смены статусов текущего заказа.
     */
    public interface OnOrderStatusChanged {
        /**
         * The three get events come from startGetOrdersRequest. The three change events come from
         * startSetOrderStatusRequest.
         */
        void onStartGetOrder();
        void onFinishGetOrder(Order order);
        void onErrorGetOrder(Order order);

        /**
         * currOrderSTID is the status id before the request, and newOrderSTID is the status id
         * that was requested.
         */
        void onStartChangeStatusOrder(Order order, String currOrderSTID, String newOrderSTID);
        void onFinishChangeStatusOrder(Order order, String currOrderSTID, String newOrderSTID);
        void onErrorChangeStatusOrder(Order order, String currOrderSTID, String newOrderSTID);
    }


    /**
     * Клиентские события
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both buttons, and this switch picks the action by view id.
            switch (v.getId()) {

                case R.id.current_order_company_vs_address_btn: {
                    // Turns automatic rotation off in the host fragment, if it is on, before the
                    // map is moved to the order point.
                    if(getHostFragment().isAutoRotateEnabled()) {
                        getHostFragment().setAutoRotateEnabled(false);
                    }

                    OrderPoint orderPoint = null;

                    // Uses the same threshold as fillViews, so the map centers on the same point
                    // whose address is shown.
                    if(Integer.valueOf(mCurrentOrder.order.statusId) >= 13) {
                        orderPoint = mCurrentOrder.order.destinationOrderPoints[0];
                    }
                    else {
                        orderPoint = mCurrentOrder.order.shipmentOrderPoints[0];
                    }

                    // Moves the map fragment to the latitude and longitude of the chosen point's
                    // address.
                    getMapFragment().setPositionTo(
                            orderPoint.address.latitude,
                            orderPoint.address.longitude,
                            true);
                    break;
                }


                /**
                 * Диалог подтверждения смены статуса
                 */
                case R.id.order_action_btn_1: {
                    // The confirmation dialog can be cancelled, and its cancel button only hides
                    // it.
                    DialogConfig config = new DialogConfig();
                    config.setCancelable(true);

                    config.setTitle(getActivity().
                            getString(R.string.current_order__change_status__dialog_title));

                    StringBuilder msg = new StringBuilder();

                    // The text is wrapped in b tags. Status "7" is matched as a string and gets
                    // its own dedicated text, while every other status repeats the action-button
                    // label.
                    msg.append("<b>");
                    if(mCurrentOrder.order.statusId.equals("7")) {
                        msg.append(getActivity().
                                getString(R.string.current_order__change_status__dialog_txt__order_status_7));
                    }
                    else {
                        msg.append(mCurrentOrder.actionBtn1Text);
                    }
                    msg.append("</b>");

                    config.setText(msg.toString());

                    config.setOkBtnText(getActivity().getString(
                            R.string.confirm
                    ));
                    // Runs later, when OK is pressed, so it reads mCurrentOrder as it is at that
                    // moment, not as it was when the dialog opened.
                    config.setOkBtnOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogTextFragment.hideDialog(getActivity());

                            Order order = mCurrentOrder.order;
                            // OrdersCurrentListFragment.getOrderNextStatus maps the current status
                            // id to the next one, and the result is turned back into a string for
                            // the request.
                            String nexStatusId = String.valueOf(
                                    OrdersCurrentListFragment.getOrderNextStatus(order.statusId));

                            // Sends the status change for the order currently held in
                            // mCurrentOrder.
                            startSetOrderStatusRequest(mCurrentOrder.order, nexStatusId);
                        }
                    });

                    config.setCancelBtnText(getActivity().getString(
                            R.string.cancel
                    ));
                    config.setCancelBtnOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogTextFragment.hideDialog(getActivity());
                        }
                    });

                    DialogTextFragment.showDialog(getActivity(), config);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Клиентский конечный обработчик событий смены статуса заказа
     */
    private OnOrderStatusChanged onOrderStatusChanged = new OnOrderStatusChanged() {

        // Each forwarding method calls the client listener only when one was given, so the helper
        // works without a client listener.
        @Override
        public void onStartGetOrder() {
            if(mClientOnOrderStatusChanged != null) mClientOnOrderStatusChanged.onStartGetOrder();
        }
        @Override
        public void onFinishGetOrder(Order order) {
            if(mClientOnOrderStatusChanged != null) mClientOnOrderStatusChanged.onFinishGetOrder(order);
        }
        @Override
        public void onErrorGetOrder(Order order) {
            if(mClientOnOrderStatusChanged != null) mClientOnOrderStatusChanged.onErrorGetOrder(order);
        }

        @Override
        public void onStartChangeStatusOrder(Order order, String currOrderSTID, String newOrderSTID) {
            if(mClientOnOrderStatusChanged != null)
                mClientOnOrderStatusChanged.onStartChangeStatusOrder(order, currOrderSTID, newOrderSTID);
        }
        @Override
        public void onFinishChangeStatusOrder(Order order, String currOrderSTID, String newOrderSTID) {
            if(mClientOnOrderStatusChanged != null)
                mClientOnOrderStatusChanged.onFinishChangeStatusOrder(order, currOrderSTID, newOrderSTID);
        }
        @Override
        public void onErrorChangeStatusOrder(Order order, String currOrderSTID, String newOrderSTID) {
            if(mClientOnOrderStatusChanged != null)
                mClientOnOrderStatusChanged.onErrorChangeStatusOrder(order, currOrderSTID, newOrderSTID);
        }
    };

    /**
     * Запрос смены статуса заказа на следующий
     */
    private void startSetOrderStatusRequest(final Order order, final String nextStatusId){


        // Logs the order id, its current status and the requested status before sending.
        L.d(TAG + " startSetOrderStatusRequest() order.id: " + order.id);
        L.d(TAG + " startSetOrderStatusRequest() order.statusId: " + order.statusId);
        L.d(TAG + " startSetOrderStatusRequest() next statusId: " + nextStatusId);


        // The status ids are captured when the request starts, so every callback reports the same
        // pair even if the order is refreshed in the meantime.
        final String currSt = order.statusId;
        final String newSt = nextStatusId;

        // Sends the order id, its current status and the target status together in one request.
        RoadSdk.getInstance()
            .setOrderStatus(
                    order.id,
                    order.statusId,
                    nextStatusId,
                    new JsonRpcObjectResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            /**
                             * Старт запроса смены статуса,
                             * поэтому показываем прогрессбар
                             */
                            if(getHostFragment().isAdded()) {
                                // Shares the progress container with the order fetch, so both
                                // requests show the same indicator.
                                setProgressVisibility(true);


                                onOrderStatusChanged.onStartChangeStatusOrder(order, currSt, newSt);
                            }
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            if(getHostFragment().isAdded()) {
                                setProgressVisibility(false);
                            }
                        }

                        @Override
                        public void onSuccess(String route, JsonRpcObjectMessage response) {
                            if(getHostFragment().isAdded()) {
                                L.d(TAG + " onSuccess()");
                                // The client is notified first. The order is then fetched again,
                                // so mCurrentOrder and the views reflect the status the server now
                                // reports.
                                onOrderStatusChanged.onFinishChangeStatusOrder(order, currSt, newSt);

                                startGetOrdersRequest();

                                // Confirms the status change to the user with a long toast.
                                Toast.makeText(getActivity(), getHostFragment().
                                        getString(R.string.main_current_order__dialog_status_confirmed_msg), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(String route, JsonRpcObjectMessage response, Throwable t) {
                            L.d(TAG + " onFailure()");

                            // Unlike the other callbacks, this error event is sent before the
                            // isAdded check, so the client receives it even when the host fragment
                            // is detached.
                            onOrderStatusChanged.onErrorChangeStatusOrder(order, currSt, newSt);

                            if(!getHostFragment().isAdded()) {
                                return;
                            }

                            int errorCode = response.getErrorCode();
                            // Error code 32800 calls logoutAppUser with false as its second
                            // argument. Error code 32802 calls the one-argument logoutAppUser. Any
                            // other code shows an error dialog.
                            switch (errorCode){
                                case 32800: {
                                    AppUtils.logoutAppUser(getActivity(), false);
                                    break;
                                }
                                case 32802: {
                                    AppUtils.logoutAppUser(getActivity());
                                    break;
                                }
                                default: {
                                    // The dialog text lists a bold generic message, then the
                                    // server's error message, a blank line, and then a bold label
                                    // followed by the numeric code.
                                    final String errorStr = response.getErrorMessage();
                                    final int errorCod = errorCode;

                                    final DialogConfig config = new DialogConfig();
                                    config.setCancelable(true);
                                    config.setTitle(getHostFragment().getString(R.string.dialog_error_title));

                                    StringBuilder msg = new StringBuilder();
                                    msg.append("<b>").append(getHostFragment().
                                            getString(R.string.main_current_order__dialog_error_msg)).append("</b>");
                                    msg.append("<br/>").append(errorStr);
                                    msg.append("<br/>");

                                    msg.append("<br/>");

                                    msg.append("<b>").append(getHostFragment().
                                            getString(R.string.main_current_order__dialog_error_code)).append("</b>");
                                    msg.append("<br/>");
                                    msg.append(errorCod);
                                    config.setText(msg.toString());
                                    // The dialog's OK button only hides the dialog.
                                    config.setTextLong(false);

                                    config.setOkBtnText(getHostFragment().getString(R.string.button_ok));
                                    config.setOkBtnOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            DialogTextFragment.hideDialog(getActivity());
                                        }
                                    });

                                    // new Handler() binds to the looper of the thread running this
                                    // callback. The dialog appears 300 ms later.
                                    Handler h = new Handler();
                                    h.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // isAdded is checked again inside the delayed task,
                                            // because the host fragment can detach during the
                                            // delay.
                                            if(getHostFragment().isAdded()) { /* Isolation because of handler */
                                                DialogTextFragment.showDialog(getActivity(), config);
                                            }
                                        }
                                    }, 300);
                                    break;
                                }
                            }

                        }
                    }
            );
    }

    /**
     * Создаёт элемент списка для заказа и отображает его
     * @param order
     */
    private void setListItemOrder(Order order){
        // orderTitleVisible is always set to true here, while the status-dependent fields are
        // filled in by setupListItemByOrder.
        OrdersCurrentListAdapters.ListItem its = new OrdersCurrentListAdapters.ListItem();
        its.order = order;
        its.orderTitleVisible = true;

        setupListItemByOrder(its);

        // The click handlers read this field. It is assigned before fillViews, so a failure while
        // filling the views still leaves the new item in place.
        this.mCurrentOrder = its;

        fillViews(its);
    }

    private void setupListItemByOrder(OrdersCurrentListAdapters.ListItem its) {
        // Parses statusId with Integer.valueOf, which throws on non-numeric text. Statuses 7, 8,
        // 9, 10 and 12 get orderType 1, and 13, 14 and 15 get orderType 2. Each of these also sets
        // its own icon and button label, the shared background color and the accept icon. For
        // example, "11" falls to the default branch and gets orderType 1 with a transparent icon,
        // while "20" gets orderType 2.
        its.actionButtonsVisible = true;
        int statusId = Integer.valueOf(its.order.statusId);
        switch (statusId) {
            case 7:{
                its.orderType = 1;
                its.orderStatusIconRes = R.drawable.ic__android_contact_vs_clock__black;
                its.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;

                its.actionBtn1Visible = true;
                its.actionBtn1Text = getActivity().getString(
                        R.string.current_order__action_btn_status_7
                );
                its.actionBtn1IconResId = R.drawable.ic__accept_mono_white;
                break;
            }
            case 8:{
                its.orderType = 1;
                its.orderStatusIconRes = R.drawable.ic__android_contact_vs_checkbox__black;
                its.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;

                its.actionBtn1Visible = true;
                its.actionBtn1Text = getActivity().getString(
                        R.string.current_order__action_btn_status_8
                );
                its.actionBtn1IconResId = R.drawable.ic__accept_mono_white;
                break;
            }
            case 9:{
                its.orderType = 1;
                its.orderStatusIconRes = R.drawable.ic__android_arrow_right_vs_cube_black;
                its.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;

                its.actionBtn1Visible = true;
                its.actionBtn1Text = getActivity().getString(
                        R.string.current_order__action_btn_status_9
                );
                its.actionBtn1IconResId = R.drawable.ic__accept_mono_white;
                break;
            }
            case 10:{
                its.orderType = 1;
                its.orderStatusIconRes = R.drawable.ic__android_stopwhatch_vs_download__black;
                its.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;

                its.actionBtn1Visible = true;
                its.actionBtn1Text = getActivity().getString(
                        R.string.current_order__action_btn_status_10
                );
                its.actionBtn1IconResId = R.drawable.ic__accept_mono_white;
                break;
            }
            case 12:{
                its.orderType = 1;
                its.orderStatusIconRes = R.drawable.ic__android_download_vs_cube__black;
                its.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;

                its.actionBtn1Visible = true;
                its.actionBtn1Text = getActivity().getString(
                        R.string.current_order__action_btn_status_12
                );
                its.actionBtn1IconResId = R.drawable.ic__accept_mono_white;
                break;
            }
            // 13 is the first status with orderType 2, which matches the threshold of 13 used in
            // fillViews and the address button to choose the destination point.
            case 13:{
                its.orderType = 2;
                its.orderStatusIconRes = R.drawable.ic__android_arrow_right_vs_pin_black;
                its.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;

                its.actionBtn1Visible = true;
                its.actionBtn1Text = getActivity().getString(
                        R.string.current_order__action_btn_status_13
                );
                its.actionBtn1IconResId = R.drawable.ic__accept_mono_white;
                break;
            }
            case 14:{
                its.orderType = 2;
                its.orderStatusIconRes = R.drawable.ic__android_stopwhatch_vs_upload__black;
                its.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;

                its.actionBtn1Visible = true;
                its.actionBtn1Text = getActivity().getString(
                        R.string.current_order__action_btn_status_14
                );
                its.actionBtn1IconResId = R.drawable.ic__accept_mono_white;
                break;
            }
            case 15:{
                its.orderType = 2;
                its.orderStatusIconRes = R.drawable.ic__android_upload_vs_cube__black;
                its.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;

                its.actionBtn1Visible = true;
                its.actionBtn1Text = getActivity().getString(
                        R.string.current_order__action_btn_status_15
                );
                its.actionBtn1IconResId = R.drawable.ic__accept_mono_white;
                break;
            }
            // Status 16 sets no type, icon or button fields, so fillViews sees whatever values the
            // new ListItem holds for them.
            case 16:{
                break;
            }
            default: {
                // Unlisted statuses keep the threshold of 13 for orderType. They get no
                // action-button fields, so the button stays as the new ListItem leaves it.
                if (statusId >= 13) {
                    its.orderType = 2;
                }
                else {
                    its.orderType = 1;
                }
                its.orderStatusIconRes = R.drawable.bg_transparent;
                its.orderStatusIconBgColorRes = R.color.main__actionbar_bg_bottom_line;
                break;
            }
        }
    }
}
