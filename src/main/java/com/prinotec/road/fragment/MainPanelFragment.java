/*
 * Shows a list, with an action-bar header row, backed by a phone contacts adapter that starts with
 * an empty list, and configures the shared hybrid action bar for it. onCreateView assigns mList
 * before calling setupActionBar, because the action bar is linked to that list. The loading
 * listener switches the title text between an update prompt and an updating message, and ends each
 * loading state by itself. The back button finishes the host activity.
 */
package com.prinotec.road.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinotec.road.R;
import com.prinotec.road.adapter.PhoneContactsListAdapter;
import com.prinotec.road.view.ABHListView;
import com.prinotec.road.view.ActionBarHybrid;

import java.util.ArrayList;

public class MainPanelFragment extends BaseFragment {
    public static final String TAG = "MainPanelFragment";

    private PhoneContactsListAdapter mListAdapter;
    private ABHListView mList;

    public static MainPanelFragment newInstance() {
        MainPanelFragment fragment = new MainPanelFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment__main_panel, container, false);
        mListAdapter = new PhoneContactsListAdapter(getActivity(), R.layout.listitem__phone_contact_2, new ArrayList<>());
        mList = (ABHListView) root.findViewById(R.id.list);
        // The header is added before setAdapter; ListView on older Android accepts headers only
        // before an adapter is set.
        mList.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.abh__list_header, null));
        mList.setAdapter(mListAdapter);
        setupActionBar();
        return root;
    }

    private void setupActionBar() {
        ActionBarHybrid abh = getActionBarHybrid();
        abh.setVisibility(1);
        abh.setTitle(getString(R.string.actionbar_main__profile));
        abh.setSubTitle("");
        abh.setActionBtnVisibility(false);
        abh.setBackBtnIconResId(R.drawable.drawer_back_light);
        abh.setOnBackBtnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        abh.setLoading(false);
        abh.setLoadingTitle(getString(R.string.slide_to_start_update));
        // Links the action bar to this list; this needs mList, so setupActionBar must run after
        // findViewById.
        abh.setAbhListView(mList);
        abh.setOnLoadingStateListener(new ActionBarHybrid.OnLoadingStateListener() {
            public void onLoadingStateChange(TextView loadingTitle, boolean isLoading) {
                if (isLoading) {
                    loadingTitle.setText(getString(R.string.updating_vs_dots));
                    // Loading ends by itself 500 ms after it starts; when the listener is next
                    // told loading is false, the prompt text is restored.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            getActionBarHybrid().setLoading(false);
                        }
                    }, 500);
                } else {
                    loadingTitle.setText(getString(R.string.slide_to_start_update));
                }
            }
        });
    }

}
