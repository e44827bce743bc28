package com.scandit.datacapture.barcode.capture;

import com.scandit.datacapture.core.data.FrameData;

/**
 * Stand-in for the camera scanning SDK, which is not served and runs behind a licence key:
 * what the capture mode tells its listeners.
 */
public interface BarcodeCaptureListener {

    void onBarcodeScanned(BarcodeCapture barcodeCapture, BarcodeCaptureSession session, FrameData frameData);

    void onObservationStarted(BarcodeCapture barcodeCapture);

    void onObservationStopped(BarcodeCapture barcodeCapture);

    void onSessionUpdated(BarcodeCapture barcodeCapture, BarcodeCaptureSession session, FrameData frameData);
}
