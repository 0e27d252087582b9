package com.belronor.android.weather.ui.fragment.mapfragments

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatSeekBar
import com.newssynergy.wciaweather.R

class MaxMobileSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatSeekBar(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 30f
    }

    private val textBounds = Rect()
    private var startLabelText = "0%"
    private var endLabelText = "100%"
    private var labelText = ""
    private val tooltipWidth = 250
    private val tooltipHeight = 100
    private val arrowHeight = 10
    private val tooltipMargin =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics).toInt()
    private var progressText = ""

    private var dividerX: Int = 0
    private var dividerFraction = 0f

    override fun onDraw(canvas: Canvas) {
        // The divider is drawn only for a fraction above zero, so a position of 0 hides it. It is
        // painted before super.onDraw so the track and thumb draw over it.
        if (dividerFraction > 0) {
            drawLastObservedFrame(canvas) // Draw the divider
        }

        // Draw the SeekBar
        super.onDraw(canvas)
    }


    private fun drawLastObservedFrame(canvas: Canvas) {
        val frameWidth = 2
        val dividerHeight = 10

        val seekBarCenterY = paddingTop + (height - paddingTop - paddingBottom) / 2
        // Maps the fraction onto the track between the paddings, e.g. width 1000, paddings 50
        // each, fraction 0.25 gives 50 + 900 * 0.25 = 275.
        dividerX =
            paddingStart + ((width - paddingStart - paddingEnd) * dividerFraction).toInt()

        // Draw vertical divider line
        paint.apply {
            strokeWidth = frameWidth.toFloat()
            color = Color.parseColor("#132E82")
        }
        // The line reaches 30px above and below the track centre (20 plus dividerHeight).
        canvas.drawLine(
            dividerX.toFloat(),
            (seekBarCenterY - 20 - dividerHeight).toFloat(),
            dividerX.toFloat(),
            (seekBarCenterY + 20 + dividerHeight).toFloat(),
            paint
        )
        paint.typeface =
            Typeface.createFromAsset(
                context.assets, "fonts/" + context.resources.getString(R.string.font_figtree_medium) + ".ttf"
            )

        // Measured after the typeface is set, so the bounds match the font actually drawn.
        paint.getTextBounds(labelText, 0, labelText.length, textBounds)
        paint.apply {
            // Set text color
            color = Color.parseColor("#132E82")
        }
        // Text is centred horizontally on the divider, with its baseline 70px below the track
        // centre.
        canvas.drawText(
            labelText,
            (dividerX - textBounds.width() / 2).toFloat(),
            (seekBarCenterY + 70).toFloat(), // Position below the seek bar
            paint
        )

    }

    // Call this method to update the position of the vertical line
    fun setDividerPosition(position: Float) {

        // Expects a percentage in 0..100, e.g. 25 becomes 0.25.
        dividerFraction = position / 100
        invalidate() // Force view to redraw
    }

    // Method to update start time label
    fun setStartTimeText(startTime: String) {
        startLabelText = startTime
    }

    // Method to update end time label
    fun setEndTimeText(endTime: String) {
        endLabelText = endTime
    }

    // Method to update last observed label and time
    fun setNowTimeText(lastObservedTime: String) {
        // The label setters do not invalidate, so new text appears on the next redraw.
        labelText = lastObservedTime
    }

    // The tooltip is not drawn, so the value is ignored
    fun setTimeForTooltip(time: String) {
    }
}
