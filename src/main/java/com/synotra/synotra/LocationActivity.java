/*
 * Keeps the stored location current for the app's screens. onCreate asks for fine location when it
 * is not held, onResume starts GPS updates when it is, and onPause stops them. In between,
 * onLocationChanged writes each fix's latitude and longitude through APICache. The permission
 * dialog pauses the activity, so the onResume that follows the user's answer starts updates if the
 * permission was granted.
 */
package com.synotra.synotra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.synotra.synotra.Utils.APICache;

/**
 * Base of the app's activities. It asks for the location permission with request code 1, which
 * SplashScreenActivity.onRequestPermissionsResult handles, and while the permission is held and
 * the activity is in front it stores each GPS fix in APICache, where every payload reads it back.
 */
public abstract class LocationActivity extends AppCompatActivity implements LocationListener {

    /**
     * Protected so that a subclass's onRequestPermissionsResult can match this request.
     */
    protected static final int LOCATION_REQUEST = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!hasLocationPermission()) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
        }
    }

    /**
     * The permission is checked just above the call, which lint cannot see.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();
        if (hasLocationPermission()) {
            // With a minimum time of 0 and a minimum distance of 0, every fix the GPS provider
            // produces is delivered.
            getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }

    @Override
    protected void onPause() {
        // Updates are removed on every pause, so this activity stops receiving fixes while it is
        // in the background.
        getLocationManager().removeUpdates(this);
        super.onPause();
    }

    @Override
    public void onLocationChanged(Location location) {
        APICache.saveGpsLatitude(this, location.getLatitude());
        APICache.saveGpsLongitude(this, location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private LocationManager getLocationManager() {
        return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }
}
