/*
 * Runs under a fixed 411 by 891 dp xhdpi configuration with native graphics. start lays the decor
 * view out again at its current size, then printTree walks it and draw renders it, so the printed
 * tree and the picture come from the same layout.
 */
package com.belronor.android.weather.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host here (not a test: run it with the README's start
 * command). Prints what the screen shows and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Exact specs at the view's own width and height force a fresh measure without changing
        // its size.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, root.width, root.height)
        printTree(root, "")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder has to exist or
        // opening the stream throws; PNG is lossless, so the quality of 100 has no effect.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved a picture of the screen to target/screen.png")
    }

    private fun printTree(view: View, indent: String) {
        // Returning here also skips every child, so nothing inside a gone or invisible group is
        // printed.
        if (view.visibility != View.VISIBLE) return
        val name = view.javaClass.simpleName
        // For a WebView, substringAfter returns the whole text when "src='" is missing, so HTML
        // without that attribute prints in full; plain groups print no line of their own, only
        // their children one indent deeper.
        when (view) {
            is TextView -> println("$indent$name \"${view.text}\"")
            is WebView -> println("$indent$name ${shadowOf(view).lastLoadDataWithBaseURL?.baseUrl ?: ""} " +
                    (shadowOf(view).lastLoadDataWithBaseURL?.data?.substringAfter("src='")?.substringBefore("'") ?: ""))
            else -> if (view !is ViewGroup) println("$indent$name")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printTree(view.getChildAt(i), "$indent  ")
        }
    }
}
