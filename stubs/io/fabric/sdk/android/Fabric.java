// Stand-in for Fabric (not served by any registry; crash reporting is a service that can't be had here).
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        // The kits are ignored and each call returns a new object, while the real Fabric.with
        // starts the given kits and returns its one shared instance.
        return new Fabric();
    }
}
