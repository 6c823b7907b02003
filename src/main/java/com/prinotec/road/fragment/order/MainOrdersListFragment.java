/*
 * Shows one replaceable child fragment inside content_frame, starting with the current-orders
 * list. The child in place is kept in mContent and stored in the saved state through the child
 * fragment manager under TAG plus "content". On recreation, onCreateView therefore puts the same
 * fragment back instead of making a new list.
 */
package com.prinotec.road.fragment.order;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinotec.road.R;
import com.prinotec.road.fragment.BaseFragment;

public class MainOrdersListFragment extends BaseFragment {
    public static final String TAG = MainOrdersListFragment.class.getSimpleName();

    private BaseFragment mContent;

    public static MainOrdersListFragment newInstance() {
        MainOrdersListFragment fragment = new MainOrdersListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__main_order, container, false);

        if (savedInstanceState != null) {
            // Restores the fragment saved by onSaveInstanceState; the key must match the one used
            // there.
            mContent = (BaseFragment) getChildFragmentManager().getFragment(
                savedInstanceState, TAG + "content");
        } else {
            mContent = OrdersCurrentListFragment.newInstance();
        }

        switchContent(mContent);

        setupActionBar();
        return view;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mContent != null) {
            getChildFragmentManager().putFragment(outState, TAG + "content", mContent);    
        }
    }

    private void setupActionBar() {
    }

	/**
	 * A null fragment is ignored and leaves the current content in place. commit only schedules
	 * the transaction, so the new child is attached after this method returns.
	 */
	public void switchContent(BaseFragment fragment) {
		if (fragment != null) {
			mContent = fragment;
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
			ft.replace(R.id.content_frame, mContent);
			ft.commit();
		}
	}

    public BaseFragment getContent() {
        return mContent;
    }

}
