/*
 * The first screen of a session. When the view is created, a stored message token and session key
 * together lead to a ping; otherwise hello is sent with the stored API key, or the screen waits
 * for the next button. The hello JSON is encrypted with the magic key. Its reply, decrypted with
 * the entered key, yields the message token and session key, and it continues to login with stored
 * credentials or to LoginFragment. Login and ping are encrypted with the session key and sent with
 * the stored cookie. Their replies refresh the message token, and callProfile hands over to the
 * hosting LoginActivity.
 */
package com.synotra.synotra.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.synotra.synotra.LoginActivity;
import com.synotra.synotra.R;
import com.synotra.synotra.Utils.AESCrypt;
import com.synotra.synotra.Utils.APICache;
import com.synotra.synotra.Utils.APIUtils;
import com.synotra.synotra.Utils.FragmentSwithHelper;
import com.synotra.synotra.Utils.JsonHelper;
import com.synotra.synotra.View.LoadingIndicator;
import com.synotra.synotra.api.API;
import com.synotra.synotra.api.ApiInterface;
import com.synotra.synotra.objects.HelloDecrypted;
import com.synotra.synotra.objects.Login;
import com.synotra.synotra.objects.LoginDecrypted;
import com.synotra.synotra.objects.Logout;
import com.synotra.synotra.objects.PingDecrypted;
import com.synotra.synotra.objects.Responce;
import com.google.gson.Gson;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiKeyFragment extends Fragment {
    private static final String TAG = ApiKeyFragment.class.getName();
    /**
     * helloCallback decrypts with this field, so it has to still hold the key the pending hello
     * was built from.
     */
    private String apiKey;
    private AppCompatEditText editText;
    private Activity activity;
    /**
     * Time in milliseconds that change_api must be held before the server dialog opens.
     */
    private int longClickDuration = 3000;
    private boolean isLongPress = false;
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * fragment, and the delayed long-press check runs there.
     */
    private Handler handler = new Handler();
    private Button nextBtn;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.api_key_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept so that the network callbacks can reach the activity; they test it for null before
        // writing to APICache.
        activity = getActivity();
        editText = view.findViewById(R.id.api_key_edit);
        editText.setText(APICache.getAPIKey(getActivity()));
        TextView title = view.findViewById(R.id.api_key_title);
        nextBtn = view.findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed key is saved before hello is sent, so checkApiKey can reuse it the
                // next time this view is created.
                apiKey = editText.getText().toString();
                APICache.saveAPIKey(getActivity(), apiKey);
                generateRequest();
            }
        });

        // Holding change_api for longClickDuration (3000 ms) without ACTION_UP vibrates and opens
        // the server dialog. ACTION_UP clears the flag and drops the pending check. Each
        // ACTION_DOWN posts its own delayed check, and returning true consumes every event.
        view.findViewById(R.id.change_api).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    isLongPress = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isLongPress) {
                                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                // The argument is a vibration length in milliseconds.
                                vibrator.vibrate(200);
                                changeServer();
                            }
                        }
                    }, longClickDuration);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    isLongPress = false;
                    handler.removeCallbacksAndMessages(null);
                }
                return true;
            }
        });

        String messageToken = APICache.getMessageToken(activity);
        String sessionKey = APICache.getSessionKey(activity);

        // Both values have to be non-empty to resume the session with a ping; if either is empty,
        // a new hello is tried.
        boolean pingAccess = !messageToken.isEmpty() && !sessionKey.isEmpty();

        if (pingAccess) {
            generatePingData();
        } else {
            checkApiKey();
        }

        view.findViewById(R.id.need_help)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        FragmentSwithHelper.showNextFragment(ApiKeyFragment.this,
                                WebViewFragment.init(getString(R.string.help_apiKey)));
                    }
                });

        view.findViewById(R.id.terms)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentSwithHelper.showNextFragment(ApiKeyFragment.this, WebViewFragment.init(getString(R.string.terms_help)));
                    }
                });
    }

    private void changeServer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The title shows the mode currently stored. The positive button selects stage and the
        // negative button selects prod.
        builder.setCancelable(true)
                .setTitle(APICache.isProd(getContext()) ? "PROD" : "STAGE")
                .setPositiveButton("Stage", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The client is rebuilt before the flag is stored. Calls made after this
                        // use the chosen base URL along with the cookie interceptor.
                        API.rebuild(false, getActivity());
                        APICache.setProd(getActivity(), false);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Prod", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        API.rebuild(true, getActivity());
                        APICache.setProd(getActivity(), true);
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    private void checkApiKey() {
        apiKey = APICache.getAPIKey(activity);
        // With no stored key nothing is sent, and the user has to enter one and press next.
        if (!apiKey.isEmpty()) {
            generateRequest();
        }
    }

    private void generateRequest() {
        // Any exception while building or encrypting the body is only logged. No request goes out
        // and the indicator is not started.
        try {
            String helloJson = JsonHelper.getHelloJson(apiKey, getActivity());
            String encrypt = AESCrypt.encrypt(helloJson, APIUtils.getMagicKey());
            sendHello(encrypt);
        } catch (Exception e) {
            Log.d(TAG, "" + e);
        }
    }

    private void sendHello(String data) {
        // Started before the enqueue; the callback stops it, whether a reply arrives or the call
        // fails.
        LoadingIndicator.start(getView());
        ApiInterface apiInterface = API.getClient();
        Call<Responce> call = apiInterface.hello(data);
        call.enqueue(helloCallback);
    }

    Callback<Responce> helloCallback = new Callback<Responce>() {
        @Override
        public void onResponse(@NonNull Call<Responce> call, @NonNull Response<Responce> response) {
            LoadingIndicator.stop(getView());
            if (response.isSuccessful()) {
                Log.d(TAG, "DATA " + response.body().getDATA());
                if (activity != null) {
                    // The stored key is replaced with APICache.DEFAULT for any HTTP success. It
                    // goes back to apiKey only once the reply has been decrypted and parsed, so it
                    // stays DEFAULT after an ERR reply or a failed decrypt.
                    APICache.saveAPIKey(activity, APICache.DEFAULT);
                }
                if (response.body().getERR() == API.ERROR) {
                    Toast.makeText(activity, response.body().getTXT(), Toast.LENGTH_LONG).show();
                } else {
                    Log.d(TAG, "DATA " + response.body().getDATA());
                    try {
                        // The hello reply is decrypted with the entered key through plain decrypt,
                        // unlike login and ping, which use decryptWith64 and the session key.
                        String decrypted = AESCrypt.decrypt(response.body().getDATA(), apiKey);
                        HelloDecrypted hello = new Gson().fromJson(decrypted, HelloDecrypted.class);
                        if (activity != null) {
                            // From here on, login and ping rely on this token and session key.
                            APICache.saveMessageToken(activity, hello.getMsgtoken());
                            APICache.saveSessionKey(activity, hello.getApiSessionKey());
                            APICache.saveAPIKey(activity, apiKey);
                            String userName = APICache.getUserName(activity);
                            String password = APICache.getPassword(activity);

                            // The login screen opens only when both credentials are empty.
                            // Otherwise login is tried with the stored pair as it is.
                            if (userName.isEmpty() && password.isEmpty()) {
                                Fragment fragment = new LoginFragment();
                                FragmentSwithHelper.showNextFragment(ApiKeyFragment.this, fragment);
                            } else {
                                generateLoginData(userName, password);
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "decrypt" + e);
                    }
                }
            } else {
                // A non-2xx reply is only logged, so the screen stays as it is.
                Log.d(TAG, "HTTP " + response.code());
            }
            LoadingIndicator.stop(getView());
        }

        @Override
        public void onFailure(@NonNull Call<Responce> call, @NonNull Throwable t) {
            Log.d(TAG, "no reply: " + t);
            LoadingIndicator.stop(getView());
        }
    };

    private void generateLoginData(@NonNull String name, @NonNull String password) {
        // The body combines the credentials with the device id, position and the message token
        // stored by the last reply.
        Login login = new Login(name,
                password,
                APICache.getDeviceId(getActivity()),
                APICache.getGpsLatitude(getActivity()),
                APICache.getGpsLongitude(getActivity()),
                APICache.getMessageToken(getActivity()));
        try {
            // A JSONException here is only logged and no login request is sent.
            String encrypt = AESCrypt.encryptWith64(login.toJson(), APICache.getSessionKey(getActivity()));
            sendLogin(encrypt);
        } catch (JSONException e) {
            Log.d(TAG, "jsonEx" + e.getMessage());
        }
    }

    private void sendLogin(@NonNull String data) {
        LoadingIndicator.start(getView());
        ApiInterface apiInterface = API.getClient();
        // The cookie that Interceptor saved from the hello reply is sent as the Cookie header.
        Call<Responce> call = apiInterface.login(APICache.getCookie(getActivity()), data);
        call.enqueue(loginCallback);
    }

    Callback<Responce> loginCallback = new Callback<Responce>() {
        @Override
        public void onResponse(@NonNull Call<Responce> call, @NonNull Response<Responce> response) {
            LoadingIndicator.stop(getView());
            if (response.isSuccessful()) {
                Log.d(TAG, "DATA " + response.body().getDATA());
                // For an ERR reply the TXT is shown and the payload is still decrypted to pick up
                // the new message token, but the profile is not opened.
                if (response.body().getERR() == API.ERROR) {
                    Toast.makeText(activity, response.body().getTXT(), Toast.LENGTH_LONG).show();
                    try {
                        decryptLoginData(response);
                    } catch (Exception e) {
                        Log.d(TAG, "decrypt" + e);
                    }
                } else {
                    try {
                        // If decrypting or parsing throws, callProfile is skipped and only a log
                        // entry remains.
                        decryptLoginData(response);
                        callProfile();
                    } catch (Exception e) {
                        Log.d(TAG, "decrypt" + e);
                    }
                }
            } else {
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
     * Only the message token is taken from the login reply. It is decrypted with the session key
     * that hello stored.
     */
    private void decryptLoginData(@NonNull Response<Responce> response) {
        String decrypted = AESCrypt.decryptWith64(response.body().getDATA(), APICache.getSessionKey(getActivity()));
        LoginDecrypted login = new Gson().fromJson(decrypted, LoginDecrypted.class);
        if (getActivity() != null) {
            APICache.saveMessageToken(activity, login.getMsgtoken());
        }
    }

    private void generatePingData() {
        // The ping body reuses the Logout model: device id, latitude, longitude and the current
        // message token.
        Logout ping = new Logout(APICache.getDeviceId(getActivity()),
                APICache.getGpsLatitude(getActivity()),
                APICache.getGpsLongitude(getActivity()),
                APICache.getMessageToken(getActivity()));
        try {
            String encrypt = AESCrypt.encryptWith64(ping.toJson(), APICache.getSessionKey(getActivity()));
            ping(encrypt);
        } catch (JSONException e) {
            Log.d(TAG, "jsonEx" + e.getMessage());
        }
    }

    private void ping(@NonNull String data) {
        LoadingIndicator.start(getView());
        ApiInterface apiInterface = API.getClient();
        Call<Responce> call = apiInterface.ping(APICache.getCookie(getActivity()), data);
        call.enqueue(pingCallback);
    }

    /**
     * On an ERR reply the TXT is shown and hello is retried with the stored key. On success the
     * new msgtoken is stored and the profile opens. The indicator is stopped for any HTTP
     * reply.
     */
    Callback<Responce> pingCallback = new Callback<Responce>() {
        @Override
        public void onResponse(@NonNull Call<Responce> call, @NonNull Response<Responce> response) {
            LoadingIndicator.stop(getView());
            if (response.isSuccessful()) {
                Log.d(TAG, "DATA " + response.body().getDATA());
                if (response.body().getERR() == API.ERROR) {
                    Toast.makeText(activity, response.body().getTXT(), Toast.LENGTH_LONG).show();
                    // The hello retry happens only when a key is stored; an empty key leaves the
                    // user on this screen.
                    checkApiKey();
                } else {
                    try {
                        // The refreshed token replaces the stored one, so the next login or ping
                        // sends it.
                        String decrypted = AESCrypt.decryptWith64(response.body().getDATA(), APICache.getSessionKey(getActivity()));
                        PingDecrypted ping = new Gson().fromJson(decrypted, PingDecrypted.class);
                        if (activity != null) {
                            APICache.saveMessageToken(activity, ping.getMsgtoken());
                        }
                        callProfile();

                    } catch (Exception e) {
                        Log.d(TAG, "decrypt" + e);
                    }

                }
            } else {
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
     * The host is cast to LoginActivity. When the fragment is detached and getActivity returns
     * null, nothing opens.
     */
    private void callProfile() {
        LoginActivity  loginActivity= (LoginActivity) getActivity();
        if(loginActivity!=null){
            loginActivity.callProfile();
        }
    }
}
