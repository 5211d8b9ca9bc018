/*
 * Wraps the SupportMapFragment's own view in a TouchableWrapper and returns the wrapper as the
 * fragment's view, so touch handling can be attached through setTouchListener. When the hosting
 * activity's intent carries a latitude and Google Play services report anything other than
 * SUCCESS, a centred TextView filling the wrapper is added on top of the map, showing the
 * coordinates.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.SupportMapFragment;
import com.tm.mms.TeleMessageClientApp.R;

import java.util.Locale;

/**
 * Map fragment whose view is wrapped in a TouchableWrapper, so touches on the map can be followed
 * (see MapStateListener). Set the touch listener once the view exists. Where Google Play services
 * are missing the map cannot render; the place the screen shows (its Latitude/Longitude extras)
 * is then written over it as text.
 */
public class TouchableMapFragment extends SupportMapFragment {

    private TouchableWrapper mTouchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, parent, savedInstanceState);
        mTouchView = new TouchableWrapper(getActivity());
        mTouchView.addView(mapView);
        // The fragment may have no activity yet, so a null extras bundle simply skips the
        // coordinate overlay.
        Bundle extras = getActivity() != null ? getActivity().getIntent().getExtras() : null;
        if (extras != null && extras.containsKey(LocationActivity.LATITUDE)
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
            TextView place = new TextView(getActivity());
            place.setId(R.id.map_place_text);
            place.setGravity(Gravity.CENTER);
            // Locale.US keeps a dot as the decimal separator whatever the device language; with
            // five decimals, 32.0853 and 34.7818 show as "32.08530, 34.78180".
            place.setText(String.format(Locale.US, "%.5f, %.5f", extras.getDouble(LocationActivity.LATITUDE),
                    extras.getDouble(LocationActivity.LONGITUDE)));
            mTouchView.addView(place, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return mTouchView;
    }

    /**
     * mTouchView is only assigned in onCreateView, so this must be called after the fragment's
     * view has been created.
     */
    public void setTouchListener(TouchableWrapper.OnTouchListener listener) {
        mTouchView.setTouchListener(listener);
    }
}
