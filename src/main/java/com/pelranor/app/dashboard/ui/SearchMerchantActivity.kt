/*
 * Searches merchants by name and shows the results as a paged list; tapping a row opens that
 * merchant's page. Typing at least two characters, or submitting a new query, calls beginSearch.
 * beginSearch resets the shared list and paging when the query changes, then requests the current
 * page from Merchant.search behind a spinner. Each accepted reply is appended, and the
 * RecyclerView's load-more listener then asks for the next page of the stored name. The adapter
 * reads merchantList directly, so each change to the list is paired with a matching notify call.
 */
package com.pelranor.app.dashboard.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pelranor.app.R
import com.pelranor.app.holder.showSpinIndicator
import com.pelranor.app.merchant.MerchantActivity
import com.pelranor.app.model.Merchant

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.activity_search_merchant.*
import kotlinx.android.synthetic.main.item_merchant.*

class SearchMerchantActivity : AppCompatActivity() {

    // Shared by the adapter, the click handler and paging; adapter positions index this list
    // directly.
    private val merchantList: ArrayList<Merchant> = ArrayList()
    // Next page to request; it starts at 1 and only moves forward when a reply is accepted.
    private var page: Int = 1
    // Total reported by the last accepted reply; it stays 0 until then, so load-more requests
    // nothing before a first result.
    private var totalMerchant: Int = 0
    // Query whose results are held; it starts empty, so the first real query always counts as new.
    private var name: String = ""
    private lateinit var merchantAdapter: MerchantAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_merchant)
        setSupportActionBar(findViewById(R.id.toolbar))

        cancelLabel.setOnClickListener { finish() }

        merchantAdapter = MerchantAdapter()

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // A query already searched while typing is not asked again; paging is load-more's.
                if (query != name) beginSearch(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Shorter text starts no search and leaves the current results on screen.
                if (newText.length >= 2) {
                    beginSearch(newText)
                }
                return false
            }
        })

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setOnItemClickListener { view, adapterPosition ->
            startActivity(Intent(this, MerchantActivity::class.java).apply { putExtra("merchantId", merchantList[adapterPosition].businessId) })
        }
        recyclerView.setLoadMoreListener {
            if (totalMerchant > merchantList.size) {
                beginSearch(name)
            }
        }
        recyclerView.setAutoLoadMore(true)
        recyclerView.adapter = merchantAdapter
    }

    private fun beginSearch(name: String) {
        // A different query starts over: drop the old results and reset paging
        if (name != this.name) {
            // The size is read before clearing so the removed range matches the rows actually
            // shown.
            val count = merchantList.size
            merchantList.clear()
            merchantAdapter.notifyItemRangeRemoved(0, count)

            page = 1
            totalMerchant = 0
        }

        this.name = name

        val hud = showSpinIndicator(cancellable = false).setGraceTime(600).show()

        Merchant.search(name, page) { isSuccessful, list, message ->
            hud.dismiss()
            if (isSuccessful) {
                // Results of a query that a newer one has replaced are dropped.
                list?.takeIf { name == this.name }?.let {
                    // For example, if page 1 returns 20 of 45, page becomes 2 and load-more keeps
                    // firing while 45 > 20.
                    page++
                    totalMerchant = it.total
                    val startPosition = merchantList.size
                    merchantList.addAll(it.data)
                    merchantAdapter.notifyItemRangeInserted(startPosition, it.data.size)
                    // Passes whether the list is empty and whether the total still exceeds what is
                    // held; at 45 of 45, load-more stops.
                    recyclerView.loadMoreFinish(merchantList.isEmpty(), totalMerchant > merchantList.size)
                }
            } else {
                // A failure leaves the list, page and total unchanged, so the next load-more asks
                // for the same page again.
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    inner class MerchantAdapter : RecyclerView.Adapter<MerchantAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(layoutInflater.inflate(R.layout.item_merchant, parent, false))
        }

        override fun getItemCount(): Int {
            return merchantList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bindData(merchantList[position])
        }

        inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

            lateinit var merchant: Merchant

            fun bindData(merchant: Merchant) {
                this.merchant = merchant

                // A null or empty image URL clears the avatar, so a recycled row doesn't keep the
                // previous merchant's picture.
                merchant.userInfo.headImage?.let {
                    if (it.isNotEmpty()) {
                        Glide.with(avatarView).load(merchant.userInfo.headImage).into(avatarView)
                    } else {
                        avatarView.setImageBitmap(null)
                    }
                } ?: run {
                    avatarView.setImageBitmap(null)
                }

                titleLabel.text = merchant.name
                // The first business tag, or an empty string when there are no tags, is formatted
                // together with both address fields.
                contentLabel.text = getString(
                    R.string.merchant_search_item,
                    merchant.businessTags?.getOrNull(0)?.name ?: "",
                    merchant.address,
                    merchant.detailedAddress
                )
            }
        }
    }
}
