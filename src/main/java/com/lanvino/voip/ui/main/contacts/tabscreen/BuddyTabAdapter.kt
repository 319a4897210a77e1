package com.lanvino.voip.ui.main.contacts.tabscreen

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.voip.R

/**
 * The lists of the buddy tab (flat or grouped): they follow their presenter stream between
 * start() and stop().
 */
abstract class BuddyTabAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    abstract fun start()
    abstract fun stop()

    /**
     * One buddy row: avatar, name over presence note, presence icon and the one-to-one
     * push-to-talk button.
     */
    class BuddyRowViews(parent: ViewGroup, branding: Branding) {
        val avatar = ImageView(parent.context)
        val name = TextView(parent.context)
        val presenceNote = TextView(parent.context)
        val presenceIcon = ImageView(parent.context)
        val ptt = ImageView(parent.context).apply { setImageResource(R.drawable.ic_ptt_call_history_1_1) }
        val root: View = LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val size = (48 * resources.displayMetrics.density).toInt()
            addView(avatar, LinearLayout.LayoutParams(size, size))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(name)
                addView(presenceNote)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(presenceIcon)
            addView(ptt)
            branding.rippleOnTouchBounded(this, ESetting.ColorSelection)
        }
    }

    /** A row of one line of text (group header, empty note, end of list). */
    protected fun textRow(parent: ViewGroup): TextView = TextView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
    }
}
