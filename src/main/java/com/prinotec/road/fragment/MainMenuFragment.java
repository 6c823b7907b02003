/*
 * Builds the navigation menu shown in the host MainActivity's sliding pane: a header button that
 * opens the dashboard, and a list of entries, each identified by a string tag. onCreateView
 * inflates the layout, wires the header listener and the list adapter, then calls fillMenuList to
 * add the entries. Taps are acted on only while the sliding pane is open; the tapped entry's tag
 * picks the fragment handed to MainActivity through switchFragment, or starts logout. The header
 * highlight (mHeaderSelector) is shown for the dashboard and hidden when a list entry is chosen,
 * while setSelectedItem marks the list entry whose tag matches and clears every other selection.
 */
package com.prinotec.road.fragment;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.adapter.MainMenuListAdapter;
import com.prinotec.road.fragment.company.MainCompaniesFragment;
import com.prinotec.road.fragment.map.MainMapFragment;
import com.prinotec.road.fragment.order.MainOrdersFragment;
import com.prinotec.road.fragment.profile.MainUserProfileFragment;
import com.prinotec.road.listeners.OnListItemButtonClickListener;

import java.util.ArrayList;

public class MainMenuFragment extends BaseFragment {

    public static final String TAG = "MainMenuFragment";


    /**
     * Holds the menu entries; setSelectedItem edits the adapter's data list in place and then
     * refreshes it.
     */
    private MainMenuListAdapter mListAdapter;

    private ListView mList;
    /**
     * Highlight behind the header button; while visible, the dashboard appears as the current
     * choice. It starts visible, is shown by a header tap, and is hidden by list taps and by every
     * call to setSelectedItem.
     */
    private FrameLayout mHeaderSelector;


