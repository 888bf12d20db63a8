/*
 * On each emitted value, clears the activity's guide cache, rebinds every grid row, and puts focus
 * back on the last row when the grid had it.
 */
package com.evroren.ott.ui

import kotlinx.coroutines.flow.FlowCollector

class EpgRowFocusCollector(private val activity: EpgActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        activity.epgCache.clear()
        // The grid also counts as focused when the drawer, fullscreen playback and category list
        // all lack focus.
        val focusInGrid = activity.rvGrid.hasFocus() ||
            (!activity.drawerOpen && !activity.playback.fullscreen &&
                activity.rvCategories.focusedChild == null)
        activity.gridAdapter.notifyItemRangeChanged(0, activity.gridAdapter.itemCount)
        if (focusInGrid) {
            val count = activity.gridAdapter.items.size
            if (activity.lastRow in 0 until count) {
                // Posted so the check runs after the rebind; focus is forced only if no row, or
                // another row, holds it.
                activity.rvGrid.post {
                    val landed = activity.rvGrid.focusedChild
                    if (landed == null || activity.rvGrid.getChildAdapterPosition(landed) != activity.lastRow) {
                        activity.focusRowSurely(activity.lastRow)
                    }
                }
            }
        }
    }
}
