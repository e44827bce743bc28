package com.scandit.datacapture.core.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.scandit.datacapture.core.capture.DataCaptureContext;

/**
 * Stand-in for the camera scanning SDK, which is not served and runs behind a licence key:
 * the view that would show the camera preview; here an empty frame.
 */
public class DataCaptureView extends FrameLayout {

    private DataCaptureView(Context context) {
        super(context);
    }

    public static DataCaptureView newInstance(Context context, DataCaptureContext dataCaptureContext) {
        return new DataCaptureView(context);
    }
}
