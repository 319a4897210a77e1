/*
 * Feeds a settings list of account templates into a RecyclerView, mixing headers, info rows and
 * clickable template rows. getItemViewType maps each item to a layout resource, onCreateViewHolder
 * inflates that layout and builds the matching holder, and onBindViewHolder casts the item to the
 * type that holder expects. Header and HeaderWithProgress items share one layout and one holder.
 * Template rows report taps through the onTemplateClicked callback supplied by the caller.
 */
package com.lanvino.voip.ui.main.settings.accountlist

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

class AccountTemplateListAdapter(

    private val dataProvider: List<AccountTemplateListItemData>,
    private val onTemplateClicked: (AccountTemplateListItemData.Template) -> Unit,
    private val branding: Branding

) : RecyclerView.Adapter<AccountTemplateListAdapter.ViewHolder>() {

    override fun getItemCount(): Int = dataProvider.size

    /**
     * viewType is one of the layout ids returned by getItemViewType, so the same value picks both
     * the layout to inflate and the holder class; any other value throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val inflatedView = inflateForRecycler(parent, viewType)

        return when (viewType) {
            R.layout.account_template_header_p -> ViewHolder.Header(inflatedView, branding)
            R.layout.account_template_item_info -> ViewHolder.Info(inflatedView)
            R.layout.account_template_item_p -> ViewHolder.Template(inflatedView).apply {
                // The listener reads template when the tap happens, not when it is attached, so a
                // recycled holder always reports the item it was last bound to.
                inflatedView.setOnClickListener { onTemplateClicked(template) }
                branding.rippleOnTouchBounded(inflatedView, ESetting.ColorSelection)
            }
            else -> throw RuntimeException("Unknown viewType $viewType")
        }
    }

    /**
     * The casts below depend on getItemViewType having chosen the holder from the same item, for
     * example a Template item always gets a Template holder; a Header holder given any other data
     * is left as it is.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        val data = dataProvider[position]

        ensure exhaustive when (viewHolder) {
            is ViewHolder.Info -> viewHolder.bind(data as AccountTemplateListItemData.Info)
            is ViewHolder.Template -> viewHolder.bind(data as AccountTemplateListItemData.Template)
            is ViewHolder.Header -> when (data) {
                is AccountTemplateListItemData.Header -> viewHolder.bind(data)
                is AccountTemplateListItemData.HeaderWithProgress -> viewHolder.bind(data)
                else -> Unit
            }
        }
    }

    /**
     * Both header variants return account_template_header_p, which is why onBindViewHolder must
     * check the item type again for Header holders.
     */
    override fun getItemViewType(position: Int): Int {

        val data = dataProvider[position]

        return when (data) {
            is AccountTemplateListItemData.Header -> R.layout.account_template_header_p
            is AccountTemplateListItemData.HeaderWithProgress -> R.layout.account_template_header_p
            is AccountTemplateListItemData.Info -> R.layout.account_template_item_info
            is AccountTemplateListItemData.Template -> R.layout.account_template_item_p
            else -> throw RuntimeException("$data")
        }
    }

    /**
     * The private constructor limits subclasses to the three holders declared here, which keeps
     * the when in onBindViewHolder exhaustive.
     */
    sealed class ViewHolder private constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        class Header(itemView: View, branding: Branding) : ViewHolder(itemView) {

            val title: TextView = itemView.findViewById(R.id.account_template_header_title)
            val progressBar:  ProgressBar = itemView.findViewById(R.id.account_template_header_progress)

            fun bind(item: AccountTemplateListItemData.Header) {
                title.text = item.text
                // A plain Header hides the spinner, so a recycled holder that last showed
                // HeaderWithProgress does not keep it visible.
                progressBar.setVisible(false)
            }

            fun bind(item: AccountTemplateListItemData.HeaderWithProgress) {
                title.text = item.text
                progressBar.setVisible(item.showProgressIndicator)
            }

            /**
             * The branding tint is applied once, when the holder is created, not on every bind.
             */
            init {
                branding.colorProgressBar(progressBar, ESetting.ColorBrandTint)
            }            
        }

        class Info(itemView: View) : ViewHolder(itemView) {

            val text: TextView = itemView.findViewById(R.id.account_template_item_info_text)

            fun bind(info: AccountTemplateListItemData.Info) {
                text.text = info.text
            }
        }

        class Template(itemView: View) : ViewHolder(itemView) {

            val icon: ImageView = itemView.findViewById(R.id.account_template_item_icon)
            val name: TextView = itemView.findViewById(R.id.account_template_item_name)

            /**
             * Set by bind and read by the click listener added in onCreateViewHolder.
             */
            lateinit var template: AccountTemplateListItemData.Template

            fun bind(template: AccountTemplateListItemData.Template) {

                this.template = template

                // Only the two exact iconUri values below use bundled drawables; any other value,
                // for example a web address, goes to the image loader and shows the loading
                // drawable until it arrives.
                icon.getGlideSafe().apply {
                    // Built-in templates use bundled drawables, others are loaded from their URI
                    when (template.iconUri) {
                        "account_template_generic" ->
                            load(R.drawable.account_template_generic).into(icon)
                        "account_template_generic_xmpp" ->
                            load(R.drawable.account_template_generic_xmpp).into(icon)
                        else ->
                            load(template.iconUri).placeholder(R.drawable.account_template_loading).into(icon)
                    }
                }

                name.text = template.text
            }        
        }
    }
}
