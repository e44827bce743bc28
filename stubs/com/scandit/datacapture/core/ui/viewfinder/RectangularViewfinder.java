package com.scandit.datacapture.core.ui.viewfinder;

/**
 * Stand-in for the camera scanning SDK, which is not served and runs behind a licence key:
 * the rectangle that an overlay would draw over the preview.
 */
public class RectangularViewfinder {
}
