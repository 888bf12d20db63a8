package com.evroren.ott.ui

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * GridLayoutManager that keeps focus in place when DOWN is pressed on the last row,
 * and moves vertical D-pad focus exactly one row, scrolling to the target item when
 * it isn't laid out and visible yet.
 */
class EdgeLockGridLayoutManager(
    ctx: Context,
    span: Int
) : GridLayoutManager(ctx, span) {

    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        // getPosition can throw for a view this manager did not lay out; the default search
        // handles that case.
        val pos = try { getPosition(focused) } catch (_: Exception) { return super.onInterceptFocusSearch(focused, direction) }
        val rv = focused.parent as? RecyclerView
        return when (direction) {
            View.FOCUS_DOWN -> {
                // Example: 10 items with span 4 gives 2 in the last row, so lastRowStart is 8.
                // With 8 items the count is 0, so a full row is assumed and the start is 4.
                val lastRowCount = itemCount % spanCount
                val lastRowStart = itemCount - (if (lastRowCount == 0) spanCount else lastRowCount)
                if (pos >= lastRowStart) {
                    focused
                } else {
                    // The target is clamped to the last item. With 10 items and span 4, DOWN from
                    // 7 goes to 9, not 11.
                    val target = minOf(pos + spanCount, itemCount - 1)
                    resolveOrScroll(target, rv, focused)
                }
            }
            View.FOCUS_UP -> {
                if (pos < spanCount) {
                    // On the top row UP is left to the default search, so focus can leave the grid
                    // upward.
                    super.onInterceptFocusSearch(focused, direction)
                } else {
                    val target = pos - spanCount
                    resolveOrScroll(target, rv, focused)
                }
            }
            else -> super.onInterceptFocusSearch(focused, direction)
        }
    }

    private fun resolveOrScroll(target: Int, rv: RecyclerView?, focused: View): View {
        val view = findViewByPosition(target)
        // The target must be on screen and measured. Otherwise focusPosition is handed the target
        // and focus stays put instead of jumping to an unrelated view.
        if (view != null && view.isShown && view.height > 0) return view
        rv?.focusPosition(target)
        return focused
    }
}
