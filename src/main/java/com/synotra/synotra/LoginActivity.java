/*
 * Logs the app in through a two-step encrypted handshake, with APICache carrying state between
 * steps so that each step reads what the previous reply stored. On start it makes sure a device id
 * is stored. Then either ApiKeyFragment is shown, or a hello request is sent using the saved API
 * key. The hello reply supplies a message token and a session key. With those, stored credentials
 * are encrypted into a login request, or LoginFragment is shown when both are empty. A successful
 * login saves a new message token and opens MainActivity. A refused login resets the credentials
 * to DEFAULT and shows LoginFragment again.
 */
package com.synotra.synotra;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.synotra.synotra.Utils.AESCrypt;
import com.synotra.synotra.Utils.APICache;
import com.synotra.synotra.Utils.APIUtils;
import com.synotra.synotra.Utils.FragmentSwithHelper;
import com.synotra.synotra.Utils.JsonHelper;
import com.synotra.synotra.View.LoadingIndicator;
import com.synotra.synotra.api.API;
import com.synotra.synotra.api.ApiInterface;
import com.synotra.synotra.fragments.ApiKeyFragment;
import com.synotra.synotra.fragments.LoginFragment;
import com.synotra.synotra.objects.HelloDecrypted;
import com.synotra.synotra.objects.Login;
import com.synotra.synotra.objects.LoginDecrypted;
import com.synotra.synotra.objects.Responce;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends LocationActivity implements FragmentSwithHelper.FragmentHost {

    private static final String TAG = LoginActivity.class.getName();
    private FrameLayout rootView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Fabric.with(this, new Crashlytics());

        // The client is rebuilt for the environment flag before any request, because sendHello and
        // sendLogin both fetch it through API.getClient().
        API.rebuild(APICache.isProd(this), this);

        rootView = findViewById(R.id.login_cont);

        // The IMEI is stored only on first run, so later logins keep sending the same device id.
        if (APICache.getDeviceId(this).isEmpty()) {
            APICache.saveDeviceId(this, APIUtils.getDeviceIMEI(this));
        }

        String key = APICache.getAPIKey(this);

        // An empty key and the DEFAULT marker both count as no key; helloCallback writes DEFAULT
        // after an error reply, so the next start asks for a key again.
        if (key.isEmpty() || key.equals(APICache.DEFAULT)) {
            FragmentSwithHelper.showNextFragment(this, new ApiKeyFragment());
        } else {
            generateRequest(key);
        }
    }

    /**
     * The hello JSON is encrypted with APIUtils.getMagicKey(), not with the API key. If building
     * or encrypting throws, the exception is dropped and no request is sent.
     */
    private void generateRequest(String key) {
        try {
            String hello = AESCrypt.encrypt(JsonHelper.getHelloJson(key, this), APIUtils.getMagicKey());
            sendHello(hello);
        } catch (Exception ignored) {
        }
    }

    /**
     * The loading indicator started here is stopped by helloCallback in both onResponse and
     * onFailure.
     */
    private void sendHello(String hello) {
        LoadingIndicator.start(rootView);
        ApiInterface apiService = API.getClient();
        apiService.hello(hello).enqueue(helloCallback);
    }

    /**
     * Handles the hello reply. An ERR equal to API.ERROR shows TXT and clears the stored key; any
     * other value decrypts DATA.
     */
    retrofit2.Callback<Responce> helloCallback = new retrofit2.Callback<Responce>() {
        @Override
        public void onResponse(@NonNull Call<Responce> call, @NonNull Response<Responce> response) {
            LoadingIndicator.stop(rootView);
            if (response.isSuccessful()) {
                Log.d(TAG, "DATA " + response.body().getDATA());

                if (response.body().getERR() == API.ERROR) {
                    Toast.makeText(LoginActivity.this, response.body().getTXT(), Toast.LENGTH_LONG).show();
                    APICache.saveAPIKey(LoginActivity.this, APICache.DEFAULT);
                } else {
                    try {
                        Log.d(TAG, "DATA " + response.body().getDATA());
                        // The reply is decrypted with the stored API key, while the request was
                        // encrypted with the magic key.
                        String decrypted = AESCrypt.decrypt(response.body().getDATA(), APICache.getAPIKey(LoginActivity.this));
                        HelloDecrypted hello = new Gson().fromJson(decrypted, HelloDecrypted.class);

                        APICache.saveMessageToken(LoginActivity.this, hello.getMsgtoken());
                        // Must be saved before generateLoginData, which reads the session key back
                        // from APICache to encrypt the login.
                        APICache.saveSessionKey(LoginActivity.this, hello.getApiSessionKey());

                        String login = APICache.getUserName(LoginActivity.this);
                        String pass = APICache.getPassword(LoginActivity.this);

                        // LoginFragment appears only when both values are empty; if either one is
                        // set, a login is attempted.
                        if (login.isEmpty() && pass.isEmpty()) {
                            FragmentSwithHelper.showNextFragment(LoginActivity.this, new LoginFragment());
                        } else {
                            generateLoginData(login, pass);
                        }
                    } catch (Exception ignored) {}
                }
            }
            else {
                // Non-2xx replies are only logged.
                Log.d(TAG, "HTTP " + response.code());
            }
            LoadingIndicator.stop(rootView);
        }

        // error case
        @Override
        public void onFailure(@NonNull Call< Responce > call, @NonNull Throwable t) {
            Log.d(TAG, "no reply: " + t);
            LoadingIndicator.stop(rootView);
        }
    };

    /**
     * Login bundles the credentials with the cached device id, GPS coordinates and message token.
     * The encryption key is the session key saved by helloCallback. A JSONException from toJson
     * drops the request.
     */
    private void generateLoginData(String login, String pass) {
        Login loginData = new Login(login, pass, APICache.getDeviceId(this), APICache.getGpsLatitude(this),
                APICache.getGpsLongitude(this), APICache.getMessageToken(this));
        try {
            String log = AESCrypt.encryptWith64(loginData.toJson(), APICache.getSessionKey(this));
            sendLogin(log);
        } catch (JSONException ignored) {
        }
    }

    private void sendLogin(String log) {
        LoadingIndicator.start(rootView);
        ApiInterface apiService = API.getClient();
        // The cached cookie is passed to the login call alongside the encrypted body.
        apiService.login(APICache.getCookie(LoginActivity.this), log).enqueue(loginCallback);
    }

    retrofit2.Callback<Responce> loginCallback = new retrofit2.Callback<Responce>() {
        @Override
        public void onResponse(@NonNull Call<Responce> call, @NonNull Response<Responce> response) {
            LoadingIndicator.stop(rootView);
            if (response.isSuccessful()) {
                Log.d(TAG, "DATA " + response.body().getDATA());
                // In the refused path, the credentials are overwritten and the user is returned to
                // LoginFragment, whatever decryptLoginData does.
                if (response.body().getERR() == API.ERROR) {
                    Toast.makeText(LoginActivity.this, response.body().getTXT(), Toast.LENGTH_LONG).show();
                    // The message token is refreshed even when the login is refused, if DATA
                    // decrypts.
                    try {
                        decryptLoginData(response);
                    } catch (Exception ignored) {}
                    APICache.saveUserName(LoginActivity.this, APICache.DEFAULT);
                    APICache.savePassword(LoginActivity.this, APICache.DEFAULT);
                    FragmentSwithHelper.showNextFragment(LoginActivity.this, new LoginFragment());
                } else {
                    try {
                        // decryptLoginData must finish without throwing before callProfile runs;
                        // any decrypt or parse failure keeps the user on this screen.
                        decryptLoginData(response);
                        callProfile();
                    } catch (Exception ignored) {}
                }
            }
            else {
                Log.d(TAG, "HTTP " + response.code());
            }
        }

        // error case
        @Override
        public void onFailure(@NonNull Call< Responce > call, @NonNull Throwable t) {
            Log.d(TAG, "no reply: " + t);
            LoadingIndicator.stop(rootView);
        }
    };

    /**
     * Uses decryptWith64 with the session key, matching how generateLoginData encrypted the
     * request. Exceptions reach the caller, which catches them.
     */
    private void decryptLoginData(@NonNull Response<Responce> response) {
        String decrypted = AESCrypt.decryptWith64(response.body().getDATA(), APICache.getSessionKey(this));
        LoginDecrypted logged = new Gson().fromJson(decrypted, LoginDecrypted.class);

        APICache.saveMessageToken(LoginActivity.this, logged.getMsgtoken());
    }

    /**
     * CLEAR_TOP plus finish() removes the login screen, so Back from MainActivity does not return
     * here.
     */
    public void callProfile() {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Pops fragments while more than one back-stack entry exists; otherwise finishes, rather
        // than popping the last fragment and leaving the container empty.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    public int getContainerID() {
        return R.id.login_cont;
    }
}
