/*
 * Shows a login form prefilled with the cached user name and sends the entered credentials to the
 * server encrypted. On success it asks the hosting LoginActivity to go on to the profile. On
 * submit the user name and password are first saved to APICache. They are then wrapped with cached
 * device, GPS and message token values in a Login, turned to JSON, encrypted with the cached
 * session key and sent with the cached cookie. The reply's DATA is decrypted as a LoginDecrypted
 * on both error and success, so the stored message token stays current. A help link opens a
 * WebViewFragment for the help_cred string.
 */
package com.synotra.synotra.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synotra.synotra.LoginActivity;
import com.synotra.synotra.R;
import com.synotra.synotra.Utils.AESCrypt;
import com.synotra.synotra.Utils.APICache;
import com.synotra.synotra.Utils.FragmentSwithHelper;
import com.synotra.synotra.View.LoadingIndicator;
import com.synotra.synotra.api.API;
import com.synotra.synotra.api.ApiInterface;
import com.synotra.synotra.objects.Login;
import com.synotra.synotra.objects.LoginDecrypted;
import com.synotra.synotra.objects.Responce;
import com.google.gson.Gson;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends Fragment {


    private static final String TAG = LoginFragment.class.getName();


    Activity activity;

    private EditText loginEd;
    private EditText pwdEd;
    private Button nextBtn;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        loginEd = view.findViewById(R.id.user_edit);
        // Prefilled from the value saved by the last generateLoginData call.
        loginEd.setText(APICache.getUserName(getActivity()));
        pwdEd = view.findViewById(R.id.password_edit);
        TextView apiKeyTitle = view.findViewById(R.id.api_key_title);
        nextBtn = view.findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                generateLoginData();

            }
        });
        view.findViewById(R.id.need_help_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushes the help page onto the fragment flow through FragmentSwithHelper, using
                // the help_cred string.
                FragmentSwithHelper.showNextFragment(LoginFragment.this, WebViewFragment.init(getString(R.string.help_cred)));
            }
        });
    }


    private void generateLoginData() {
        // Credentials are cached before the request is built, so they are kept even if JSON
        // building or sending fails.
        APICache.saveUserName(getActivity(), loginEd.getText().toString());
        APICache.savePassword(getActivity(), pwdEd.getText().toString());
        Login login = new Login(loginEd.getText().toString(),
                pwdEd.getText().toString(),
                APICache.getDeviceId(getActivity()),
                APICache.getGpsLatitude(getActivity()),
                APICache.getGpsLongitude(getActivity()),
                APICache.getMessageToken(getActivity()));
        // Only a JSONException from Login.toJson is handled; it is logged and no request is sent.
        try {
            String token = APICache.getSessionKey(getActivity());
            String encryptedData = AESCrypt.encryptWith64(login.toJson(), token);
            sendLogin(encryptedData);
        } catch (JSONException jsonEx) {
            Log.d(TAG, "jsonEx" + jsonEx.getMessage());
        }


    }

    private void sendLogin(String encryptedData) {
        // Stopped again in both loginCallback methods.
        LoadingIndicator.start(getView());
        ApiInterface apiInterface = API.getClient();
        Call<Responce> call = apiInterface.login(APICache.getCookie(getActivity()), encryptedData);
        call.enqueue(loginCallback);
    }

    Callback<Responce> loginCallback = new Callback<Responce>() {

        @Override
        public void onResponse(@NonNull Call<Responce> call, @NonNull Response<Responce> response) {
            LoadingIndicator.stop(getView());
            if (response.isSuccessful()) {
                Log.d(TAG, "DATA " + response.body().getDATA());

                // On an error reply the server TXT is shown first, then the message token is
                // refreshed. A decryption failure is only logged.
                if (response.body().getERR() == API.ERROR) {
                    Toast.makeText(activity, response.body().getTXT(), Toast.LENGTH_LONG).show();
                    try {
                        decryptLoginData(response);
                    } catch (Exception e) {
                        Log.d(TAG, "decrypt" + e);
                    }
                } else {
                    // Both steps share one try, so callProfile runs only when decryptLoginData
                    // threw nothing.
                    try {
                        decryptLoginData(response);
                        callProfile();
                    } catch (Exception e) {
                        Log.d(TAG, "decrypt" + e);
                    }
                }
            } else {
                // A non-2xx status is only logged; the user sees no message.
                Log.d(TAG, "HTTP " + response.code());
            }
        }

        @Override
        public void onFailure(@NonNull Call<Responce> call, @NonNull Throwable t) {
            Log.d(TAG, "no reply: " + t);
            // A network failure only stops the indicator and logs, leaving the form as it was.
            LoadingIndicator.stop(getView());
        }
    };

    /**
     * Skipped when the fragment is detached. The cast requires the host to be a LoginActivity,
     * otherwise it throws ClassCastException.
     */
    private void callProfile() {
        if (getActivity() != null) {
            ((LoginActivity) getActivity()).callProfile();
        }
    }

    /**
     * Decrypts the reply with the cached session key and stores the returned message token for the
     * next request. A null parse result makes getMsgtoken throw, which the callback's catch logs.
     */
    private void decryptLoginData(@NonNull Response<Responce> response) {
        String token = APICache.getSessionKey(getActivity());
        String decryptedLogin = AESCrypt.decryptWith64(response.body().getDATA(), token);
        Gson gson = new Gson();
        LoginDecrypted decryptedResponceLogin = gson.fromJson(decryptedLogin, LoginDecrypted.class);
        if (getActivity() != null) {
            APICache.saveMessageToken(activity, decryptedResponceLogin.getMsgtoken());
        }
    }
}
