/*
 * Stand-in for the Tencent IM SDK's TIMOfflinePushToken (not served here): a vendor push token
 * (e.g. a Xiaomi regId) with the push certificate's business id, for offline push.
 */
package com.tencent.imsdk;

public class TIMOfflinePushToken {
    private final long buzId;
    private final String token;

    public TIMOfflinePushToken(long buzId, String token) {
        this.buzId = buzId;
        this.token = token;
    }

    public long getBuzId() {
        return buzId;
    }

    public String getToken() {
        return token;
    }
}
