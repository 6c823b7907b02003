/*
 * Shows an orders screen as a list with a pull-to-update action bar and a two-button toggle
 * header, filled with randomly generated demo items. onCreateView inflates the layout, builds the
 * adapter and both headers, hands the list to the action bar through setupActionBar, and fills the
 * list with 0 to 29 random items. When the action bar enters its loading state and the device is
 * online, startGetOrdersRequest asks RoadSdk for orders of every available status. On success each
 * result is parsed and logged, then the list is regenerated at random. The toggle flips isMyOrders
 * and restyles its two buttons.
 */
package com.prinotec.road.fragment.order;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.s2b.roadsdk.RoadSdk;
import com.s2b.roadsdk.hendlers.JsonRpcArrayResponseHandler;
import com.s2b.roadsdk.model.JsonRpcArrayMessage;
import com.s2b.roadsdk.model.Order;
import com.prinotec.road.ErrorList;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.adapter.EventsListArrayAdapter;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.NetworkUtils;
import com.prinotec.road.view.ABHListView;
import com.prinotec.road.view.ActionBarHybrid;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersListFragment extends BaseFragment {
    public static final String TAG = "OrdersListFragment";

    private ABHListView mList;
    private EventsListArrayAdapter mListAdapter;

    /**
     * Starts true, so tapping the my-orders button does nothing until the all-orders button has
     * been tapped once.
     */
    private boolean isMyOrders = true;

    private Button mMyOrdersBtn, mAllOrdersBtn;

    public static OrdersListFragment newInstance() {
        OrdersListFragment fragment = new OrdersListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment__main_application_list, container, false);

        // The empty-list button only imitates an update: it shows the updating title and
        // indicator, then turns the indicator off after 400 ms without sending any request.
        Button repBtn = (Button) view.findViewById(R.id.empty_list_btn);
        repBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActionBarHybrid().setLoadingTitle(getString(R.string.updating_vs_dots));
                getActionBarHybrid().setLoading(true);
                // The Handler is created on the UI thread here, so the delayed Runnable also runs
                // on that thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActionBarHybrid().setLoading(false);
                    }
                }, 400);
            }
        });

        mListAdapter = new EventsListArrayAdapter(getActivity(), R.layout.listitem__events_list, new ArrayList<EventsListArrayAdapter.ListItem>());
        mList = (ABHListView) view.findViewById(R.id.list);
        // Headers are added in this order so the toggle row sits below the generic list header,
        // and both are added before setAdapter.
        mList.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.abh__list_header, null));
        mList.addHeaderView(getToggleHeaderView());
        mList.setAdapter(mListAdapter);

        // setupActionBar needs mList already assigned, because it hands the list to the action
        // bar.
        setupActionBar();
        // nextInt(30) yields 0 to 29 items, so the first screen can be empty.
        updateRandomList(new Random().nextInt(30));
        return view;
    }

    private void setupActionBar() {
        ActionBarHybrid abh = getActionBarHybrid();
        abh.setVisibility(1);
        abh.setTitle(getString(R.string.actionbar_main__profile));
        abh.setSubTitle("");
        abh.setActionBtnVisibility(false);
        abh.setLoading(false);
        abh.setLoadingTitle(getString(R.string.slide_to_start_update));

        abh.setAbhListView(mList);
        // Entering the loading state checks connectivity first: offline shows a toast and turns
        // loading back off, online switches the title and starts the request. Leaving the loading
        // state restores the slide-to-update prompt.
        abh.setOnLoadingStateListener(new ActionBarHybrid.OnLoadingStateListener() {
            @Override
            public void onLoadingStateChange(TextView title, boolean isLoading) {
                if(isLoading){
                    if(!NetworkUtils.isConnected(getActivity())) {
                        Toast.makeText(getActivity(),getString(R.string.no_internet_connection),Toast.LENGTH_SHORT).show();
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

    private View getToggleHeaderView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout__orders_list_headerview, null);

        mMyOrdersBtn = (Button) view.findViewById(R.id.my_orders_btn);
        mMyOrdersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button flips the flag only when its own side is not already active, so
                // repeated taps on the same button cause no restyle. Only the flag and the button
                // styles change; the list is not reloaded.
                if(!isMyOrders) {
                    isMyOrders = !isMyOrders;
                    updateOredersToogle();
                }
            }
        });
        mAllOrdersBtn = (Button) view.findViewById(R.id.all_orders_btn);
        mAllOrdersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isMyOrders) {
                    isMyOrders = !isMyOrders;
                    updateOredersToogle();
                }
            }
        });

        return view;
    }

    /**
     * The active side gets the enabled drawable with white text, and the other side gets the
     * disabled drawable in the action bar line colour.
     */
    private void updateOredersToogle() {
        if(isMyOrders){
            mMyOrdersBtn.setBackgroundResource(R.drawable.btn__orders_toggle_left_enabled);
            mMyOrdersBtn.setTextColor(getResources().getColor(R.color.white));
            mAllOrdersBtn.setBackgroundResource(R.drawable.btn__orders_toggle_right_disabled);
            mAllOrdersBtn.setTextColor(getResources().getColor(R.color.main__actionbar_bg_bottom_line));
        } else {
            mMyOrdersBtn.setBackgroundResource(R.drawable.btn__orders_toggle_left_disabled);
            mMyOrdersBtn.setTextColor(getResources().getColor(R.color.main__actionbar_bg_bottom_line));
            mAllOrdersBtn.setBackgroundResource(R.drawable.btn__orders_toggle_right_enabled);
            mAllOrdersBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }


    private void startGetOrdersRequest() {
        // Callbacks can arrive after the fragment has left its activity, so each one checks
        // isAdded() before touching the action bar, the activity or the context.
        RoadSdk.getInstance().getOrdersByStatus(Order.STATUS.ARRAY_ALL_AVAILABLE, new JsonRpcArrayResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                if(isAdded()) {
                    getActionBarHybrid().setLoading(true);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if(isAdded()) {
                    getActionBarHybrid().setLoading(false);
                }
            }

            @Override
            public void onSuccess(String action, JsonRpcArrayMessage response) {
                if (isAdded()) {
                    L.d(TAG + " onSuccess()");
                    JSONArray ordersJson = response.getResult();
                    try {
                        // A parse exception ends the loop at the failing element; orders before it
                        // have already been logged, an error message is shown, and the list is
                        // still regenerated below.
                        for(int i = 0; i < ordersJson.length(); i++) {
                            JSONObject item = ordersJson.getJSONObject(i);
                            Order order = Order.parse(item);
                            Order.printLog(TAG + " onSuccess()", order);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        AppUtils.showErrorMessage(getActivity(), 2000);
                    }
                    // Parsed orders are only logged; the list still shows random demo items
                    updateRandomList(new Random().nextInt(30));
                }
            }

            @Override
            public void onFailure(String action, JsonRpcArrayMessage response, Throwable throwable) {
                if (isAdded()) {
                    L.d(TAG + " onFailure()");
                    // The error code is passed with the context to ErrorList, and the list keeps
                    // its current items.
                    int code = response.getErrorCode();
                    ErrorList.getErrorList(code,getContext());
                }
            }
        });
    }

    /**
     * Sample pools for the demo items; getRandomListItem picks from each one uniformly by index
     * nextInt(length).
     */
    private String[] ADDRESS = {"Россия, Адыгейск", "Россия, Бабушкин", "Россия, Петербург", "Россия, Москва", "Россия, Ростов на Дону"};
    public final String[] USER_NAMES = {"Ростислав", "Stepan Orlov", "Вадим", "Ольга Серова", "Ксения Белова", "Gleb Sokolov", "Noah", "Роман Зуев", "Emily", "Boris Volkov", "Вячеслав", "Денис Крылов", "Вера Панова", "Олег Гусев", "Нина Егорова", "Madison", "Alexander", "Галина Рябова", "Кирилл Титов", "Татьяна", "Timur Frolov", "Lev Markov", "Ruslan Zaitsev", "Fedor Gromov", "Maxim Komarov", "Лариса", "Mason", "Vitaly Nosov", "Дарья Лосева", "Марья"};

    private String[] WHAT_DESC = {"Картошка (белая)", "Доставка молока", "Мивина", "Гречка 100 кг.мешок", "Гречка 50 кг.мешок", "Сахар 50 кг.мешок"};
    private String[] DRIVER_CAR = {"Тестовый автопоезд"};
    private String[] DRIVER_CAR_SPECS = {"Кузов 12-45кх", "Кузов 32-65кх", "Кузов 46-20ар"};

    private void updateRandomList(int itemsCount){
        // Clearing first makes each call replace the list rather than append to it; an itemsCount
        // of 0 leaves it empty.
        if(mListAdapter.getData().size() != 0) {
            mListAdapter.clear();
        }
        for(int i = 0; i < itemsCount; i++) {
            EventsListArrayAdapter.ListItem listItem = getRandomListItem();
            mListAdapter.add(listItem);
        }
    }

    private EventsListArrayAdapter.ListItem getRandomListItem() {
        EventsListArrayAdapter.ListItem listItem = new EventsListArrayAdapter.ListItem();
        // Every field is drawn independently, so sender, receiver and driver can end up with the
        // same name or address.
        Random random = new Random();

        listItem.fromAddress = ADDRESS[random.nextInt(ADDRESS.length)];
        listItem.fromUserName = USER_NAMES[random.nextInt(USER_NAMES.length)];
        // Two values in 0..899 are concatenated without padding, e.g. 12 and 345 give "12345", so
        // the result is two to six digits long.
        listItem.fromUserPhone = String.valueOf(random.nextInt(900)) + String.valueOf(random.nextInt(900));
        listItem.fromCompanyName = "Demo Freight Ltd";

        listItem.toAddress = ADDRESS[random.nextInt(ADDRESS.length)];
        listItem.toUserName = USER_NAMES[random.nextInt(USER_NAMES.length)];
        listItem.toUserPhone = String.valueOf(random.nextInt(900)) + String.valueOf(random.nextInt(900));
        listItem.toCompanyName = "";

        // Both times share the same base and differ only by whole days; ordering them with min and
        // max keeps fromTime no later than toTime.
        long time1 = getTimeRandom(System.currentTimeMillis());
        long time2 = getTimeRandom(System.currentTimeMillis());
        listItem.fromTime = Math.min(time1, time2);
        listItem.toTime = Math.max(time1, time2);
        listItem.whatDesc = WHAT_DESC[random.nextInt(WHAT_DESC.length)];
        // The volume count ranges from 0 to 4, and the weight figure is 1 or 2.
        listItem.whatVolume = "Объем: " + random.nextInt(5) + " паллет";
        listItem.whatWeight = "Вес: " + (random.nextBoolean() ? 1 : 2) + " кг.";

        listItem.driverCarDescTitle = DRIVER_CAR[random.nextInt(DRIVER_CAR.length)];
        listItem.driverCarDescSubTitle = DRIVER_CAR_SPECS[random.nextInt(DRIVER_CAR_SPECS.length)];

        listItem.driverName = USER_NAMES[random.nextInt(USER_NAMES.length)];
        listItem.driverStatus = "";

        return listItem;
    }

    // Returns the given time shifted forward by a random number of days (0-29)
    private  long getTimeRandom(long startTime) {
        // clear() resets all fields, then setTime fills them from the instant, so the time of day
        // is kept. Calendar is lenient by default, so a day of year past the year's end rolls
        // over: day 360 plus 20 in a 365-day year becomes day 15 of the next year.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setTime(new Date(startTime));
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + new Random().nextInt(30));
        return calendar.getTime().getTime();
    }

}
