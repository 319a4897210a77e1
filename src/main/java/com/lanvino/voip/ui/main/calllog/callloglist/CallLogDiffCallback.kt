package com.lanvino.voip.ui.main.calllog.callloglist

import androidx.recyclerview.widget.DiffUtil
import com.lanvino.voip.ui.main.calllog.callloglist.models.CallLogItemBase

/**
 * Rows are the same when their unique identifiers are; their contents when all data and shown
 * state are.
 */
class CallLogDiffCallback(
    private val oldList: List<CallLogItemBase>,
    private val newList: List<CallLogItemBase>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition].uniqueIdentifier == newList[newItemPosition].uniqueIdentifier

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition].equalsByFullDataSet(newList[newItemPosition])
}
