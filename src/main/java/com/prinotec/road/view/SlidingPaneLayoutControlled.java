/*
 * A SlidingPaneLayout whose touch interception can be switched off and on. While off, it never
 * steals touches from its children, so dragging over a child does not start the pane slide through
 * interception.
 */
package com.prinotec.road.view;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SlidingPaneLayoutControlled extends SlidingPaneLayout {
	
	private boolean isSwipingEnabled = true;
	
	public SlidingPaneLayoutControlled(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public SlidingPaneLayoutControlled(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SlidingPaneLayoutControlled(Context context) {
		super(context);
	}
	
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When swiping is disabled, this returns false without asking super. onTouchEvent is not
        // overridden here.
        return isSwipingEnabled ? super.onInterceptTouchEvent(ev) : false;
    }
    /**
     * disableSwiping and enableSwiping only flip the flag, which is read at the next intercept.
     */
    public void disableSwiping() {
        this.isSwipingEnabled = false;
    }
    public void enableSwiping() {
        this.isSwipingEnabled = true;
    }
    public boolean isSwipingEnabled() {
    	return this.isSwipingEnabled;
    }
}
