package com.lanvino.voip.ui.call.screens

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.branding.Branding

/**
 * The list of quick responses of the call screen: one line of text each, in the call text colour;
 * a tap gives the response to onClick.
 */
internal class QuickResponseAdapter(
    private val responses: List<String>,
    private val onClick: (String) -> Unit,
    private val branding: Branding
) : RecyclerView.Adapter<QuickResponseAdapter.ViewHolder>() {

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val text = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        branding.colorText(text, ESetting.ColorCallText)
        branding.rippleOnTouchBounded(text, ESetting.ColorCallSelection)
        return ViewHolder(text)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val response = responses[position]
        holder.text.text = response
        holder.text.setOnClickListener { onClick(response) }
    }

    override fun getItemCount(): Int = responses.size
}
