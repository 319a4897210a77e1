/*
 * Draws call-direction icons for the first entries of a group, left to right, rebuilding its child
 * views on each setIcons. Merged entries take their icon from their call type. PTT entries map
 * missed, outgoing and incoming to the platform's call symbols, and any other entry shows the
 * incoming symbol.
 */
package com.lanvino.voip.ui.main.calllog.callloglist.customuielements

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.GroupItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.MergedSubGroupItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.PttSubItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.SubGroupItem
import com.lanvino.voip.ui.main.calllog.util.getCallTypeIconResId

/**
 * A row of the call type icons of a group's latest calls (at most [MAX_ICONS]).
 */
class LatestCallsIconsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        orientation = HORIZONTAL
    }

    fun setIcons(group: GroupItem) {
        // Clearing first keeps a view reused for another group from keeping icons of the group it
        // showed before.
        removeAllViews()
        // Takes the first three sub items in list order, or fewer if the group has fewer; an empty
        // group leaves the row empty.
        group.subItems.take(MAX_ICONS).forEach { item ->
            val icon = iconOf(item)
            addView(ImageView(context).apply {
                setImageResource(icon)
                // The drawable id is also kept as the tag, so it can be read back from the view.
                tag = icon
            })
        }
    }

    private fun iconOf(item: SubGroupItem): Int = when (item) {
        is MergedSubGroupItem -> item.callType.getCallTypeIconResId()
        is PttSubItem -> when (item.callType) {
            PttCallType.MISSED -> android.R.drawable.sym_call_missed
            PttCallType.OUTGOING -> android.R.drawable.sym_call_outgoing
            PttCallType.INCOMING -> android.R.drawable.sym_call_incoming
        }
        else -> android.R.drawable.sym_call_incoming
    }

    private companion object {
        const val MAX_ICONS = 3
    }
}
