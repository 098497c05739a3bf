/*
 * The host's part of stubs/start (Robolectric stands in for the phone): starts the backend
 * stand-in, launches the launcher activity that the manifest declares, follows the screens it
 * hands over to, then saves what the last one shows to target/screen.png and prints its texts.
 * Not part of the test run; stubs/start runs it alone.
 */
package com.fenvilin.imfull.stub

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartScreen {

    @Test fun start() {
        println("backend stand-in at ${Backend.base}")
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            println("launching ${intent.component?.className}")
            val a = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                .setup().get()
            activity = a
            shadowOf(Looper.getMainLooper()).idle()
            intent = if (a.isFinishing) shadowOf(a).nextStartedActivity else null
        }
        val root = activity!!.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screen.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to ${out.path} (${root.width}x${root.height})")
        println("visible texts:")
        printTexts(root)
    }

    private fun printTexts(v: View) {
        if (!v.isShown) return
        if (v is TextView) {
            val t = v.text.toString()
            when {
                t.isNotEmpty() -> println("  $t")
                v is EditText && !v.hint.isNullOrEmpty() -> println("  [${v.hint}]")
            }
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
