/*
 * Handles Xiaomi push callbacks. A successful "register" result passes its regId to
 * App.self.registerXMPush, but only while the IM BaseManager reports a logged-in user. Tapping a
 * push notification opens MainActivity.
 */
package com.pelranor.app.receiver

import android.content.Context
import android.content.Intent
import android.util.Log
import com.pelranor.app.App
import com.pelranor.app.dashboard.MainActivity
import com.tencent.imsdk.manager.BaseManager
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

private const val TAG = "XiaomiMsgReceiver"

class XiaomiMsgReceiver : PushMessageReceiver() {

    override fun onReceiveRegisterResult(context: Context, commandMessage: MiPushCommandMessage) {
        val command = commandMessage.command
        val resultCode = commandMessage.resultCode
        // Any other command, or a nonzero result code such as a failed registration, ends here
        // without doing anything.
        if (!"register".equals(command) || resultCode.toInt() != 0) {
            return
        }
        // The regId is taken as the first command argument, and an empty argument list gives null,
        // which is skipped.
        val regId = commandMessage.commandArguments.firstOrNull()
        if (regId != null) {
            Log.d(TAG, "onReceiveRegisterResult() regId = $regId")
            // Only hand the regId over once the IM user is logged in
            if (BaseManager.getInstance().isLogined) {
                App.self.registerXMPush(regId)
            }
        }
    }

    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {
        super.onNotificationMessageClicked(context, message)
        Log.d(TAG, "onNotificationMessageClicked() called with: context = [$context], message = [$message]")
        context?.let {
            val intent = Intent(it, MainActivity::class.java)
            // The receiver's context is not an Activity, and starting an activity from such a
            // context needs this flag.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            it.startActivity(intent)
        }

    }
}
