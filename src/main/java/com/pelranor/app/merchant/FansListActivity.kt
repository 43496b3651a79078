package com.pelranor.app.merchant

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pelranor.app.R
import com.pelranor.app.holder.calls
import com.pelranor.app.model.User
import com.tooltip.Tooltip
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.activity_fans_list.*
import kotlinx.android.synthetic.main.item_fan.*

/**
 * The fans of my merchant page, paged. The "more" anchor offers blocking through a tooltip
 * (FansListActivityBlockLambda); remove asks first (FansListActivityRemoveLambda).
 */
class FansListActivity : AppCompatActivity() {

    val dataList: MutableList<User> = mutableListOf()
    val adapter = FansAdapter()
    // The block tooltip on screen and the fan it belongs to.
    var showingTooltip: Tooltip? = null
    var previousUser: User? = null
    private var page = 1
    private var total = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fans_list)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.useDefaultLoadMore()
        recyclerView.setLoadMoreListener { loadData() }
        recyclerView.adapter = adapter
        loadData()
    }

    private fun loadData() {
        calls += User.self!!.fansList(page, 15) { success, data, msg ->
            if (success) {
                data?.let {
                    // The page advances only on success, so a failed page is asked again.
                    page++
                    total = it.total
                    val start = dataList.size
                    dataList.addAll(it.data)
                    // The first page redraws the list: inserted before the load-more footer, it
                    // would keep the footer in place and open the list scrolled to the end.
                    if (start == 0) adapter.notifyDataSetChanged()
                    else adapter.notifyItemRangeInserted(start, it.data.size)
                    recyclerView.loadMoreFinish(dataList.isEmpty(), total > dataList.size)
                }
            } else {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
            calls.clear()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        showingTooltip?.dismiss()
        calls.forEach { it.cancel() }
        calls.clear()
    }

    inner class FansAdapter : RecyclerView.Adapter<FansAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(layoutInflater.inflate(R.layout.item_fan, parent, false))
        }

        override fun getItemCount() = dataList.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bindData(dataList[position])
        }

        inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
            LayoutContainer {

            lateinit var user: User

            init {
                moreButton.setOnClickListener { FansListActivityBlockLambda(this@FansListActivity)(it, user) }
                removeButton.setOnClickListener { FansListActivityRemoveLambda(this@FansListActivity)(user) }
            }

            fun bindData(user: User) {
                this.user = user
                // A null image clears the view, so a recycled row does not keep another avatar.
                Glide.with(avatarView).load(user.headImage).into(avatarView)
                nameLabel.text = user.nickName
                descLabel.text = user.introduction
            }
        }
    }
}
