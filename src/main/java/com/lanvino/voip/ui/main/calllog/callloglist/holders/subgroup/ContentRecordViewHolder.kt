/*
 * Fills one call-recording sub-row from a RecordSubItem: call-type icon, call info, date, duration
 * and recording file info. It wires the delete, share and play buttons to the optional
 * ClickHandler. Each listener reads adapterPosition when clicked rather than at bind time. With a
 * null handler the buttons do nothing.
 */
package com.lanvino.voip.ui.main.calllog.callloglist.holders.subgroup

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.callloglist.holders.CallLogViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.RecordSubItem
import com.lanvino.voip.ui.main.calllog.util.getCallInfoText
import com.lanvino.voip.ui.main.calllog.util.getCallTypeIconResId
import com.lanvino.voip.ui.main.calllog.util.getCallDate
import com.lanvino.voip.ui.main.calllog.util.getCallDuration

class ContentRecordViewHolder(
    itemView: View,
    private val clickHandler: ClickHandler?,
) : CallLogViewHolder<RecordSubItem>(itemView) {
    /**
     * Communicates back view's Adapter position on user's click.
     */
    interface ClickHandler {
        /**
         * These methods have no default bodies, so any implementer must handle all three button
         * clicks.
         */
        fun onItemPlayRecordButtonClicked(position: Int)
        fun onItemDeleteRecordButtonClicked(position: Int)
        fun onItemShareRecordButtonClicked(position: Int)
    }

    private val callTypeIcon: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_call_type_icon)
    private val callInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_call_info)
    private val callDuration: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_call_duration)
    private val callDate: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_call_date)
    private val recordInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_file_info)
    private val deleteButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_delete_button)
    private val shareButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_share_button)
    private val playButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_play_button)

    override fun bind(model: RecordSubItem) {
        callTypeIcon.apply {
            setImageResource(model.callType.getCallTypeIconResId())
            // The tag holds the same resource id as the image set above, so code reading the view
            // can tell which call-type icon it shows.
            tag = model.callType.getCallTypeIconResId()
        }
        callInfo.apply {
            // Passes an empty first argument where ContentViewHolder passes the sub-item's
            // deviceName.
            text = model.callType.getCallInfoText("", context)
        }
        callDate.apply {
            text = model.date.getCallDate(context)
        }
        callDuration.apply {
            text = model.durationSeconds.getCallDuration(context)
        }
        recordInfo.apply {
            // The file line comes from the model's own getRecordInfo, given the view's context.
            text = model.getRecordInfo(context)
        }
        // Listeners are replaced on every bind, so a recycled holder never reports clicks for its
        // earlier row.
        deleteButton.setOnClickListener { clickHandler?.onItemDeleteRecordButtonClicked(adapterPosition) }
        shareButton.setOnClickListener { clickHandler?.onItemShareRecordButtonClicked(adapterPosition) }
        playButton.setOnClickListener { clickHandler?.onItemPlayRecordButtonClicked(adapterPosition) }
    }
}
