package kz.cyratec.driver

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: `mvn -B test -Dtest=Launch` launches the app in its host, Robolectric,
 * against the fleet stand-in, as a phone's launcher does; prints the screen that is up and its
 * texts, and saves it as target/launch.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch : AppTest() {
    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.ifEmpty { v.hint ?: "" }.toString())
        else -> emptyList()
    }

    @Test
    fun launch() {
        var screen = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        while (screen.isFinishing) screen = open(shadowOf(app).nextStartedActivity ?: break)
        val root = screen.window.decorView
        println("Screen: ${screen.javaClass.name}")
        texts(root).forEach { println("  $it") }
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/launch.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/launch.png")
    }
}
