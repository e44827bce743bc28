package com.synotra.synotra;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import androidx.annotation.NonNull;

import com.scandit.datacapture.barcode.capture.BarcodeCapture;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureListener;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureSession;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureSettings;
import com.scandit.datacapture.barcode.data.Barcode;
import com.scandit.datacapture.barcode.data.Symbology;
import com.scandit.datacapture.barcode.data.SymbologyDescription;
import com.scandit.datacapture.barcode.ui.overlay.BarcodeCaptureOverlay;
import com.scandit.datacapture.core.capture.DataCaptureContext;
import com.scandit.datacapture.core.data.FrameData;
import com.scandit.datacapture.core.source.Camera;
import com.scandit.datacapture.core.source.FrameSourceState;
import com.scandit.datacapture.core.ui.DataCaptureView;
import com.scandit.datacapture.core.ui.viewfinder.RectangularViewfinder;

import java.util.HashSet;

/**
 * Full-screen scanner. It reports the first newly recognized code in a dialog and keeps capture
 * disabled until the dialog is acknowledged or the activity resumes.
 */
public class ScanditActivity extends CameraPermissionActivity implements BarcodeCaptureListener {

    // Enter your Scandit License key here.
    public static final String SCANDIT_LICENSE_KEY = "YOUR_SCANDIT_LICENSE_KEY";

    private DataCaptureContext dataCaptureContext;
    private BarcodeCapture barcodeCapture;
    private Camera camera;
    private DataCaptureView dataCaptureView;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeAndStartBarcodeScanning();
    }

    private void initializeAndStartBarcodeScanning() {
        // Create a data capture context using your license key.
        dataCaptureContext =
                DataCaptureContext.forLicenseKey(SCANDIT_LICENSE_KEY);

        // Use the default camera and set it as the frame source of the context. The camera is
        // turned on and off in resumeFrameSource and pauseFrameSource below.
        camera = Camera.getDefaultCamera(BarcodeCapture.createRecommendedCameraSettings());
        // Without a default camera onCreate throws, so the activity never runs without a frame
        // source.
        if (camera == null) {
            throw new IllegalStateException("Sample depends on a camera, which failed to initialize.");
        }
        dataCaptureContext.setFrameSource(camera);

        BarcodeCaptureSettings settings = new BarcodeCaptureSettings();

        // Symbologies to recognize.
        HashSet<Symbology> symbologies = new HashSet<>();
        // Only these symbologies are decoded. Codes of any other type produce no callback.
        symbologies.add(Symbology.EAN13_UPCA);
        symbologies.add(Symbology.EAN8);
        symbologies.add(Symbology.UPCE);
        symbologies.add(Symbology.QR);
        symbologies.add(Symbology.DATA_MATRIX);
        symbologies.add(Symbology.CODE39);
        symbologies.add(Symbology.CODE128);
        symbologies.add(Symbology.INTERLEAVED_TWO_OF_FIVE);

        settings.enableSymbologies(symbologies);

        // Create new barcode capture mode with the settings from above.
        barcodeCapture = BarcodeCapture.forDataCaptureContext(dataCaptureContext, settings);

        // Register self as a listener to get informed of whenever a new barcode got recognized.
        barcodeCapture.addListener(this);

        // To visualize the on-going barcode capturing process on screen, setup a data capture view
        // that renders the camera preview. The view must be connected to the data capture context.
        dataCaptureView = DataCaptureView.newInstance(this, dataCaptureContext);

        // Add a barcode capture overlay to the data capture view to render the location of captured
        // barcodes on top of the video preview.
        BarcodeCaptureOverlay overlay =
                BarcodeCaptureOverlay.newInstance(barcodeCapture, dataCaptureView);
        overlay.setViewfinder(new RectangularViewfinder());

        // The capture view is the whole content; there is no layout file.
        setContentView(dataCaptureView);
    }

    @Override
    protected void onPause() {
        // Stops the camera before the activity leaves the foreground.
        pauseFrameSource();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaches this activity so the context stops calling back into it after destruction.
        barcodeCapture.removeListener(this);
        dataCaptureContext.removeMode(barcodeCapture);
        super.onDestroy();
    }


    private void pauseFrameSource() {
        // Switch the camera off to stop streaming frames.
        barcodeCapture.setEnabled(false);
        camera.switchToDesiredState(FrameSourceState.OFF, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is switched on only from onCameraPermissionGranted, so without permission it
        // stays off.
        requestCameraPermission();
    }

    @Override
    public void onCameraPermissionGranted() {
        resumeFrameSource();
    }

   private void resumeFrameSource() {
        // A result dialog left open is dropped on resume, since capture is re-enabled below
        // anyway.
        dismissScannedCodesDialog();

        // Switch camera on to start streaming frames.
        barcodeCapture.setEnabled(true);
        camera.switchToDesiredState(FrameSourceState.ON, null);
    }

    private void dismissScannedCodesDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Not cancelable, so only OK re-enables capture. The reference is kept so a resume can dismiss
     * it.
     */
    private void showResult(String result) {
        dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(result)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Enable barcode scanning again.
                        barcodeCapture.setEnabled(true);
                    }
                })
                .create();
        dialog.show();
    }

    @Override
    public void onBarcodeScanned(@NonNull BarcodeCapture barcodeCapture, @NonNull BarcodeCaptureSession session, @NonNull FrameData frameData) {
        // The callback also fires for frames with no new codes, which need no handling.
        if (session.getNewlyRecognizedBarcodes().isEmpty()) return;

        // Disable barcode scanning since we found some barcode(s).
        final Barcode barcode = session.getNewlyRecognizedBarcodes().get(0);
        // Disabled at once so later frames do not raise further results while the dialog is
        // pending.
        barcodeCapture.setEnabled(false);

        String symbology = SymbologyDescription.create(barcode.getSymbology()).getReadableName();
        final String result = "Scanned: " + barcode.getData() + " (" + symbology + ")";

        // The dialog has to be built on the UI thread, so it is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showResult(result);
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
}
