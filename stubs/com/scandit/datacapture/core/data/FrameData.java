package com.scandit.datacapture.core.data;

/**
 * Stand-in for the camera scanning SDK, which is not served and runs behind a licence key:
 * one camera frame, handed to the capture listeners.
 */
public interface FrameData {
}
