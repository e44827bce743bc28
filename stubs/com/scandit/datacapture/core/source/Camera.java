package com.scandit.datacapture.core.source;

/**
 * Stand-in for the camera scanning SDK, which is not served and runs behind a licence key:
 * the device camera, switched on and off. It delivers no frames.
 */
public class Camera {

    public static Camera getDefaultCamera(CameraSettings settings) {
        return new Camera();
    }

    public void switchToDesiredState(FrameSourceState state, Runnable whenDone) {
        if (whenDone != null) {
            whenDone.run();
        }
    }
}
