/*
 * The README's start command (not part of the test run): launches the app as Android would, from
 * the manifest's MAIN/LAUNCHER activity and on to each screen that it opens, lets the looper run,
 * prints the texts that the top screen shows and saves a screenshot of it to target/. Asserts
 * nothing.
 */
package nl.torvelix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRunner {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        lateinit var top: Activity
        while (intent != null) {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            top = Robolectric.buildActivity(cls, intent).setup().get()
            repeat(100) { Thread.sleep(30); idle(30) }
            intent = shadowOf(top).nextStartedActivity
        }
        println("== ${top.javaClass.simpleName}")
        fun texts(v: View) {
            if (!v.isShown) return
            if (v is TextView) println(v.text.ifEmpty { v.hint?.let { "[$it]" } ?: "" })
            if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
        }
        texts(top.window.decorView)
        val root = top.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File("target/screenshot.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }
}
