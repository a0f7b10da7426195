/*
 * Holds a direct getNetworkType call, the call MapboxFixCrashClassAdapter replaces.
 */
package com.mapbox.android.telemetry;

import android.telephony.TelephonyManager;

public class TelemetryUtils {

    public static int networkType(TelephonyManager manager) {
        return manager.getNetworkType();
    }
}
