package com.scandit.datacapture.core.source;

/**
 * Stand-in for the camera scanning SDK, which is not served and runs behind a licence key:
 * the settings that a camera is opened with.
 */
public class CameraSettings {
}
