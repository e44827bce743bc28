package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash-reporting SDK's entry point, which is not served: it registers the given
 * kits and reports nothing anywhere.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
