/*
 * Shows the result of a decrypted check handed in through the fragment arguments: a status line
 * with the voucher set name and an optional free person count, the comments, and the caller's
 * details and initials. createForDecryptedResponceWarning stores the ClearDecrypt under one Bundle
 * key, and onViewCreated reads it back and fills the views. Flags from APICache decide which
 * buttons are shown. The unclear button asks for confirmation, then builds an encrypted payload
 * and posts it; unclearCallback handles the reply, and both callback methods stop the loading
 * indicator that unclear starts.
 */
package com.synotra.synotra.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.synotra.synotra.R;
import com.synotra.synotra.Utils.AESCrypt;
import com.synotra.synotra.Utils.APICache;
import com.synotra.synotra.Utils.FragmentSwithHelper;
import com.synotra.synotra.View.LoadingIndicator;
import com.synotra.synotra.api.API;
import com.synotra.synotra.api.ApiInterface;
import com.synotra.synotra.objects.ClearDecrypt;
import com.synotra.synotra.objects.LoginDecrypted;
import com.synotra.synotra.objects.Logout;
import com.synotra.synotra.objects.Responce;
import com.google.gson.Gson;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResponceWarningFragment extends Fragment {

    /**
     * Tag for the request, reply and decryption logs written below.
     */
    private static final String TAG = ResponceWarningFragment.class.getName();

    private TextView comment;
    private TextView callerName;
    private TextView callerCity;
    private TextView callerEmail;
    private TextView callerAge;
    private TextView callerInitials;
    private TextView message;

    /**
     * Set from the arguments in onViewCreated and null when there are none, in which case the text
     * views keep their layout values and the charge button does nothing.
     */
    private ClearDecrypt clearDecrypt;
    /**
     * Captured in onViewCreated and used by the reply callback for most steps, which skip token
     * storage and navigation when it is null.
     */
    private Activity activity;
    Button unclear;
    Button goCharge;
    Button confirm;
    /**
     * Bundle key written by the factory and read in onViewCreated; both must use this same string.
     */
    private static String RESPONCE_KEY_DECRYPTED = "RESPONCE_KEY_DECRYPTED";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_responce_warning, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        message = view.findViewById(R.id.message);
        comment = view.findViewById(R.id.comment);
        callerName = view.findViewById(R.id.caller_name);
        callerCity = view.findViewById(R.id.caller_city);
        callerEmail = view.findViewById(R.id.caller_email);
        callerAge = view.findViewById(R.id.caller_age);
        callerInitials = view.findViewById(R.id.caller_name_letter);
        // With no arguments, neither the views are filled nor the back_to_scan listener set, since
        // both are inside this check.
        Bundle arguments = getArguments();
        if (arguments != null) {
            clearDecrypt = (ClearDecrypt) arguments.getSerializable(RESPONCE_KEY_DECRYPTED);

            if (clearDecrypt != null) {
                // Stays null unless every link of the chain is present and the count is non-zero,
                // so a count of 3 adds a third line "3", while 0 or a missing count leaves that
                // line empty after the trailing newline.
                Integer freePerson = null;
                if (clearDecrypt.getChecked() != null
                        && clearDecrypt.getChecked().getInfo() != null
                        && clearDecrypt.getChecked().getInfo().getCoverage() != null
                        && clearDecrypt.getChecked().getInfo().getCoverage().getFree_Person_Count() != null
                        && clearDecrypt.getChecked().getInfo().getCoverage().getFree_Person_Count() != 0) {
                    freePerson = clearDecrypt.getChecked().getInfo().getCoverage().getFree_Person_Count();
                }

                String freePersonText = freePerson == null ? "" : String.valueOf(freePerson);

                // The same isCheckClear flag chooses between the two status strings here and shows
                // the unclear button below.
                message.setText((APICache.isCheckClear(getActivity()) ?
                        this.getString(R.string.code_success) :
                        this.getString(R.string.ticket_ok))
                        + "\n" + clearDecrypt.getSet().getVoucher_Set_Name() + "\n" + freePersonText);



                // The VSTID is written to the cache each time this view is created from data.
                APICache.saveVstid(getActivity(), clearDecrypt.getState().getVSTID());

                // An empty comment string is replaced by the no_comments text.
                comment.setText(clearDecrypt.getState().getComments().isEmpty() ? getString(R.string.no_comments) : clearDecrypt.getState().getComments());
                callerName.setText(clearDecrypt.getCaller().getFirstName() + " " + clearDecrypt.getCaller().getLastName());
                callerCity.setText(clearDecrypt.getCaller().getCountryCode() + " " + clearDecrypt.getCaller().getCity());
                callerEmail.setText(clearDecrypt.getCaller().getEmail());
                callerAge.setText(clearDecrypt.getCaller().getAge());
                // Initials are the upper-cased first letter of each name, so "anna" and "berg"
                // give "AB"; an empty name adds nothing, leaving one letter or none.
                String signText = "";
                String fName = clearDecrypt.getCaller().getFirstName();
                String lName = clearDecrypt.getCaller().getLastName();
                if (!fName.isEmpty()) {
                    signText += String.valueOf(fName.toUpperCase().charAt(0));
                }
                if (!lName.isEmpty()) {
                    signText += String.valueOf(lName.toUpperCase().charAt(0));
                }
                callerInitials.setText(signText);
            }
            view.findViewById(R.id.back_to_scan).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        unclear = view.findViewById(R.id.unclear_btn);
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        unclear.setVisibility(APICache.isCheckClear(getActivity()) ? View.VISIBLE : View.INVISIBLE);

        unclear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                // Not cancelable, so the dialog closes only through its two buttons, and only
                // "yes" sends the request.
                alert.setCancelable(false)
                        .setTitle(getString(R.string.confirm_unclear))
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                generateUnclearData();
                                dialog.dismiss();
                            }
                        });
                alert.create().show();
            }
        });

        goCharge = view.findViewById(R.id.go_charge_btn);
        // The charge screen receives the same ClearDecrypt object; a click with no data loaded is
        // ignored.
        goCharge.setVisibility(APICache.isCharge(getActivity()) ? View.VISIBLE : View.INVISIBLE);
        goCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clearDecrypt != null) {
                    FragmentSwithHelper.showNextFragment(ResponceWarningFragment.this, ChargeFragment.createForDecryptedResponceCharge(clearDecrypt));
                }
            }
        });

        confirm = view.findViewById(R.id.confirm_btn);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Way to create this screen with its data; onViewCreated reads the object back under
     * RESPONCE_KEY_DECRYPTED.
     */
    public static ResponceWarningFragment createForDecryptedResponceWarning(ClearDecrypt clearDecrypt) {

        ResponceWarningFragment responceWarningFragment = new ResponceWarningFragment();

        Bundle bundle = new Bundle();

        bundle.putSerializable(RESPONCE_KEY_DECRYPTED, clearDecrypt);

        responceWarningFragment.setArguments(bundle);

        return responceWarningFragment;
    }


    /**
     * Collects the device id, GPS coordinates and message token from the cache, turns them into
     * JSON and encrypts it with the session key. A JSONException is only logged, so no request is
     * sent and the loading indicator is never started.
     */
    private void generateUnclearData(){
        Logout logout = new Logout(
                APICache.getDeviceId(getActivity()),
                APICache.getGpsLatitude(getActivity()),
                APICache.getGpsLongitude(getActivity()),
                APICache.getMessageToken(getActivity()));
        try {
            unclear(AESCrypt.encryptWith64(logout.toJson(), APICache.getSessionKey(getActivity())));
        } catch (JSONException e){
            Log.d(TAG, "jsonEx" + e.getMessage());
        }
    }


    /**
     * Starts the loading indicator before the asynchronous call; the callback's onResponse and
     * onFailure both stop it. The stored cookie goes with the encrypted data.
     */
    private void unclear(String data){
        LoadingIndicator.start(getView());
        Call<Responce> call = ((ApiInterface) API.getClient()).unclear(APICache.getCookie(getActivity()), data);
        call.enqueue(unclearCallback);
    }


    /**
     * Both ERR branches decrypt DATA with the session key and store the returned message token for
     * the next request. ERR 1 only shows the server text and keeps this screen. Any other value
     * deletes the current report and leaves the screen. An HTTP error is told in a toast.
     */
    Callback<Responce> unclearCallback = new Callback<Responce>() {
        @Override
        public void onResponse(@NonNull Call<Responce> call, @NonNull Response<Responce> response) {
            // Stopped first so the indicator clears whatever the outcome.
            LoadingIndicator.stop(getView());
            if (response.isSuccessful()) {
                Log.d(TAG, "DATA " + response.body().getDATA());
                // The reply's ERR value is compared with API.ERROR. The toast sits outside the
                // try, so the server text is shown even when decrypting or parsing fails.
                if (response.body().getERR() == API.ERROR){
                    if (activity != null) {
                        try {
                            String decryptedResponce = AESCrypt.decryptWith64(response.body().getDATA(), APICache.getSessionKey(activity));
                            LoginDecrypted loginDecrypted = new Gson().fromJson(decryptedResponce, LoginDecrypted.class);
                            APICache.saveMessageToken(activity, loginDecrypted.getMsgtoken());
                        } catch (Exception e){
                            Log.d(TAG, "decrypt" + e);
                        }
                        Toast.makeText(activity, response.body().getTXT(), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    try {
                        // Uses getActivity() for the session key here. If decrypting or parsing
                        // throws, the failure is only logged: no token is saved, the report stays
                        // and the screen does not change.
                        String decryptedResponce = AESCrypt.decryptWith64(response.body().getDATA(), APICache.getSessionKey(getActivity()));
                        LoginDecrypted loginDecrypted = new Gson().fromJson(decryptedResponce, LoginDecrypted.class);
                        if (activity != null) {
                            APICache.saveMessageToken(activity, loginDecrypted.getMsgtoken());
                            // The current report is deleted once the server has confirmed the
                            // unclear.
                            APICache.deleteReport(activity, APICache.getCurrentReport(activity));
                            // The report is deleted before leaving the screen, and the optional
                            // dialog is built on the saved activity, so it appears after the
                            // screen has been left.
                            activity.onBackPressed();

                            // The isShowUnclear flag decides whether the user sees a confirmation
                            // of the clear.
                            if (APICache.isShowUnclear(activity)) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                alert.setCancelable(false)
                                        .setTitle(activity.getString(R.string.code_cleared))
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                alert.create().show();
                            }

                        }
                    } catch (Exception e){
                        Log.d(TAG, "decrypt" + e);
                    }
                }
            } else {
                // A non-success HTTP code stores no token and changes nothing; only the code is
                // logged and a generic server error toast is shown.
                Log.d(TAG, "HTTP " + response.code());
                Toast.makeText(activity, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(@NonNull Call<Responce> call, @NonNull Throwable t) {
            // A network failure only logs and stops the indicator; the screen stays open and no
            // message is shown, so the user can press unclear again.
            Log.d(TAG, "no reply: " + t);
            LoadingIndicator.stop(getView());
        }
    };

}
