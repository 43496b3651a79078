/*
 * Stand-in for the Xiaomi push SDK's PushMessageReceiver (not served here): the broadcast
 * receiver through which the push service reaches the app. A broadcast with action
 * ACTION_RECEIVE_MESSAGE carries either a command result (EXTRA_COMMAND_MESSAGE, a
 * MiPushCommandMessage; "register" results go to onReceiveRegisterResult) or the message of a
 * tapped notification (EXTRA_CLICKED_MESSAGE, a MiPushMessage; goes to
 * onNotificationMessageClicked).
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String EXTRA_COMMAND_MESSAGE = "mipush_command_message";
    public static final String EXTRA_CLICKED_MESSAGE = "mipush_clicked_message";

    @Override
    public void onReceive(Context context, Intent intent) {
        Serializable command = intent.getSerializableExtra(EXTRA_COMMAND_MESSAGE);
        if (command instanceof MiPushCommandMessage
                && MiPushClient.COMMAND_REGISTER.equals(((MiPushCommandMessage) command).getCommand())) {
            onReceiveRegisterResult(context, (MiPushCommandMessage) command);
        }
        Serializable clicked = intent.getSerializableExtra(EXTRA_CLICKED_MESSAGE);
        if (clicked instanceof MiPushMessage) {
            onNotificationMessageClicked(context, (MiPushMessage) clicked);
        }
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }
}
