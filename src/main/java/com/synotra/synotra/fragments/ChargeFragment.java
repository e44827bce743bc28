/*
 * Shows the current charge totals and comment handed in as a ClearDecrypt, and lets the user send
 * a new charge amount with a comment. A send builds a Charge from cached device, GPS, message
 * token and VSTID values plus the two fields. It turns the Charge into Gson JSON, encrypts it with
 * the cached session key and posts it with the cached cookie. chargeCallback decrypts the reply
 * with the session key then cached. On success it saves the new message token and VSTID for the
 * next request and refreshes the screen; on an error flag it only refreshes the token. Two text
 * watchers and the isCommentEdit flag together decide whether the charge button is enabled.
 */
package com.synotra.synotra.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synotra.synotra.R;
import com.synotra.synotra.Utils.AESCrypt;
import com.synotra.synotra.Utils.APICache;
import com.synotra.synotra.View.LoadingIndicator;
import com.synotra.synotra.api.API;
import com.synotra.synotra.api.ApiInterface;
import com.synotra.synotra.objects.Charge;
import com.synotra.synotra.objects.ChargeDecrypt;
import com.synotra.synotra.objects.ClearDecrypt;
import com.synotra.synotra.objects.LoginDecrypted;
import com.synotra.synotra.objects.Responce;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChargeFragment extends Fragment {

    private static final String TAG = ChargeFragment.class.getName();
    /**
     * Bundle key used both by createForDecryptedResponceCharge to store the ClearDecrypt and by
     * onViewCreated to read it back, so both sides must use this same key.
     */
    private static String RESPONCE_KEY_DECRYPTED = "RESPONCE_KEY_DECRYPTED";

    private Activity activity;
    private Button chargeButton;
    private EditText comment;
    private EditText newCharge;
    private TextView totalValue;
    private TextView remainingValue;
    private TextView chargesValue;
    private ClearDecrypt clearDecrypt;
    /**
     * True once the comment has changed since the last reset; while set, emptying the amount field
     * does not disable the button, so a comment-only change can still be sent.
     */
    private boolean isCommentEdit = false;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_charge, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        comment = view.findViewById(R.id.commect_edit);
        // The comment watcher is attached before the saved comment is set below, so that setText
        // fires it; the reset after the if-block undoes the effect.
        comment.addTextChangedListener(textWatcherComment);
        newCharge = view.findViewById(R.id.edit_charge);
        newCharge.setHint("0");
        totalValue = view.findViewById(R.id.total_value);
        remainingValue = view.findViewById(R.id.remaining_value);
        chargesValue = view.findViewById(R.id.charges_value);
        chargeButton = view.findViewById(R.id.charge_btn);
        chargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                generateChargeData();
            }
        });
        // With no arguments, or a null ClearDecrypt, the value labels and comment keep their
        // layout defaults.
        if (getArguments() != null) {
            clearDecrypt = (ClearDecrypt) getArguments().getSerializable(RESPONCE_KEY_DECRYPTED);
            if (clearDecrypt != null) {
                float charges = clearDecrypt.getState().getCharges();
                float total = clearDecrypt.getState().getValue();
                float remaining = clearDecrypt.getState().getVSTIDClearings();
                String comments = clearDecrypt.getState().getComments();
                // String.valueOf on a float always shows a decimal part, e.g. 10f is shown as
                // "10.0" and 12.5f as "12.5".
                totalValue.setText(String.valueOf(total));
                chargesValue.setText(String.valueOf(charges));
                remainingValue.setText(String.valueOf(remaining));
                comment.setText(comments);
            }
        }
        // Must run after the fields are filled: setting the comment above set isCommentEdit and
        // enabled the button even though the user has not edited anything.
        enableCharge(false);
        isCommentEdit = false;
        newCharge.addTextChangedListener(textWatcher);
    }


    /**
     * The amount and comment go out as the raw field strings with no parsing, so an empty amount
     * is sent as "" when only the comment was edited.
     */
    private void generateChargeData() {
        Charge charge = new Charge(APICache.getDeviceId(getActivity()),
                APICache.getGpsLatitude(getActivity()),
                APICache.getGpsLongitude(getActivity()),
                APICache.getMessageToken(getActivity()),
                APICache.getVstid(getActivity()),
                newCharge.getText().toString(),
                comment.getText().toString());
        Gson gson = new Gson();
        String token = APICache.getSessionKey(getActivity());
        // The reply is decrypted in chargeCallback with whatever session key is cached when it
        // arrives, not with the key captured here.
        String encryptedData = AESCrypt.encryptWith64(gson.toJson(charge), token);
        charge(encryptedData);
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // A non-empty amount enables the button. Emptying it disables the button only if the
            // comment is untouched: typing "5" then deleting it disables the button, but after a
            // comment edit the button stays enabled.
            if (charSequence.length() > 0) {
                enableCharge(true);
            } else {
                if (!isCommentEdit) {
                    enableCharge(false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    TextWatcher textWatcherComment = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Fires on every comment change, including setText from code, which is why callers
            // reset the flag and button after setting the comment.
            isCommentEdit = true;
            enableCharge(true);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * A disabled button is also dimmed to half opacity so its state is visible.
     */
    private void enableCharge(boolean enabled) {
        chargeButton.setEnabled(enabled);
        if (enabled) {
            chargeButton.setAlpha(1f);
        } else {
            chargeButton.setAlpha(0.5f);
        }
    }

    //api
    private void charge(String encryptedData) {
        // The indicator started here is stopped in both onResponse and onFailure.
        LoadingIndicator.start(getView());
        ApiInterface apiInterface = API.getClient();
        Call<Responce> call = apiInterface.charge(APICache.getCookie(getActivity()), encryptedData);
        call.enqueue(chargeCallback);
    }

    Callback<Responce> chargeCallback = new Callback<Responce>() {

        @Override
        public void onResponse(@NonNull Call<Responce> call, @NonNull Response<Responce> response) {
            // Stopped before any branching so the indicator clears on every reply, including HTTP
            // errors.
            LoadingIndicator.stop(getView());
            if (response.isSuccessful()) {
                Log.d(TAG, "DATA " + response.body().getDATA());

                // On an error reply the DATA is still decrypted, but only to save its message
                // token. A decryption failure is caught and logged here, so the server's TXT toast
                // is still shown.
                if (response.body().getERR() == API.ERROR) {
                    try {
                        decryptError(response.body().getDATA());
                    } catch (Exception e) {
                        Log.d(TAG, "decrypt" + e);
                    }
                    Toast.makeText(activity, response.body().getTXT(), Toast.LENGTH_SHORT).show();
                } else {
                    // Skipped when no activity was captured. Any decryption or parsing exception
                    // is logged and leaves the screen unchanged.
                    if (activity != null)
                        try {
                            String token = APICache.getSessionKey(getActivity());
                            String decryptedCharge = AESCrypt.decryptWith64(response.body().getDATA(), token);
                            Gson gson = new Gson();
                            ChargeDecrypt decryptedResponceCharge = gson.fromJson(decryptedCharge, ChargeDecrypt.class);
                            if (activity != null && decryptedResponceCharge != null) {
                                // The saved message token and VSTID are the values
                                // generateChargeData sends with the next charge.
                                APICache.saveMessageToken(activity, decryptedResponceCharge.getMsgtoken());
                                totalValue.setText(String.valueOf(decryptedResponceCharge.getValue()));
                                comment.setText(decryptedResponceCharge.getComments());
                                chargesValue.setText(String.valueOf(decryptedResponceCharge.getCharges()));
                                APICache.saveVstid(activity, decryptedResponceCharge.getvSTID());
                                // Clearing the amount fires the amount watcher, and setting the
                                // comment above fired the comment watcher. The button and flag are
                                // therefore reset only after both.
                                newCharge.setText("");
                                newCharge.setHint("0");
                                enableCharge(false);
                                isCommentEdit = false;
                            }

                        } catch (Exception e) {
                            Log.d(TAG, "decrypt" + e);
                        }
                }
            } else {
                // Non-2xx status: nothing is decrypted; the code is logged and a generic server
                // error is shown.
                Log.d(TAG, "HTTP " + response.code());
                Toast.makeText(activity, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(@NonNull Call<Responce> call, @NonNull Throwable t) {
            Log.d(TAG, "no reply: " + t);
            LoadingIndicator.stop(getView());
            Toast.makeText(activity, R.string.server_error, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Decrypts an error reply with the cached session key and parses it as LoginDecrypted only to
     * keep the message token current. Exceptions reach the caller's catch.
     */
    private void decryptError(String responceData) {
        if (activity != null) {
            String token = APICache.getSessionKey(getActivity());
            String decryptedLogin = AESCrypt.decryptWith64(responceData, token);
            Gson gson = new Gson();
            LoginDecrypted decryptedResponceLogin = gson.fromJson(decryptedLogin, LoginDecrypted.class);
            if (activity != null && decryptedResponceLogin != null) {
                APICache.saveMessageToken(activity, decryptedResponceLogin.getMsgtoken());
            }
        }
    }


    /**
     * Stores the ClearDecrypt as a serializable argument, so the initial values are still there
     * when the fragment is recreated from its arguments.
     */
    public static ChargeFragment createForDecryptedResponceCharge(ClearDecrypt decryptedResponceCharge) {
        ChargeFragment fragment = new ChargeFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(RESPONCE_KEY_DECRYPTED, decryptedResponceCharge);
        fragment.setArguments(arguments);
        return fragment;
    }
}
