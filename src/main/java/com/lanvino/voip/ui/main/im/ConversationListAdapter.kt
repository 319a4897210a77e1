package com.lanvino.voip.ui.main.im

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.uireusable.datatypes.ConversationListItemData
import com.lanvino.voip.R

/**
 * The rows of the conversation list: name, last message, its date and the unread count. A click
 * opens the conversation, a long click asks for the row's actions.
 */
class ConversationListAdapter(
    private val state: AdapterState,
    private val onClick: (ConversationListItemData) -> Unit,
    private val onLongClick: (View, ConversationListItemData) -> Unit
) : RecyclerView.Adapter<ConversationListAdapter.ViewHolder>() {

    /** The rows to show and the search string they were filtered with. */
    class Data(val items: List<ConversationListItemData>, val searchString: String)

    /** The conversation marked as selected (the one open beside the list on tablets), if any. */
    class AdapterState(var selectedConversationId: ConversationId?)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.conversation_list_item_name)
        val lastMessage: TextView = view.findViewById(R.id.conversation_list_item_last_message)
        val date: TextView = view.findViewById(R.id.conversation_list_item_date)
        val unread: TextView = view.findViewById(R.id.conversation_list_item_unread)
    }

    private var items: List<ConversationListItemData> = emptyList()

    fun setData(data: Data) {
        items = data.items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.conversation_list_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.displayName
        holder.lastMessage.text = item.lastMessage
        holder.date.text = item.lastMessageDate
        holder.unread.text = if (item.noOfUnreadMsgs > 0) item.noOfUnreadMsgs.toString() else ""
        holder.itemView.isSelected = item.conversationId == state.selectedConversationId
        holder.itemView.setOnClickListener { onClick(item) }
        holder.itemView.setOnLongClickListener {
            onLongClick(it, item)
            true
        }
    }
}
