/*
 * One test follows a chat both ways through ImServer, which holds the delivered messages. A
 * message from u1 is seeded, then the customer opens ChatActivity from MerchantActivity and sends
 * text. After that the owner signs in and replies from the messages tab. Each ChatActivity is
 * built from the intent its caller started. ImServer.messages confirms what was delivered, and in
 * what order.
 */
package com.pelranor.app

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelranor.app.conversation.ChatActivity
import com.pelranor.app.merchant.MerchantActivity
import com.tencent.imsdk.stub.ImServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ChatTest : AppTest() {
    /** The chat opened from a merchant page lists the messages and sends typed text, not empty text; the owner answers from the messages tab. */
    @Test
    fun chatsWithMerchantFromItsPage() {
        val me = signInWithIm("13800000005")
        // The seeded message must show as the first chat row.
        ImServer.send("u1", me, "欢迎光临")
        val merchant = Robolectric.buildActivity(MerchantActivity::class.java,
            Intent(app, MerchantActivity::class.java).putExtra("merchantId", "b1")).setup().get()
        val talk = merchant.findViewById<View>(R.id.startTalkLabel)
        // Waits until the label is visible and has a listener, so the click below starts the chat.
        waitFor("merchant") { talk.visibility == View.VISIBLE && talk.hasOnClickListeners() }
        talk.performClick()
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(merchant).nextStartedActivity).setup().get()
        assertEquals("林记面馆", chat.title)
        val list = chat.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals("欢迎光临", rowAt(list, 0, 1).findViewById<TextView>(R.id.messageLabel).text.toString())

        val send = chat.findViewById<View>(R.id.sendButton)
        // An empty input is refused with a toast, and the message list checked below shows nothing
        // was sent.
        send.performClick()
        assertEquals(app.getString(R.string.chat_content_required), ShadowToast.getTextOfLatestToast())
        chat.findViewById<EditText>(R.id.inputField).setText("有位子吗")
        send.performClick()
        assertEquals("有位子吗", rowAt(list, 1, 2).findViewById<TextView>(R.id.messageLabel).text.toString())
        // ImServer holds exactly the seeded text and the sent text, in order.
        assertEquals(listOf("欢迎光临", "有位子吗"), ImServer.messages("u1", me).map { it.text })

        val (_, rows) = openMessagesTab()
        waitFor("peer row") { rowAt(rows, 0, 1).findViewById<TextView>(R.id.nameLabel).text.toString() == "小林" }

        // A second sign-in in the same test switches to the owner, whose messages tab must list
        // the customer.
        val owner = signInWithIm("13800000001")
        val (tab, ownerRows) = openMessagesTab()
        val row = rowAt(ownerRows, 0, 1)
        waitFor("customer row") { row.findViewById<TextView>(R.id.nameLabel).text.toString() == "小陈" }
        row.performClick()
        val reply = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(tab.get()).nextStartedActivity).setup().get()
        assertEquals("小陈", reply.title)
        assertEquals("有位子吗", rowAt(reply.findViewById(R.id.recyclerView), 1, 2).findViewById<TextView>(R.id.messageLabel).text.toString())
        reply.findViewById<EditText>(R.id.inputField).setText("有的")
        reply.findViewById<View>(R.id.sendButton).performClick()
        // The reply joins the same conversation, which is queried here with the two peers in the
        // other order.
        assertEquals(listOf("欢迎光临", "有位子吗", "有的"), ImServer.messages(me, owner).map { it.text })
    }
}
