/*
 * Receives the OpenSDK callback intent and passes it to App.self.wxApi.handleIntent, with this
 * activity as the handler. A successful response stores its auth code in the companion field.
 * Denied, cancelled or other error codes show a login-failed toast. The activity finishes after
 * every response, including null.
 */
package com.pelranor.app.wxapi

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.pelranor.app.App
import com.pelranor.app.R
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

private const val TAG = "WXEntryActivity"

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {
    companion object {
        /**
         * Shared static slot for the latest auth code. Failed responses leave any earlier value in
         * place.
         */
        var code: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.self.wxApi.handleIntent(intent, this)
    }

    /**
     * Requests that arrive from the other app are ignored.
     */
    override fun onReq(baseReq: BaseReq?) {

    }

    override fun onResp(baseResp: BaseResp?) {
        if (baseResp != null) {
            when (baseResp.errCode) {
                BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                    Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show()
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show()
                }
                BaseResp.ErrCode.ERR_OK -> {
                    // This cast assumes that every ERR_OK response is a SendAuth.Resp.
                    val code = (baseResp as SendAuth.Resp).code
                    Log.d(TAG, "onResp: code received")
                    WXEntryActivity.code = code
                }
                else -> {
                    Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
        // The activity closes after every response, so it never stays on screen.
        finish()
    }
}