    // === Click Listeners ===

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.header_btn:
                    // Taps that arrive while the sliding pane is not open are ignored, so nothing
                    // changes when the menu is not in view.
                    if (getMainActivity().getSlidingPaneLayout().isOpen()) {
                        switchFragment(MainDashboardFragment.newInstance(), "MainDashboardFragment");

                        // make highlight color
                        mHeaderSelector.setVisibility(View.VISIBLE);
                    }
                    break;

            }
        }
    };


    /**
     * Routes taps on a list entry's button by the entry's tag. The tags compared here must match
     * the ones assigned in fillMenuList, and a tag with no branch does nothing.
     */
    private OnListItemButtonClickListener onListItemButtonClickListener = new OnListItemButtonClickListener() {
        @Override
        public void onListItemButtonClick(BaseAdapter adapter, int itemPosition, Object itemObject, View button, int buttonId) {
            switch (button.getId()) {

                case R.id.item_btn:
                    if (getMainActivity().getSlidingPaneLayout().isOpen()) {
                        // The cast relies on the adapter passing the tapped
                        // MainMenuListAdapter.ListItem as itemObject.
                        MainMenuListAdapter.ListItem itemObj = (MainMenuListAdapter.ListItem) itemObject;
                        String tag = itemObj.tag;

                        if (tag.equals("MainCompaniesFragment")) {
                            switchFragment(MainCompaniesFragment.newInstance(), tag);
                            // Clear selection
                            mHeaderSelector.setVisibility(View.GONE);

                        } else if (tag.equals("MainOrdersFragment")) {
                            switchFragment(MainOrdersFragment.newInstance(), tag);
                            // Clear selection
                            mHeaderSelector.setVisibility(View.GONE);

                        } else if (tag.equals("MainMapFragment")) {
                            // This branch can only be reached when the map entry exists, which
                            // depends on the API level check in fillMenuList.
                            switchFragment(MainMapFragment.newInstance(), "MainMapFragment");
                            // Clear selection
                            mHeaderSelector.setVisibility(View.GONE);

                        } else if (tag.equals("MainUserProfileFragment")) {
                            switchFragment(MainUserProfileFragment.newInstance(), tag);
                            // Clear selection
                            mHeaderSelector.setVisibility(View.GONE);

                        } else if (tag.equals("MainSettingsFragment")) {
                            switchFragment(MainSettingsFragment.newInstance(), tag);
                            // Clear selection
                            mHeaderSelector.setVisibility(View.GONE);

                        } else if (tag.equals("MainGalleryFragment")) {
                            switchFragment(MainGalleryFragment.newInstance(), tag);
                            // Clear selection
                            mHeaderSelector.setVisibility(View.GONE);

                        } else if (tag.equals(MainMessagesFragment.TAG)) {
                            switchFragment(MainMessagesFragment.newInstance(), tag);
                            // Clear selection
                            mHeaderSelector.setVisibility(View.GONE);

                        } else if (tag.equals("LOGOUT")) {
                            // Logout neither switches content nor changes the header highlight.
                            getMainActivity().startUserLogout();
                        }
                    }
                    break;

            }
        }
    };


    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment MainMenuFragment.
     */
    public static MainMenuFragment newInstance() {
        MainMenuFragment fragment = new MainMenuFragment();

        return fragment;
    }

    /**
     * Android re-creates fragments through this no-argument constructor, so it must stay public
     * and take no parameters; instances are made through newInstance.
     */
    public MainMenuFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment__main_menu, container, false);

        // apply padding top according with sys bar height
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// On KitKat and later, the content is pushed down by the status bar height reported by
			// the action bar helper, so the header is not drawn underneath the status bar.
			root.setPadding(0, getActionBarHybrid().getStatusHeight(), 0, 0);
		}

        // Header text
        final TextView headerText = (TextView) root.findViewById(R.id.header_text);
        headerText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf"));
        // The app name is upper-cased with the default locale before it is shown.
        headerText.setText(getString(R.string.app__name).toUpperCase());

        // Header button
        Button headerBtn = (Button) root.findViewById(R.id.header_btn);
        headerBtn.setOnClickListener(onClickListener);

        mHeaderSelector = (FrameLayout) root.findViewById(R.id.selector_container);
        // Visible from the start, so the dashboard appears as the selected item when the menu is
        // first built.
        mHeaderSelector.setVisibility(View.VISIBLE);


        // The adapter starts with an empty list and is attached to the ListView before
        // fillMenuList adds entries to it.
        mListAdapter = new MainMenuListAdapter(getActivity(), R.layout.listitem__main_menu, new ArrayList<MainMenuListAdapter.ListItem>());
        mListAdapter.setOnListItemButtonClickListener(onListItemButtonClickListener);

        mList = (ListView) root.findViewById(R.id.list);
        mList.setAdapter(mListAdapter);

        fillMenuList();

        return root;
    }

    /**
     * The order of the add calls is the order of the menu. titleTop is set only on the companies
     * entry and the profile entry, using the strings for the system and account titles. Each entry
     * starts unselected and has one icon for the normal state and one for the selected state.
     */
    private void fillMenuList() {

        // ===== 1 =====
        MainMenuListAdapter.ListItem listItem;

        listItem = new MainMenuListAdapter.ListItem();
        listItem.tag = "MainCompaniesFragment";
        listItem.selected = false;
        listItem.title = getString(R.string.main_dashboard__companies_item__title);
        listItem.iconResId = R.drawable.ic__menu_company_dark;
        listItem.iconResIdSelected = R.drawable.ic__menu_company_white;
        listItem.titleTop = getString(R.string.main_menu__system__title);
        mListAdapter.add(listItem);

        // ===== 2 =====
        listItem = new MainMenuListAdapter.ListItem();
        listItem.tag = "MainOrdersFragment";
        listItem.selected = false;
        listItem.title = getString(R.string.main_dashboard__order_item__title);
        listItem.iconResId = R.drawable.ic__menu_clipboard_dark;
        listItem.iconResIdSelected = R.drawable.ic__menu_clipboard_white;
        mListAdapter.add(listItem);

        // ===== 3 =====
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            listItem = new MainMenuListAdapter.ListItem();
            listItem.tag = "MainMapFragment";
            listItem.selected = false;
            listItem.title = getString(R.string.main_dashboard__map_item__title);
            listItem.iconResId = R.drawable.ic__menu_map_pin_dark;
            listItem.iconResIdSelected = R.drawable.ic__menu_map_pin_white;
            mListAdapter.add(listItem);
        }

        // ===== 4 =====
        listItem = new MainMenuListAdapter.ListItem();
        listItem.tag = MainMessagesFragment.TAG;
        listItem.selected = false;
        listItem.title = getString(R.string.main_dashboard__messages_item__title);
        listItem.iconResId = R.drawable.ic__menu_chat_dark;
        listItem.iconResIdSelected = R.drawable.ic__menu_chat_white;
        mListAdapter.add(listItem);

        // ===== 5 =====
        listItem = new MainMenuListAdapter.ListItem();
        listItem.tag = "MainGalleryFragment";
        listItem.selected = false;
        listItem.title = getString(R.string.main_dashboard__photo_item__title);
        listItem.iconResId = R.drawable.ic__menu_camera_dark;
        listItem.iconResIdSelected = R.drawable.ic__menu_camera_white;
        mListAdapter.add(listItem);

        // ===== 6 =====
        listItem = new MainMenuListAdapter.ListItem();
        listItem.tag = "MainUserProfileFragment";
        listItem.selected = false;
        listItem.title = getString(R.string.main_dashboard__account_item__title);
        listItem.iconResId = R.drawable.ic__menu_person_dark;
        listItem.iconResIdSelected = R.drawable.ic__menu_person_white;
        listItem.titleTop = getString(R.string.main_menu__account__title);
        mListAdapter.add(listItem);

        // ----- 7 -----
        listItem = new MainMenuListAdapter.ListItem();
        listItem.tag = "MainSettingsFragment";
        listItem.selected = false;
        listItem.title = getString(R.string.main_dashboard__settings_item__title);
        listItem.iconResId = R.drawable.ic__menu_gear_dark;
        listItem.iconResIdSelected = R.drawable.ic__menu_gear_white;
        mListAdapter.add(listItem);

        // ----- 8 -----
        listItem = new MainMenuListAdapter.ListItem();
        listItem.tag = "LOGOUT";
        listItem.selected = false;
        listItem.title = getString(R.string.main_dashboard__logout_item__title);
        listItem.iconResId = R.drawable.ic__menu_logout_dark;
        listItem.iconResIdSelected = R.drawable.ic__menu_logout_white;
        mListAdapter.add(listItem);
    }

    /**
     * Does nothing if the fragment is detached or the host is not a MainActivity. An empty or null
     * tag uses the one-argument switchContent; otherwise the tag is passed along.
     */
    private void switchFragment(BaseFragment content, String tag) {
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof MainActivity) {
            MainActivity fca = (MainActivity) getActivity();
            if (TextUtils.isEmpty(tag))
                fca.switchContent(content);
            else
                fca.switchContent(content, tag);
        }
    }


    /**
     * Walks every entry and sets its selected flag from the tag. A null or empty tag clears every
     * selection, and "MainDashboardFragment" also clears them because no entry carries that tag.
     * For any other tag, the matching entry is selected and all others are cleared. For example,
     * with companies selected and tag "MainOrdersFragment", companies falls into the last branch
     * and is cleared, and orders falls into the third branch and is selected. Entries that already
     * have the right state are left alone.
     */
    public void setSelectedItem(String tag) {
        L.d("MainMenuFragment setSelectedItem() tag: " + tag);
        ArrayList<MainMenuListAdapter.ListItem> listItems = mListAdapter.getData();
        for (int i = 0; i < listItems.size(); i++) {
            MainMenuListAdapter.ListItem li = listItems.get(i);
            if (TextUtils.isEmpty(tag)) {
                // no tag: only deselect
                if (li.selected) {
                    li.selected = false;
                    // Removing and re-inserting at the same index puts the same object back in the
                    // same place, so the list keeps its order and size while the loop index stays
                    // valid.
                    mListAdapter.getData().remove(i);
                    mListAdapter.getData().add(i, li);
                }

            } else if (tag.equals("MainDashboardFragment") && li.selected) {
                li.selected = false;
                mListAdapter.getData().remove(i);
                mListAdapter.getData().add(i, li);

            } else if (tag.equals(li.tag) && !li.selected) {
                li.selected = true;
                mListAdapter.getData().remove(i);
                mListAdapter.getData().add(i, li);

            } else if (!tag.equals(li.tag) && li.selected) {
                li.selected = false;
                mListAdapter.getData().remove(i);
                mListAdapter.getData().add(i, li);
            }
        }
        // The header highlight is hidden whatever the tag is, including "MainDashboardFragment".
        mHeaderSelector.setVisibility(View.GONE);
        // Redraws the list so the changed selected flags show up with their selected icons.
        mListAdapter.notifyDataSetChanged();
    }


    // === Helpers ===

    private MainActivity getMainActivity() {
        // Casts the host activity; both click handlers use it to reach the sliding pane, and the
        // list handler also uses it for logout.
        return ((MainActivity) getActivity());
    }

}
