/*
 * Binds a conference group row of the call log list from a ConfGroupItem and reports clicks and
 * context-menu creation by adapter position. The constructor looks up each child view once. Then
 * bind sets colours, text, icons and visibility, and wires listeners that pass the position to the
 * optional ClickHandler or ExtendedOnCreateContextMenuListener. An expanded group hides its
 * summary call-type icons and elapsed time.
 */
package com.lanvino.voip.ui.main.calllog.callloglist.holders.group

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.callloglist.ExtendedOnCreateContextMenuListener
import com.lanvino.voip.ui.main.calllog.callloglist.customuielements.LatestCallsIconsView
import com.lanvino.voip.ui.main.calllog.callloglist.holders.CallLogViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.ConfGroupItem

class ConfGroupViewHolder(itemView: View, private val handler: ClickHandler?, private val menuListener: ExtendedOnCreateContextMenuListener?) :
		CallLogViewHolder<ConfGroupItem>(itemView) {

	private val cardView: CardView = itemView.findViewById(R.id.group_card_view)
	private val recordIndicator: ImageView = itemView.findViewById(R.id.call_log_record_indicator_icon)
	private val time: TextView = itemView.findViewById(R.id.call_log_collaboration_group_elapsed_time)
	private val callButton: ImageView = itemView.findViewById(R.id.call_log_collaboration_group_call_button)
	private val collaborationIcon: ImageView = itemView.findViewById(R.id.call_log_collaboration_group_icon)
	private val displayName: TextView = itemView.findViewById(R.id.call_log_collaboration_group_display_name)
	private val callTypeIcons: LatestCallsIconsView = itemView.findViewById(R.id.call_log_collaboration_group_call_type_icons)

	/**
	 * Runs on every rebinding of a recycled row, so each view's state is set on both branches to
	 * replace values left by a previous item.
	 */
	override fun bind(model: ConfGroupItem) {
		cardView.setCardBackgroundColor(if (model.isSelected) getBrandColor() else Color.WHITE)

		displayName.text = model.name

		if (!model.isExpanded) {
			callTypeIcons.setVisible(true)
			callTypeIcons.setIcons(model)
		} else {
			callTypeIcons.setVisible(false)
		}

		time.apply {
			if (model.isExpanded) {
				// INVISIBLE rather than GONE keeps the space the time takes in the layout while
				// the group is expanded.
				visibility = View.INVISIBLE
			} else {
				text = model.relativeElapsedDate
				visibility = View.VISIBLE
			}
		}

		collaborationIcon.apply {
			val iconResourceId = if (model.hosted) R.drawable.ic_calllog_hosted_conference else R.drawable.ic_calllog_conference
			setImageResource(iconResourceId)
			// The tag holds the same drawable id as the image, so the icon shown can be read back
			// from the view.
			tag = iconResourceId
		}

		recordIndicator.apply {
			visibility = if (model.hasRecordItem) View.VISIBLE else View.INVISIBLE
		}

		callButton.apply {
			setImageResource(R.drawable.btn_call_small)
			tag = R.drawable.btn_call_small
			setVisible(model.isCallButtonVisible)
		}

		// The listeners read adapterPosition when the event fires, not at bind time, so they
		// report the row's current position.
		cardView.setOnCreateContextMenuListener { menu, _, _ -> menuListener?.onCreateContextMenu(menu, adapterPosition) }

		cardView.setOnClickListener { handler?.onConfGroupClicked(adapterPosition) }
		callButton.onClick { handler?.onConfCallButtonClicked(adapterPosition) }
	}

	/**
	 * Both methods have empty default bodies, so an implementer overrides only the clicks it
	 * handles, and a null handler ignores clicks.
	 */
	interface ClickHandler {
		fun onConfGroupClicked(position: Int) { }
		fun onConfCallButtonClicked(position: Int) { }
	}
}
