/*
 * Binds a push-to-talk group row of the call log list from a PttGroupItem and reports clicks,
 * context-menu creation and each finished bind by adapter position. The constructor fetches the
 * child views once. Then bind fills in the name, elapsed date, avatar and presence, attaches
 * listeners for the card, photo and call button, and finally notifies the optional
 * OnViewHolderBind. Each callback is skipped when its handler is null.
 */
package com.lanvino.voip.ui.main.calllog.callloglist.holders.group

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.callloglist.ExtendedOnCreateContextMenuListener
import com.lanvino.voip.ui.main.calllog.callloglist.customuielements.LatestCallsIconsView
import com.lanvino.voip.ui.main.calllog.callloglist.holders.CallLogViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.PttGroupItem

import de.hdodenhof.circleimageview.CircleImageView

class PttGroupViewHolder(itemView: View,
						 private val clickHandler: ClickHandler?,
						 private val binder: OnViewHolderBind?,
						 private val menuListener: ExtendedOnCreateContextMenuListener?)
	: CallLogViewHolder<PttGroupItem>(itemView) {
	private val cardView: CardView = itemView.findViewById(R.id.calllog_list_item_group_card)
	private val callInfo: TextView = itemView.findViewById(R.id.calllog_list_item_group_call_info)
	private val callButton: ImageView = itemView.findViewById(R.id.calllog_list_item_group_call_button)
	private val displayName: TextView = itemView.findViewById(R.id.calllog_list_item_group_display_name)
	private val contactPresence: ImageView = itemView.findViewById(R.id.calllog_list_item_group_contact_presence)
	private val callTypeIcons: LatestCallsIconsView = itemView.findViewById(R.id.calllog_list_item_group_call_type_icons)
	private val contactPhotoCircle: CircleImageView = itemView.findViewById(R.id.calllog_list_item_group_contact_photo_circle)

	override fun bind(model: PttGroupItem) {
		cardView.setCardBackgroundColor(if (model.isSelected) getBrandColor() else Color.WHITE)
		displayName.text = model.getName()
		if (!model.isExpanded) {
			callTypeIcons.setVisible(true)
			callTypeIcons.setIcons(model)
		} else {
			callTypeIcons.setVisible(false)
		}

		// Unlike the conference row, the date text is set even when the group is expanded, and
		// only the visibility changes.
		callInfo.apply {
			text = model.getRelativeElapsedDate()
			visibility = if (model.isExpanded) View.INVISIBLE else View.VISIBLE
		}

		contactPhotoCircle.apply {

			// The avatar comes first from a matched contact, and otherwise from an icon chosen by
			// session type. For any other session type without a match, the image and tag keep
			// whatever the previous bind left.
			if (model.contact.matched() != null) {
				loadAvatar(model.contact.avatar)
				tag = model.contact.avatar
			} else if (model.getSession() == PttSessionType.ONE_TO_MANY) {
				setImageResource(R.drawable.ic_ptt_call_history_channel)
				tag = R.drawable.ic_ptt_call_history_channel
			} else if (model.getSession() == PttSessionType.ONE_TO_ONE) {
				setImageResource(R.drawable.ic_ptt_call_history_1_1)
				tag = R.drawable.ic_ptt_call_history_1_1
			}
		}

		contactPresence.apply {

			// Presence shows only when the matched contact has a buddy. Without one, the icon is
			// cleared with resource 0 and the view is hidden, so no stale status remains on a
			// recycled row.
			val buddy = model.contact.matched()?.buddy

			if (buddy == null) {
				visibility = View.INVISIBLE
				setImageResource(0)

			} else {

				visibility = View.VISIBLE
				// The icon comes from the buddy's current presence status, so a status change
				// shows after the next bind.
				setImageResource(buddy.presence.status.iconResourceId)
			}
		}

		callButton.setVisible(model.isCallButtonVisible)

		cardView.setOnCreateContextMenuListener { menu, _, _ -> menuListener?.onCreateContextMenu(menu, adapterPosition) }

		cardView.setOnClickListener { clickHandler?.onPttGroupClicked(adapterPosition) }
		// A tap on the photo is reported separately from a tap on the card.
		contactPhotoCircle.setOnClickListener { clickHandler?.onPttContactButtonClicked(adapterPosition) }
		callButton.onClick { clickHandler?.onPttCallButtonClicked(adapterPosition) }

		// This is called after every view and listener is set, so the callback receives a fully
		// bound row.
		binder?.onPttGroupBinded(adapterPosition)
	}

	interface ClickHandler {
		fun onPttGroupClicked(position: Int) { }
		fun onPttContactButtonClicked(position: Int) { }
		fun onPttCallButtonClicked(position: Int) { }
	}

	/**
	 * Unlike ClickHandler, this method has no default body, so every implementer must provide it.
	 */
	interface OnViewHolderBind {
		fun onPttGroupBinded(position: Int)
	}
}
