/*
 * Fills one call-log group row from a SipGroupItem. The row switches between a collapsed and an
 * expanded layout through model.isExpanded, and in each state the icon strip, callInfo and
 * callAccount views change what they show. Each view's text, image or visibility is set in both
 * branches, so a recycled holder keeps nothing from the row it showed before. Clicks and the
 * context menu go to the optional handlers with adapterPosition read when the event fires.
 * OnViewHolderBind is told once all views are filled.
 */
package com.lanvino.voip.ui.main.calllog.callloglist.holders.group

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.ui.glideSafe
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.callloglist.ExtendedOnCreateContextMenuListener
import com.lanvino.voip.ui.main.calllog.callloglist.customuielements.LatestCallsIconsView
import com.lanvino.voip.ui.main.calllog.callloglist.holders.CallLogViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.SipGroupItem

import de.hdodenhof.circleimageview.CircleImageView

class SipGroupViewHolder(
        itemView: View,
        private val accounts: IAccounts,
        private val settings: Settings,
        private val clickHandler: ClickHandler?,
        private val binder: OnViewHolderBind?,
        private val menuListener: ExtendedOnCreateContextMenuListener?,
) : CallLogViewHolder<SipGroupItem>(itemView) {
    /**
     * Communicates back view's Adapter position on user's click.
     */
    interface ClickHandler {
        /**
         * The methods have empty default bodies, so an implementer overrides only the clicks it
         * needs.
         */
        fun onGroupClicked(position: Int) {}
        fun onContactButtonClicked(position: Int) {}
        fun onCallButtonClicked(position: Int) {}
    }

    /**
     * Communicates SipGroupViewHolder's internal events or states.
     */
    interface OnViewHolderBind {
        /**
         * Called as the last step of every bind with the holder's adapterPosition at that moment.
         */
        fun onGroupBind(position: Int)
    }

    private val cardView: CardView = itemView.findViewById(R.id.calllog_list_item_group_card)
    private val contactPhotoCircle: CircleImageView = itemView.findViewById(R.id.calllog_list_item_group_contact_photo_circle)
    private val contactPresence: ImageView = itemView.findViewById(R.id.calllog_list_item_group_contact_presence)
    private val recordIndicator: ImageView = itemView.findViewById(R.id.calllog_list_item_group_record_indicator)
    private val displayName: TextView = itemView.findViewById(R.id.calllog_list_item_group_display_name)
    private val callTypeIcons: LatestCallsIconsView = itemView.findViewById(R.id.calllog_list_item_group_call_type_icons)
    private val callInfo: TextView = itemView.findViewById(R.id.calllog_list_item_group_call_info)
    private val callButton: ImageView = itemView.findViewById(R.id.calllog_list_item_group_call_button)
    private val callAccount: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_account)

    override fun bind(model: SipGroupItem) {
        // Unselected rows are reset to white, so a recycled card does not keep the selection
        // highlight.
        cardView.setCardBackgroundColor(if (model.isSelected) getBrandColor() else Color.WHITE)

        displayName.text = model.getName(settings, accounts)

        // Collapsed rows show the icons of the latest call types from the model. Expanded rows
        // hide the strip.
        callTypeIcons.apply {
            if (!model.isExpanded) {
                setVisible(true)
                setIcons(model)
            } else {
                setVisible(false)
            }
        }

        callInfo.apply {
            if (model.isExpanded) {
                text = model.getNumberInfo(context)
                // The number line shows only for non-voicemail rows where a contact matched or the
                // name differs from numberForContacts once anything from '@' on is cut. For
                // example, name "1234@host" with numberForContacts "1234" hides it. INVISIBLE
                // keeps the line's layout space.
                visibility = if (!model.isVoiceMail() && (model.contact.matched() != null || model.getName(settings, accounts).substringBefore("@") != model.numberForContacts))
                    View.VISIBLE
                else View.INVISIBLE
            } else {
                text = model.getNumberTypeAndDate(context)
                visibility = View.VISIBLE
            }
        }

        contactPhotoCircle.apply {
            if (model.isVoiceMail()) {
                glideSafe
                        .load(R.drawable.ic_voice_mail)
                        .into(this)
                // The tag records what was loaded, either the voicemail drawable id or the avatar
                // value, so code reading the view can tell which image it shows.
                tag = R.drawable.ic_voice_mail
            } else {
                loadAvatar(this, model.contact.avatar)
                tag = model.contact.avatar
            }
        }

        contactPresence.apply {
            // This uses plain let, not ?.let, so the block also runs when no contact matched. It
            // then receives null and clears the presence icon left by an earlier row.
            model.contact.matched()?.buddy.let {
                if (it == null) {
                    visibility = View.INVISIBLE
                    setImageResource(0)
                } else {
                    visibility = View.VISIBLE
                    val presence = it.presence
                    setImageResource(presence.status.iconResourceId)
                }
            }
        }

        // show record icon
        recordIndicator.visibility = if (model.hasRecordItem) View.VISIBLE else View.INVISIBLE

        // Anonymous entries never show the call button, whatever isCallButtonVisible says.
        callButton.setVisible(if (model.isAnonymous()) false else model.isCallButtonVisible)

        // In expanded mode this view shows the account name. In collapsed mode it takes the number
        // info, under the same visibility rule that callInfo uses when expanded.
        callAccount.apply {
            if (model.isExpanded) {
                text = model.accountName
                visibility = View.VISIBLE
            } else {
                text = model.getNumberInfo(context)
                visibility = if (!model.isVoiceMail() && (model.contact.matched() != null || model.getName(settings, accounts).substringBefore("@") != model.numberForContacts))
                    View.VISIBLE
                else View.INVISIBLE
            }
        }

        /* LISTENERS */
        cardView.setOnCreateContextMenuListener { contextMenu, _, _ ->
            menuListener?.onCreateContextMenu(contextMenu, adapterPosition)
        }
        // Listeners are reassigned on each bind. They read adapterPosition at click time, so a row
        // that moved after binding reports its current position, and a null clickHandler makes the
        // clicks do nothing.
        cardView.setOnClickListener {
            clickHandler?.onGroupClicked(adapterPosition)
        }
        contactPhotoCircle.setOnClickListener {
            clickHandler?.onContactButtonClicked(adapterPosition)
        }
        callButton.onClick {
            clickHandler?.onCallButtonClicked(adapterPosition)
        }

        // This runs after all views are populated, so the listener sees the row fully bound.
        binder?.onGroupBind(adapterPosition)
    }
}
