@file:JvmName("ColorTabsLayoutKt")

package com.lanvino.common.uiframework.branding

import android.content.res.ColorStateList
import android.view.View
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout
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
    (tabsLayout as? TabsLayout)?.setTabColors(ColorStateList(states, intArrayOf(selectedColor, normalColor)), pressedColor)
}
