@file:JvmName("ColorTabsLayoutKt")

package com.lanvino.common.uiframework.branding

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * Colours the tab bar from four fixed settings: [ESetting.ColorAuxNavBar] for the bar,
 * [ESetting.ColorSegControl] for the selected tab, [ESetting.ColorBrandDefault] for a pressed tab
 * and [ESetting.ColorFilterIcon] for the other tabs' texts and icons.
 */
fun colorTabsLayout(tabsLayout: View, settings: ISettingsReader<ESetting>) {
    val barColor = Coloring.decodeColor(settings.getStr(ESetting.ColorAuxNavBar))
    val selectedColor = Coloring.decodeColor(settings.getStr(ESetting.ColorSegControl))
    val pressedColor = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault))
    val normalColor = Coloring.decodeColor(settings.getStr(ESetting.ColorFilterIcon))

    tabsLayout.setBackgroundColor(barColor)
    val states = arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf())
    val tabColors = ColorStateList(states, intArrayOf(selectedColor, normalColor))
    val group = tabsLayout as? ViewGroup ?: return
    for (i in 0 until group.childCount) {
        val tab = group.getChildAt(i)
        tab.background = Coloring.createBackgroundDrawable(Color.TRANSPARENT, pressedColor, tab.background?.bounds)
        colorTabContent(tab, tabColors)
    }
}

private fun colorTabContent(view: View, colors: ColorStateList) {
    when (view) {
        is TextView -> view.setTextColor(colors)
        is ImageView -> view.imageTintList = colors
        is ViewGroup -> for (i in 0 until view.childCount) colorTabContent(view.getChildAt(i), colors)
    }
}
