// Replacement for WebRTC's demo utilities (on no registry), written from FlexRTC's call.
package org.appspot.apprtc.util;

import android.os.Build;
import android.util.Log;

public final class AppRTCUtils {
    private AppRTCUtils() {
    }

    /** Logs what device this runs on, from its Build fields. */
    public static void logDeviceInfo(String tag) {
        Log.d(tag, "Android SDK: " + Build.VERSION.SDK_INT + ", Release: " + Build.VERSION.RELEASE
                + ", Brand: " + Build.BRAND + ", Device: " + Build.DEVICE + ", Id: " + Build.ID
                + ", Hardware: " + Build.HARDWARE + ", Manufacturer: " + Build.MANUFACTURER
                + ", Model: " + Build.MODEL + ", Product: " + Build.PRODUCT);
    }
}
