/*
 * Shows LDAP directory entries in a RecyclerView, one platform simple_list_item_1 row each, with
 * the text from the formatter, coloured by the query filter while a search is shown. Section
 * lookups for fast scrolling go to the sections of the current data. On tablets a click stores the
 * row's nickname in the shared AdapterState and rebinds every row, so exactly the rows with that
 * nickname get the selection colour.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SectionIndexer
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.ldap.LdapContactDataObject
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.AndroidUtils

/**
 * LDAP directory entries, one row each with the formatted name; on tablets the selected row is
 * highlighted.
 */
class LdapTabAdapter(
    private val formatter: LdapContactNameFormatter,
    private val onItemClicked: (item: LdapContactDataObject) -> Unit,
    private val onItemLongClicked: (itemView: View, item: LdapContactDataObject) -> Unit,
    private val branding: Branding,
    private var data: ListData,
    private val adapterState: AdapterState
) : RecyclerView.Adapter<LdapTabAdapter.ViewHolder>(), SectionIndexer {

    /** The selected row's nickname (tablets). */
    class AdapterState(var selectedItemId: String? = null)

    /**
     * Unfiltered data carries sections built by the caller; Filtered data always gets an empty
     * Sections, so the section index is empty while search results are shown, and it carries the
     * filter and tokens used to colour the matches.
     */
    sealed class ListData(val items: List<LdapContactDataObject>, val sections: Sections) {
        class Unfiltered(items: List<LdapContactDataObject>, sections: Sections) : ListData(items, sections)
        class Filtered(items: List<LdapContactDataObject>, val queryFilter: QueryFilter, val queryTokens: QueryFilter.QueryTokens) :
            ListData(items, Sections(emptyList<String>()))
    }

    /**
     * Replaces the whole list and rebinds every row; there is no per-item change notification.
     */
    fun setData(newData: ListData) {
        data = newData
        notifyDataSetChanged()
    }

    /**
     * The holder keeps the item it was last bound to, because its click listeners are created once
     * and must act on whatever entry the row shows now.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(android.R.id.text1)
        lateinit var item: LdapContactDataObject
    }

    override fun getItemCount() = data.items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        val holder = ViewHolder(view)
        // Selection is kept by nickname, not position, so it survives a setData that keeps the
        // entry; rebinding all rows clears the old highlight.
        view.setOnClickListener {
            onItemClicked(holder.item)
            if (AndroidUtils.Screen.isTablet(view.context)) {
                adapterState.selectedItemId = holder.item.nickName
                notifyDataSetChanged()
            }
        }
        view.setOnLongClickListener {
            // Returning true consumes the long press, so no click follows it.
            onItemLongClicked(it, holder.item)
            true
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data.items[position]
        holder.item = item
        // Recycled rows may carry an old highlight, so every bind sets the background: the
        // selection colour or transparent.
        if (AndroidUtils.Screen.isTablet(holder.itemView.context)) {
            holder.itemView.setBackgroundColor(
                if (adapterState.selectedItemId == item.nickName) branding.selectionColor.value else Color.TRANSPARENT)
        } else {
            branding.rippleOnTouchBounded(holder.itemView, ESetting.ColorSelection)
        }
        val name = formatter.formatNameForDisplay(item)
        holder.name.text = when (val d = data) {
            is ListData.Unfiltered -> name
            is ListData.Filtered -> d.queryFilter.colorizeMatches(name, d.queryTokens)
        }
    }

    /**
     * All three lookups read the current data's sections, which are empty for Filtered data.
     */
    override fun getSections(): Array<String> = data.sections.sections
    override fun getPositionForSection(sectionIndex: Int) = data.sections.getPositionForSection(sectionIndex)
    override fun getSectionForPosition(position: Int) = data.sections.getSectionForPosition(position)
}
