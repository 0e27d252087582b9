/*
 * Custom view that draws a horizontal, centred row of dots, one for each item in the attached
 * ViewPager2's adapter. The filled dot is the index last passed to setCurrentItem. The view never
 * reads the pager's position, so callers must forward page changes. Each setter changes a paint or
 * the state and then invalidates to redraw.
 */
package com.belronor.android.framework.app.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager2.widget.ViewPager2

/**
 * One dot a page of the given ViewPager2: the current page in the fill colour, the others in the
 * page colour, each outlined by the stroke width.
 */
class CirclePageIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * The radius is 4dp in pixels; for example, 8px at density 2.
     */
    private val radius = 4 * resources.displayMetrics.density
    private val pagePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.GRAY
        strokeWidth = resources.displayMetrics.density
    }
    private var viewPager: ViewPager2? = null
    private var currentPage = 0

    fun setViewPager(pager: ViewPager2) {
        viewPager = pager
        invalidate()
    }

    fun setCurrentItem(item: Int) {
        currentPage = item
        invalidate()
    }

    fun setStrokeWidth(width: Float) {
        strokePaint.strokeWidth = width
        invalidate()
    }

    fun setPageColor(color: Int) {
        pagePaint.color = color
        invalidate()
    }

    fun setFillColor(color: Int) {
        fillPaint.color = color
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height fits one dot plus its outline. At density 2 that is 2*8 + 2 = 18px plus
        // padding, truncated to an Int. The width takes the default size.
        val height = paddingTop + paddingBottom + (2 * radius + strokePaint.strokeWidth).toInt()
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no pager or no adapter, count is 0 and nothing is drawn.
        val count = viewPager?.adapter?.itemCount ?: 0
        val spacing = 3 * radius
        // Centres the row. Dots sit 3 radii apart, so 3 dots at radius 8 are spaced 24 apart and
        // firstX = width/2 - 2*24/2 = width/2 - 24.
        val firstX = width / 2f - (count - 1) * spacing / 2
        // Moves the centre down by half the stroke so the outline is not clipped at the top edge.
        val y = paddingTop + radius + strokePaint.strokeWidth / 2
        for (page in 0 until count) {
            val x = firstX + page * spacing
            canvas.drawCircle(x, y, radius, if (page == currentPage) fillPaint else pagePaint)
            // A stroke width of 0 would draw a hairline in Android, so a zero width skips the
            // outline entirely.
            if (strokePaint.strokeWidth > 0) {
                canvas.drawCircle(x, y, radius, strokePaint)
            }
        }
    }
}
