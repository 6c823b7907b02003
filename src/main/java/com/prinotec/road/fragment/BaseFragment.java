/*
 * Base class for the app's fragments. It has content hooks that do nothing unless a subclass
 * overrides them, a back-press hook that returns true, and access to the host activity's action
 * bar.
 */
package com.prinotec.road.fragment;

import android.support.v4.app.Fragment;

import com.prinotec.road.activity.BaseActivity;
import com.prinotec.road.view.ActionBarHybrid;

public class BaseFragment extends Fragment {
	
	public void updateContent(){
	}
	
	public void onContentShown(){
		
	}

	public void onContentHidden(){
		
	}
	
	public boolean onBackPressed(){
		return true;
	}
	
	public ActionBarHybrid getActionBarHybrid() {
        // Returns null when the fragment is detached or its host is not a BaseActivity, so callers
        // must handle null.
        if (isAdded() && getActivity() instanceof BaseActivity) {
        	return (((BaseActivity) getActivity()).getActionBarHybrid());
        }
        return null;
    }	
}
