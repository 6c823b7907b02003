/*
 * Shows a screen whose button puts the host action bar into a loading state with an "updating"
 * title, then clears the loading flag 400 ms later. The title is left as set. The button click and
 * the delayed reset both run on the main thread, through a Handler created in the click callback.
 */
package com.prinotec.road.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.prinotec.road.R;

public class MainAutoParkingFragment extends BaseFragment {
	public final static String TAG = "MainAutoParkingFragment";
	
	
	public static MainAutoParkingFragment newInstance(){
		MainAutoParkingFragment fragment = new MainAutoParkingFragment();
		
		return fragment;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment__main_autoparking, container, false);
		
		Button repBtn = (Button) view.findViewById(R.id.empty_list_btn);
		
		repBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActionBarHybrid().setLoading(true);
				getActionBarHybrid().setLoadingTitle(getString(R.string.updating_vs_dots));
				// The Handler binds to the looper of the thread that creates it, here the main
				// thread, so run() can touch the action bar directly.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// The fragment may detach during the 400 ms delay; getActionBarHybrid()
						// then returns null and the reset is skipped.
						if (getActionBarHybrid() != null) {
							getActionBarHybrid().setLoading(false);
						}
					}
				}, 400);
			}
		});
		
		return view;
	}
}
