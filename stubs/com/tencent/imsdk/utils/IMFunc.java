/*
 * Stand-in for the Tencent IM SDK's IMFunc (not served here): device brand check, read from
 * android.os.Build.
 */
package com.tencent.imsdk.utils;

import android.os.Build;

public class IMFunc {
    public static boolean isBrandXiaoMi() {
        return "xiaomi".equalsIgnoreCase(Build.BRAND) || "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
