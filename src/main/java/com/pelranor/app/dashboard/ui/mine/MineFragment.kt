/*
 * Shows the signed-in user's profile and sends taps from it to other screens. All shown data and
 * all merchant choices come from the shared User.self object. onViewCreated wires the click
 * handlers and draws whatever User.self already holds. onResume asks User to refresh and then
 * redraws from the new value. The merchant entry points branch on businessInfo.auditStatus: 1
 * opens the merchant screens, 2 shows the denied message and the reapply form, and any other value
 * shows a waiting message.
 */
package com.pelranor.app.dashboard.ui.mine

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.pelranor.app.R
import com.pelranor.app.feedback.FeedbackActivity
import com.pelranor.app.merchant.ApplyJoinActivity
import com.pelranor.app.merchant.FansListActivity
import com.pelranor.app.merchant.FollowListActivity
import com.pelranor.app.merchant.JoinSuccessActivity
import com.pelranor.app.merchant.MerchantActivity
import com.pelranor.app.model.User
import com.pelranor.app.moments.MineMomentActivity
import com.pelranor.app.settings.SettingsActivity
import com.pelranor.app.user.EditUserInfoActivity

import kotlinx.android.synthetic.main.fragment_mine.*

class MineFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The join entry has four outcomes. A missing businessInfo opens the application, status 1
        // opens the success screen, and status 2 reopens the application in edit mode. Any other
        // status, including a null one, only shows the waiting toast.
        merchantJoinLabel.setOnClickListener {
            // This is also true when User.self itself is null, so a user who is not loaded yet is
            // sent to apply.
            if (User.self?.businessInfo == null) {
                startActivity(Intent(context, ApplyJoinActivity::class.java))
            } else if (User.self?.businessInfo?.auditStatus == 1) {
                startActivity(Intent(context, JoinSuccessActivity::class.java))
            } else {
                if (User.self?.businessInfo?.auditStatus == 2) {
                    Toast.makeText(context, R.string.join_merchant_denied, Toast.LENGTH_SHORT).show()
                    startActivity(Intent(context, ApplyJoinActivity::class.java).apply {
                        // The "edit" flag is the only thing that sets a denied reapplication apart
                        // from a first application.
                        putExtra("edit", true)
                    })
                } else {
                    Toast.makeText(context, R.string.wait_to_reply_join, Toast.LENGTH_SHORT).show()
                }
            }
        }

        // The merchant page opens only for status 1. A user who never applied gets a different
        // toast from one whose application is pending or denied.
        enterMerchantView.setOnClickListener {
            if (User.self?.businessInfo == null) {
                Toast.makeText(context, R.string.not_apply_join_merchant_yet, Toast.LENGTH_SHORT).show()
            } else {
                if (User.self?.businessInfo?.auditStatus == 1) {
                    startActivity(Intent(context, MerchantActivity::class.java).apply {
                        // The extra is null if businessInfo carries no businessId.
                        putExtra("merchantId", User.self?.businessInfo?.businessId)
                    })
                } else {
                    Toast.makeText(context, R.string.not_allow_enter_merchant, Toast.LENGTH_SHORT).show()
                }
            }
        }

        editButton.setOnClickListener {
            startActivity(Intent(context, EditUserInfoActivity::class.java))
        }

        mineActivityLabel.setOnClickListener {
            startActivity(Intent(context, MineMomentActivity::class.java))
        }
        settingsLabel.setOnClickListener {
            startActivity(Intent(context, SettingsActivity::class.java))
        }

        followView.setOnClickListener {
            startActivity(Intent(context, FollowListActivity::class.java))
        }

        fansView.setOnClickListener {
            startActivity(Intent(context, FansListActivity::class.java))
        }

        userFeedbackLabel.setOnClickListener {
            startActivity(Intent(context, FeedbackActivity::class.java))
        }

        // The cached user is drawn at once. If there is none yet, the labels keep their layout
        // defaults until the refresh in onResume draws them.
        val self = User.self
        if (self != null) {
            refreshView(self)
        }
    }

    // Fills every profile label from one User. The same call runs on view creation and after each
    // refresh, so it must set each field, not just changed ones.
    private fun refreshView(self: User) {
        Glide.with(context!!).load(self.headImage)
            .into(avatarView)
        nameLabel.text = self.nickName
        descLabel.text = self.introduction
        // A missing businessInfo or count shows "0" rather than an empty label. For example, a
        // user with no businessInfo shows score 0 and 0 fans.
        scoreLabel.text = self.businessInfo?.light?.toString() ?: "0"
        fansLabel.text = self.businessInfo?.fansCount?.toString() ?: "0"
        likeMerchantLabel.text = self.focusBusinessCount?.toString() ?: "0"

        // This uses the same status-1 rule as the enter click handler, so the merchant views are
        // hidden for pending, denied or absent applications.
        if (self.businessInfo?.auditStatus == 1) {
            enterMerchantView.visibility = View.VISIBLE
            merchantInfoView.visibility = View.VISIBLE
        } else {
            enterMerchantView.visibility = View.GONE
            merchantInfoView.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // This refetches the user on every resume, so edits made in the activities opened above
        // show up on return. The redraw happens inside the refreshInfo callback.
        User.refreshInfo {
            val self = User.self
            refreshView(self!!)
        }
    }
}
