/*
 * Shows every company returned by the SDK's company list call, with pull-to-refresh through the
 * action bar and a local text search over the loaded results. The full result of the last load is
 * kept in mCompaniesListItems, and the adapter holds what is on screen: either all of those items
 * or the current search matches, sharing the same ListItem objects. Search mode is inferred from
 * the selector button being hidden; while it is on, a Handler polls the search field every
 * UPDATE_DELAYED ms and filters locally. Tapping the action button on an untrusted row sends an
 * offer request, and on success the company id is added to the parent fragment's trusted list and
 * the row's status is changed. The parent fragment also holds a flag that asks this fragment to
 * reload when it is shown again.
 */
package com.prinotec.road.fragment.company;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.s2b.roadsdk.RoadSdk;
import com.s2b.roadsdk.hendlers.JsonRpcArrayResponseHandler;
import com.s2b.roadsdk.hendlers.JsonRpcObjectResponseHandler;
import com.s2b.roadsdk.model.Company;
import com.s2b.roadsdk.model.JsonRpcArrayMessage;
import com.s2b.roadsdk.model.JsonRpcObjectMessage;
import com.prinotec.road.ErrorList;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.adapter.MainCompanyListAdapter;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.listeners.OnListItemButtonClickListener;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.NetworkUtils;
import com.prinotec.road.view.ABHListView;
import com.prinotec.road.view.ActionBarHybrid;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainCompaniesListAllFragment extends BaseFragment {
    public static final String TAG = "MainCompaniesListAllFragment";

    /**
     * Delay in milliseconds between two runs of the search-text polling loop, passed to
     * postDelayed.
     */
    public static final int UPDATE_DELAYED = 1000;

    /**
     * Hidden until a successful load ends with an empty adapter; its retry button reloads only
     * when a connection is present.
     */
    private LinearLayout mEmptyStubContainer;

    private ABHListView mList;
    private MainCompanyListAdapter mListAdapter;

    private EditText mSearchPanelEdt;
    private Button mSearchPanelSelectorBtn;
    private ImageButton mSearchPanelIconBtn;
    private ImageButton mSearchPanelEdtClearBtn;

    /**
     * Master copy of the last loaded list; the adapter is refilled from it when search mode ends,
     * so it must not be filtered.
     */
    private ArrayList<MainCompanyListAdapter.ListItem> mCompaniesListItems;

    /**
     * Created in onCreateView on the main thread, so textHandlerRunnable and every search it
     * starts run on the UI thread.
     */
    private Handler mTextHandler;
    /**
     * Checked inside the runnable, so a run that was already dispatched when stopTextHandler was
     * called still stops the loop.
     */
    private boolean isTextHandlerRun;
    /**
     * Last normalized query that was searched or judged too short; lets the polling loop skip
     * filtering again while the text is unchanged.
     */
    private String lastText;

    public static MainCompaniesListAllFragment newInstance() {
        MainCompaniesListAllFragment fragment = new MainCompaniesListAllFragment();
        return fragment;
    }

    public MainCompaniesListAllFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__main_companies_all, container, false);

        mTextHandler = new Handler();
        mCompaniesListItems = new ArrayList<>();

        mEmptyStubContainer = (LinearLayout) view.findViewById(R.id.empty_list_container);
        mEmptyStubContainer.setVisibility(View.GONE);
        Button repBtn = (Button) view.findViewById(R.id.empty_list_btn);
        repBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isConnected(getActivity())) {
                    startCompanyList();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Starts with an empty list; onSuccess of the company list call fills it.
        mListAdapter = new MainCompanyListAdapter(getActivity(), R.layout.listitem__main_companies_list, new ArrayList<MainCompanyListAdapter.ListItem>());
        mListAdapter.setOnListItemButtonClickListener(onListItemButtonClickListener);

        mList = (ABHListView) view.findViewById(R.id.list);
        // Header order puts the action bar's list header above the search panel; getHeaderView
        // also assigns the search panel fields that startCompanyList's onStart uses later.
        mList.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.abh__list_header, null));
        mList.addHeaderView(getHeaderView());
        mList.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.layout__main_companies_all_footer, null));
        mList.setAdapter(mListAdapter);

        // Must follow the assignment of mList, because the list is handed to the action bar here.
        setupActionBar();

        startCompanyList();

        return view;
    }

    @Override
    public void onContentShown() {
        super.onContentShown();

        setupActionBar();

        // One-shot request from the parent fragment: the flag is cleared once the reload has been
        // started.
        if (getMainFragment().getUpdateAllListFragment()) {
            startCompanyList();
            getMainFragment().setUpdateAllListFragment(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        // While search mode is on, back leaves search mode instead of reaching the superclass, and
        // false is returned.
        if (isSearchResultVisible()) {
            setSearchResultVisible(false, true);
        } else {
            handled = super.onBackPressed();
        }
        return handled;
    }

    @Override
    public void onPause() {
        // Polling is paused with the fragment and restarted on resume, but only when search mode
        // is on; the restart re-reads the field at once.
        if(isSearchResultVisible()) {
            stopTextHandler();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if(isSearchResultVisible()) {
            startTextHandler();
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setupActionBar() {
        ActionBarHybrid abh = getActionBarHybrid();
        abh.setLoading(false);
        abh.setLoadingTitle(getString(R.string.slide_to_start_update));
        abh.setAbhListView(mList);
        abh.setOnLoadingStateListener(new ActionBarHybrid.OnLoadingStateListener() {
            @Override
            public void onLoadingStateChange(TextView title, boolean isLoading) {
                // When loading is turned on without a connection, it is switched straight back off
                // and no request is sent; otherwise the whole list is reloaded.
                if (isLoading) {
                    if(!NetworkUtils.isConnected(getActivity())) {
                        Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        getActionBarHybrid().setLoading(false);
                    } else {
                        title.setText(getString(R.string.updating_vs_dots));
                        startCompanyList();
                    }
                } else {
                    title.setText(getString(R.string.slide_to_start_update));
                }
            }
        });
    }

    private View getHeaderView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout__main_companies_serarch_panel, null);
        // On tablets the search container is given a fixed width taken from a dimension resource
        // instead of its layout width.
        if (DeviceUtils.isTabletDevice(getActivity())) {
            int tabletWidth = getResources().getDimensionPixelSize(R.dimen.main_location_selector__content_width);
            RelativeLayout searchCont = (RelativeLayout) view.findViewById(R.id.search_panel__container);
            ViewGroup.LayoutParams searchLayoutParams = searchCont.getLayoutParams();
            searchLayoutParams.width = tabletWidth;
            searchCont.setLayoutParams(searchLayoutParams);
        }
        mSearchPanelSelectorBtn = (Button) view.findViewById(R.id.search_panel__selector_btn);
        mSearchPanelSelectorBtn.setOnClickListener(onClickListener);

        mSearchPanelIconBtn = (ImageButton) view.findViewById(R.id.search_panel__action_btn);

        mSearchPanelEdt = (EditText) view.findViewById(R.id.search_panel__edt);
        mSearchPanelEdt.addTextChangedListener(searchTextWatcher);

        mSearchPanelEdtClearBtn = (ImageButton) view.findViewById(R.id.search_panel__edt_clear_btn);
        mSearchPanelEdtClearBtn.setOnClickListener(onClickListener);
        // Starts hidden; searchTextWatcher shows it once the field holds text.
        mSearchPanelEdtClearBtn.setVisibility(View.GONE);

        return view;
    }

    /**
     * Search mode has no field of its own; only setSearchResultVisible changes this button's
     * visibility, so the two stay in step.
     */
    private boolean isSearchResultVisible() {
        return mSearchPanelSelectorBtn.getVisibility() == View.GONE;
    }

    private void setSearchResultVisible(boolean visible, boolean animate) {
        // Each branch runs only on a real change of mode, so asking for the current mode does
        // nothing.
        if (visible && !isSearchResultVisible()) {

            startTextHandler();
            mSearchPanelSelectorBtn.setVisibility(View.GONE);

            DeviceUtils.showKeyboard(getActivity(), mSearchPanelEdt);
            mSearchPanelIconBtn.setImageResource(R.drawable.drawer_back_red);
            // The icon button acts as a back control only in search mode; its listener is removed
            // again on exit.
            mSearchPanelIconBtn.setOnClickListener(onClickListener);

        } else if (!visible && isSearchResultVisible()) {

            stopTextHandler();
            // Reset so that reopening search with the same text is filtered again rather than
            // treated as unchanged.
            lastText = null;
            mSearchPanelSelectorBtn.setVisibility(View.VISIBLE);

            DeviceUtils.hideKeyboard(getActivity(), mSearchPanelEdt);
            mSearchPanelEdt.clearFocus();
            mSearchPanelIconBtn.setImageResource(R.drawable.ic_search_red);
            mSearchPanelIconBtn.setOnClickListener(null);

            // Matches are a subsequence of the master list in its order, so an equal size means
            // the same items are already shown; otherwise the full list is copied back.
            if(mListAdapter.getData().size() != mCompaniesListItems.size()) {
                mListAdapter.clear();
                for (int i = 0; i < mCompaniesListItems.size(); i++) {
                    mListAdapter.getData().add(mCompaniesListItems.get(i));
                }
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each call normalizes the field's text, updates the displayed list if needed, then schedules
     * itself again, forming a loop that lasts until stopTextHandler.
     */
    private void startTextHandler() {
        isTextHandlerRun = true;

        String text = mSearchPanelEdt.getText().toString();
        if(!TextUtils.isEmpty(text)) {
            // Each run of characters that are neither letters nor digits becomes one space, e.g.
            // "acme,,-ltd" becomes "acme ltd".
            text = text.replaceAll("[^\\p{L}\\p{N}]+", " ");
        }
        boolean  sameText = false;
        // Only two equal non-empty texts count as the same; an empty text is always handled below.
        if(!TextUtils.isEmpty(lastText)
                && !TextUtils.isEmpty(text)
                && lastText.equals(text)) {
            sameText = true;
        }

        L.d(TAG + " startTextHandler() text: " + text);
        L.d(TAG + " startTextHandler() lastText: " + lastText);

        // An empty query clears the displayed list instead of showing every company.
        if (TextUtils.isEmpty(text)) {
            if (!mListAdapter.isEmpty()) {
                mListAdapter.clear();
            }
            lastText = null;
        } else if (text.trim().length() < 3) {
            if (!mListAdapter.isEmpty()) {
                mListAdapter.clear();
            }
            lastText = text;
        } else if (!sameText && NetworkUtils.isConnected(getActivity())) {
            lastText = text;
            startSearch(text);
        }

        // Removing first keeps at most one pending run, even though this method is called from the
        // runnable, onResume and on entering search mode.
        mTextHandler.removeCallbacks(textHandlerRunnable);
        mTextHandler.postDelayed(textHandlerRunnable, UPDATE_DELAYED);
    }

    private void stopTextHandler() {
        isTextHandlerRun = false;
        mTextHandler.removeCallbacks(textHandlerRunnable);
    }

    private Runnable textHandlerRunnable = new Runnable() {
        @Override
        public void run() {
            // isAdded ends the loop once the fragment is no longer attached to its activity.
            if (isTextHandlerRun && isAdded()) {
                startTextHandler();
            }
        }
    };

    /**
     * Filtering is done in memory over mCompaniesListItems; no request is sent.
     */
    private void startSearch(String text) {
        ArrayList<Integer> matchesItemPos = new ArrayList<>();

        L.d(TAG + " startSearch() text: " + text);
        String[] words = getWordsFromText(text);
        for(int i = 0; i < words.length; i++) {
            L.d(TAG + " startSearch() words[]: " + words[i]);
        }

        // a company matches when its name and address contain every word
        for (int i = 0; i < mCompaniesListItems.size(); i++) {
            MainCompanyListAdapter.ListItem cItem = mCompaniesListItems.get(i);
            boolean hasWord = true;

            // Both sides are lowercased, so matching ignores case: the words "acme" and "berlin"
            // match a company named "ACME Ltd" at an address containing "Berlin".
            String cItemTxt = cItem.company.name + " " + cItem.company.address.addressText();
            cItemTxt = cItemTxt.toLowerCase();

            for (String w : words) {
                // The loop keeps going after a miss; the result is the same, as one miss already
                // rejects the company.
                if (!cItemTxt.contains(w.toLowerCase())) {
                    hasWord = false;
                }
            }

            if (hasWord) {
                matchesItemPos.add(i);
            }
        }

        // add matching items to the adapter
        mListAdapter.clear();
        // Matches are added in master-list order, which setSearchResultVisible relies on when it
        // compares sizes.
        if (matchesItemPos.size() > 0) {
            for (int pos : matchesItemPos) {
                MainCompanyListAdapter.ListItem item = mCompaniesListItems.get(pos);
                mListAdapter.getData().add(item);
            }
            mListAdapter.notifyDataSetChanged();
        }
    }

    private String[] getWordsFromText(String text) {
        // A leading space left by the normalization in startTextHandler gives an empty first
        // element, e.g. " acme" splits into "" and "acme".
        String[] words = text.split("\\s+");
        for (int i = 0; i < words.length; i++) {
            // Every character that is neither a letter nor a digit in any script is removed from
            // each word. A word that ends up empty is contained in any string and rejects nothing.
            words[i] = words[i].replaceAll("[^\\p{L}\\p{N}]", "");
        }
        return words;
    }

    /**
     * SDK API CALLS
     */
    private void startCompanyList() {
        // Every callback checks isAdded, because the response can arrive after the fragment has
        // left its activity.
        RoadSdk.getInstance().getCompanyListAll(new JsonRpcArrayResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (isAdded()) {
                    getActionBarHybrid().setLoadingTitle(getString(R.string.updating_vs_dots));
                    getActionBarHybrid().setLoading(true);

                    // A reload ends any search: the query is emptied, the clear button hidden and
                    // search mode left, so the new list is not shown through an old filter.
                    mSearchPanelEdt.setText("");
                    mSearchPanelEdtClearBtn.setVisibility(View.GONE);
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                    mSearchPanelEdtClearBtn.startAnimation(anim);

                    setSearchResultVisible(false, true);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (isAdded()) {
                    getActionBarHybrid().setLoading(false);
                }
            }

            @Override
            public void onSuccess(String action, JsonRpcArrayMessage response) {
                if (isAdded()) {
                    L.d(TAG + " onSuccess()");
                    // Both lists are emptied before parsing, so the previous result is gone even
                    // if parsing fails below.
                    mListAdapter.clear();
                    mCompaniesListItems.clear();

                    // List of trusted company ids owned by the parent fragment;
                    // startCreateOfferToCompany adds to this same list, so a later reload marks
                    // those companies trusted.
                    ArrayList<String> trustedIdsArr = getMainFragment().getTrustedCompaniesIds();

                    JSONArray respJson = response.getResult();
                    try {
                        for (int i = 0; i < respJson.length(); i++) {
                            JSONObject item = respJson.getJSONObject(i);

                            final Company company = Company.parse(item);

                            L.d(TAG + " company.id: " + company.id);
                            L.d(TAG + " company.name: " + company.name);
                            L.d(TAG + " company.address.addressText " + company.address.addressText());
                            L.d(TAG + " ------------------------------------------------------");

                            MainCompanyListAdapter.ListItem listItem = new MainCompanyListAdapter.ListItem();

                            // 102 if the company is already trusted, 101 otherwise
                            boolean isTrusted = false;
                            // Linear scan over the trusted ids for each company; no break, so
                            // duplicates in the id list change nothing.
                            if (trustedIdsArr.size() != 0) {
                                for (String id : trustedIdsArr) {
                                    if (company.id.equals(id)) {
                                        isTrusted = true;
                                    }
                                }
                            }
                            if (!isTrusted) {
                                listItem.status = 101;
                            } else {
                                listItem.status = 102;
                            }

                            listItem.company = company;

                            // The same ListItem object goes into both lists, so a status change
                            // made through the adapter is also seen in the master list.
                            mCompaniesListItems.add(listItem);
                            mListAdapter.add(listItem);
                        }
                    } catch (Exception ex) {
                        // Items parsed before the failing entry stay in both lists, and the
                        // empty-stub check below still runs.
                        ex.printStackTrace();
                        AppUtils.showErrorMessage(getActivity(), 2000);
                    }

                    // The stub appears only when nothing at all reached the adapter.
                    if (mListAdapter.getData().size() != 0) {
                        mEmptyStubContainer.setVisibility(View.GONE);
                    } else {
                        mEmptyStubContainer.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(String action, JsonRpcArrayMessage response, Throwable throwable) {
                if (isAdded()) {
                    // The server's error message is shown and its code passed to ErrorList; the
                    // lists keep whatever they held before, and onFinish still turns loading off.
                    Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();

                    int errorCode = response.getErrorCode();
                    ErrorList.getErrorList(errorCode, getContext());
                }
            }
        });
    }

    /**
     * Asks the server to create an offer to one company and, on success, marks that company
     * trusted both in the parent fragment and in this list.
     */
    private void startCreateOfferToCompany(final String companyId) {
        RoadSdk.getInstance().createOfferToCompany(companyId, new JsonRpcObjectResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (isAdded()) {
                    getActionBarHybrid().setLoadingTitle(getString(R.string.updating_vs_dots));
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
            public void onSuccess(String action, JsonRpcObjectMessage response) {
                if(isAdded()) {
                    boolean valid = false;

                    try {
                        // optBoolean yields false when the key is missing, and an exception while
                        // reading also leaves valid false, so both end in the error toast.
                        valid = response.getResult().optBoolean("createOfferToCompany");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if(valid) {
                        ArrayList<String> trustedIdsArr = getMainFragment().getTrustedCompaniesIds();
                        // The parent's list is changed in place, and the flag asks the
                        // trusted-companies list to reload.
                        trustedIdsArr.add(companyId);

                        getMainFragment().setUpdateTrustedListFragment(true);

                        // Only rows currently in the adapter are scanned; since the items are
                        // shared, changing the status here also changes the master entry.
                        ArrayList<MainCompanyListAdapter.ListItem> dataArr = mListAdapter.getData();
                        for (int i = 0; i < dataArr.size(); i++) {
                            MainCompanyListAdapter.ListItem listItem = dataArr.get(i);
                            if(listItem.company.id.equals(companyId)) {
                                listItem.status = 102;

                                // indexOf compares by equals on the item itself; the entry is put
                                // back at the index it came from, leaving the master list's order
                                // unchanged.
                                int allIndex = mCompaniesListItems.indexOf(listItem);
                                if (allIndex >= 0) {
                                    mCompaniesListItems.remove(allIndex);
                                    mCompaniesListItems.add(allIndex, listItem);
                                }

                                // The row is removed and re-inserted at the same position, then
                                // the adapter is notified so the new status is drawn.
                                mListAdapter.getData().remove(i);
                                mListAdapter.getData().add(i, listItem);
                                mListAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        Toast.makeText(getActivity()
                                , getString(R.string.main_companies__all_list__action__create_offer_error_msg)
                                , Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {
                if (isAdded()) {
                    Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();

                    int errorCode = response.getErrorCode();
                    ErrorList.getErrorList(errorCode, getContext());
                }
            }
        });
    }

    /**
     * LISTENERS
     */
    private OnListItemButtonClickListener onListItemButtonClickListener = new OnListItemButtonClickListener() {
        @Override
        public void onListItemButtonClick(BaseAdapter adapter, int itemPosition, Object item, View btnView, int btnId) {
            L.d(TAG + " onListItemButtonClick() itemPosition: " + itemPosition);

            MainCompanyListAdapter.ListItem listItem = (MainCompanyListAdapter.ListItem) item;
            L.d(TAG + " onListItemButtonClick() listItem.company.id: " + listItem.company.id);
            L.d(TAG + " onListItemButtonClick() listItem.company.name: " + listItem.company.name);

            switch (btnId) {
                case R.id.company_action_btn_1:
                    // Only the first action button on a row with status 101 sends an offer; other
                    // statuses and buttons do nothing.
                    if (listItem.status == 101) {
                        if (NetworkUtils.isConnected(getActivity())) {
                            startCreateOfferToCompany(listItem.company.id);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        }
                    }
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                // This button has a listener only in search mode, so this case leaves search mode
                // after clearing the field, which restores the full list.
                case R.id.search_panel__action_btn:
                    mSearchPanelEdt.setText("");
                    mSearchPanelEdtClearBtn.setVisibility(View.GONE);
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                    mSearchPanelEdtClearBtn.startAnimation(anim);
                    setSearchResultVisible(false, true);
                    break;
                // Clears the field but stays in search mode; the next polling tick sees empty text
                // and clears the displayed list.
                case R.id.search_panel__edt_clear_btn:
                    mSearchPanelEdt.setText("");
                    mSearchPanelEdtClearBtn.setVisibility(View.GONE);
                    anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                    mSearchPanelEdtClearBtn.startAnimation(anim);
                    break;
                // The selector button is the entry into search mode; setSearchResultVisible hides
                // it.
                case R.id.search_panel__selector_btn:
                    setSearchResultVisible(true, true);
                    break;
            }
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // The clear button changes only when its visibility must flip, so each fade animation
        // plays once per change between empty and non-empty text.
        public void afterTextChanged(Editable editable) {
            String text = mSearchPanelEdt.getText().toString();
            if (!TextUtils.isEmpty(text)
                    && mSearchPanelEdtClearBtn.getVisibility() != View.VISIBLE) {
                mSearchPanelEdtClearBtn.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                mSearchPanelEdtClearBtn.startAnimation(anim);
            } else if (TextUtils.isEmpty(text)
                    && mSearchPanelEdtClearBtn.getVisibility() != View.GONE) {
                mSearchPanelEdtClearBtn.setVisibility(View.GONE);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                mSearchPanelEdtClearBtn.startAnimation(anim);
            }
        }
    };

    /**
     * GETTERS/SETTERS
     */
    private MainCompaniesFragment getMainFragment() {
        // Throws ClassCastException unless the host is a MainActivity whose current content is a
        // MainCompaniesFragment.
        return (MainCompaniesFragment) ((MainActivity) getActivity()).getContent();
    }
}
