/*
 * Models a post with text, optional image and video lists, author and business details, counters
 * and a creation time, and carries it between Android components as a Parcelable. writeToParcel
 * and CREATOR.createFromParcel must handle the fields in the same order, including each nested
 * type's own fields. lightUp and lightOff send the post's dynamicId to the server asynchronously
 * and change the local light count only when the request succeeds. lightImageRes turns that count
 * into an icon using thresholds read from InitializeInfo.self. The companion's load and publish
 * forward requests to Client.api and hand back the Call.
 */
package com.pelranor.app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.pelranor.app.R
import com.pelranor.app.rest.Client
import com.pelranor.app.rest.ListWrapper
import com.pelranor.app.rest.RetrofitCallback
import java.util.Date
import retrofit2.Call

/**
 * Among the constructor values, light is changed here after a successful light request.
 */
class Moment(
    val userId:String,
    val content:String,
    val image:List<Image>?,
    val video:List<Video>?,
    val auditStatus:Int=0,
    val likeCount:Int=0,
    var isLike:Boolean =false,
    val userInfo:UserInfo ,
    val businessInfo:BusinessInfo ,
    var dynamicCommentCount: Int = 0,
    val dynamicId:String,
    val createTime: Date,
    var light:Int
):Parcelable{
    /**
     * The JSON body carries only dynamic_id. The Call is returned so the caller can cancel it.
     * light is incremented before the caller's callback runs, so the callback already sees the new
     * count.
     */
    fun lightUp(callback: (success:Boolean,data:JsonNull?,message:String)->Unit):Call<*>{
        val call=Client.api.lightUpMoment(JsonObject().apply { addProperty("dynamic_id",dynamicId)  })
        // The count the icon is picked by takes in this user's own light.
        call.enqueue(RetrofitCallback<JsonNull> { success, data, message -> if (success) light++; callback(success, data, message) })
        return call
    }

    /**
     * This mirrors lightUp. light is decremented only on success, and then the caller's callback
     * runs.
     */
    fun lightOff(callback: (success:Boolean,data:JsonNull?,message:String)->Unit):Call<*>{
        val call=Client.api.lightOffMoment(JsonObject().apply { addProperty("dynamic_id",dynamicId)  })
        call.enqueue(RetrofitCallback<JsonNull> { success, data, message -> if (success) light--; callback(success, data, message) })
        return call
    }

    // Picks the light icon by comparing the light count with the configured thresholds
    val lightImageRes:Int
        get(){
            // The !! throws if InitializeInfo.self has not been set before this getter is read.
            val self= InitializeInfo.self!!
            val lightArray=self.light.dynamicLight
            // dynamicLight needs at least two entries. Example: with dynamicLight [5,20], a light
            // of 3 gives light_1, 12 gives light_2 and 25 gives light_3.
            return when(light){
                0-> R.drawable.light
                in 1..lightArray[0]-> R.drawable.light_1
                in (lightArray[0]+1)..lightArray[1] -> R.drawable.light_2
                else -> R.drawable.light_3
            }
        }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Moment> {
            // Each read follows the order used in writeToParcel. Reading any value out of order
            // would shift every value read after it.
            override fun createFromParcel(parcel: Parcel): Moment = Moment(
                parcel.readString(),
                parcel.readString(),
                parcel.readInt().let{
                    // A nonzero marker means a size and then that many items follow. A zero marker
                    // restores null, which keeps null apart from an empty list.
                    if(it!=0){
                        val size=parcel.readInt()
                        val array=ArrayList<Image>(size)
                        for (i in 0 until size){
                            array.add(Image.CREATOR.createFromParcel(parcel))
                        }
                        array
                    }else null
                },
                parcel.readInt().let{
                    if(it!=0){
                        val size=parcel.readInt()
                        val array=ArrayList<Video>(size)
                        for (i in 0 until size){
                            array.add(Video.CREATOR.createFromParcel(parcel))
                        }
                        array
                    }else null
                },
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt()!=0,
                UserInfo.CREATOR.createFromParcel(parcel),
                BusinessInfo.CREATOR.createFromParcel(parcel),
                parcel.readInt(),
                parcel.readString(),
                parcel.readSerializable() as Date,
                parcel.readInt()
            )

            override fun newArray(size: Int): Array<Moment?> = arrayOfNulls(size)
        }

        /**
         * The query map is passed directly to loadMoment. RetrofitCallback adapts the response
         * into success, data and message for the callback, with the list inside a ListWrapper.
         */
        fun load(query:Map<String,String>,callback: (success:Boolean,data:ListWrapper<Moment>?,message:String)->Unit):Call<*>{
            val call=Client.api.loadMoment(query)
            call.enqueue(RetrofitCallback(callback))
            return call
        }

        /**
         * The body is sent as given. A successful reply carries no data, only JsonNull.
         */
        fun publish(body:JsonObject,callback: (success:Boolean,data:JsonNull?,message: String) -> Unit):Call<*>{
            val call=Client.api.publishMoment(body)
            call.enqueue(RetrofitCallback(callback))
            return call
        }
    }
    override fun describeContents(): Int = 0

    /**
     * The nested objects write their own fields in place, with no null marker, and are read back
     * through their CREATORs.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userId)
        dest.writeString(content)
        // The image list is written as the marker 1, then its size, then each Image. A null list
        // becomes a single 0.
        if(image!=null){
            dest.writeInt(1)
            dest.writeInt(image.size)
            for(i in image){
                i.writeToParcel(dest,0)
            }
        }else dest.writeInt(0)
        if(video!=null){
            dest.writeInt(1)
            dest.writeInt(video.size)
            for(i in video){
                i.writeToParcel(dest,0)
            }
        }else dest.writeInt(0)
        dest.writeInt(auditStatus)
        dest.writeInt(likeCount)
        dest.writeInt(if(isLike)1 else 0)
        userInfo.writeToParcel(dest,0)
        businessInfo.writeToParcel(dest,0)
        dest.writeInt(dynamicCommentCount)
        dest.writeString(dynamicId)
        dest.writeSerializable(createTime)
        dest.writeInt(light)
    }

    /**
     * An Image parcels as its url string alone.
     */
    data class Image(val url:String):Parcelable{

        override fun describeContents(): Int=0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(url)
        }

        companion object{
            @JvmField
            val CREATOR=object:Parcelable.Creator<Image>{
                override fun createFromParcel(parcel: Parcel): Image{
                    return Image(parcel.readString())
                }

                override fun newArray(size: Int): Array<Image?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * A Video parcels videoUrl and then coverUrl, and createFromParcel reads them back in that
     * same order.
     */
    data class Video(val videoUrl:String,val coverUrl:String):Parcelable{
        override fun describeContents(): Int=0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(videoUrl)
            dest.writeString(coverUrl)
        }

        companion object{
            @JvmField
            val CREATOR=object:Parcelable.Creator<Video>{
                override fun createFromParcel(parcel: Parcel): Video{
                    return Video(parcel.readString(),parcel.readString())
                }
                override fun newArray(size: Int): Array<Video?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * nickName and headImage may be null, and writeString accepts null for them.
     */
    data class UserInfo(val nickName:String?,val headImage:String?,val userId:String):Parcelable{
        override fun describeContents():Int=0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(nickName)
            dest.writeString(headImage)
            dest.writeString(userId)
        }

        companion object{

            @JvmField
            val CREATOR=object:Parcelable.Creator<UserInfo>{
                override fun createFromParcel(parcel: Parcel): UserInfo =
                     UserInfo(parcel.readString(),parcel.readString(),parcel.readString())

                override fun newArray(size: Int): Array<UserInfo?> = arrayOfNulls(size)
            }

        }
    }

    /**
     * A business is identified by its name and businessId, which are written and read in that
     * order.
     */
    data class BusinessInfo(val name:String,val businessId:String):Parcelable{
        override fun describeContents(): Int=0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
            dest.writeString(businessId)
        }

        companion object{
            @JvmField
            val CREATOR=object:Parcelable.Creator<BusinessInfo>{
                override fun createFromParcel(parcel: Parcel): BusinessInfo =
                    BusinessInfo(parcel.readString(),parcel.readString())

                override fun newArray(size: Int): Array<BusinessInfo?> = arrayOfNulls(size)

            }
        }
    }

}
