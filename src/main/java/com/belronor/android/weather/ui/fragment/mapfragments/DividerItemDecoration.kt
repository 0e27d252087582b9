/*
 * Reserves a gap one line high below every row except the adapter's last item, and paints the
 * separator colour into that gap. getItemOffsets and onDraw share the same isLast and lineHeight
 * tests, so the reserved space and the drawn line match.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.newssynergy.wciaweather.R

/** A thin line under each row but the last. */
class DividerItemDecoration : RecyclerView.ItemDecoration() {

    private val paint = Paint()

    private fun isLast(view: View, parent: RecyclerView, state: RecyclerView.State) =
        parent.getChildAdapterPosition(view) == state.itemCount - 1

    /**
     * One dp truncated to whole pixels, at least 1: density 2.75 gives 2px and 0.75 gives 1px.
     */
    private fun lineHeight(parent: RecyclerView) = parent.resources.displayMetrics.density.toInt().coerceAtLeast(1)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, if (isLast(view, parent, state)) 0 else lineHeight(parent))
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        paint.color = ContextCompat.getColor(parent.context, R.color.custom_button_separator_color)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (isLast(child, parent, state)) continue
            val top = child.bottom.toFloat()
            c.drawRect(
                parent.paddingLeft.toFloat(), top,
                (parent.width - parent.paddingRight).toFloat(), top + lineHeight(parent), paint
            )
        }
    }
}
