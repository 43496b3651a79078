/*
 * Holds a single row whose only behavior is replacing the text of its infoLabel view.
 */
package com.pelranor.app.merchant.adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelranor.app.R

import kotlinx.android.extensions.LayoutContainer

class NoMoreViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

    /**
     * Looks the label up by id on every call.
     */
    fun updateText(text: String) {
        containerView.findViewById<TextView>(R.id.infoLabel).text = text
    }
}
