/*
 * Runs barcode capture inside the scan tab and sends each recognized code to the server. onCreate
 * builds the capture context, the camera and a capture mode that reports to this fragment, and
 * onViewCreated puts the preview in scanner_cont. onResume and onPause turn camera and capture on
 * and off together. onBarcodeScanned turns capture off and posts sendCode to the main thread.
 * sendCode stores the code and the mode in fields that scanCallback reads to save a report and
 * pick the result screen, and each failed reply re-enables capture so the tab can scan again.
 */
package com.synotra.synotra.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.scandit.datacapture.barcode.capture.BarcodeCapture;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureListener;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureSession;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureSettings;
import com.scandit.datacapture.barcode.data.Symbology;
import com.scandit.datacapture.barcode.ui.overlay.BarcodeCaptureOverlay;
import com.scandit.datacapture.core.capture.DataCaptureContext;
import com.scandit.datacapture.core.data.FrameData;
import com.scandit.datacapture.core.source.Camera;
import com.scandit.datacapture.core.source.FrameSourceState;
import com.scandit.datacapture.core.ui.DataCaptureView;
import com.scandit.datacapture.core.ui.viewfinder.RectangularViewfinder;
import com.synotra.synotra.R;
import com.synotra.synotra.ScanditActivity;
import com.synotra.synotra.Utils.AESCrypt;
import com.synotra.synotra.Utils.APICache;
import com.synotra.synotra.Utils.FragmentSwithHelper;
import com.synotra.synotra.View.LoadingIndicator;
import com.synotra.synotra.api.API;
import com.synotra.synotra.api.ApiInterface;
import com.synotra.synotra.objects.Clear;
import com.synotra.synotra.objects.ClearDecrypt;
import com.synotra.synotra.objects.LoginDecrypted;
import com.synotra.synotra.objects.Report;
import com.synotra.synotra.objects.Responce;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The scan tab. Capture is set up as in ScanditActivity, with its preview inside this screen and
 * the camera on only while the screen is in front. A recognized code goes to clear in check-clear
 * mode, else to check, and the reply is shown on a result screen.
 */
public class ScanditScannerFragment extends Fragment implements BarcodeCaptureListener {

    private static final String TAG = ScanditScannerFragment.class.getName();
    /**
     * Matched in onRequestPermissionsResult, because a Fragment's own requestPermissions delivers
     * its result there.
     */
    private static final int CAMERA_REQUEST = 2;

    /**
     * Taken in onCreate and used as the context for permission checks, for APICache and for
     * reaching the main thread.
     */
    private FragmentActivity activity;
    private DataCaptureContext dataCaptureContext;
    private BarcodeCapture barcodeCapture;
    private Camera camera;
    /**
     * Set by sendCode and read by scanCallback, which stores it in the report.
     */
    private String code;
    /**
     * Check-clear mode as it was when the code was sent, so a setting changed during the request
     * does not change how its reply is handled.
     */
    private boolean clearing;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        dataCaptureContext = DataCaptureContext.forLicenseKey(ScanditActivity.SCANDIT_LICENSE_KEY);
        // The camera stays off until switchCamera turns it on, either from onResume or from the
        // permission result.
        camera = Camera.getDefaultCamera(BarcodeCapture.createRecommendedCameraSettings());
        dataCaptureContext.setFrameSource(camera);

        BarcodeCaptureSettings settings = new BarcodeCaptureSettings();
        // Only these eight symbologies are decoded, so codes of any other type are never reported.
        settings.enableSymbologies(new HashSet<>(Arrays.asList(Symbology.EAN13_UPCA, Symbology.EAN8,
                Symbology.UPCE, Symbology.QR, Symbology.DATA_MATRIX, Symbology.CODE39, Symbology.CODE128,
                Symbology.INTERLEAVED_TWO_OF_FIVE)));
        barcodeCapture = BarcodeCapture.forDataCaptureContext(dataCaptureContext, settings);
        barcodeCapture.addListener(this);

        // Without the camera permission the request is made here, and the camera is started once
        // it is granted and the screen is in front.
        if (!hasCameraPermission()) {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scanner, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DataCaptureView dataCaptureView = DataCaptureView.newInstance(activity, dataCaptureContext);
        // The overlay draws recognized codes over the preview with a rectangular viewfinder.
        BarcodeCaptureOverlay.newInstance(barcodeCapture, dataCaptureView).setViewfinder(new RectangularViewfinder());
        ((ViewGroup) view.findViewById(R.id.scanner_cont)).addView(dataCaptureView);

        view.findViewById(R.id.reports_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwithHelper.showNextFragment(ScanditScannerFragment.this, new ReportFragment());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            switchCamera(true);
        }
    }

