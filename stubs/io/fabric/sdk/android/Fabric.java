// Stand-in for the Fabric kit loader: there is nothing to start, so it only logs the kits.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) Log.i("Fabric", "Kit started: " + kit.getClass().getSimpleName());
    }
}
