/*
 * Checks that a Moment survives Parcel writing and reading with null and empty media lists kept
 * apart, and that CommonApi.uploadImages sends each file as a named part whose stored name,
 * content type and bytes match. The upload's result URLs are then used to look up what the backend
 * stored.
 */
package com.pelranor.app.moments

import android.os.Parcel
import com.pelranor.app.AppTest
import com.pelranor.app.Host
import com.pelranor.app.model.InitializeInfo
import com.pelranor.app.model.Moment
import com.pelranor.app.rest.CommonApi
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.util.Date

/** Rules under the moment jobs: parcels keep null and empty lists apart; uploads send typed file parts. */
class MomentRulesTest : AppTest() {
    /**
     * Every field except the two media lists is fixed, so the two moments differ only in image and
     * video.
     */
    private fun moment(image: List<Moment.Image>?, video: List<Moment.Video>?) =
        Moment("u1", "c", image, video, 1, 2, true, Moment.UserInfo(null, "h", "u1"), Moment.BusinessInfo("n", "b1"), 3, "d9", Date(5000), 2)

    @Test
    fun parcelRoundTrip() {
        val parcel = Parcel.obtain()
        // Both moments are written back to back into one parcel. Rewinding to position 0 then lets
        // CREATOR read them in the same order.
        listOf(moment(emptyList(), null), moment(null, listOf(Moment.Video("v", "c")))).forEach { it.writeToParcel(parcel, 0) }
        parcel.setDataPosition(0)
        val (a, b) = List(2) { Moment.CREATOR.createFromParcel(parcel) }
        // a keeps an empty image list as empty and a null video as null; b has the opposite case.
        assertEquals(listOf(emptyList<Any>(), null, null, listOf(Moment.Video("v", "c"))), listOf(a.image, a.video, b.image, b.video))
        // The null nickName comes back as null, not as an empty string.
        assertEquals(listOf(true, 3, "d9", Date(5000), 2, null, "b1"), b.run { listOf(isLike, dynamicCommentCount, dynamicId, createTime, light, userInfo.nickName, businessInfo.businessId) })
    }

    @Test
    fun uploadSendsTypedFileParts() {
        waitFor("init info") { InitializeInfo.self != null }
        // Each file's content is its own name, so the stored bytes show which file arrived.
        val files = listOf("a.png", "b.jpg").map { File(app.cacheDir, it).apply { writeText(it) } }
        var urls: List<String>? = null
        CommonApi.uploadImages(files.map { it.path }) { ok, data, _ -> if (ok) urls = data!!.map { it.url } }
        waitFor("upload") { urls != null }
        // single() fails if a returned URL matches no stored file or more than one.
        val stored = synchronized(Host.server) { urls!!.map { u -> Host.server.state().files.values.single { it.url == u } } }
        assertEquals(listOf("a.png image/png a.png", "b.jpg image/jpg b.jpg"), stored.map { "${it.name} ${it.contentType} ${String(it.bytes)}" })
    }
}
