/*
 * Turns a map's raw camera and touch callbacks into settled and unsettled events. The listeners
 * share three flags: whether a finger is down, whether the camera is idle, and whether the map was
 * last reported settled. The map counts as settled only when the camera is idle and no finger is
 * down, so whichever of the two happens last reports it.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;

/**
 * Follows the user's interaction with a map: finger down (onMapTouched), dragging (onMoveMap),
 * finger up (onMapReleased), and the camera starting to move (onMapUnsettled) or coming to rest
 * (onMapSettled). Callbacks arrive on the main thread. It registers itself on construction.
 */
public abstract class MapStateListener {

    private boolean mMapTouched;
    /**
     * Starts true so the first camera move reports onMapUnsettled; it also makes onMapUnsettled
     * and onMapSettled each fire once per change.
     */
    private boolean mMapSettled = true;
    private boolean mCameraIdle = true;

    public MapStateListener(GoogleMap map, TouchableMapFragment mapFragment, Activity activity) {
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                mCameraIdle = false;
                if (mMapSettled) {
                    mMapSettled = false;
                    onMapUnsettled();
                }
            }
        });
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                mCameraIdle = true;
                // If the camera stops while a finger is still down, settling waits for onRelease.
                if (!mMapSettled && !mMapTouched) {
                    mMapSettled = true;
                    onMapSettled();
                }
            }
        });
        mapFragment.setTouchListener(new TouchableWrapper.OnTouchListener() {
            @Override
            public void onTouch() {
                mMapTouched = true;
                onMapTouched();
            }

            @Override
            public void onMove() {
                onMoveMap();
            }

            @Override
            public void onRelease() {
                mMapTouched = false;
                onMapReleased();
                // Example: a drag stops under the finger, the camera goes idle, then the finger
                // lifts, and onMapSettled fires here. After a fling the camera is still moving, so
                // onCameraIdle reports it later.
                if (mCameraIdle && !mMapSettled) {
                    mMapSettled = true;
                    onMapSettled();
                }
            }
        });
    }

    public abstract void onMapTouched();

    public abstract void onMapReleased();

    public abstract void onMapUnsettled();

    public abstract void onMapSettled();

    public abstract void onMoveMap();
}
