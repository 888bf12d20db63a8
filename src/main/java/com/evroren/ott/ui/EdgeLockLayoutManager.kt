package com.evroren.ott.ui

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical (or horizontal) LinearLayoutManager that keeps focus sticky at the edges.
 *
 * A forward move from the last item returns the currently-focused view so nothing moves;
 * with [lockStart], a backward move from the first item does the same. All other moves
 * are delegated to super.
 */
open class EdgeLockLayoutManager(
    ctx: Context,
    orientation: Int = RecyclerView.VERTICAL,
    private val lockStart: Boolean = true
) : LinearLayoutManager(ctx, orientation, /* reverseLayout = */ false) {

    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        // getPosition can throw for a view this manager did not lay out; the default search
        // handles that case.
        val pos = try { getPosition(focused) } catch (_: Exception) { return super.onInterceptFocusSearch(focused, direction) }
        // D-pad keys are mapped onto the list axis, so a horizontal list locks on RIGHT/LEFT.
        val forward = if (orientation == RecyclerView.VERTICAL) View.FOCUS_DOWN else View.FOCUS_RIGHT
        val backward = if (orientation == RecyclerView.VERTICAL) View.FOCUS_UP   else View.FOCUS_LEFT
        return when {
            // Returning the focused view consumes the move, so focus cannot leave past the last
            // item.
            direction == forward && pos == itemCount - 1  -> focused
            // With lockStart false, a backward move from the first item can leave the list.
            lockStart && direction == backward && pos == 0 -> focused
            else -> super.onInterceptFocusSearch(focused, direction)
        }
    }
}
