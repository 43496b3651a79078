/*
 * Application startup code that first copies bundled style assets into app-specific external
 * storage, then chains asynchronous loads (initialize info, IM info, user info) before
 * initializing TUIKit and logging the user in. After a successful login it hands a stored push
 * registration id to TIMManager as the offline push token; if no id is stored yet, a timer polls
 * preferences every 60 s. The default SharedPreferences keys XMRegID and XMRegDone, together with
 * the countDownTimer field, carry this registration state between login, the timer and
 * registerXMPush, and logout clears them.
 */
package com.pelranor.app

import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.os.FileUtils
import android.util.Log

import androidx.core.content.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.blankj.utilcode.util.Utils
import com.pelranor.app.model.IMInfo
import com.pelranor.app.model.InitializeInfo
import com.pelranor.app.model.User
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMOfflinePushToken
import com.tencent.imsdk.utils.IMFunc
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.qcloud.tim.uikit.TUIKit
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack
import com.tencent.qcloud.tim.uikit.config.GeneralConfig
import com.tencent.qcloud.tim.uikit.config.TUIKitConfigs
import com.xiaomi.mipush.sdk.MiPushClient

import java.io.File
import java.io.FileOutputStream

private const val TAG = "App"

class App : Application() {
    companion object {
        /**
         * Assigned in onCreate before any other startup work, so the login callbacks can pass it
         * as the Context for MiPushClient; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var self: App
    }

    lateinit var wxApi: IWXAPI
    /**
     * Holds the current registration retry timer; a new login cancels the old one before replacing
     * it, and registerXMPush cancels it on success and on error.
     */
    var countDownTimer: CountDownTimer? = null

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        self = this
        // The copy finishes synchronously inside onCreate, before the IM chain starts.
        copyCustomMapDataToSDCard()
        initialIMAndLogin()
    }

