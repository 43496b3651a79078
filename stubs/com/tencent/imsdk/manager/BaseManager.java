/*
 * Stand-in for the Tencent IM SDK's BaseManager (not served here): tells whether a user is
 * logged in to the in-process IM store.
 */
package com.tencent.imsdk.manager;

import com.tencent.imsdk.stub.ImServer;

public class BaseManager {
    private static final BaseManager instance = new BaseManager();

    public static BaseManager getInstance() {
        return instance;
    }

    public boolean isLogined() {
        return ImServer.loginUser() != null;
    }
}
