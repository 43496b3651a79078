/*
 * Runs a sign-in screen with two routes: a phone number with an SMS code, and WeChat
 * authorization. registerWechat builds App.self.wxApi and sets wxInitSuccess, and the WeChat
 * button checks that flag. The WeChat result comes back through WXEntryActivity.code, which
 * onResume reads, exchanges through User.login and then clears. Each successful route saves
 * userId, token and tokenPassword to the default shared preferences, calls
 * App.self.initialIMAndLogin and leaves the screen. onDestroy cancels the countdown and every
 * pending entry in calls.
 */
package com.pelranor.app.authenticate

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.google.gson.JsonObject
import com.pelranor.app.App
import com.pelranor.app.R
import com.pelranor.app.dashboard.MainActivity
import com.pelranor.app.holder.calls
import com.pelranor.app.model.InitializeInfo
import com.pelranor.app.model.User
import com.pelranor.app.rest.CommonApi
import com.pelranor.app.view.hideIndicator
import com.pelranor.app.view.showIndicator
import com.pelranor.app.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

// Implementation of login wall
class LoginActivity : AppCompatActivity() {

    /**
     * This is assigned only after a successful code request, so onDestroy must check isInitialized
     * before cancelling it.
     */
    private lateinit var countDownTimer: CountDownTimer
    /**
     * Only registerWechat sets this to true, right after wxApi is built; while it is false the
     * WeChat button shows an error dialog instead.
     */
    private var wxInitSuccess = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Loading may still be running when the buttons are wired, so an early tap on WeChat finds
        // wxInitSuccess false and gets the error dialog.
        registerWechat()        // set up wechat