    @Override
    public void onPause() {
        // Camera and capture go off before the screen leaves the front, so no frames are taken and
        // no code is handled while it is hidden.
        switchCamera(false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Detaches the listener and the mode so the context stops calling this fragment after it
        // is destroyed.
        barcodeCapture.removeListener(this);
        dataCaptureContext.removeMode(barcodeCapture);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Reads the permission again rather than using grantResults. isResumed keeps the camera
        // off when the answer arrives while the screen is paused, and leaves starting it to
        // onResume.
        if (requestCode == CAMERA_REQUEST && hasCameraPermission() && isResumed()) {
            switchCamera(true);
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void switchCamera(boolean on) {
        barcodeCapture.setEnabled(on);
        camera.switchToDesiredState(on ? FrameSourceState.ON : FrameSourceState.OFF, null);
    }

    @Override
    public void onBarcodeScanned(@NonNull BarcodeCapture barcodeCapture, @NonNull BarcodeCaptureSession session, @NonNull FrameData frameData) {
        if (session.getNewlyRecognizedBarcodes().isEmpty()) return;

        // One code at a time: capture stays off until this screen is back in front.
        barcodeCapture.setEnabled(false);
        // Only the first newly recognized code is used; any others found in the same frame are
        // dropped.
        final String data = session.getNewlyRecognizedBarcodes().get(0).getData();
        // sendCode touches the view through LoadingIndicator, so it is posted to the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendCode(data);
            }
        });
    }

    @Override
    public void onObservationStarted(@NonNull BarcodeCapture barcodeCapture) {

    }

    @Override
    public void onObservationStopped(@NonNull BarcodeCapture barcodeCapture) {

    }

    @Override
    public void onSessionUpdated(@NonNull BarcodeCapture barcodeCapture, @NonNull BarcodeCaptureSession barcodeCaptureSession, @NonNull FrameData frameData) {

    }

    /**
     * The code goes with device id, location and message token, encrypted with the session key.
     */
    private void sendCode(String code) {
        this.code = code;
        clearing = APICache.isCheckClear(activity);
        // toJson yields the keys device_id, latitude, longitude, msgtoken and code.
        Clear clear = new Clear(code,
                APICache.getDeviceId(activity),
                APICache.getGpsLatitude(activity),
                APICache.getGpsLongitude(activity),
                APICache.getMessageToken(activity));
        try {
            String encryptedData = AESCrypt.encryptWith64(clear.toJson(), APICache.getSessionKey(activity));
            LoadingIndicator.start(getView());
            ApiInterface apiInterface = API.getClient();
            String cookie = APICache.getCookie(activity);
            // Check-clear mode posts to clear and otherwise to check, both with the stored cookie.
            Call<Responce> call = clearing ? apiInterface.clear(cookie, encryptedData) : apiInterface.check(cookie, encryptedData);
            call.enqueue(scanCallback);
        } catch (JSONException e) {
            // On a JSON error nothing is sent, and capture stays off until the next onResume.
            Log.d(TAG, "jsonEx" + e.getMessage());
        }
    }

    /**
     * Both ERR branches keep the new message token. ERR 1 shows the raw reply; otherwise a cleared
     * code is kept as a report and the voucher is shown, on the caller screen where it has one.
     */
    Callback<Responce> scanCallback = new Callback<Responce>() {
        @Override
        public void onResponse(@NonNull Call<Responce> call, @NonNull Response<Responce> response) {
            LoadingIndicator.stop(getView());
            if (!response.isSuccessful()) {
                // A non-2xx status leaves the screen in place and lets capture find the next code.
                barcodeCapture.setEnabled(true);
                return;
            }
            Responce responce = response.body();
            try {
                // DATA is decrypted before ERR is looked at, since both branches read the message
                // token from it.
                String decrypted = AESCrypt.decryptWith64(responce.getDATA(), APICache.getSessionKey(activity));
                if (responce.getERR() == API.ERROR) {
                    APICache.saveMessageToken(activity, new Gson().fromJson(decrypted, LoginDecrypted.class).getMsgtoken());
                    FragmentSwithHelper.showNextFragment(ScanditScannerFragment.this, ResponceFragment.createForResponce(responce));
                    return;
                }
                ClearDecrypt clearDecrypt = new Gson().fromJson(decrypted, ClearDecrypt.class);
                // The next sendCode reads this token from APICache for its payload.
                APICache.saveMessageToken(activity, clearDecrypt.getMsgtoken());
                if (clearing) {
                    // The report takes the current time in ms as its id, the set name, the
                    // voucher's value widened from float to double, and the scanned code. A
                    // missing set or state throws and lands in the catch below.
                    Report report = new Report(System.currentTimeMillis(), clearDecrypt.getSet().getVoucher_Set_Name(),
                            clearDecrypt.getState().getValue(), code);
                    APICache.addReport(activity, report);
                    APICache.saveCurrentReport(activity, report.getId());
                }
                // A reply with a caller opens the warning screen, and one without a caller opens
                // the plain result screen.
                FragmentSwithHelper.showNextFragment(ScanditScannerFragment.this, clearDecrypt.getCaller() != null
                        ? ResponceWarningFragment.createForDecryptedResponceWarning(clearDecrypt)
                        : ResponceFragment.createForDecryptedResponce(clearDecrypt));
            } catch (Exception e) {
                // Any failure to decrypt or parse, including a null body, is only logged. Capture
                // is re-enabled and the screen stays.
                Log.d(TAG, "decrypt" + e);
                barcodeCapture.setEnabled(true);
            }
        }

        @Override
        public void onFailure(@NonNull Call<Responce> call, @NonNull Throwable t) {
            Log.d(TAG, "scan" + t);
            LoadingIndicator.stop(getView());
            barcodeCapture.setEnabled(true);
        }
    };
}
