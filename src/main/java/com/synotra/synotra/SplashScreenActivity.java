/*
 * Startup screen that contacts the server before moving on to login. onCreate starts crash
 * reporting, inflates the layout and calls makeCall at once. The request's callback either reveals
 * the logo and, after SPLASH_TIME, opens LoginActivity, or shows an error toast and finishes. When
 * the location permission request answers, a grant leads through checkForGpsSettings, which either
 * sends the user to the system location settings or calls makeCall. onActivityResult repeats the
 * GPS check on return, and every failure path ends the activity with finish().
 */
package com.synotra.synotra;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.synotra.synotra.View.LoadingIndicator;
import com.synotra.synotra.api.API;
import com.synotra.synotra.api.ApiInterface;
import com.synotra.synotra.objects.Call;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import retrofit2.Response;

public class SplashScreenActivity extends LocationActivity {

    private static final String TAG = SplashScreenActivity.class.getName();
    /**
     * Delay in milliseconds between showing the logo and opening the login screen.
     */
    private static final int SPLASH_TIME = 2000;
    /**
     * Request code that lets onActivityResult recognise the return from the location settings
     * screen.
     */
    private static final int GPS_REQUEST = 323;
    private FrameLayout rootView;
    private RelativeLayout logoCont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash);
        rootView = findViewById(R.id.spash_root);
        logoCont = findViewById(R.id.logo_cont);
        makeCall();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only LOCATION_REQUEST, inherited from the superclass, is handled; any other request code
        // is ignored.
        switch (requestCode) {
            case LOCATION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkForGpsSettings();
                } else {
                    Toast.makeText(this, "Permission denied. app cannot work", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    private void checkForGpsSettings() {
        if (!isGpsEnabled()) {
            // The result comes back in onActivityResult under GPS_REQUEST, where GPS is checked
            // again because the user may leave the settings screen without enabling it.
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_REQUEST);
        } else {
            makeCall();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == GPS_REQUEST) {
            if (isGpsEnabled()) {
                makeCall();
            } else {
                Toast.makeText(this, "GPS disabled. app cannot work", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void makeCall() {
        // The indicator is started on rootView here and stopped in both callback branches, so each
        // request ends with it removed.
        LoadingIndicator.start(rootView);
        ApiInterface apiService = API.getClient();
        retrofit2.Call<Call> call = apiService.call();
        // enqueue runs the request asynchronously, and callCallback handles the outcome.
        call.enqueue(callCallback);
    }


    private boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    retrofit2.Callback<com.synotra.synotra.objects.Call> callCallback = new retrofit2.Callback<com.synotra.synotra.objects.Call>() {
        @Override
        public void onResponse(@NonNull retrofit2.Call<com.synotra.synotra.objects.Call> call, @NonNull Response<com.synotra.synotra.objects.Call> response) {
            LoadingIndicator.stop(rootView);
            // Non-2xx HTTP codes arrive here rather than in onFailure, so isSuccessful separates
            // them: success reveals the logo, and anything else shows the server error and closes
            // the screen.
            if (response.isSuccessful()) {
                Log.d(TAG, "DATA " + response.body().getDATA());
                showLogo();
            } else {
                Log.d(TAG, "HTTP " + response.code());
                Toast.makeText(SplashScreenActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        // Called when no HTTP response was received, so there is no status code, only the
        // throwable to log.
        @Override
        public void onFailure(@NonNull retrofit2.Call<com.synotra.synotra.objects.Call> call, @NonNull Throwable t) {
            Log.d(TAG, "no reply: " + t);
            LoadingIndicator.stop(rootView);
            Toast.makeText(SplashScreenActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    };

    private void showLogo() {
        logoCont.setVisibility(View.VISIBLE);
        // new Handler() binds to the looper of the thread calling showLogo, and the runnable runs
        // there after SPLASH_TIME.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing LoginActivity in the
                // task instead of stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish(); // exit from the splash activity, so if the user presses back button, it will close
            }
        }, SPLASH_TIME);
    }
}
