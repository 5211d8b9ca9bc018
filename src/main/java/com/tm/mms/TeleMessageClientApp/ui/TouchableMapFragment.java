package com.tm.mms.TeleMessageClientApp.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment whose view is wrapped in a TouchableWrapper, so touches on the map can be followed
 * (see MapStateListener). Set the touch listener once the view exists.
 */
public class TouchableMapFragment extends SupportMapFragment {

    private TouchableWrapper mTouchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, parent, savedInstanceState);
        mTouchView = new TouchableWrapper(getActivity());
        mTouchView.addView(mapView);
        return mTouchView;
    }

    public void setTouchListener(TouchableWrapper.OnTouchListener listener) {
        mTouchView.setTouchListener(listener);
    }
}
