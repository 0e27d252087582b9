/*
 * Draws a MaxMobileSeekBar onto a canvas that records its line and text calls, then checks where
 * the "now" divider and its label land. Each test builds a fresh bar through draw(), so no state
 * carries between tests.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MaxMobileSeekBarTest {

    /**
     * Captures the x of every four-float drawLine call and the text and x of every String drawText
     * call, then still calls super so the bitmap is really drawn; other overloads of these methods
     * are not recorded.
     */
    private class RecordingCanvas(bitmap: Bitmap) : Canvas(bitmap) {
        val lineXs = mutableListOf<Float>()
        val texts = mutableListOf<Pair<String, Float>>()

        override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
            lineXs += startX
            super.drawLine(startX, startY, stopX, stopY, paint)
        }

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += text to x
            super.drawText(text, x, y, paint)
        }
    }

    private fun draw(percent: Float): RecordingCanvas {
        val seekBar = MaxMobileSeekBar(RuntimeEnvironment.getApplication()).apply {
            setPadding(50, 0, 50, 0)
            setNowTimeText("3:15 PM")
            setDividerPosition(percent)
        }
        // Measuring and laying out before drawing gives the bar its 1000 px width, which the
        // divider position is computed against.
        seekBar.measure(
            MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY)
        )
        seekBar.layout(0, 0, 1000, 200)
        return RecordingCanvas(Bitmap.createBitmap(1000, 200, Bitmap.Config.ARGB_8888)).also { seekBar.draw(it) }
    }

    @Test
    fun drawsTheNowDividerAndItsLabelAtTheGivenPercent() {
        val canvas = draw(25f)
        // The expected 275 is the 50 px left padding plus 25% of the 900 px between the paddings.
        assertEquals(listOf(275f), canvas.lineXs)
        val (text, x) = canvas.texts.single()
        assertEquals("3:15 PM", text)
        // x is where the text starts, so a label centred on 275 starts at or left of it; the lower
        // bound allows a label up to 150 px wide.
        assertTrue("label centred on the divider", x in 200f..275f)
    }

    @Test
    fun drawsNoDividerAtZero() {
        val canvas = draw(0f)
        // At 0% nothing at all goes through the recorded overloads, neither divider nor label.
        assertTrue(canvas.lineXs.isEmpty())
        assertTrue(canvas.texts.isEmpty())
    }
}
