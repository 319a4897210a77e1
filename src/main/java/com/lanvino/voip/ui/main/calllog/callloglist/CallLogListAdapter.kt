/*
 * Turns call log rows into views: each row's item type picks a holder class and a layout, and the
 * holder binds the row. The click handlers, binders and menu listeners given at construction go to
 * the group holders of their kind. Record rows get only their click handler, and plain content
 * rows get none. setItems only swaps the list and raises no change notice, so whoever calls it
 * must dispatch the changes, for example with a diff of the old and new lists.
 */
package com.lanvino.voip.ui.main.calllog.callloglist

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.callloglist.holders.CallLogViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.holders.group.ConfGroupViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.holders.group.PttGroupViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.holders.group.SipGroupViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.holders.subgroup.ContentRecordViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.holders.subgroup.ContentViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.models.CallLogItemBase

/**
 * The rows of the call log list: SIP, conference and PTT groups, and the calls (plain or
 * recorded) of the expanded groups. The screen sets the rows and dispatches the changes.
 */
class CallLogListAdapter(
    private val settings: Settings,
    private val accounts: IAccounts,
    private val sipClickHandler: SipGroupViewHolder.ClickHandler?,
    private val pttClickHandler: PttGroupViewHolder.ClickHandler?,
    private val confClickHandler: ConfGroupViewHolder.ClickHandler?,
    private val recordClickHandler: ContentRecordViewHolder.ClickHandler?,
    private val sipBinder: SipGroupViewHolder.OnViewHolderBind?,
    private val pttBinder: PttGroupViewHolder.OnViewHolderBind?,
    private val sipMenuListener: ExtendedOnCreateContextMenuListener?,
    private val confMenuListener: ExtendedOnCreateContextMenuListener?,
    private val pttMenuListener: ExtendedOnCreateContextMenuListener?
) : RecyclerView.Adapter<CallLogViewHolder<CallLogItemBase>>() {

    private var items: List<CallLogItemBase> = emptyList()

    fun setItems(items: List<CallLogItemBase>) {
        // Nothing is notified here: until the caller dispatches changes, RecyclerView still shows
        // the old rows while getItemCount and binding already use the new list.
        this.items = items
    }

    /**
     * Returns null when the list is empty.
     */
    fun getFirstItem(): CallLogItemBase? = items.firstOrNull()

    override fun getItemCount(): Int = items.size

    /**
     * The row's own type is the view type, so rows of one kind share recycled holders; a
     * ConfGroupItem reports 1 and so gets a ConfGroupViewHolder.
     */
    override fun getItemViewType(position: Int): Int = items[position].itemType

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallLogViewHolder<CallLogItemBase> {
        val inflater = LayoutInflater.from(parent.context)
        // SIP and PTT groups share one layout but get different holders; any type not listed falls
        // to a plain content holder with no handlers.
        val holder: CallLogViewHolder<*> = when (viewType) {
            TYPE_SIP_GROUP -> SipGroupViewHolder(
                inflater.inflate(R.layout.calllog_list_item_group, parent, false),
                accounts, settings, sipClickHandler, sipBinder, sipMenuListener
            )
            TYPE_CONF_GROUP -> ConfGroupViewHolder(
                inflater.inflate(R.layout.calllog_list_item_conf_group, parent, false), confClickHandler, confMenuListener
            )
            TYPE_PTT_GROUP -> PttGroupViewHolder(
                inflater.inflate(R.layout.calllog_list_item_group, parent, false), pttClickHandler, pttBinder, pttMenuListener
            )
            TYPE_RECORD -> ContentRecordViewHolder(
                inflater.inflate(R.layout.calllog_list_item_content_record, parent, false), recordClickHandler
            )
            else -> ContentViewHolder(inflater.inflate(R.layout.calllog_list_item_content, parent, false))
        }
        // This cast is unchecked. Each holder binds a narrower model, so it relies on every row's
        // item type matching the model its holder expects.
        return holder as CallLogViewHolder<CallLogItemBase>
    }

    override fun onBindViewHolder(holder: CallLogViewHolder<CallLogItemBase>, position: Int) {
        // The holder takes all its content from the row; the adapter keeps nothing per position.
        holder.bind(items[position])
    }

    private companion object {
        // The item types of the rows (CallLogItemBase.getItemType).
        const val TYPE_SIP_GROUP = 0
        const val TYPE_CONF_GROUP = 1
        const val TYPE_PTT_GROUP = 2
        /**
         * No type in this set maps to the plain content holder; it is reached only through the
         * fallback branch.
         */
        const val TYPE_RECORD = 4
    }
}
