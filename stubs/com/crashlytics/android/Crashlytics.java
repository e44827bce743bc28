package com.crashlytics.android;

/**
 * Stand-in for the crash-reporting kit, which is not served: a kit that Fabric.with takes and
 * that reports nothing.
 */
public class Crashlytics {
}
