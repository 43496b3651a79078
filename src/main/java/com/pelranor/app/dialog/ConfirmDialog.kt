/*
 * Inflates a confirm layout, optionally replaces its message and positive-button text, and reports
 * the user's choice to the listener. Each button dismisses the dialog first, then calls the
 * listener with true or false.
 */
package com.pelranor.app.dialog

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelranor.app.R

class ConfirmDialog(context: Context,
                    val msg:String? = null,
                    val positiveBtnText:String? = null,
                    val listener: (confirm: Boolean) -> Unit): AlertDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_confirm)

        // A null msg or positiveBtnText keeps whatever text the layout already sets.
        msg?.let {
            findViewById<TextView>(R.id.infoLabel)!!.text = it
        }

        positiveBtnText?.let {
            findViewById<TextView>(R.id.positiveLabel)!!.text = positiveBtnText
        }

        findViewById<TextView>(R.id.negativeLabel)!!.setOnClickListener {
            dismiss()
            listener(false)
        }

        findViewById<TextView>(R.id.positiveLabel)!!.setOnClickListener {
            dismiss()
            listener(true)
        }
    }
}
