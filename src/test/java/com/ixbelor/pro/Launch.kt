/*
 * Starts MainActivity under Robolectric with native graphics and lets the main looper run its
 * queued work. It then prints the visible view tree of the activity's window and of any dialog
 * still showing, and draws both into one PNG. The dialog is drawn on the same canvas after the
 * window, shifted to the centre, so the picture shows it on top of the activity.
 */
package com.ixbelor.pro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixbelor.pro.ui.activities.MainActivity
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command: Android's start of the app under Robolectric. Prints what the screen
 * shows and writes a picture of it to target/launch.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {

    /**
     * Stops the global Koin context after the test, so state set up during the launch does not
     * carry into a later test in the same process.
     */
    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun start() {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views are laid out and have a size before they are drawn.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs whatever was posted to the main looper during start-up before the screen is read.
        shadowOf(Looper.getMainLooper()).idle()
        val window = activity.window.decorView
        // Takes only the latest dialog, and only while it is showing; a dismissed or absent dialog
        // gives null, and the dialog steps below are skipped.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

        println("== The activity's window")
        printTree(window, "")
        dialog?.let {
            println("== Dialog")
            printTree(it, "")
        }

        // The bitmap takes the decor view's laid-out size; createBitmap throws on a width or
        // height of zero, so this relies on setup() having laid out the window.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        window.draw(canvas)
        dialog?.let {
            // Centres the dialog: a 1080-wide window and a 900-wide dialog give a shift of 90
            // pixels to the right.
            canvas.translate((window.width - it.width) / 2f, (window.height - it.height) / 2f)
            it.draw(canvas)
        }
        val png = File("target/launch.png").absoluteFile
        // use closes the stream even if compress throws; PNG is lossless, so the quality of 100 is
        // ignored.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screen written to $png")
    }

    /**
     * Prints one line per visible view, indented two more spaces per level; a GONE or INVISIBLE
     * view is skipped along with all its children.
     */
    private fun printTree(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        // An id with no resource entry name makes getResourceEntryName throw; runCatching turns
        // that into no id shown.
        val id = if (view.id != View.NO_ID) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        // Only a TextView with non-empty text adds its text in quotes.
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), "$indent  ")
    }
}
