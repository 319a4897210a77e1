/*
 * Fills one plain call sub-row from a GenericSubItem. It sets the call-type icon, the call info
 * with device name, the date, the duration and the forwarded-to line. Three of these views take
 * their colour or visibility from flags on the model. The holder registers no click listeners.
 */
package com.lanvino.voip.ui.main.calllog.callloglist.holders.subgroup

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lanvino.common.ui.setVisible
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.callloglist.holders.CallLogViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.GenericSubItem
import com.lanvino.voip.ui.main.calllog.util.getCallInfoText
import com.lanvino.voip.ui.main.calllog.util.getCallTypeIconResId
import com.lanvino.voip.ui.main.calllog.util.getCallDate
import com.lanvino.voip.ui.main.calllog.util.getCallDuration

class ContentViewHolder(
        itemView: View,
) : CallLogViewHolder<GenericSubItem>(itemView) {
    private val callTypeIcon: ImageView = itemView.findViewById(R.id.calllog_list_item_content_call_type_icon)
    private val callInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_info)
    private val callDuration: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_duration)
    private val callDate: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_date)
    private val callForwardedInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_forwarded_info)

    override fun bind(model: GenericSubItem) {
        callTypeIcon.apply {
            setImageResource(model.callType.getCallTypeIconResId())
            // The tag mirrors the icon resource id, so code reading the view can tell which call
            // type it shows.
            tag = model.callType.getCallTypeIconResId()
        }
        callInfo.apply {
            text = model.callType.getCallInfoText(model.deviceName, context)
        }
        callDate.apply {
            text = model.date.getCallDate(context)
            // The colour is set in both cases: red when isCallDateColored, otherwise gray600. A
            // recycled row therefore does not keep red from an earlier call.
            setTextColor(if (model.isCallDateColored) Color.RED else resources.getColor(R.color.gray600))
        }
        callDuration.apply {
            text = model.durationSeconds.getCallDuration(context)
            // The text is set even when the view is hidden. Only isCallDurationVisible decides
            // whether it shows.
            setVisible(model.isCallDurationVisible)
        }
        callForwardedInfo.apply {
            // The text is the localized label, one space, then forwardedTo. For example, label L
            // with forwardedTo "1234" gives "L 1234". It is built even when
            // isCallForwardedInfoVisible hides it.
            text = context.getString(R.string.tCallLogForwardedTo) + " " + model.forwardedTo
            setVisible(model.isCallForwardedInfoVisible)
        }
    }
}
