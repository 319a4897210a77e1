/*
 * Shows one row per color setting, each with its name and a color swatch. The screen pushes the
 * list in through setData, and each bind records the row's item on its holder. A tap hands that
 * recorded item back to the onItemClick callback.
 */
package com.lanvino.voip.ui.main.settings.colorpicker

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

class ColorPickerListAdapter (
    private val onItemClick: (ColorPickerPresenter.Item) -> Unit,
    private val branding: Branding) : RecyclerView.Adapter<ColorPickerListAdapter.ViewHolder>() {

    /**
     * Empty until setData is first called, so the list shows no rows before then.
     */
    private var data: List<ColorPickerPresenter.Item> = emptyList()

    override fun getItemCount() = data.size

    fun setData(newData: List<ColorPickerPresenter.Item>) {
        this.data = newData
        // Every row is rebound on each call, even when only one color changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.color_picker_list_item)
        val holder = ViewHolder(view)
        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
        // The listener is set once per holder and reads holder.item only when tapped. A recycled
        // row therefore reports whatever item was bound to it last. Since bind sets item before a
        // row is shown, the lateinit field is already set by the time a tap can happen.
        view.setOnClickListener { onItemClick.invoke(holder.item) }
        return holder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.bind(data[position])
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val name: TextView = itemView.findViewById(R.id.color_picker_list_item_name)
        private val color: ImageView = itemView.findViewById(R.id.color_picker_list_item_color)
        lateinit var item: ColorPickerPresenter.Item

        fun bind(item: ColorPickerPresenter.Item) {
            this.item = item
            name.text = item.name
            // Drop the alpha channel so the swatch is always drawn opaque
            val rgb = Color.rgb(Color.red(item.color), Color.green(item.color), Color.blue(item.color))
            // SRC_ATOP tints only the drawable's visible pixels. For example, an item color of
            // 0x80FF0000 becomes rgb 0xFFFF0000 and paints the swatch solid red.
            color.drawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(rgb, BlendModeCompat.SRC_ATOP)
        }

    }
}
