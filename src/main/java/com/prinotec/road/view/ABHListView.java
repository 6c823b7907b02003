/*
 * A ListView that turns a downward drag, begun while the first item is visible, into a slide
 * progress from 0 to 100. It reports that progress through OnSlideProgressListener callbacks. It
 * can also swallow move events so the list stops scrolling. dispatchTouchEvent computes progress
 * from raw screen Y positions, and the internal scroll listener ends the slide once the list
 * scrolls past item 0. Slide tracking only runs after setActivity, because without an activity
 * every touch passes straight through. Client listeners are stored separately and reached through
 * internal wrappers that skip a null client.
 */
package com.prinotec.road.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.prinotec.road.utils.DeviceUtils;

public class ABHListView extends ListView {
	public static final String TAG_DEBUG = "ABHListView";
	
    /**
     * Set by onScroll after it stops and resets a slide, so that reset runs once. Each tracked
     * touch event clears it again.
     */
    private boolean clearValues = false;
    private FragmentActivity clientActivity;
    private ListAdapter clientListAdapter;
    private OnScrollListener clientOnScrollListener;
    private OnSlideProgressListener clientOnSlideProgressListener;
    
    public ABHListView(Context context) {
        super(context);
        init(context);
    }

    public ABHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ABHListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context) {
        // Registers the internal listener through super, because this class's own
        // setOnScrollListener only stores the client listener and would not install the wrapper.
        super.setOnScrollListener(onScrollListener);
    }

    private boolean isScrollable = true;
    private float currPosY = 0;
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
    	
    	// While scrolling is off, a move is reported as handled without reaching the list, so the
    	// list does not scroll; down and up events still pass on.
    	if (!isScrollable && ev.getAction() == MotionEvent.ACTION_MOVE) {
    		return true;
    	} else if (clientActivity == null) {
    		return super.dispatchTouchEvent(ev);
    	} else if (this.getFirstVisiblePosition() != 0) {
    		return super.dispatchTouchEvent(ev);
    	}
    	
    	clearValues = false;
    	// Kept so onScroll can restart the slide range from the finger's latest raw position.
    	currPosY = ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getRawY();
			// The content height is read once, on the first tracked down, and cached. progLength
			// is two fifths of it, using integer division first: a height of 1003 gives 1003/5 =
			// 200, times 2 = 400.
			if (dispHeight == 0) {
				dispHeight = DeviceUtils.getContentHeight(clientActivity);
				progLength = (dispHeight/5)*2;
			}
			stopY = startY + progLength;
			currProgress = 0;
			onSlideProgressListener.onSlideStart(currProgress);
			break;
		case MotionEvent.ACTION_MOVE:
			// progress goes from 0 to 100 as the finger moves down from startY to stopY
			float posY = ev.getRawY();
			if (posY >= stopY) {
				currProgress = 100;
				onSlideProgressListener.onSlide(currProgress);
			} else if (posY > startY && posY < stopY) {
				float progressMax = stopY - startY;
				float pos = (int)posY - startY;
				float per1 = pos/progressMax;
				int percent = (int)(per1*100);
				percent = 100 - percent;
				currProgress = 100 - percent;
				onSlideProgressListener.onSlide(currProgress);
			} else if (posY == startY) {
				currProgress = 0;				
				onSlideProgressListener.onSlide(currProgress);
			}
			break;
		case MotionEvent.ACTION_UP:
			// Reports the last computed progress when the finger lifts.
			onSlideProgressListener.onSlideStop(currProgress);
			break;
		}
		// Every tracked event still reaches the list, so progress tracking never blocks normal
		// list handling.
		return super.dispatchTouchEvent(ev);
    }
    
    /**
     * startY and stopY bound the slide range in raw screen pixels; stopY is always startY plus
     * progLength when set.
     */
    private float startY = 0;
    private float stopY = 0;
    private float progLength = 0;
    private int dispHeight = 0;
    private int currProgress = 0;
    
    private OnScrollListener onScrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        	if (clientOnScrollListener != null) {
        		clientOnScrollListener.onScrollStateChanged(view, scrollState);
        	}
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	if (clientOnScrollListener != null) {
        		clientOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        	}
        	
        	// once the list has scrolled past the first item, stop the slide and reset its range
        	if (firstVisibleItem > 0 && !clearValues) {
        		onSlideProgressListener.onSlideStop(currProgress);
				startY = currPosY;
				stopY = startY + progLength;
				currProgress = 0;
				clearValues = true;
        	}
        }
    };
    
    @Override
    public void setOnScrollListener(OnScrollListener l) {
    	// Only stores the client listener; the internal listener stays registered with the list
    	// and forwards to it.
    	clientOnScrollListener = l;
    }
    
    @Override
    public void setAdapter(ListAdapter adapter) {
    	clientListAdapter = adapter;
    	super.setAdapter(adapter);
    }
    
    private OnSlideProgressListener onSlideProgressListener = new OnSlideProgressListener() {
		
		@Override
		public void onSlideStop(int progress) {
			if (clientOnSlideProgressListener != null) {
				clientOnSlideProgressListener.onSlideStop(progress);
			}
		}
		
		@Override
		public void onSlideStart(int progress) {
			if (clientOnSlideProgressListener != null) {
				clientOnSlideProgressListener.onSlideStart(progress);
			}
		}
		
		@Override
		public void onSlide(int progress) {
			if (clientOnSlideProgressListener != null) {
				clientOnSlideProgressListener.onSlide(progress);
			}
		}
	};
    /**
     * Progress values passed to these callbacks run from 0 to 100.
     */
    public static interface OnSlideProgressListener {
    	public void onSlideStart(int progress);
    	public void onSlide(int progress);
    	public void onSlideStop(int progress);
    }
    public void setOnSlideProgressListener(OnSlideProgressListener onSlideProgressListener) {
    	clientOnSlideProgressListener = onSlideProgressListener;
    }
    
    /**
     * Needed before any slide tracking, since the activity supplies the content height.
     */
    public void setActivity(FragmentActivity activity) {
    	clientActivity = activity;
    }
    public void setScrollable(boolean scrollable) {
    	isScrollable = scrollable;
    }
}
