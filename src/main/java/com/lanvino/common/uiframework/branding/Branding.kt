/*
 * Holds one settings reader so callers can brand views without passing it each time. Every method
 * forwards to the same-named top-level function with the stored settings appended as the last
 * argument. Because the two colour properties have custom getters, every read fetches the setting
 * string and decodes it again.
 */
package com.lanvino.common.uiframework.branding

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.coloring.Coloring
import com.google.android.material.tabs.TabLayout

class Branding(private val settings: ISettingsReader<ESetting>) {
    val colorBrandTint get() = PackedColor(Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint)))
    val selectionColor get() = PackedColor(Coloring.decodeColor(settings.getStr(ESetting.ColorSelection)))

    fun colorText(textView: TextView, colorSetting: ESetting) = colorText(textView, colorSetting, settings)

    fun colorProgressBar(progressBar: ProgressBar, colorSetting: ESetting) = colorProgressBar(progressBar, colorSetting, settings)
    fun colorTabLayout(tabLayout: TabLayout) = colorTabLayout(tabLayout, settings)

    fun rippleOnTouchBounded(view: View, color: ESetting) = rippleOnTouchBounded(view, color, settings)

    fun rippleOnTouchUnbounded(view: View, color: ESetting) = rippleOnTouchUnbounded(view, color, settings)
}
