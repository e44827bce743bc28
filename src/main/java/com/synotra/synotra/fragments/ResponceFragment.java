/*
 * Shows the result of a code check and lets the user unclear a cleared code. The fragment is built
 * by one of two factories, each putting a single serialized result into its arguments.
 * onViewCreated reads the encrypted form first, otherwise the decrypted one, and fills the error
 * or success area from it. The confirm and unclear buttons appear only when the cache reports the
 * check-clear mode. Unclearing asks for confirmation, encrypts a payload with the session key and
 * posts it with the stored cookie. unclearCallback then saves the returned message token and, on
 * the non-error branch, removes the current cached report and leaves the screen.
 */
package com.synotra.synotra.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synotra.synotra.R;
import com.synotra.synotra.Utils.AESCrypt;
import com.synotra.synotra.Utils.APICache;
import com.synotra.synotra.View.LoadingIndicator;
import com.synotra.synotra.api.API;
import com.synotra.synotra.api.ApiInterface;
import com.synotra.synotra.objects.ClearDecrypt;
import com.synotra.synotra.objects.LoginDecrypted;
import com.synotra.synotra.objects.Logout;
import com.synotra.synotra.objects.Responce;
import com.google.gson.Gson;

import java.util.Calendar;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResponceFragment extends Fragment {

    private static final String TAG = ResponceFragment.class.getName();

    /**
     * Argument keys. Each factory writes one of them, and onViewCreated tries them in this order.
     */
    private static String RESPONCE_KEY = "RESPONCE_KEY";
    private static String RESPONCE_KEY_DECRYPTED = "RESPONCE_KEY_DECRYPTED";

    private TextView textError, time, textSuccess;
    private Button confirm, backToScan, unclear;
    private RelativeLayout containerError, containerSuccess;

    /**
     * Held for the network callback, which uses it for the cache, toasts and navigation.
     * getActivity() returns null once the fragment is detached.
     */
    private Activity activity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_responce, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = getActivity();

        containerError = view.findViewById(R.id.responce_error_cont);
        containerSuccess = view.findViewById(R.id.responce_success_cont);

        time = view.findViewById(R.id.timestamp);

        textSuccess = view.findViewById(R.id.message_success);
        textError = view.findViewById(R.id.message_error);

        unclear = view.findViewById(R.id.responce_unclear_btn);
        // Shown only in check-clear mode. INVISIBLE keeps the button's place in the layout, unlike
        // the GONE that readData uses in the error case.
        unclear.setVisibility(APICache.isCheckClear(getActivity()) ? View.VISIBLE : View.INVISIBLE);
        unclear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog cannot be cancelled, so the user must choose yes or no, and only yes
                // sends a request.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder
                        .setCancelable(false)
                        .setTitle(getString(R.string.confirm_unclear))
                                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The current cached report is deleted only once the server
                                // confirms the unclear.
                                generateUnclearData();

                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = alertDialogBuilder.create();
                dialog.show();
            }
        });

        confirm = view.findViewById(R.id.responce_confirm_btn);
        confirm.setVisibility(APICache.isCheckClear(getActivity()) ? View.VISIBLE : View.INVISIBLE);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm just pops back to the previous screen and sends nothing.
                getActivity().onBackPressed();
            }
        });

        backToScan = view.findViewById(R.id.responce_back_btn);
        backToScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The encrypted Responce wins when both keys are present. With neither key, or with no
        // arguments at all, the views stay as the layout set them.
        Bundle bundle = getArguments();
        if (bundle != null){
            Responce not_decrypted_responce = (Responce) bundle.getSerializable(RESPONCE_KEY);

            if (not_decrypted_responce != null) {
                readData(not_decrypted_responce);

            } else {
                ClearDecrypt responce = (ClearDecrypt)  bundle.getSerializable(RESPONCE_KEY_DECRYPTED);

                if (responce != null) {
                    readData(responce);
                }
            }
        }
    }



    /**
     * Only API.ACCESS and API.ERROR change the screen; any other ERR leaves the views as inflated.
     * In the ACCESS case the back button shows only outside check-clear mode, where the confirm
     * button takes its place.
     */
    private void readData(Responce responce){
        int responceCase = responce.getERR();

        switch (responceCase){
            case API.ACCESS:
                backToScan.setText("OK");
                backToScan.setVisibility(APICache.isCheckClear(getActivity()) ? View.INVISIBLE : View.VISIBLE );

                break;
            case API.ERROR:
                String data = responce.getDATA();

                // DATA is Base64 text encrypted with the session key, and its JSON carries the
                // server timestamp.
                String decryptedData = AESCrypt.decryptWith64(data,  APICache.getSessionKey(getActivity()));
                LoginDecrypted decrypted = new Gson().fromJson(decryptedData, LoginDecrypted.class);

                if (decrypted != null) {
                    // Keeps the first 19 characters, the date and time to the second, and swaps
                    // the 'T' separator for a space. A timestamp shorter than 19 characters throws
                    // StringIndexOutOfBoundsException.
                    time.setText(decrypted.getMsgtimestamp().substring(0, 19).replace("T", " "));
                } else {
                    // In this pattern "HH" is the 24-hour clock hour, as in the server's timestamp.
                    CharSequence s  = DateFormat.format("yyyy-MM-dd HH:mm:ss", Calendar.getInstance().getTime());
                    time.setText(s.toString());
                }

                containerError.setVisibility(View.VISIBLE);
                textError.setText(responce.getTXT());

                // The unclear button is removed in the error case whatever the mode.
                unclear.setVisibility(View.GONE);

                backToScan.setText(getString(R.string.back_to_scan));
                backToScan.setVisibility(View.VISIBLE);

                break;
        }
    }

    private void readData(ClearDecrypt responce){
        // principalCase is 1 when the result names a caller and 0 otherwise, which picks the
        // warning or the success color.
        int principalCase = responce.getCaller() != null ? 1 : 0;
        int color;

        switch (principalCase){
            case 0:
                color = ContextCompat.getColor(getActivity(), R.color.responceSuccess);
                break;
            case 1:
                color = ContextCompat.getColor(getActivity(), R.color.responceWarning);
                break;

            default:
                color = ContextCompat.getColor(getActivity(), R.color.responceSuccess);
                break;
        }

        // Uses the same trimming as the error case, but msgtimestamp is not checked for null or
        // length here.
        time.setText(responce.getMsgtimestamp().substring(0, 19).replace("T", " "));

        containerSuccess.setVisibility(View.VISIBLE);
        Integer count = null;
        // Each link in the chain is checked for null, so a partial coverage block just drops the
        // count, and a count of zero is dropped too. Example: a free person count of 3 adds a
        // third line "3", while 0 or null leaves that line empty.
        if (responce.getChecked() != null && responce.getChecked().getInfo() != null &&
                responce.getChecked().getInfo().getCoverage() != null &&
                responce.getChecked().getInfo().getCoverage().getFree_Person_Count() != null &&
                responce.getChecked().getInfo().getCoverage().getFree_Person_Count() != 0 ){
            count = responce.getChecked().getInfo().getCoverage().getFree_Person_Count();
        }
        String number = count == null ? "" : String.valueOf(count);
        // The first line depends on the mode and the second is the voucher set name.
        textSuccess.setText(
           (APICache.isCheckClear(getActivity()) ? getString(R.string.code_success) : getString(R.string.ticket_ok) )
                   + "\n" + responce.getSet().getVoucher_Set_Name() + "\n" +
                number
        );

        // In check-clear mode the back button is labelled as a confirmation, otherwise it reads
        // "OK"; either way it pops the screen.
        backToScan.setText(APICache.isCheckClear(getActivity()) ? getString(R.string.confirm) : "OK");
        backToScan.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the encrypted result under RESPONCE_KEY, the key onViewCreated checks first.
     */
    public static ResponceFragment createForResponce(Responce responce){
        ResponceFragment fragment = new ResponceFragment();
        Bundle args = new Bundle();
        args.putSerializable(RESPONCE_KEY, responce);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Stores the decrypted result under RESPONCE_KEY_DECRYPTED, which is read only when
     * RESPONCE_KEY holds nothing.
     */
    public static ResponceFragment createForDecryptedResponce(ClearDecrypt responce){
        ResponceFragment fragment = new ResponceFragment();
        Bundle args = new Bundle();
        args.putSerializable(RESPONCE_KEY_DECRYPTED, responce);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds the payload from the cached device id, GPS position and current message token. It
     * serializes the payload to JSON, encrypts it with the session key as Base64 and sends it. If
     * toJson throws JSONException, the error is only logged and neither the request nor the
     * loading indicator starts.
     */
    private void generateUnclearData(){
        Logout logout = new Logout(APICache.getDeviceId(getActivity()),
                APICache.getGpsLatitude(getActivity()),
                APICache.getGpsLongitude(getActivity()),
                APICache.getMessageToken(getActivity())
        );

        try{
            String json = AESCrypt.encryptWith64(logout.toJson(), APICache.getSessionKey(getActivity()));
            unclear(json);


        } catch (JSONException e){
            Log.d(TAG, "jsonEx" + e.getMessage());
        }
    }

    private void update(String time, String message, int type){
    }

    /**
     * Sends the encrypted payload with the stored cookie. The call runs asynchronously, and its
     * reply goes to unclearCallback.
     */
    private void unclear(String code){
        // The indicator starts before enqueue. The callback stops it on any HTTP response or on
        // failure.
        LoadingIndicator.start( getView());

        ((ApiInterface) API.getClient()).unclear(APICache.getCookie(getActivity()), code).enqueue(unclearCallback);
    }

    /**
     * ERR 1 stores the returned message token and toasts the server text. Any other ERR stores the
     * token, deletes the current report and leaves the screen. An HTTP error is told in a toast.
     */
    Callback<Responce> unclearCallback = new Callback<Responce>() {
        @Override
        public void onResponse(@NonNull Call<Responce> call, @NonNull Response<Responce> response) {
            LoadingIndicator.stop(getView());
            if (response.isSuccessful()){
                Log.d(TAG, "DATA " + response.body().getDATA());

                // In the API.ERROR branch the token is still saved, but the report and the screen
                // both stay. The decrypt and parse sit in their own try block, so a failure there
                // does not stop the toast.
                if (response.body().getERR() == API.ERROR) {
                    if (activity != null) {
                        try {
                            String data = response.body().getDATA();
                            String decrypted_info = AESCrypt.decryptWith64(data, APICache.getSessionKey(activity));
                            LoginDecrypted decrypted = new Gson().fromJson(decrypted_info, LoginDecrypted.class);
                            APICache.saveMessageToken(activity, decrypted.getMsgtoken());
                        } catch (Exception e) {
                            Log.d(TAG, "decrypt" + e);
                        }

                        Toast.makeText(activity, response.body().getTXT(), Toast.LENGTH_SHORT).show();
                    }
                } else  {
                    // Any exception while decrypting, parsing or saving skips every step below, so
                    // the report is kept and the screen stays open.
                    try {
                        String data = response.body().getDATA();

                        String decrypted_info = AESCrypt.decryptWith64(data, APICache.getSessionKey(getActivity()));
                        LoginDecrypted decrypted = new Gson().fromJson(decrypted_info, LoginDecrypted.class);

                        if (activity != null) {
                            // The token is saved first, then the current cached report is deleted
                            // and the screen is popped. The optional dialog is built on the
                            // activity rather than the fragment, so it still shows after the pop.
                            APICache.saveMessageToken(activity, decrypted.getMsgtoken());
                            APICache.deleteReport(activity, APICache.getCurrentReport(activity));
                            activity.onBackPressed();

                            // The cleared dialog appears only when the cache's show-unclear
                            // setting is on.
                            if (APICache.isShowUnclear(activity)){
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setCancelable(false).setTitle(activity.getString(R.string.code_cleared))
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                                AlertDialog alert = builder.create();
                                alert.show();

                            }
                        }

                    } catch (Exception e) {
                        Log.d(TAG, "decrypt" + e);
                    }
                }
            } else {
                // A non-2xx status leaves the report in place and tells the user through a toast.
                Log.d(TAG, "HTTP " + response.code());
                Toast.makeText(activity, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(@NonNull Call<Responce> call, @NonNull Throwable t) {
            // A network failure only logs and ends the loading state; the user gets no message and
            // the report is kept.
            Log.d(TAG, "no reply: " + t);
            LoadingIndicator.stop( getView());
        }

    };
}
