/*
 * Tells RecyclerView's DiffUtil how two snapshots of a message list differ, so that only changed
 * rows are rebound. A row's identity comes from its item id, and its content equality comes from
 * the fields the row displays.
 */
package com.lanvino.common.controller.im.dataprovider

import androidx.recyclerview.widget.DiffUtil
import com.lanvino.common.uireusable.datatypes.MessageListItemData

/** The changes between two message lists: rows are the same message by id, and unchanged while what they show is the same. */
class InstantMessageDiffUtils(
    private val oldList: List<MessageListItemData>,
    private val newList: List<MessageListItemData>,
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    /**
     * Rows with matching ids are the same message wherever they sit, and DiffUtil then asks
     * areContentsTheSame whether that row must be redrawn.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition].id == newList[newItemPosition].id

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        // The reference check skips the field comparison for reused objects; a change only in a
        // field left out of this list does not rebind the row.
        return old === new || (old.status == new.status && old.rawText == new.rawText && old.msgType == new.msgType &&
                old.isRead == new.isRead && old.selected == new.selected && old.fileTransferProgress == new.fileTransferProgress &&
                old.errorFailedToSend == new.errorFailedToSend && old.articleTitle == new.articleTitle)
    }
}
