/*
 * Shows each response string as a full-width text row with a bounded ripple in the selection
 * colour. The responses list is fixed at construction and the adapter offers no way to replace it.
 * The click listener is set once per holder and reads the holder's position only when tapped.
 */
package com.lanvino.voip.ui.main.im

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.branding.Branding

/**
 * The quick responses of the conversation's compose panel; a click hands the response text to
 * [onResponseClicked].
 */
class QuickResponseImAdapter(
        private val responses: List<String>,
        private val branding: Branding,
        private val onResponseClicked: (String) -> Unit
) : RecyclerView.Adapter<QuickResponseImAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val text = TextView(parent.context)
        text.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        branding.rippleOnTouchBounded(text, ESetting.ColorSelection)
        val holder = ViewHolder(text)
        text.setOnClickListener {
            val position = holder.adapterPosition
            // A row can be tapped while it is leaving the list; NO_POSITION then skips the
            // callback instead of indexing with -1.
            if (position != RecyclerView.NO_POSITION) {
                onResponseClicked(responses[position])
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.text.text = responses[position]
    }

    override fun getItemCount(): Int = responses.size

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)
}
