/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.location.AMapLocationClient, the
 * device's location service. There is no device here: the fix comes from system properties
 *   amap.latitude, amap.longitude  (degrees; default 39.908722, 116.397496)
 *   amap.city                       (default 北京市)
 *   amap.errorCode                  (default 0; any other value gives a failed fix with
 *                                    latitude/longitude 0 and no city, e.g. 12 = no permission)
 * read at each fix. startLocation posts one fix to the listener on the main Looper;
 * getLastKnownLocation returns one at once;
 * stopLocation cancels a fix not yet delivered; onDestroy also drops the listener.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        handler.post(() -> {
            if (listener != null) {
                listener.onLocationChanged(deviceFix());
            }
        });
    }

    public void stopLocation() {
        handler.removeCallbacksAndMessages(null);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /** The device's last fix, read at once: the same as the next one here, as the device stays put. */
    public AMapLocation getLastKnownLocation() {
        return deviceFix();
    }

    /** The device's current fix from the system properties above (also used by AMap's my-location). */
    public static AMapLocation deviceFix() {
        int errorCode = Integer.parseInt(System.getProperty("amap.errorCode", "0"));
        if (errorCode != 0) {
            return new AMapLocation(0.0, 0.0, null, errorCode);
        }
        return new AMapLocation(
                Double.parseDouble(System.getProperty("amap.latitude", "39.908722")),
                Double.parseDouble(System.getProperty("amap.longitude", "116.397496")),
                System.getProperty("amap.city", "北京市"),
                0);
    }
}
