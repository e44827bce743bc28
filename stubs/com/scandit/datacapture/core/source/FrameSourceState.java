package com.scandit.datacapture.core.source;

/**
 * Stand-in for the camera scanning SDK, which is not served and runs behind a licence key:
 * whether a camera streams frames.
 */
public enum FrameSourceState {
    ON,
    OFF
}
