package com.scandit.datacapture.barcode.ui.overlay;

import com.scandit.datacapture.barcode.capture.BarcodeCapture;
import com.scandit.datacapture.core.ui.DataCaptureView;
import com.scandit.datacapture.core.ui.viewfinder.RectangularViewfinder;

/**
 * Stand-in for the camera scanning SDK, which is not served and runs behind a licence key:
 * what would draw the recognized codes and the viewfinder over the preview.
 */
public class BarcodeCaptureOverlay {

    public static BarcodeCaptureOverlay newInstance(BarcodeCapture barcodeCapture, DataCaptureView view) {
        return new BarcodeCaptureOverlay();
    }

    public void setViewfinder(RectangularViewfinder viewfinder) {
    }
}
