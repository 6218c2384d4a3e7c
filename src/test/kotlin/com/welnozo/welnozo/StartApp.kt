/*
 * The app is launched from Landing, and each screen gets a wait of 5 for the next intent it
 * starts. The loop builds that activity from the intent and stops at the first screen that starts
 * none. The screenshot needs the NATIVE graphics mode so that the Bitmap holds real pixels.
 */
package com.welnozo.welnozo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): launches the app as Android does, App and then the launcher Landing,
 * follows the screens it opens by itself, and prints the screen reached, its visible texts and
 * the path of its screenshot. Not part of the test run; run it by name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(Landing::class.java).setup().get()
        while (true) {
            var next: Intent? = null
            try {
                idleUntil(5) { next = shadowOf(activity).nextStartedActivity; next != null }
            } catch (reached: IllegalStateException) {
                break
            }
            activity = Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().get()
        }
        idleUntil(5) { true }
        val root = activity.window.decorView
        println("screen: " + activity.javaClass.simpleName)
        texts(root).forEach { println("  " + it) }
        // The bitmap takes the decorView's laid-out size after the final wait.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/screen-" + activity.javaClass.simpleName + ".png").absoluteFile
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }

    /**
     * The walk is depth-first in child order. A view that is not shown is skipped together with
     * all its children, and blank texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
