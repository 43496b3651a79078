/*
 * Stand-in for Tencent TUIKit (not served here): initializes and logs in to the in-process IM
 * store (com.tencent.imsdk.stub.ImServer) and keeps TUIKit's extension map.
 */
package com.tencent.qcloud.tim.uikit;

import android.content.Context;

import com.tencent.imsdk.stub.ImServer;
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;
import com.tencent.qcloud.tim.uikit.config.TUIKitConfigs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TUIKit {
    private static final String MODULE = "TUIKit";
    private static final Map<String, Object> extensions = Collections.synchronizedMap(new HashMap<>());

    public static void init(Context context, int sdkAppId, TUIKitConfigs configs) {
        ImServer.setInitialized();
    }

    /** Logs userId in; fails before init or with an empty userId. The callback runs on the main thread. */
    public static void login(String userId, String userSig, IUIKitCallBack callBack) {
        if (!ImServer.isInitialized()) {
            ImServer.runOnMain(() -> callBack.onError(MODULE, ImServer.ERR_NOT_INITIALIZED, "sdk not initialized"));
            return;
        }
        if (userId == null || userId.isEmpty()) {
            ImServer.runOnMain(() -> callBack.onError(MODULE, ImServer.ERR_INVALID_PARAMETERS, "empty userId"));
            return;
        }
        ImServer.setLoginUser(userId);
        ImServer.runOnMain(() -> callBack.onSuccess(null));
    }

    public static Map<String, Object> getExtensions() {
        return extensions;
    }
}
