/*
 * RecyclerView holder for a TextView row, adding no fields or binding.
 */
package com.evroren.ott.ui

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class RowTextViewHolder(view: TextView) : RecyclerView.ViewHolder(view)
