package com.lanvino.voip.ui.main.calllog.callloglist.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * A view holder of the call log list that shows one kind of row.
 */
abstract class CallLogViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(model: T)

    /** The branded selection color (a selected row's background). */
    protected fun getBrandColor(): Int = Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorSelection))
}
