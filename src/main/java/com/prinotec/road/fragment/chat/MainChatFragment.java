/*
 * Shows the list of chat conversations, adds a generated chat entry when the floating button is
 * pressed, and opens the messenger screen when an entry's message button is tapped. onCreateView
 * builds the adapter and list, and both click listeners feed back into that adapter. addNewChat
 * fills a ListItem with random test data and a current-time date string, adds it, then re-sorts
 * the adapter's backing list so the newest chat comes first. SortByDateComparator parses those
 * date strings as longs, and sortList applies it in reverse order.
 */
package com.prinotec.road.fragment.chat;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.s2b.roadsdk.model.User;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.activity.MainChatMessengerActivity;
import com.prinotec.road.adapter.MainChatAdapter;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.listeners.OnListItemButtonClickListener;
import com.prinotec.road.utils.TestUtils;
import com.prinotec.road.view.ABHListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class MainChatFragment extends BaseFragment {

    public static final String TAG = "MainChatFragment";

    private ABHListView mList;
    private MainChatAdapter mListAdapter;
    private ImageButton mFloatingBtn;
    private LinearLayout mEmptyListContainer;

    public static MainChatFragment newInstance() {
        MainChatFragment fragment = new MainChatFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must provide floating_btn, empty_list_container, empty_list_btn and list,
        // because each is cast and used without a null check.
        View view = inflater.inflate(R.layout.fragment__main_chat, container, false);

        mFloatingBtn = (ImageButton) view.findViewById(R.id.floating_btn);
        mFloatingBtn.setOnClickListener(onClickListener);

        mEmptyListContainer = (LinearLayout) view.findViewById(R.id.empty_list_container);
        // It starts hidden and is made visible only after the list is set up further down, so the
        // empty-state view shows once the adapter is attached with no items.
        mEmptyListContainer.setVisibility(View.GONE);

        Button repBtn = (Button) view.findViewById(R.id.empty_list_btn);
        repBtn.setOnClickListener(onClickListener);

        mListAdapter = new MainChatAdapter(getActivity(), R.layout.listitem__chat_box, new ArrayList<MainChatAdapter.ListItem>());
        mListAdapter.setOnListItemButtonClickListener(onListItemButtonClickListener);

        mList = (ABHListView) view.findViewById(R.id.list);
        // Header and footer are added before setAdapter because older Android versions require
        // header and footer views to exist before an adapter is set.
        mList.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.abh__list_header, null));
        mList.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.layout__main_chats_list_footer, null));

        mList.setAdapter(mListAdapter);

        mEmptyListContainer.setVisibility(View.VISIBLE);

        return view;
    }


    /**
     * Builds one test chat entry and inserts it in date order. The empty-state container is hidden
     * after the first insert and never shown again here.
     */
    private void addNewChat() {
        MainChatAdapter.ListItem listItem = new MainChatAdapter.ListItem();

        Random random = new Random();
        // nextInt(99999) yields 0 to 99998, so the id is a decimal string such as "4821".
        listItem.chatId = "" + random.nextInt(99999);
        listItem.fromUser = TestUtils.getRandomUser();

        // Three equally likely message types: 0 gives random text with no icon (resource id 0), 1
        // gives a fixed label with the camera icon, and 2 gives a fixed label with the map-pin
        // icon.
        int randMsgType = random.nextInt(3);
        switch (randMsgType) {
            case 0:
                listItem.msgText = TestUtils.getRandomText();
                listItem.msgIconResId = 0;
                break;

            case 1:
                listItem.msgText = "Фото-сообщение";
                listItem.msgIconResId = R.drawable.ic__menu_camera_dark;
                break;

            case 2:
                listItem.msgText = "Местоположение";
                listItem.msgIconResId = R.drawable.ic__menu_map_pin_dark;
                break;

        }

        // The date is stored as epoch milliseconds in a string because SortByDateComparator parses
        // it back with Long.valueOf.
        listItem.date = "" + System.currentTimeMillis();

        mListAdapter.add(listItem);

        // The new item is appended by add and only reaches its place through this sort. Because
        // the sort is reversed, it usually lands first.
        sortList();

        if(mEmptyListContainer.getVisibility() != View.GONE) {
            mEmptyListContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Sorts the adapter's list in place, newest first. For dates "1000" and "2000" the comparator
     * returns -1, and reverseOrder flips that so "2000" comes first.
     */
    public void sortList() {
        Collections.sort(mListAdapter.getData(), Collections.reverseOrder(new SortByDateComparator()));
    }

    private void startMessenger(String chatId, User fromUser) {
        getActivity().startActivity(MainChatMessengerActivity.getIntent(getActivity(), chatId, fromUser));
    }

    ///////////////////////////////// listeners /////////////////////////////////////////////////

    private OnListItemButtonClickListener onListItemButtonClickListener = new OnListItemButtonClickListener() {
        @Override
        public void onListItemButtonClick(BaseAdapter adapter, int itemPosition, Object item, View btnView, int btnId) {
            MainChatAdapter.ListItem listItem = (MainChatAdapter.ListItem) item;
            // Only msg_btn is handled; other button ids from the row are ignored.
            switch (btnId) {
                case R.id.msg_btn:
                        L.d("MainChatFragment onListItemButtonClick listItem.fromUser: " + listItem.fromUser.username);
                        // Passes the row's chat id and sender so the messenger screen can show
                        // that conversation.
                        startMessenger(listItem.chatId, listItem.fromUser);
                    break;
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.floating_btn:
                    addNewChat();
                    break;

                // Shows the action-bar loading state for 400 ms and then clears it. No data is
                // reloaded.
                case R.id.empty_list_btn: {
                    getActionBarHybrid().setLoadingTitle(getString(R.string.updating_vs_dots));
                    getActionBarHybrid().setLoading(true);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The delayed task can run after the fragment has been detached, so
                            // the action bar is touched only while isAdded() is true.
                            if(isAdded()) {
                                getActionBarHybrid().setLoading(false);
                            }
                        }
                    }, 400);

                }
                    break;
            }
        }
    };

    ///////////////////////////////// SortByDateComparator /////////////////////////////////////////////////

    public static class SortByDateComparator implements Comparator<MainChatAdapter.ListItem> {
        @Override
        public int compare(MainChatAdapter.ListItem o1, MainChatAdapter.ListItem o2) {
            // Any parse failure, such as a null or non-numeric date, is caught and leaves 0, so
            // that pair compares as equal.
            int i = 0;
            try {
                long date1 = Long.valueOf(o1.date);
                long date2 = Long.valueOf(o2.date);
                // Returns 1 when o1 is later, -1 when earlier, and 0 when equal, giving ascending
                // date order before any reversal.
                if (date1 > date2) {
                    i = 1;
                } else if (date1 < date2) {
                    i = -1;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return i;
        }
    }


    private MainActivity getMainActivity() {
        return ((MainActivity) getActivity());
    }
}
