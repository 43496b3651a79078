/*
 * Stand-in for Tencent TUIKit's GeneralConfig (not served here): general TUIKit settings; the app
 * uses the defaults, so it holds none.
 */
package com.tencent.qcloud.tim.uikit.config;

public class GeneralConfig {
}