    /**
     * Each stage runs only when the previous callback reports success. A failure at any stage ends
     * the chain silently with no retry, and nothing runs unless User.isLogin is true.
     */
    fun initialIMAndLogin() {
        InitializeInfo.load { ok ->
            if (ok && User.isLogin) {
                IMInfo.load { ok, info, _ ->
                    if (ok) {
                        val configs = TUIKitConfigs.getConfigs()
                        configs.generalConfig = GeneralConfig()
                        // A successful IMInfo result is assumed to carry non-null info; a null
                        // here would throw.
                        TUIKit.init(this, info!!.appId, configs)
                        // The broadcast goes out right after TUIKit.init but before login
                        // completes, so receivers can rely on initialization, not on a logged-in
                        // session.
                        LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(Intent("IM"))
                        // Without a cached profile the user info is refreshed first; if that
                        // refresh fails, no login is attempted.
                        if (User.self != null) {
                            loginIM(User.self!!.userId, info.sig)
                        } else {
                            User.refreshInfo { ok ->
                                if (ok) {
                                    loginIM(User.self!!.userId, info.sig)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun loginIM(userId: String, userSig: String?) {
        TUIKit.login(
            userId,
            userSig,
            object : IUIKitCallBack {
                override fun onSuccess(data: Any?) {
                    Log.d(
                        TAG,
                        "TUIKit.login onSuccess() called with: data = [$data]"
                    )
                    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@App)
                    // Once XMRegDone is true, registration is skipped on every later login until
                    // logout removes the flag.
                    if (!sharedPreferences.getBoolean("XMRegDone", false)) {
                        val id = sharedPreferences.getString("XMRegID", null)
                        if (id != null) {
                            registerXMPush(id)
                        } else {
                            // Until a regId is stored, a timer retries every 60 s. A Long.MAX_VALUE
                            // duration means it practically never finishes; only the cancel() calls in
                            // registerXMPush stop it, and a later login replaces it.
                            countDownTimer?.cancel()
                            countDownTimer = object : CountDownTimer(Long.MAX_VALUE, 60000) {
                                override fun onTick(millisUntilFinished: Long) {
                                    // The done flag is checked again on each tick because
                                    // registerXMPush may already have succeeded through another
                                    // call.
                                    if (!sharedPreferences.getBoolean("XMRegDone", false)) {
                                        val id = sharedPreferences.getString("XMRegID", null)
                                        if (id != null) {
                                            registerXMPush(id)
                                        }
                                    }
                                }

                                override fun onFinish() {}
                            }
                            countDownTimer?.start()
                        }
                    }
                    // The stored-id check above runs before this call, so an id that only arrives
                    // after this registration is picked up by a later timer tick or login.
                    if (IMFunc.isBrandXiaoMi()) {
                        MiPushClient.registerPush(
                            self,
                            "YOUR_XIAOMI_APP_ID",
                            "YOUR_XIAOMI_APP_KEY"
                        )

                    }

                }

                // A login failure is only logged: no timer is started and nothing retries.
                override fun onError(module: String?, errCode: Int, errMsg: String?) {
                    Log.d(
                        TAG,
                        "TUIKit.login onError() called with: module = [$module], errCode = [$errCode], errMsg = [$errMsg]"
                    )
                }
            })
    }

    /**
     * The token is saved under XMRegID before the TIM call, so it survives even if the call fails.
     * Only onSuccess sets XMRegDone; after an error the flag stays false, so the next login tries
     * again with the saved id.
     */
    fun registerXMPush(token: String) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val edit = sharedPreferences.edit()
        edit.putString("XMRegID", token)
        edit.apply()
        TIMManager.getInstance().setOfflinePushToken(
            TIMOfflinePushToken(
                7251L, token
            ),
            object : TIMCallBack {
                override fun onSuccess() {
                    Log.d(TAG, "setOfflinePushToken onSuccess() called")
                    val doneEdit =
                        PreferenceManager.getDefaultSharedPreferences(this@App).edit()
                    doneEdit.putBoolean("XMRegDone", true)
                    doneEdit.apply()
                    countDownTimer?.cancel()
                }

                override fun onError(code: Int, desc: String?) {
                    Log.d(
                        TAG,
                        "setOfflinePushToken onError() called with: code = [$code], desc = [$desc]"
                    )
                    // Cancelling on error stops the timer from resending a rejected token every 60
                    // s.
                    countDownTimer?.cancel()
                }
            })
    }

    /**
     * Removing XMRegDone and XMRegID makes the next login go through push registration again.
     */
    fun logout() {
        PreferenceManager.getDefaultSharedPreferences(this).edit {
            remove("userId")
            remove("token")
            remove("tokenPassword")
            remove("XMRegDone")
            remove("XMRegID")
        }
    }

    private fun copyCustomMapDataToSDCard() {
        // first_run defaults to true, so the copy happens on first launch. The flag is only
        // cleared after the loop finishes, so an exception while copying leaves it true and the
        // copy runs again on the next start.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first_run", true)) {
            for (dirName in arrayOf("custom_style")) {
                // list the asset files under this folder
                val fileNameArray = assets.list(dirName)
                // A null listing skips the folder. map is used only for its side effects.
                fileNameArray?.map {
                    val inputStream = assets.open("$dirName/$it")
                    val outDir = File(getExternalFilesDir(null), dirName)
                    // mkdir is repeated for every file and simply returns false once the folder
                    // exists.
                    outDir.mkdir()
                    // An existing file with the same name is overwritten.
                    val outFile = File(getExternalFilesDir(null), "$dirName/$it")
                    val outputStream = FileOutputStream(outFile)
                    // The Kotlin copyTo is the fallback below Android Q, where FileUtils.copy is
                    // unavailable.
                    // Both streams are closed after the copy, also when it throws.
                    inputStream.use { outputStream.use {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            FileUtils.copy(inputStream, outputStream)
                        } else {
                            inputStream.copyTo(outputStream)
                        }
                    } }
                }
            }
            PreferenceManager.getDefaultSharedPreferences(this).edit {
                putBoolean("first_run", false)
            }
        }
    }
}
