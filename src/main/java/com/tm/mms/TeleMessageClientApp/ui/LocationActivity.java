/*
 * Lets the user pick a point on a map and return it, or shows a fixed point passed in by the
 * caller. With no Latitude/Longitude extras, it runs a LocationFetcher whose callbacks move the
 * camera under a pin image that stays in the middle of the screen, until the user drags the map.
 * Send then returns _latlng under LOCATION_PARAMS with RESULT_OK. With coordinates supplied, the
 * buttons and pin are hidden and onMapReady draws a marker at that point. The fields _latlng,
 * _userMoved and _getLocation link the touch listener, the fetcher callbacks and both buttons.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.locationutils.IlocationNotified;
import com.tm.mms.TeleMessageClientApp.utils.locationutils.LocationFetcher;

public class LocationActivity extends ActivityBase implements IlocationNotified, OnMapReadyCallback {

    public static final String LATITUDE = "Latitude";
    public static final String LONGITUDE = "Longitude";

    /**
     * Extra key under which Send puts the chosen LatLng in the result intent.
     */
    public static final String LOCATION_PARAMS = "LoctaionParams";
    private TouchableMapFragment mMap;
    LocationFetcher _locationFetcher;
    float _accuracy = -1;
    Marker _marker = null;
    Button _sendLocation, _getCurrentLocation;
    ImageView _myMarker;
    /**
     * Point that Send returns; it stays null until setMapMarker first runs, so until then Send
     * does nothing and drags don't count as user moves.
     */
    LatLng _latlng = null;
    /**
     * -1 means the coordinate was not supplied; onCreate enters pick mode only when both
     * coordinates are -1.
     */
    double _fixedLongitude = -1;
    double _fixedLatitude = -1;
    boolean _getLocation = false;
    /**
     * Set by the first drag after a position is shown; from then on notifyLocationChanged stops
     * moving the camera, but the my-location button still recentres through setMapMarker.
     */
    boolean _userMoved = false;
    LinearLayout _buttonsLayout;
    /**
     * Set once the map tiles finish loading; until then onResume opens the wait dialog.
     */
    boolean isMapDownloaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_activity);
        mToolbar = (Toolbar) findViewById(com.tm.mms.TeleMessageClientApp.clalit.R.id.toolbar);
        setSupportActionBar(mToolbar);

        // handleActionBar declares Exception; a failure is only printed, so the activity is still
        // built.
        try {
            handleActionBar();
        } catch (Exception e) {
            e.printStackTrace();
        }

        _sendLocation = (Button) findViewById(R.id.send_location);
        _getCurrentLocation = (Button) findViewById(R.id.my_location);
        _buttonsLayout = (LinearLayout) findViewById(R.id.buttons_layout);
        _myMarker = (ImageView) findViewById(R.id.my_marker);
        // Hides itself and recentres on the fetcher's last known location; if none is known, only
        // the hiding happens. onMoveMap shows it again after a drag.
        _getCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _getCurrentLocation.setVisibility(View.GONE);
                Location location = _locationFetcher.getLastKnownLocation();
                if (location != null)
                    setMapMarker(location.getLatitude(), location.getLongitude());
            }
        });
        _sendLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until a position exists.
                if (_latlng != null) {
                    Intent locationParams = new Intent();
                    locationParams.putExtra(LOCATION_PARAMS, _latlng);
                    setResult(RESULT_OK, locationParams);
                    finish();
                }
            }
        });
        // Runs before the extras are read, so mMap already exists when fixed mode calls
        // getMapAsync below.
        setUpMapIfNeeded();
        if (getIntent().getExtras() != null) {
            _fixedLongitude = getIntent().getExtras().getDouble(LONGITUDE, -1);
            _fixedLatitude = getIntent().getExtras().getDouble(LATITUDE, -1);
        }
        // No extras gives -1 and -1, so pick mode; extras of 32.1 and 34.8 give fixed mode with
        // the picker controls hidden.
        _getLocation = (_fixedLongitude == -1 && _fixedLatitude == -1);
        if (_getLocation) {
            _locationFetcher = new LocationFetcher(getApplicationContext());
            _locationFetcher.registerLocationNotify(this);
            _locationFetcher.startGettingLocation();
        } else {
            _buttonsLayout.setVisibility(View.GONE);
            _myMarker.setVisibility(View.GONE);
            mMap.getMapAsync(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        // Pick mode only. With no providers the user is told; otherwise a cached fix is shown at
        // once and updates are restarted.
        if (_getLocation && _locationFetcher.getAllAvailableProviders().size() == 0) {

            notifyAllProvidersAreDisabled();

        } else if (_getLocation) {

            // Waits for the tiles only on the first loads; after onMapLoaded a resume skips the
            // dialog.
            if (!isMapDownloaded)
                createLocationDialog();
            Location location = _locationFetcher.getLastKnownLocation();
            if (location != null)
                notifyLocationChanged(location);
            _locationFetcher.startGettingLocation();
        }
    }

    /**
     * Looks up the map fragment once and registers this activity as its ready callback; later
     * calls return straight away.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap != null)
            return;
        // Try to obtain the map from the SupportMapFragment.
        mMap = ((TouchableMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        mMap.getMapAsync(this);
        if (mMap == null) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fetcher exists only in pick mode; this detaches the listener and stops the updates
        // started in onCreate and onResume.
        if (_locationFetcher != null) {
            _locationFetcher.unregisterLocationNotify(this);
            _locationFetcher.stopGettingLocation();
        }
    }

    @Override
    public void notifyLocationChanged(Location location) {
        // After a user drag, new fixes still arrive but leave the view alone.
        if (!_userMoved)
            setMapMarker(location.getLatitude(), location.getLongitude());
    }

    /**
     * Waits for the map, clears it, stores the point as _latlng and animates to zoom 16. The pin
     * the user sees is the overlay ImageView, not a map marker.
     */
    public void setMapMarker(final double latitude, final double longitude) {
        mMap.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Also removes the marker that onMapReady adds.
                googleMap.clear();

                _latlng = new LatLng(latitude, longitude);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(_latlng, 16.0F));
                runOnUiThread(new Runnable() {
                    public void run() {
                        _myMarker.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

    }

    @Override
    public void notifyAllProvidersAreDisabled() {
        // Checks again because the fetcher can also call this. The dialog can't be dismissed:
        // Settings opens the system location settings, so onResume checks again when the user
        // returns, and No closes the activity.
        if (_locationFetcher.getNumberOfAvailableProviders() == 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.location_unsepported);
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }
            });
            alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            // The shown dialog is passed to IdleTimeManager.
            IdleTimeManager.getInstance().setDialogCallback(alertDialog.show());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // In fixed mode this non-draggable marker at zoom 16 is the only indicator.
        googleMap.addMarker(new MarkerOptions().position(new LatLng(_fixedLatitude, _fixedLongitude))
                .draggable(false));
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(_fixedLatitude, _fixedLongitude), 16.0F));

        // Touch callbacks act only in pick mode: a press shows map_pin, moving swaps it for
        // icons_x, and release restores the pin.
        new MapStateListener(googleMap, mMap, this) {
            @Override
            public void onMapTouched() {
                if (_getLocation) {
                    _myMarker.setImageResource(R.drawable.map_pin);

                }
            }

            @Override
            public void onMapReleased() {
                if (_getLocation) {
                    _myMarker.setImageResource(R.drawable.map_pin);

                    if (_latlng != null) {
                        // Takes the camera target only after a first fix, so releasing a drag
                        // before any fix still leaves Send disabled.
                        _latlng = googleMap.getCameraPosition().target;
                    }
                }
            }

            @Override
            public void onMapUnsettled() {
            }

            @Override
            public void onMapSettled() {
            }

            @Override
            public void onMoveMap() {
                if (_getLocation) {
                    _myMarker.setImageResource(R.drawable.icons_x);
                    if (_latlng != null) {
                        // A drag after a fix stops the camera from following the fetcher and
                        // offers the way back to the current location.
                        _userMoved = true;
                        _getCurrentLocation.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Marks the tiles as loaded and closes the wait dialog if onResume opened one.
                isMapDownloaded = true;
                if (_dialog != null)
                    _dialog.dismiss();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home arrow behaves like Back.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleActionBar() throws Exception {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.location_title));
        }
        // Makes the toolbar back arrow black.
        changeBackButtonColor("#000000");
    }

    /**
     * Wait dialog shown while the map tiles load; stays null until createLocationDialog first
     * runs.
     */
    ProgressDialog _dialog = null;

    public void createLocationDialog() {
        // Stops a second dialog being stacked when onResume runs again while one is showing.
        if (_dialog == null || !_dialog.isShowing()) {
            // Indeterminate and cancelable with Back but not by touching outside. Cancelling stops
            // location updates and closes the activity without setting a result.
            _dialog = ProgressDialog.show(this, getString(R.string.location_dialog_title),
                    getString(R.string.please_wait), true, true);
            _dialog.setCanceledOnTouchOutside(false);
            _dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    _locationFetcher.stopGettingLocation();
                    finish();
                }
            });
            _dialog.show();
        }
    }
}
