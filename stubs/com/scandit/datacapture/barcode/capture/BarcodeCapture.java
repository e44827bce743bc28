package com.scandit.datacapture.barcode.capture;

import com.scandit.datacapture.core.capture.DataCaptureContext;
import com.scandit.datacapture.core.source.CameraSettings;

/**
 * Stand-in for the camera scanning SDK, which is not served and runs behind a licence key:
 * the barcode capture mode. It recognizes nothing by itself: a test hands a recognized barcode to
 * the listener, as the SDK would.
 */
public class BarcodeCapture {

    public static CameraSettings createRecommendedCameraSettings() {
        return new CameraSettings();
    }

    public static BarcodeCapture forDataCaptureContext(DataCaptureContext context, BarcodeCaptureSettings settings) {
        return new BarcodeCapture();
    }

    public void addListener(BarcodeCaptureListener listener) {
    }

    public void removeListener(BarcodeCaptureListener listener) {
    }

    public void setEnabled(boolean enabled) {
    }
}
