/*
 * RecyclerView holder wrapping any row View, adding no fields or binding.
 */
package com.evroren.ott.ui

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class RowViewHolder(view: View) : RecyclerView.ViewHolder(view)
