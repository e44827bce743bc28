package com.scandit.datacapture.barcode.capture;

import com.scandit.datacapture.barcode.data.Symbology;

import java.util.Set;

/**
 * Stand-in for the camera scanning SDK, which is not served and runs behind a licence key:
 * the symbologies that a capture mode decodes.
 */
public class BarcodeCaptureSettings {

    public void enableSymbologies(Set<Symbology> symbologies) {
    }
}
