/*
 * Screen for writing a reply to one comment of a moment. onCreate reads the required commentId and
 * momentId extras and the optional nickname, which sets the title and puts a hint into the input
 * field. The publish control in the options menu calls onClickPublish. That method checks the
 * field, shows a spinner and hands the text and both ids to Comment.reply. Its callback dismisses
 * the spinner, then either shows a success indicator and finishes after a second or toasts the
 * error message.
 */
package com.pelranor.app.comment

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.pelranor.app.R
import com.pelranor.app.holder.showSpinIndicator
import com.pelranor.app.holder.showSuccessIndicator
import com.pelranor.app.model.Comment

private const val TAG = "ReplayCommentActivity"

/**
 * 给评论回复
 */
class ReplayCommentActivity : AppCompatActivity() {
    /**
     * Assigned only from the intent extra, so it stays uninitialized when the extra is absent.
     */
    private lateinit var commentId: String
    private lateinit var momentId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_replay_comment)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            // 使用返回键
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }

        // 需要回复的评论ID
        intent.getStringExtra("commentId")?.let { commentId = it }
        intent.getStringExtra("momentId")?.let { momentId = it }

        // 要保证这两个字段都传进来
        require(::commentId.isInitialized)
        require(::momentId.isInitialized)

        // 当前要回复的人的名字
        intent.getStringExtra("nickname")?.let {
            title = getString(R.string.reply_someone, it)
            // 给出一个提示
            findViewById<EditText>(R.id.contentField).append(getString(R.string.reply_someone_field, it))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_reply_comment, menu)
        // The click goes to the action view of item 0, not through onOptionsItemSelected, so the
        // publish item must stay first in menu_reply_comment.
        menu?.getItem(0)?.actionView?.setOnClickListener {
            onClickPublish()
        }
        return super.onCreateOptionsMenu(menu)
    }

    private fun onClickPublish() {
        val inputField = findViewById<EditText>(R.id.contentField)
        if (inputField.text.isNotEmpty()) {
           // The spinner is built hidden, given a 600 grace time, then shown. The reply callback
           // dismisses it on both outcomes.
           val spinner = showSpinIndicator(showing = false)
               .setGraceTime(600)
               .show()

            // 提交回复表单
            Comment.reply(findViewById<EditText>(R.id.contentField).text.toString(), momentId, commentId) { isSuccess, _, errMessage ->
                spinner.dismiss()

                if (isSuccess) {
                    val successIndicator = showSuccessIndicator(getString(R.string.reply_success))

                    // The field's view is used only as a handler. The 1000 ms delay keeps the
                    // success indicator visible before it is dismissed and the screen closes.
                    findViewById<EditText>(R.id.contentField).postDelayed({
                        successIndicator.dismiss()
                        finish()
                    }, 1000)
                } else {
                    // The input is left untouched on failure, so the same text can be published
                    // again.
                    Toast.makeText(
                        this,
                        errMessage,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
        } else {
            Toast.makeText(this, R.string.reply_content_required, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                // Home only triggers back navigation; the super result is still returned.
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
