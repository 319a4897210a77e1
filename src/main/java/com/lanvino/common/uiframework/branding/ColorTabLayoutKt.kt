/*
 * Brands a Material TabLayout from four color settings. All colors are decoded up front. They are
 * then applied to the layout's background, tab text and indicator, to each view in its first
 * child's tab strip, and last to each tab icon through a selected-state tint list.
 */
@file:JvmName("ColorTabLayoutKt")

package com.lanvino.common.uiframework.branding

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.view.ViewGroup
import androidx.core.graphics.drawable.DrawableCompat
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring
import com.google.android.material.tabs.TabLayout

/**
 * Sets the color and click effect to the TabLayout.
 *
 * @param tabLayout which is to color. not null
 * @param settings to color with. not null
 */
public fun colorTabLayout(tabLayout: TabLayout, settings: ISettingsReader<ESetting>)
{
    val tabNavigationBarColor : Int = Coloring.decodeColor(settings.getStr(ESetting.ColorAuxNavBar))
    val tabNavigationBarTextColor: Int = Coloring.getContrastColor(tabNavigationBarColor)
    val tabNavigationBarIconColor: Int = Coloring.decodeColor(settings.getStr(ESetting.ColorFilterIcon))
    val segmentedControlSelectedColor: Int = Coloring.decodeColor(settings.getStr(ESetting.ColorSegControl))
    val segmentedControlBackgroundColor : Int = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault))

    tabLayout.setBackgroundColor(tabNavigationBarColor)
    // Unselected labels use the bar's contrast color and the selected label uses the
    // segmented-control color.
    tabLayout.setTabTextColors(tabNavigationBarTextColor, segmentedControlSelectedColor)
    tabLayout.setSelectedTabIndicatorColor(segmentedControlSelectedColor)
    // Child 0 must be a ViewGroup holding the tab views, or this cast throws.
    val tabStrip = tabLayout.getChildAt(0) as ViewGroup
    for (i in 0 until tabStrip.childCount) {
        val tabView = tabStrip.getChildAt(i) as ViewGroup
        // Keeps any existing background's bounds for the new drawable, and stays null when the tab
        // has no background.
        var bounds: Rect? = null
        if (tabView.background != null) {
            bounds = tabView.background.bounds
        }
        tabView.background =
                Coloring.createBackgroundDrawable(Color.TRANSPARENT, segmentedControlBackgroundColor, bounds)

    }

    // The empty state set matches every state, so it must come after state_selected, or selected
    // icons would also get the filter-icon color.
    val states = arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf())
    val colors = intArrayOf(segmentedControlSelectedColor,
            tabNavigationBarIconColor)
    val colorStateList = ColorStateList(states, colors)
    for (i in 0 until tabLayout.tabCount) {
        // Missing tabs and tabs without an icon are skipped.
        val tab: TabLayout.Tab = tabLayout.getTabAt(i) ?: continue
        val tabIcon = tab.icon ?: continue
        DrawableCompat.setTintList(DrawableCompat.wrap(tabIcon), colorStateList)
    }
}
