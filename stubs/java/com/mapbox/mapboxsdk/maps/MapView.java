// Stand-in for the Mapbox Android SDK MapView: the real view renders through a native GL library no
// JVM loads. This one draws a plain background, owns a MapboxMap with real state and turns touches into map events.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.annotations.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final MapboxMap map = new MapboxMap(this);
    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean created;
    private boolean destroyed;
    private final GestureDetector gestures;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFEAE6DF);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Marker hit = null;
                float best = 24 * getResources().getDisplayMetrics().density;
                for (Marker m : map.getMarkers()) {
                    PointF p = map.toScreenLocation(m.getPosition());
                    float d = (float) Math.hypot(p.x - e.getX(), p.y - e.getY());
                    if (d <= best) {
                        best = d;
                        hit = m;
                    }
                }
                if (hit != null) {
                    map.performMarkerClick(hit);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.performMapLongClick(map.fromScreenLocation(new PointF(e.getX(), e.getY())));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (map.getUiSettings().isScrollGesturesEnabled()) {
                    map.performScroll(dx, dy);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (map.getUiSettings().isScrollGesturesEnabled()) {
                    // A fling only notifies the listener here and the camera stays put, whereas
                    // the SDK's own gesture handling pans the map with the fling's velocity.
                    map.performFling();
                }
                return true;
            }
        });
    }

    /**
     * Ignored here, while the SDK's MapView applies the token and loads the style from the URL;
     * this view draws no tiles or style, only the plain background set in the constructor.
     */
    public void setAccessToken(String accessToken) { }
    public void setStyleUrl(String styleUrl) { }

    /** The map behind this view, for reading its state (not a call of the real SDK). */
    public MapboxMap getMapboxMap() { return map; }

    /** The callback is answered on the main thread, once onCreate has been called. */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (created) {
            deliver();
        }
    }

    private void deliver() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                while (!destroyed && !pending.isEmpty()) {
                    pending.remove(0).onMapReady(map);
                }
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        deliver();
    }

    /**
     * The lifecycle methods here do nothing except onDestroy, which only stops waiting callbacks;
     * the SDK forwards each of them to its native map and renderer.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }
}
