/*
 * Gives a view holder's adapter position, or null when it has none.
 */
package com.lanvino.common.uireusable.adapters

import androidx.recyclerview.widget.RecyclerView

val RecyclerView.ViewHolder.safeAdapterPosition: Int?
    get() = adapterPosition.takeIf { it != RecyclerView.NO_POSITION }
