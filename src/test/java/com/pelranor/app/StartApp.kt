package com.pelranor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import com.pelranor.app.authenticate.LoginActivity
import com.pelranor.app.dashboard.MainActivity
import com.pelranor.app.model.InitializeInfo
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (mvn test -Dtest=StartApp): App is created against the backend
 * stand-in, the launcher MainActivity starts, and the screen in front is written to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        System.getProperty("start.mobile")?.let { signIn(it) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Signed out, MainActivity hands over to the login wall: that is the screen in front.
        val front = if (main.isFinishing) Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main).nextStartedActivity).setup().get() else main
        waitFor("init info") { InitializeInfo.self != null }
        Thread.sleep(500)
        waitFor { true }
        val root = front.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/screens/start.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to ${file.absolutePath}")
    }
}
