/*
 * Shows a pull-to-refresh list of companies in two sections: confirmed trusted companies (status
 * 201) and companies with a pending trust offer (status 202). Two JSON-RPC requests run one after
 * the other. startCompanyTrustedList clears the adapter and adds the confirmed entries, and on
 * success it calls startGetCompanyListOfferTo. That second call appends offers not already listed,
 * toggles the empty stub and reports every shown id to the parent MainCompaniesFragment. Flags and
 * ids on that parent link this list to the "all companies" list, and removing a pending offer runs
 * the whole chain again.
 */
package com.prinotec.road.fragment.company;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.prinotec.road.utils.NetworkUtils;
import com.prinotec.road.view.ABHListView;
import com.prinotec.road.view.ActionBarHybrid;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the hosting activity being a MainActivity whose content is a MainCompaniesFragment;
 * getMainFragment casts to both, so any other host throws ClassCastException.
 */
public class MainCompaniesListTrustedFragment extends BaseFragment {
    public static final String TAG = "MainCompaniesListTrustedFragment";

    //  ===============================================
    //  UI
    //  ===============================================

    private ABHListView mList;
    /**
     * Stays hidden until a completed second request finds the adapter empty.
     */
    private LinearLayout mEmptyStubContainer;

    //  Adapter
    private MainCompanyListAdapter mListAdapter;

    //  ===============================================
    //  Life cycle
    //  ===============================================

    public static MainCompaniesListTrustedFragment newInstance() {

        // No arguments bundle is set; the fragment gets its state from the parent fragment and the
        // RPC responses.
        MainCompaniesListTrustedFragment fragment = new MainCompaniesListTrustedFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__main_companies_all, container, false);

        mEmptyStubContainer = (LinearLayout) view.findViewById(R.id.empty_list_container);
        // Starts hidden so the stub does not flash before the first load; only
        // startGetCompanyListOfferTo shows it again.
        mEmptyStubContainer.setVisibility(View.GONE);

