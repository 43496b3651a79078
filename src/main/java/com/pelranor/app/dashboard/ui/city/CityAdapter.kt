/*
 * Shows the flat list built by ChangeCityActivity.makeCityData, where section rows are CityModel
 * items whose initials equal cityName and every other item is a city row. getItemViewType makes
 * that split, onCreateViewHolder inflates item_sticky or item_city to match, and each holder shows
 * either initials or cityName. The owner swaps data from outside and then calls
 * notifyDataSetChanged.
 */
package com.pelranor.app.dashboard.ui.city

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jay.widget.StickyHeaders
import com.pelranor.app.R
import com.pelranor.app.model.CityModel

import kotlinx.android.extensions.LayoutContainer

class CityAdapter(context: Context, var data: List<CityModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyHeaders {

    private val layoutInflater = LayoutInflater.from(context)

    /**
     * getItemViewType only produces types 2 and 3; any other type throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            STICKY_VIEW -> StickHeaderViewHolder(layoutInflater.inflate(R.layout.item_sticky, parent, false))
            CITY_VIEW -> CityViewHolder(layoutInflater.inflate(R.layout.item_city, parent, false))
            else -> throw IllegalArgumentException()
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = data[position]
        // A city whose name equals its initials would also be shown as a section row.
        return if (item.initials == item.cityName) {
            STICKY_VIEW
        } else CITY_VIEW
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CityViewHolder) {
            holder.bind(data[position])
        } else if (holder is StickHeaderViewHolder) {
            holder.bind(data[position])
        }
    }

    /**
     * Returns false for every position, so no row is pinned even though section rows use
     * item_sticky.
     */
    override fun isStickyHeader(position: Int): Boolean {
        return false
    }

    inner class CityViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * The root of both item layouts must be a TextView, or this cast throws when the holder is
         * created.
         */
        private val textView = containerView as TextView
        private var cityModel: CityModel? = null

        fun bind(cityModel: CityModel) {
            this.cityModel = cityModel
            textView.text = cityModel.cityName
        }
    }

    inner class StickHeaderViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        private val textView = containerView as TextView
        private var cityModel: CityModel? = null

        fun bind(cityModel: CityModel) {
            this.cityModel = cityModel
            textView.text = cityModel.initials
        }
    }

    companion object {
        private const val STICKY_VIEW = 2
        private const val CITY_VIEW = 3

    }
}
