/*
 * Shows a merchant's profile header and a paged list of that merchant's moments, with like,
 * comment, follow, chat, dial and map actions. onCreate wires the collapsing title, the list
 * callbacks, pull-to-refresh and the follow button, then calls loadInfo. When loadInfo succeeds it
 * stores `merchant`, starts the first moment page and fills the header through setupView. Code
 * that may run before that point checks `merchant` with isInitialized: the title listener, the
 * follow tap and the options menu. Each network call is added to the shared `calls` collection,
 * and onDestroy cancels whatever is still in it.
 */
package com.pelranor.app.merchant

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.IntentUtils
import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.appbar.AppBarLayout
import com.pelranor.app.R
import com.pelranor.app.conversation.ChatActivity
import com.pelranor.app.holder.calls
import com.pelranor.app.holder.showSpinIndicator
import com.pelranor.app.merchant.adapter.MomentAdapter
import com.pelranor.app.model.Merchant
import com.pelranor.app.model.Moment
import com.pelranor.app.model.User
import com.pelranor.app.moments.PublishMomentActivity
import com.kaopiz.kprogresshud.KProgressHUD
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import kotlinx.android.synthetic.main.activity_merchant.*
import kotlin.math.abs

class MerchantActivity : AppCompatActivity() {

    /**
     * Total moment count reported by the server on the last successful page; shown in the header
     * label and reset to 0 on refresh.
     */
    private var totalMoment: Int = 0
    /**
     * Next page number to request, starting at 1; loadMoment advances it only after a successful
     * response.
     */
    private var page = 1
    /**
     * Backing list shared with momentAdapter; it is changed in place and the adapter is notified
     * of each change.
     */
    private val moments = mutableListOf<Moment>()
    private lateinit var momentAdapter: MomentAdapter
    private lateinit var merchant: Merchant
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merchant)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        // The title appears only when the app bar is fully collapsed, where abs(offset) equals
        // totalScrollRange (for example a range of 300 and an offset of -300); at any other
        // offset, or before the merchant loads, it is cleared.
        appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, offset ->
            if (this::merchant.isInitialized) {
                if (appBarLayout.totalScrollRange == abs(offset)) {
                    // Compares before assigning so the title is not set again on every offset
                    // change while the bar stays collapsed.
                    if (title != merchant.name) title = merchant.name
                    return@OnOffsetChangedListener
                }
            }
            title = null
        })

        momentAdapter = MomentAdapter(this, moments).apply {
            onClickImage = { index, moment ->
                if (moment.video != null) {
                    PictureSelector.create(this@MerchantActivity).externalPictureVideo(
                        moment.video.first().videoUrl
                    )
                } else if (moment.image != null) {
                    // Each image URL is wrapped as a LocalMedia path so the preview opens at the
                    // tapped index within the moment's images.
                    PictureSelector.create(this@MerchantActivity)
                        .themeStyle(R.style.picture_default_style)
                        .openExternalPreview(
                            index,
                            moment.image.map {
                                LocalMedia().apply {
                                    path = it.url
                                }
                            })
                }
            }
            // Toggles the like state on the server; the local isLike flag and icon tint change
            // only on success, and a failure shows the server message.
            onClickLight = { position, view, item ->
                val progress =
                    showSpinIndicator(cancellable = false).setGraceTime(500).show()
                if (item.isLike) {
                    item.lightOff { success, _, msg ->
                        progress.dismiss()
                        if (success) {
                            item.isLike = false
                            val drawable =
                                context.resources.getDrawable(R.drawable.light, context.theme)
                                    .apply {
                                        setTint(Color.parseColor("#C6C6C6"))
                                    }
                            // Updates the tapped view directly rather than rebinding the row, so
                            // the grey tint marks the unliked state.
                            view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                        } else {
                            Toast.makeText(this@MerchantActivity, msg, Toast.LENGTH_SHORT).show()
                        }
                        calls.clear()
                    }.apply {
                        // Registers the request so onDestroy can cancel it if the screen closes
                        // first.
                        calls.add(this)
                    }
                } else {
                    item.lightUp { success, _, msg ->
                        progress.dismiss()
                        if (success) {
                            item.isLike = true
                            val drawable =
                                context.resources.getDrawable(R.drawable.light, context.theme)
                                    .apply {
                                        setTint(Color.parseColor("#F0F30C"))
                                    }
                            // Yellow tint marks the liked state, mirroring the grey used when
                            // unliking.
                            view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                        } else {
                            Toast.makeText(this@MerchantActivity, msg, Toast.LENGTH_SHORT).show()
                        }
                        calls.clear()
                    }.apply {
                        calls.add(this)
                    }
                }
            }
            onClickComment = { position: Int, item: Moment ->
                startActivity(Intent(this@MerchantActivity, AllCommentActivity::class.java).apply {
                    // The comments screen receives the moment's dynamicId under the "momentId"
                    // key.
                    putExtra("momentId", item.dynamicId)
                })
            }
        }
        recyclerView.apply {
            layoutManager = LinearLayoutManager(this@MerchantActivity)
            // The 78dp bottom padding with clipToPadding off lets the last rows scroll clear of
            // the bottom edge while still drawing through the padded area.
            setPadding(0, 0, 0, ConvertUtils.dp2px(78f))
            clipToPadding = false
            useDefaultLoadMore()
            setAutoLoadMore(true)
            // Auto load-more calls loadMoment, which requests whatever page `page` currently
            // holds.
            setLoadMoreListener {
                loadMoment()
            }
            adapter = momentAdapter
        }

        refreshLayout.setOnRefreshListener {
            // The count is captured before clearing so notifyItemRangeRemoved reports the exact
            // range that was removed.
            val itemCount = moments.size
            moments.clear()
            momentAdapter.notifyItemRangeRemoved(0, itemCount)
            // Resetting to page 1 makes the next response take the notifyDataSetChanged path in
            // loadMoment.
            page = 1
            totalMoment = 0
            loadMoment()
        }
        // 加载数据
        refreshLayout.isRefreshing = true
        // The merchant id is required; a missing extra throws here.
        val merchantId = intent.getStringExtra("merchantId")!!
        // Moment loading starts from loadInfo's success path, because the moment query needs the
        // merchant's user id.
        loadInfo(merchantId)

        followStateView.setOnClickListener {
            // merchant is set only after loadInfo succeeds; until then a tap sends nothing.
            if (!this::merchant.isInitialized) return@setOnClickListener
            // The follow state flips locally only after the server confirms, so a failed request
            // leaves the button unchanged.
            if (merchant.isFocus) {
                showSpinIndicator(cancellable = false).setGraceTime(600).show().let { hud ->
                    merchant.unFollow { success, _, msg ->
                        hud.dismiss()
                        if (success) {
                            merchant.isFocus = false
                            followStateView.apply {
                                isChecked = false
                                setText(R.string.follow)
                            }
                        } else {
                            Toast.makeText(this@MerchantActivity, msg, Toast.LENGTH_SHORT).show()
                        }
                        calls.clear()
                    }.apply {
                        calls.add(this)
                    }
                }
            } else {
                // Mirror of the unfollow branch: on success, isFocus becomes true and the button
                // switches to the cancel-follow text.
                showSpinIndicator(cancellable = false).setGraceTime(600).show().let { hud ->
                    merchant.follow { success, _, msg ->
                        hud.dismiss()
                        if (success) {
                            merchant.isFocus = true
                            followStateView.apply {
                                isChecked = true
                                setText(R.string.cancel_follow)
                            }
                        } else {
                            Toast.makeText(this@MerchantActivity, msg, Toast.LENGTH_SHORT).show()
                        }
                        calls.clear()
                    }.apply {
                        calls.add(this)
                    }
                }
            }
        }
    }

    /**
     * Fetches the merchant behind a blocking spinner. On failure it only shows a toast, which
     * leaves `merchant` uninitialized, so the guarded title, follow and menu code stays inert.
     */
    private fun loadInfo(merchantId: String) {
        KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setSize(160, 160)
            .show().let { dlg ->
                Merchant.getInfo(merchantId) { success, merchant, msg ->
                    dlg.dismiss()
                    if (success) {
                        // A successful response is assumed to carry a merchant, and `!!` throws
                        // otherwise.
                        this.merchant = merchant!!
                        // `merchant` is assigned before both calls because loadMoment and
                        // setupView read it.
                        loadMoment()
                        setupView()
                    } else {
                        Toast.makeText(this@MerchantActivity, msg, Toast.LENGTH_SHORT).show()
                    }

                }.apply {
                    calls.add(this)
                }
            }
    }

    private fun setupView() {
        // The viewer counts as the owner when the merchant's businessId matches the signed-in
        // user's business. The owner gets the publish button and no chat or follow controls.
        if (merchant.businessId == User.self?.businessInfo?.businessId) {
            fab.show()
            fab.setOnClickListener {
                startActivity(Intent(this, PublishMomentActivity::class.java))
            }
            startTalkLabel.visibility = View.GONE
            followStateView.visibility = View.GONE
        } else {
            fab.hide()
            startTalkLabel.visibility = View.VISIBLE
            startTalkLabel.setOnClickListener {
                startActivity(Intent(this, ChatActivity::class.java).apply {
                    // The chat target is the merchant's user id, displayed under the merchant
                    // name.
                    val chatInfo = ChatInfo().apply {
                        chatName = merchant.name
                        id = merchant.userInfo.userId
                        isTopChat = false
                    }
                    putExtra("chatInfo", chatInfo)
                })
            }
        }
        // Re-runs onPrepareOptionsMenu now that `merchant` is set, so the settings item's
        // visibility reflects ownership.
        invalidateOptionsMenu()
        if (merchant.userInfo.headImage != null) {
            Glide.with(this).load(merchant.userInfo.headImage).into(avatarView)
        }
        nameLabel.text = merchant.name
        // Address and detailed address are joined with no separator.
        locationLabel.text = merchant.address + merchant.detailedAddress
        dialIcon.setOnClickListener {
            startActivity(
                IntentUtils.getDialIntent(
                    merchant.mobile
                )
            )
        }
        // Builds a geo URI from latitude and longitude, with the encoded address as the query. The
        // activity check means a device without a map app gets a toast instead of a failed launch.
        locationIcon.setOnClickListener {
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("geo:${merchant.latitude},${merchant.longitude}?q=${Uri.encode(merchant.address)}")
            )
                .apply {
                    if (resolveActivity(packageManager) != null) {
                        startActivity(this)
                    } else {
                        Toast.makeText(this@MerchantActivity, R.string.map_not_install, Toast.LENGTH_SHORT)
                            .show()
                    }
                }

        }
        lightAmountLabel.text = getString(R.string.light_amount, merchant.light)
        // A null fans count is shown as 0.
        fansAmountLabel.text = getString(R.string.fans_amount, merchant.fansCount ?: 0)
        followStateView.isChecked = merchant.isFocus
        followStateView.setText(
            if (merchant.isFocus) {
                R.string.cancel_follow
            } else {
                R.string.follow
            }
        )
        // Adds one padded TextView per service tag, with 12dp horizontal and 6dp vertical padding;
        // tags are only appended, and setupView runs once per successful loadInfo.
        merchant.serviceTags?.forEach {
            tagsView.addView(TextView(this).apply {
                val layoutParams = FlexboxLayout.LayoutParams(
                    FlexboxLayout.LayoutParams.WRAP_CONTENT,
                    FlexboxLayout.LayoutParams.WRAP_CONTENT
                )
                val padding = ConvertUtils.dp2px(12f)
                setPadding(padding, padding / 2, padding, padding / 2)
                this.layoutParams = layoutParams
                setBackgroundResource(R.color.serviceTagBG)
                text = it.name
            })
        }

    }

    /**
     * Requests page `page` at 10 items, newest first, for the merchant's user id. Pages load in
     * sequence because `page` advances only when a response succeeds.
     */
    private fun loadMoment() {
        if (!refreshLayout.isRefreshing) {
            refreshLayout.isRefreshing = true
        }
        val query = mutableMapOf(
            "page" to page.toString(),
            "page_size" to "10",
            // no audit filter when the merchant views its own moments
            "audit_status" to if (merchant.userInfo.userId == User.self?.userId) {
                ""
            } else {
                "1"
            },
            "user_id" to merchant.userInfo.userId,
            "sort" to "create_time,desc",
        )
        // On failure `page` is not advanced, so the next load-more or refresh asks for the same
        // page again.
        Moment.load(query) { success, wrapper, message ->
            refreshLayout.isRefreshing = false
            if (success) {
                wrapper?.apply {
                    // `start` is taken before appending, so it is the insert position for the new
                    // rows.
                    val start = moments.size
                    moments.addAll(data)
                    totalMoment = total
                    totalMomentLabel.text = getString(R.string.all_post, totalMoment)
                    // The post-increment keeps the page that was just loaded, for example 1, while
                    // `page` moves on to 2 for the next request.
                    val loadedPage = page++
                    if (loadedPage == 1) {
                        // A first page follows a cleared list, so the whole data set is reported
                        // as changed.
                        momentAdapter.notifyDataSetChanged()
                    } else {
                        momentAdapter.notifyItemRangeInserted(
                            start,
                            data.size
                        )
                    }
                    // More pages remain while the total exceeds the loaded count: with a total of
                    // 23, 20 loaded leaves more, and 23 loaded ends paging.
                    recyclerView.loadMoreFinish(moments.isEmpty(), total > moments.size)
                }
            } else {
                Toast.makeText(this@MerchantActivity, message, Toast.LENGTH_SHORT).show()
            }
            calls.clear()
        }.apply {
            calls.add(this)
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_merchant, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Item 0 is shown only when the merchant has loaded and belongs to the signed-in user's
        // business, so it stays hidden before loadInfo succeeds.
        menu?.getItem(0)?.apply {
            isVisible =
                this@MerchantActivity::merchant.isInitialized && merchant.businessId == User.self?.businessInfo?.businessId
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> onBackPressed()
            R.id.action_settings -> {
                startActivity(Intent(this, MerchantSettingsActivity::class.java))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every request still registered, so their callbacks do not reach this activity's
        // views after it is destroyed.
        calls.forEach {
            it.cancel()
        }
        calls.clear()
    }
}