        Button repBtn = (Button) view.findViewById(R.id.empty_list_btn);
        repBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button on the empty stub reloads only when a connection is present;
                // otherwise it just shows a toast.
                if (NetworkUtils.isConnected(getActivity())) {
                    startCompanyTrustedList();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The adapter starts empty and is filled by the RPC callbacks, which clear and rebuild its
        // contents on every refresh.
        mListAdapter = new MainCompanyListAdapter(getActivity(), R.layout.listitem__main_companies_list, new ArrayList<MainCompanyListAdapter.ListItem>());
        mListAdapter.setOnListItemButtonClickListener(onListItemButtonClickListener);

        //  Initialize list view
        mList = (ABHListView) view.findViewById(R.id.list);
        // Header and footer are added before setAdapter, which ListView requires on older Android
        // versions; they also occupy list positions around the adapter rows.
        mList.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.abh__list_header, null));
        mList.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.layout__main_companies_all_footer, null));
        mList.setAdapter(mListAdapter);


        // The action bar listener is wired before the first load, so the loading state set in the
        // request's onStart reaches a bar already bound to this list.
        setupActionBar();
        startCompanyTrustedList();

        return view;
    }

    @Override
    public void onContentShown() {
        super.onContentShown();

        // Rebinding on each show points the action bar's pull gesture, list view and loading
        // listener back at this fragment.
        setupActionBar();

        // The parent sets this flag to request a reload. The flag is cleared right after the
        // request starts, so each request triggers one reload.
        if (getMainFragment().getUpdateTrustedListFragment()) {
            startCompanyTrustedList();
            getMainFragment().setUpdateTrustedListFragment(false);
        }
    }

    private void setupActionBar() {
        ActionBarHybrid abh = getActionBarHybrid();
        abh.setLoading(false);
        abh.setLoadingTitle(getString(R.string.slide_to_start_update));
        abh.setAbhListView(mList);
        abh.setOnLoadingStateListener(new ActionBarHybrid.OnLoadingStateListener() {
            @Override
            public void onLoadingStateChange(TextView title, boolean isLoading) {
                // isLoading true means the user pulled to refresh. When offline, loading is
                // switched back off and no request is sent.
                if (isLoading) {
                    if (!NetworkUtils.isConnected(getActivity())) {
                        Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        getActionBarHybrid().setLoading(false);
                        return;
                    }
                    title.setText(getString(R.string.updating_vs_dots));
                    startCompanyTrustedList();
                } else {
                    title.setText(getString(R.string.slide_to_start_update));
                }
            }
        });
    }


    //  ===============================================
    //  List Helpers
    //  ===============================================

    private OnListItemButtonClickListener onListItemButtonClickListener = new OnListItemButtonClickListener() {

        @Override
        public void onListItemButtonClick(BaseAdapter adapter, int itemPosition, Object item, View btnView, int btnId) {

            L.d("MainCompaniesListTrustedFragment " + "onListItemButtonClick()" + " itemPosition: " + itemPosition);

            // The cast assumes every adapter item is a ListItem, as both RPC callbacks add.
            MainCompanyListAdapter.ListItem listItem = (MainCompanyListAdapter.ListItem) item;

            L.d("MainCompaniesListTrustedFragment " + "onListItemButtonClick()" + " listItem.company.id: " + listItem.company.id);
            L.d("MainCompaniesListTrustedFragment " + "onListItemButtonClick()" + " listItem.company.name: " + listItem.company.name);

            switch (btnId) {
                case R.id.company_action_btn_1:
                    //  201: confirmed trusted company, 202: pending trust offer
                    if (listItem.status == 201) {

                    } else if (listItem.status == 202) {
                        if (NetworkUtils.isConnected(getActivity())) {

                            startRemoveOfferToCompany(listItem.company.id);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //  ===============================================
    //  RPC
    //  ===============================================

    /**
     * Querying for trusted companies list.
     */
    private void startCompanyTrustedList() {

        // First step of the two-request chain; the offer list is requested only from this call's
        // onSuccess.
        RoadSdk.getInstance().getCompanyListTrusted(new JsonRpcArrayResponseHandler() {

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

                // Loading is deliberately left on here because the offer request follows. It is
                // switched off by the second request's onFinish, or by onFailure below when the
                // chain stops.
                if (isAdded()) {
                }
            }

            @Override
            public void onSuccess(String action, JsonRpcArrayMessage response) {
                if (isAdded()) {
                    L.d("MainCompaniesListTrustedFragment " + "onSuccess()");

                    // Clearing first means each refresh rebuilds the list from scratch rather than
                    // appending to old rows.
                    mListAdapter.clear();

                    JSONArray respJson = response.getResult();
                    // If parsing throws partway through, the rows added so far stay, an error
                    // message is shown, and the offer request still runs below.
                    try {
                        for (int i = 0; i < respJson.length(); i++) {
                            JSONObject item = respJson.getJSONObject(i);
                            Company company = Company.parse(item);

                            L.d("MainCompaniesListTrustedFragment " + "company.id: " + company.id);
                            L.d("MainCompaniesListTrustedFragment " + "company.name: " + company.name);
                            L.d("MainCompaniesListTrustedFragment " + " company.address.addressText " + company.address.addressText());
                            L.d("MainCompaniesListTrustedFragment " + "------------------------------------------------------");

                            MainCompanyListAdapter.ListItem listItem = new MainCompanyListAdapter.ListItem();
                            // Only the first confirmed row carries the section heading. For
                            // example, with three trusted companies only index 0 gets the
                            // "confirmed" title.
                            if (i == 0) {
                                //  Add header title
                                listItem.headerTitle = getString(R.string.main_companies__trusted_list__title_confirmed);
                            }
                            listItem.status = 201;
                            listItem.company = company;
                            mListAdapter.add(listItem);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        AppUtils.showErrorMessage(getActivity(), 2000);
                    }

                    // Reached after success even if parsing failed above, so the offer section and
                    // empty-stub state are still refreshed.
                    startGetCompanyListOfferTo();

                }
            }

            @Override
            public void onFailure(String action, JsonRpcArrayMessage response, Throwable throwable) {
                if (isAdded()) {
                    // Loading must be switched off here because this request's onFinish leaves it
                    // on and the chain stops.
                    getActionBarHybrid().setLoading(false);
                    Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    ErrorList.getErrorList(response.getErrorCode(), getContext());
                }
            }
        });
    }

    /**
     * Querying for companies with pending trust offers.
     */
    private void startGetCompanyListOfferTo() {

        RoadSdk.getInstance().getCompanyListOfferTo(new JsonRpcArrayResponseHandler() {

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

                if (isAdded()) {
                    getActionBarHybrid().setLoading(false);
                }
            }

            @Override
            public void onSuccess(String action, JsonRpcArrayMessage response) {
                if (isAdded()) {
                    L.d("MainCompaniesListTrustedFragment " + "onSuccess()");

                    // Ids of the confirmed rows just added, used to skip offers for companies that
                    // are already trusted.
                    ArrayList<String> dataIsArr = new ArrayList<String>();
                    ArrayList<MainCompanyListAdapter.ListItem> dataArr = mListAdapter.getData();
                    for(MainCompanyListAdapter.ListItem itm : dataArr) {
                        dataIsArr.add(itm.company.id);
                    }


                    JSONArray respJson = response.getResult();
                    try {
                        boolean setHeaderTitle = false;
                        for (int i = 0; i < respJson.length(); i++) {
                            JSONObject item = respJson.getJSONObject(i);
                            Company company = Company.parse(item);

                            L.d("MainCompaniesListTrustedFragment " + "company.id: " + company.id);
                            L.d("MainCompaniesListTrustedFragment " + "company.name: " + company.name);
                            L.d("MainCompaniesListTrustedFragment " + " company.address.addressText " + company.address.addressText());
                            L.d("MainCompaniesListTrustedFragment " + "------------------------------------------------------");

                            boolean haveInTrusted = false;
                            // A company that is both trusted and offered is shown once, as
                            // confirmed. Example: trusted [A, B], offers [B, C] → only C is
                            // appended, with status 202.
                            if(dataIsArr.size() != 0){
                                for(String id : dataIsArr){
                                    if(company.id.equals(id)){
                                        haveInTrusted = true;
                                    }
                                }
                            }

                            if(!haveInTrusted){
                                MainCompanyListAdapter.ListItem listItem = new MainCompanyListAdapter.ListItem();
                                // The heading goes on the first appended offer, not on index 0,
                                // because index 0 may be skipped as a duplicate; in the example
                                // above C gets the "not confirmed" title.
                                if (!setHeaderTitle) {
                                    //  Add header title
                                    setHeaderTitle = true;
                                    listItem.headerTitle = getString(R.string.main_companies__trusted_list__title_not_confirmed);
                                }
                                listItem.status = 202;
                                listItem.company = company;
                                mListAdapter.add(listItem);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        AppUtils.showErrorMessage(getActivity(), 2000);
                    }

                    // Runs after both lists are merged, so the emptiness check covers confirmed
                    // and pending rows together.
                    if (mListAdapter.getData().size() != 0) {
                        mEmptyStubContainer.setVisibility(View.GONE);
                        // Checked before setTrustedCompaniesIds overwrites the parent's list: a
                        // change from zero known ids to some flags the all-companies list for a
                        // refresh.
                        if(getMainFragment().getTrustedCompaniesIds().size() == 0) {
                            getMainFragment().setUpdateAllListFragment(true);
                        }

                        // The ids handed to the parent include pending offers as well as confirmed
                        // companies.
                        ArrayList<String> idsArr = new ArrayList<String>();
                        ArrayList<MainCompanyListAdapter.ListItem> dArr = mListAdapter.getData();
                        for(MainCompanyListAdapter.ListItem itm : dArr) {
                            idsArr.add(itm.company.id);
                        }
                        getMainFragment().setTrustedCompaniesIds(idsArr);
                    } else {
                        // With nothing to show, the stub with its retry button appears and the
                        // parent's id list is reset to empty.
                        mEmptyStubContainer.setVisibility(View.VISIBLE);
                        getMainFragment().setTrustedCompaniesIds(new ArrayList<String>());
                    }
                }
            }

            @Override
            public void onFailure(String action, JsonRpcArrayMessage response, Throwable throwable) {
                if (isAdded()) {
                    // On failure the confirmed rows stay as loaded, while the stub and parent ids
                    // keep their previous state; onFinish still switches loading off.
                    Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    ErrorList.getErrorList(response.getErrorCode(), getContext());
                }
            }
        });
    }

    /**
     * Withdraws the pending trust offer to the given company and, on confirmed success, reloads
     * both sections.
     */
    private void startRemoveOfferToCompany(String companyId) {

        RoadSdk.getInstance().removeOfferToCompany(companyId, new JsonRpcObjectResponseHandler() {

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

                if (isAdded()) {
                    getActionBarHybrid().setLoading(false);
                }
            }

            @Override
            public void onSuccess(String action, JsonRpcObjectMessage response) {
                if (isAdded()) {

                    // valid stays false unless the result holds true under this key: optBoolean
                    // returns false for a missing or non-boolean value, and any exception, such as
                    // a null result, is caught.
                    boolean valid = false;
                    try {
                        JSONObject result = response.getResult();
                        valid = result.optBoolean("removeOfferToCompany");
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }

                    if(valid){

                        // Re-running the chain drops the withdrawn company from the offer section.
                        // The all-companies list is flagged so it refreshes when shown.
                        startCompanyTrustedList();

                        getMainFragment().setUpdateAllListFragment(true);

                    }else {
                        // A result that is not confirmed is reported with the response's error
                        // message, and the list is left unchanged.
                        Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {
                if (isAdded()) {
                    Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    ErrorList.getErrorList(response.getErrorCode(), getContext());
                }
            }
        });
    }

    //  ===============================================
    //  Helpers
    //  ===============================================

    private MainCompaniesFragment getMainFragment() {
        // Both casts throw ClassCastException if the activity or its current content is of another
        // type; getActivity() returns null when the fragment is detached, so callers check
        // isAdded() first.
        return (MainCompaniesFragment) ((MainActivity) getActivity()).getContent();
    }
}