        findViewById<Button>(R.id.requestCodeButton).setOnClickListener {
            showIndicator()
            val mobile = findViewById<EditText>(R.id.mobileField).text.toString()
            // The number is sent as typed, with no empty check like the login button has; the
            // message toast below shows on both success and failure.
            CommonApi.requestValidateCode(mobile) { success, _, message ->
                hideIndicator()
                if (success) {
                    val button = findViewById<Button>(R.id.requestCodeButton)
                    // The button stays disabled until onFinish, so a second timer cannot be
                    // started while one is running.
                    button.isEnabled = false

                    // The timer runs 60000 ms with 1000 ms ticks. The label shows whole seconds
                    // because the division truncates: 42500 ms left displays as 42.
                    countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
                        override fun onFinish() {
                            val requestCodeButton = findViewById<Button>(R.id.requestCodeButton)
                            requestCodeButton.text = getString(R.string.get_sms_code)
                            requestCodeButton.isEnabled = true
                        }

                        override fun onTick(millisUntilFinished: Long) {
                            findViewById<Button>(R.id.requestCodeButton).text =
                                    getString(R.string.request_code_count_down, millisUntilFinished / 1000)
                        }

                    }.also { it.start() }
                }

                Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<Button>(R.id.loginButton).setOnClickListener {
            // Both fields are checked before any network call, and the mobile field is checked
            // first, so only one hint toast appears.
            if (findViewById<EditText>(R.id.mobileField).text.isEmpty()) {
                Toast.makeText(this@LoginActivity, R.string.mobile_hint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (findViewById<EditText>(R.id.validCodeField).text.isEmpty()) {
                Toast.makeText(this@LoginActivity, R.string.sms_valid_code_hint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            showIndicator()
            val mobile = findViewById<EditText>(R.id.mobileField).text.toString()
            val code = findViewById<EditText>(R.id.validCodeField).text.toString()
            User.login(mobile, code) { success: Boolean, jo: JsonObject?, message: String ->
                hideIndicator()
                if (success) {
                    jo?.let {
                        // All three keys are read as required here, while the WeChat route in
                        // onResume treats tokenPassword as optional.
                        val userId = it["userId"].asString
                        val token = it["token"].asString
                        val tokenPassword = it["tokenPassword"].asString

                        // store user id and token
                        PreferenceManager.getDefaultSharedPreferences(this@LoginActivity).edit {
                            putString("userId", userId)
                            putString("token", token)
                            putString("tokenPassword", tokenPassword)
                        }
                    }

                    // initialize IM and log the user in
                    App.self.initialIMAndLogin()

                    // CLEAR_TASK together with NEW_TASK removes the existing task, so pressing
                    // back from MainActivity does not return to this screen.
                    val intent = Intent(this@LoginActivity, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    finish()
                } else {
                    Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
                }
            }
        }

        this.findViewById<ImageButton>(R.id.loginByWechat).setOnClickListener {
            if (wxInitSuccess) {
                // The request goes to the WeChat app, and the resulting code reaches this screen
                // later through WXEntryActivity.code in onResume.
                if (App.self.wxApi.isWXAppInstalled) {
                    val req = SendAuth.Req()
                    req.scope = "snsapi_userinfo"
                    req.state = "wx_login"
                    App.self.wxApi.sendReq(req)
                } else
                    Toast.makeText(this, R.string.wechat_not_installed, Toast.LENGTH_SHORT).show()
            } else {
                // Pressing OK closes the login screen instead of letting the user retry WeChat.
                AlertDialog.Builder(this)
                        .setTitle(R.string.title_error)
                        .setMessage(R.string.initialize_failed)
                        .setPositiveButton(R.string.action_ok)
                        { _, _ -> finish() }
                        .show()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // A code is present only when a WeChat authorization result is waiting. It is cleared as
        // soon as the call is issued, not in the callback, so a later resume does not send the
        // same code again.
        WXEntryActivity.code?.let { code ->
            User.login(code) { success, jo, message ->
                hideIndicator()
                if (success) {
                    jo?.let { o ->
                        val userId = o["userId"].asString
                        val token = o["token"].asString
                        // The ?. lets the save go on when the response has no tokenPassword; in
                        // that case any stored value is left untouched.
                        val tokenPassword = o["tokenPassword"]?.asString

                        // store user id and token
                        PreferenceManager.getDefaultSharedPreferences(this).edit {
                            putString("userId", userId)
                            putString("token", token)
                            if (tokenPassword != null)
                                putString("tokenPassword", tokenPassword)
                        }
                    }

                    // initialize IM and log the user in
                    App.self.initialIMAndLogin()

                    // MainActivity is launched only when this screen was opened with restart=true;
                    // otherwise finish simply returns to the caller.
                    if (intent.getBooleanExtra("restart", false)) {
                        startActivity(Intent(this, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        })
                    }
                    finish()
                } else {
                    Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
                }
            }
            WXEntryActivity.code = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::countDownTimer.isInitialized) {
            countDownTimer.cancel()
        }
        // Every entry in the shared calls list is cancelled and the list is emptied, including the
        // InitializeInfo load that registerWechat adds.
        calls.forEach { it.cancel() }
        calls.clear()
    }

    private fun registerWechat() {
        // A null InitializeInfo.self means the app id is not loaded yet, so it is fetched and
        // wxApi is created in the callback.
        if (InitializeInfo.self == null) {
            val call = InitializeInfo.load { success ->
                if (success) {
                    // The same weixinAppId is used both to create the API object and to register
                    // it.
                    App.self.wxApi = WXAPIFactory.createWXAPI(App.self, InitializeInfo.self!!.weixinAppId).apply {
                        registerApp(InitializeInfo.self!!.weixinAppId)
                    }
                    wxInitSuccess = true
                } else {
                    // On failure a plain reload is started, and the dialog still closes this
                    // screen when OK is pressed.
                    InitializeInfo.load()
                    AlertDialog.Builder(this@LoginActivity)
                            .setTitle(R.string.title_error)
                            .setMessage(R.string.initialize_failed)
                            .setPositiveButton(R.string.action_ok)
                            { _, _ -> finish() }
                            .show()
                }
            }

            // The call is kept so that onDestroy can cancel it if the screen closes first.
            calls.add(call)
        } else {
            // When the info is already loaded, the flag is set at once and the WeChat button works
            // right away.
            wxInitSuccess = true
            App.self.wxApi = WXAPIFactory.createWXAPI(App.self, InitializeInfo.self!!.weixinAppId).apply {
                registerApp(InitializeInfo.self!!.weixinAppId)
            }
        }
    }
}
