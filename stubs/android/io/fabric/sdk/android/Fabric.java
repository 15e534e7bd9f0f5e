package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash-reporting kit's entry point, which no registry here serves. It takes the
 * kits MainActivity hands it and reports nothing anywhere.
 */
public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
