/*
 * Stand-in for Tencent TUIKit's IUIKitCallBack (not served here): result of a TUIKit call,
 * delivered on the main thread.
 */
package com.tencent.qcloud.tim.uikit.base;

public interface IUIKitCallBack {
    void onSuccess(Object data);

    void onError(String module, int errCode, String errMsg);
}
