/*
 * Hosts a Google map inside a frame of its own layout. onCreateView reads an optional start
 * position from the arguments and adds a nested MapFragment, a SupportMapFragment subclass,
 * through the child fragment manager. The nested fragment initializes the Maps SDK in onCreate and
 * gets a GoogleMap only when getMapInstance is called. That call registers getMapAsync, and its
 * callback stores the map, turns on the my-location layer when location permissions are granted,
 * hides most built-in controls and attaches a FollowLocationSource. onResume and onPause then
 * switch the location layer on and off.
 */
package com.prinotec.road.fragment.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.map.FollowLocationSource;

import java.util.Random;

public class MapBaseFragment extends BaseFragment {

    public static final String TAG = "MapBaseFragment";

    public static final float ZOOM_DEFAULT = 12f;

    private Random mRandom = new Random(1984);
    /**
     * Filled from the arguments in onCreateView; it stays null when newInstance got no start
     * position.
     */
    private LatLng mStartLatLng;

    private GoogleMap.OnMapClickListener mClientOnMapClickListener;

    private FrameLayout mMapFrame;

    private LatLng mLastCenterLatLng;

    private MapFragment mMapFragment;



    public static MapBaseFragment newInstance() {
        return newInstance(null);
    }
    /**
     * A null start leaves the fragment with no arguments at all, and onCreateView allows for that.
     */
    public static MapBaseFragment newInstance(LatLng start) {
        MapBaseFragment f = new MapBaseFragment();

        if(start != null){
            Bundle args = new Bundle();
            args.putParcelable("START__LAT_LNG", start);
            f.setArguments(args);
        }

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment__map_base, container, false);

        Bundle args = getArguments();
        if (args != null) {
            // The key must match the one written in newInstance.
            mStartLatLng = args.getParcelable("START__LAT_LNG");
        }

        mMapFrame = (FrameLayout) view.findViewById(R.id.map_base_frame);

        // A new MapFragment is created and added on each onCreateView. commit is asynchronous, so
        // the child is attached only after this method returns.
        mMapFragment = MapFragment.newInstance();

        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.map_base_frame, mMapFragment, MapFragment.TAG)
                .commit();

        return view;
    }



    public static class MapFragment extends SupportMapFragment {

        public static final String TAG = "MapFragment";

        /**
         * Null until the getMapAsync callback runs; the lifecycle methods check for null before
         * using it.
         */
        private GoogleMap mMap;

        private FollowLocationSource mFollowLocationSource;



        public static MapFragment newInstance() {
            MapFragment fragment = new MapFragment();
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                // A failure is printed and then ignored, so the fragment still goes on being
                // created.
                MapsInitializer.initialize(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            L.d("MapFragment onResume");
            // The location layer that onPause turned off comes back, as onMapReady set it up.
            if (mMap != null) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mMap.setMyLocationEnabled(true);
                }
            }
        }

        @Override
        public void onPause() {
            // mMap stays null until onMapReady, so before that nothing is done here. The location
            // layer is turned off only when both FINE and COARSE are granted, as only then is it on.
            if (mMap != null) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mMap.setMyLocationEnabled(false);
                }
            }

            super.onPause();
        }


        // Карта загружается асинхронно: до готовности возвращается null.
        public GoogleMap getMapInstance() {

            if (mMap == null) {
                // Locks on the fragment, as the callback does. While mMap is still null, each call
                // registers another callback, and the last one to run leaves its map and
                // FollowLocationSource in the fields.
                synchronized (this) {

                    super.getMapAsync(new OnMapReadyCallback() {

                                              @Override
                                                  public synchronized void onMapReady(GoogleMap googleMap) {
                                                      synchronized (MapFragment.this) {
                                                          mMap = googleMap;
                                                          mFollowLocationSource = new FollowLocationSource(
                                                                  mMap, getActivity());
                                                          mFollowLocationSource.getBestAvailableProvider();
                                                          // The layer is enabled only when both FINE and
                                                          // COARSE are granted; no permission is requested
                                                          // here.
                                                          if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                                                  && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                                              mMap.setMyLocationEnabled(true);
                                                          }

                                                          // Every built-in control set here is turned off
                                                          // except rotate gestures.
                                                          mMap.getUiSettings().setRotateGesturesEnabled(true);
                                                          mMap.getUiSettings().setCompassEnabled(false);
                                                          mMap.getUiSettings().setMyLocationButtonEnabled(false);
                                                          mMap.getUiSettings().setZoomControlsEnabled(false);
                                                          mMap.getUiSettings().setMapToolbarEnabled(false);
                                                          mMap.getUiSettings().setIndoorLevelPickerEnabled(false);

                                                          // From here the map's location layer takes its
                                                          // positions from FollowLocationSource rather than
                                                          // its default provider.
                                                          mMap.setLocationSource(mFollowLocationSource);
                                                      }
                                                  }
                                              }
                    );

                }

            }

            return mMap;
        }

    }

}
