/*
 * Scrolls the list so the child that asks to be shown ends up vertically centred in the padded
 * viewport; the requested rectangle is ignored.
 */
package com.evroren.ott.ui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the focused row vertically centred by scrolling the list.
 */
class CenterLockLayoutManager(ctx: Context) : EdgeLockLayoutManager(ctx) {
    override fun requestChildRectangleOnScreen(
        parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean,
    ): Boolean {
        val childCenter = getDecoratedTop(child) + (getDecoratedBottom(child) - getDecoratedTop(child)) / 2
        val parentCenter = paddingTop + (height - paddingTop - paddingBottom) / 2
        val dy = childCenter - parentCenter
        // Child at 100–300 in an unpadded 540-px list: dy = 200 − 270 = −70, so the list scrolls
        // up; zero returns false and nothing scrolls.
        if (dy == 0) return false
        parent.scrollBy(0, dy)
        return true
    }
}
