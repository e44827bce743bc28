/*
 * Shows the logged-in user name, with buttons to log out, to clear cached API data, and to open a
 * privacy page. Logging out builds a Logout from cached device, GPS and message token values. It
 * encrypts the Logout's JSON with the session key and posts it with the cached cookie. On a reply
 * without an error flag, the cache is cleared and the app restarts at SplashScreenActivity. The
 * clear button does the same clear and restart locally without contacting the server. reloadApp
 * relies on the activity captured in onViewCreated.
 */
package com.synotra.synotra.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.synotra.synotra.R;
import com.synotra.synotra.SplashScreenActivity;
import com.synotra.synotra.Utils.AESCrypt;
import com.synotra.synotra.Utils.APICache;
import com.synotra.synotra.Utils.FragmentSwithHelper;
import com.synotra.synotra.View.LoadingIndicator;
import com.synotra.synotra.api.API;
import com.synotra.synotra.api.ApiInterface;
import com.synotra.synotra.objects.Logout;
import com.synotra.synotra.objects.LogoutDecryped;
import com.synotra.synotra.objects.Responce;
import com.google.gson.Gson;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileFragment extends Fragment {

    private static final String TAG = ProfileFragment.class.getName();
    Activity activity;

    TextView userName;
    private Button logout;
    private Button clear;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        userName = view.findViewById(R.id.user_login);
        // Shows the user name saved by the login screen.
        userName.setText(APICache.getUserName(getActivity()));
        logout = view.findViewById(R.id.user_logout_btn);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                generateLogoutData();
            }
        });
        clear = view.findViewById(R.id.clear_btn);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears locally and restarts at once, with no logout request to the server.
                APICache.clearApi(getActivity());
                reloadApp();
            }
        });
        view.findViewById(R.id.our_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the page for the user_tab string as the next fragment.
                FragmentSwithHelper.showNextFragment(ProfileFragment.this, WebViewFragment.init(getString(R.string.user_tab)));
            }
        });
    }

    private void generateLogoutData() {
        Logout logout = new Logout(APICache.getDeviceId(getActivity()),
                APICache.getGpsLatitude(getActivity()),
                APICache.getGpsLongitude(getActivity()),
                APICache.getMessageToken(getActivity()));
        // Only a JSONException from Logout.toJson is handled; it is logged and no request is sent.
        try {
            String token = APICache.getSessionKey(getActivity());
            String encryptedData = AESCrypt.encryptWith64(logout.toJson(), token);
            sendLogout(encryptedData);
        } catch (JSONException jsonEx) {
            Log.d(TAG, "jsonEx" + jsonEx.getMessage());
        }
    }

    private void sendLogout(String encryptedData) {
        LoadingIndicator.start(getView());
        ApiInterface apiInterface = API.getClient();
        Call<Responce> call = apiInterface.logout(APICache.getCookie(getActivity()), encryptedData);
        call.enqueue(logoutCallback);
    }

    Callback<Responce> logoutCallback = new Callback<Responce>() {

        @Override
        public void onResponse(@NonNull Call<Responce> call, @NonNull Response<Responce> response) {
            LoadingIndicator.stop(getView());
            if (response.isSuccessful()) {
                Log.d(TAG, "DATA " + response.body().getDATA());

                // On an error reply only the server TXT is shown; the cache is kept and the screen
                // stays.
                if (response.body().getERR() == API.ERROR) {
                    Toast.makeText(activity, response.body().getTXT(), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        String token = APICache.getSessionKey(getActivity());
                        String decryptedLogout = AESCrypt.decryptWith64(response.body().getDATA(), token);
                        Gson gson = new Gson();
                        // The decrypt and parse act as a gate: if either throws, the catch skips
                        // both the cache clear and the reload.
                        LogoutDecryped decryptedResponceLogout = gson.fromJson(decryptedLogout, LogoutDecryped.class);
                        if (activity != null) {
                            APICache.clearApi(activity);
                        }
                        reloadApp();
                    } catch (Exception e) {
                        Log.d(TAG, "decrypt" + e);
                    }
                }
            } else {
                // A non-2xx status is only logged, so the user stays logged in on this screen.
                Log.d(TAG, "HTTP " + response.code());
            }
        }

        @Override
        public void onFailure(@NonNull Call<Responce> call, @NonNull Throwable t) {
            Log.d(TAG, "no reply: " + t);
            LoadingIndicator.stop(getView());
        }
    };

    /**
     * Starts the splash screen with FLAG_ACTIVITY_CLEAR_TOP and finishes the current activity, so
     * Back does not return to the logged-in screens.
     */
    private void reloadApp() {
        Intent intent = new Intent(activity, SplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        activity.finish();
    }

}
