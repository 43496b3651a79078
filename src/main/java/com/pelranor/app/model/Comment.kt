/*
 * Models one comment on a moment, which can be parceled between Android components, and its
 * companion sends list and reply requests through Client.api. writeToParcel and CREATOR must stay
 * in step field by field. Each optional nested object is preceded by an int flag, 1 when present
 * and 0 when absent. load and reply both enqueue their request asynchronously and return the Call,
 * so the caller can cancel it.
 */
package com.pelranor.app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.pelranor.app.rest.Client
import com.pelranor.app.rest.ListWrapper
import com.pelranor.app.rest.Result
import com.pelranor.app.rest.RetrofitCallback
import retrofit2.Call
import java.util.Date

class Comment(
    val userId: String,
    val dynamicId: String,
    val topDynamicCommentId: String?,
    val replyDynamicCommentId: String?,
    val content: String,
    val createTime: Date,
    val userInfo: UserInfo,
    val replyUserInfo: UserInfo?,
    var dynamicCommentCount: Int = 0,
    val dynamicCommentId: String,
    val dynamic: Moment?
) : Parcelable {
    /**
     * Only userId is required; nickName and headImage may be null and are written as null strings.
     */
    data class UserInfo(
        val nickName: String?,
        val headImage: String?,
        val userId: String
    ) : Parcelable {
        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(nickName)
            parcel.writeString(headImage)
            parcel.writeString(userId)
        }

        companion object CREATOR : Parcelable.Creator<UserInfo> {
            override fun createFromParcel(parcel: Parcel): UserInfo {
                return UserInfo(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<UserInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        parcel.writeString(dynamicId)
        parcel.writeString(topDynamicCommentId)
        parcel.writeString(replyDynamicCommentId)
        parcel.writeString(content)
        // Date goes through Java serialization here and is cast back to Date on read.
        parcel.writeSerializable(createTime)
        // userInfo is non-null, so it is written with no presence flag, unlike replyUserInfo and
        // dynamic below.
        userInfo.writeToParcel(parcel, 0)
        replyUserInfo?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        parcel.writeInt(dynamicCommentCount)
        parcel.writeString(dynamicCommentId)
        dynamic?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Comment> = object : Parcelable.Creator<Comment> {
            override fun createFromParcel(parcel: Parcel): Comment {
                // Mirrors writeToParcel: a 0 flag yields null. For example, a comment with no
                // replyUserInfo writes 0 and then reads back as null.
                return Comment(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readSerializable() as Date,
                    UserInfo.createFromParcel(parcel),
                    if (parcel.readInt() != 0) UserInfo.createFromParcel(parcel) else null,
                    parcel.readInt(),
                    parcel.readString()!!,
                    if (parcel.readInt() != 0) Moment.CREATOR.createFromParcel(parcel) else null
                )
            }

            override fun newArray(size: Int): Array<Comment?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * queryMap is sent unchanged. RetrofitCallback passes the success flag, the ListWrapper
         * and the message to callback.
         */
        fun load(
            queryMap: Map<String, String>,
            callback: (isSuccess: Boolean, wrapper: ListWrapper<Comment>?, message: String?) -> Unit
        ): Call<*> {
            val call: Call<Result<ListWrapper<Comment>>> = Client.api.loadComments(queryMap)
            call.enqueue(RetrofitCallback(callback))
            return call
        }

        fun reply(
            content: String,
            momentId: String,
            commentId: String? = null,
            callback: (isSuccess: Boolean, result: JsonNull?, message: String?) -> Unit
        ): Call<*> {
            // reply_dynamic_comment_id is added only when commentId is given, so a null commentId
            // sends just content and dynamic_id. The response body is JsonNull.
            val call: Call<Result<JsonNull>> = Client.api.postComment(
                JsonObject().apply {
                    addProperty("content", content)
                    addProperty("dynamic_id", momentId)
                    if (commentId != null) {
                        addProperty("reply_dynamic_comment_id", commentId)
                    }
                }
            )
            call.enqueue(RetrofitCallback(callback))
            return call
        }
    }
}
