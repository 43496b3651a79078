/*
 * Stand-in for the Tencent IM SDK's TIMManager (not served here): registers the offline push
 * token of the logged-in user with the in-process IM store.
 */
package com.tencent.imsdk;

import com.tencent.imsdk.stub.ImServer;

public class TIMManager {
    private static final TIMManager instance = new TIMManager();

    public static TIMManager getInstance() {
        return instance;
    }

    /** Stores the token for the logged-in user; fails when nobody is logged in. */
    public void setOfflinePushToken(TIMOfflinePushToken token, TIMCallBack callBack) {
        String user = ImServer.loginUser();
        if (user == null) {
            ImServer.runOnMain(() -> callBack.onError(ImServer.ERR_NOT_LOGGED_IN, "not logged in"));
            return;
        }
        ImServer.setPushToken(user, token);
        ImServer.runOnMain(callBack::onSuccess);
    }
}
