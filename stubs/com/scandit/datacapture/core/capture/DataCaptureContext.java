package com.scandit.datacapture.core.capture;

import com.scandit.datacapture.barcode.capture.BarcodeCapture;
import com.scandit.datacapture.core.source.Camera;

/**
 * Stand-in for the camera scanning SDK, which is not served and runs behind a licence key:
 * the context that ties a camera to the capture modes. It checks no licence key.
 */
public class DataCaptureContext {

    public static DataCaptureContext forLicenseKey(String licenseKey) {
        return new DataCaptureContext();
    }

    public void setFrameSource(Camera frameSource) {
    }

    public void removeMode(BarcodeCapture mode) {
    }
}
