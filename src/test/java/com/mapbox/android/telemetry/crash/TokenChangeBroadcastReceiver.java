/*
 * Its void onReceive always throws, a body CommonClassAdapter's Throwable handler returns from.
 */
package com.mapbox.android.telemetry.crash;

public class TokenChangeBroadcastReceiver {

    public void onReceive(Object context, Object intent) {
        throw new IllegalStateException("Not allowed to start service " + intent);
    }
}
