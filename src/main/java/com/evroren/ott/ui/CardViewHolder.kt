package com.evroren.ott.ui

import android.view.View

import androidx.recyclerview.widget.RecyclerView

// ---------- Adapters & view holders ----------

internal class CardViewHolder(v: View) : RecyclerView.ViewHolder(v)
