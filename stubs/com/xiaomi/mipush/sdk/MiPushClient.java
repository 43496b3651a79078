/*
 * Stand-in for the Xiaomi push SDK's MiPushClient (not served here): registering with the push
 * service gives the app a new regId, delivered as a "register" command result to the app's
 * PushMessageReceiver through a broadcast to its own package (action
 * PushMessageReceiver.ACTION_RECEIVE_MESSAGE), on the main thread.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    public static void registerPush(Context context, String appId, String appKey) {
        String regId = UUID.randomUUID().toString().replace("-", "");
        MiPushCommandMessage result =
                new MiPushCommandMessage(COMMAND_REGISTER, 0, Collections.singletonList(regId));
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_COMMAND_MESSAGE, result));
    }
}
