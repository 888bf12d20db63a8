@file:JvmName("UiKt")

package com.evroren.ott.ui

import androidx.recyclerview.widget.RecyclerView

/** Scroll to `pos`, then focus the row once its view is bound, retrying every 60 ms. */
fun RecyclerView.focusPosition(pos: Int, attempts: Int = 10) {
    // A negative position such as RecyclerView.NO_POSITION is ignored.
    if (pos < 0) return
    scrollToPosition(pos)
    post(object : Runnable {
        // The first try waits only for the next frame, and each later try waits 60 ms. With 10
        // attempts that is at most 10 tries over about 540 ms. An attempts value of 1 or less
        // gives a single try.
        var left = attempts
        override fun run() {
            // The holder stays null until layout has bound the row after the scroll.
            val holder = findViewHolderForAdapterPosition(pos)
            if (holder != null) holder.itemView.requestFocus()
            else if (--left > 0) postDelayed(this, 60)
        }
    })
}
