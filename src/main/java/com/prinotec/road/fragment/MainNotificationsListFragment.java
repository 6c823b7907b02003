/*
 * Shows a notifications list screen whose empty-list button switches on the action bar loading
 * indicator and switches it off 400 ms later.
 */
package com.prinotec.road.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.prinotec.road.R;

public class MainNotificationsListFragment extends BaseFragment {

    public static final String TAG = "MainNotificationsListFragment";


    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment MainNotificationsListFragment.
     */
    public static MainNotificationsListFragment newInstance() {
        MainNotificationsListFragment fragment = new MainNotificationsListFragment();

        return fragment;
    }

    public MainNotificationsListFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment__notifications_list, container, false);

        Button repBtn = (Button) root.findViewById(R.id.empty_list_btn);
        repBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Handler is created on the thread that runs the click, so the delayed step
                // runs on that same thread.
                getActionBarHybrid().setLoading(true);
                getActionBarHybrid().setLoadingTitle(getString(R.string.updating_vs_dots));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The indicator is hidden 400 ms after the tap, once the posted runnable
                        // runs.
                        getActionBarHybrid().setLoading(false);
                    }
                }, 400);
            }
        });
        return root;
    }

}
