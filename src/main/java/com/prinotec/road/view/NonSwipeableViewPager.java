/*
 * A ViewPager whose swiping can be switched off with setSwypeOn. While off, it neither intercepts
 * nor handles touch events, so a drag does not move it between pages.
 */
package com.prinotec.road.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonSwipeableViewPager extends ViewPager {
	private boolean swipeOn = true;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent arg0) {
    	
    	boolean returnValue = false;
    	
		// An exception from the pager's interception is caught and logged, and the method then
		// returns false.
		if (this.swipeOn) {
	        try {
	            returnValue = super.onInterceptTouchEvent(arg0);
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        }	
		}
		
    	return returnValue;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When swiping is off, the && skips super entirely and returns false.
        return this.swipeOn && super.onTouchEvent(ev);
    }
	
	public void setSwypeOn(boolean swipeOn) {
		this.swipeOn = swipeOn;
	}
	public boolean isSwypeOn() {
		return swipeOn;
	}
}
