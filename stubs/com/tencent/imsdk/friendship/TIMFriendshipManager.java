/*
 * Stand-in for the Tencent IM SDK's TIMFriendshipManager (not served here): looks up user
 * profiles in the in-process IM store.
 */
package com.tencent.imsdk.friendship;

import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.stub.ImServer;

import java.util.List;

public class TIMFriendshipManager {
    private static final TIMFriendshipManager instance = new TIMFriendshipManager();

    public static TIMFriendshipManager getInstance() {
        return instance;
    }

    /** The stored profiles of identifiers (unknown ones left out); fails when not logged in. */
    public void getUsersProfile(List<String> identifiers, boolean forceUpdate,
                                TIMValueCallBack<List<TIMUserProfile>> callBack) {
        if (ImServer.loginUser() == null) {
            ImServer.runOnMain(() -> callBack.onError(ImServer.ERR_NOT_LOGGED_IN, "not logged in"));
            return;
        }
        List<TIMUserProfile> profiles = ImServer.profiles(identifiers);
        ImServer.runOnMain(() -> callBack.onSuccess(profiles));
    }
}
