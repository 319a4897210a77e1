/*
 * Binds the developer-settings items into RecyclerView rows. Each row shows the setting name, then
 * either an HTML value line or a checkbox image for boolean settings, plus an optional
 * default-value line. The owning screen supplies the mutable list and a click callback, and later
 * pushes updated items through itemHasChanged.
 */
package com.lanvino.voip.ui.main.settings.developer.settings

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R

class DeveloperSettingsAdapter(
    val items: MutableList<DeveloperSettingsPresenter.Item>,
    private val onItemClick: (item: DeveloperSettingsPresenter.Item) -> Unit,
    private val branding: Branding
) : RecyclerView.Adapter<DeveloperSettingsAdapter.ViewHolder>() {

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.developer_setting_item)
        val viewHolder = ViewHolder(view)
        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
        // The listener reads viewHolder.item at click time, so a recycled row reports the item it
        // was most recently bound to.
        view.setOnClickListener { onItemClick(viewHolder.item) }
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = items[position]
        viewHolder.item = item

        // Boolean settings show a checkbox instead of the value line; every other type shows its
        // value as text.
        val isBooleanSetting = item.setting.type == SettingType.Boolean()
        viewHolder.nameTextView.text = item.settingName

        // Blank values are shown as a placeholder
        fun String.format() = if (trim { it <= ' ' }.isEmpty()) "&lt;EMPTY&gt;" else this

        if (!isBooleanSetting) {
            // The placeholder is already HTML-escaped because the string goes through setHtml, so
            // a value of "  " shows as <EMPTY> in bold.
            AndroidUtils.setHtml(viewHolder.currentValueTextView, "Value: <b>${item.currentValue.format()}</b>")
            viewHolder.currentValueTextView.visibility = View.VISIBLE
        } else {
            viewHolder.currentValueTextView.visibility = View.GONE
        }

        // A null default hides this line, while an empty default string still shows it with the
        // placeholder.
        item.defaultValue?.let {
            viewHolder.defaultValueTextView.visibility = View.VISIBLE
            AndroidUtils.setHtml(viewHolder.defaultValueTextView, "Default value: <i>${it.format()}</i>")
        } ?: run {
            viewHolder.defaultValueTextView.visibility = View.GONE
        }

        // Every visibility is set in both branches because one holder is reused for boolean and
        // non-boolean settings.
        if (isBooleanSetting) {
            viewHolder.checkedStateView.visibility = View.VISIBLE

            if (viewHolder.item.currentBoolValue) {
                viewHolder.checkedStateView.setImageResource(R.drawable.checkbox_on)
                viewHolder.checkedStateView.imageTintList =
                    ColorStateList.valueOf(Color.BLACK)
            } else {
                viewHolder.checkedStateView.setImageResource(R.drawable.checkbox_off)
                // Unchecked boxes take the brand tint colour from resources; checked ones are
                // plain black.
                viewHolder.checkedStateView.imageTintList = ColorStateList.valueOf(
                    ActivityCompat.getColor(
                        viewHolder.checkedStateView.context,
                        R.color.DefColorBrandTint
                    )
                )
            }
        } else {
            viewHolder.checkedStateView.visibility = View.GONE
        }
    }

    /**
     * Finds the entry by its setting rather than by object identity, replaces it at the same index
     * and notifies only that position. Expects the list to already hold an entry for that setting.
     */
    fun itemHasChanged(item: DeveloperSettingsPresenter.Item) {
        val index = items.indexOfFirst { it.setting == item.setting }
        items[index] = item
        notifyItemChanged(index)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var item: DeveloperSettingsPresenter.Item

        val nameTextView: TextView = itemView.findViewById(R.id.developer_setting_item_name)
        val currentValueTextView: TextView = itemView.findViewById(R.id.developer_setting_item_value)
        val defaultValueTextView: TextView =
            itemView.findViewById(R.id.developer_setting_item_default_value)
        val checkedStateView: ImageView = itemView.findViewById(R.id.developer_setting_item_checkbox)
    }
}
