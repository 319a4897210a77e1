/*
 * Lists the settings whose names start with "Color" from the presenter's colour settings and
 * decodes each stored string into a colour for the picker. Saving one colour or resetting all of
 * them writes the settings and then fires COLORS_CHANGED, so the screen reads data again.
 */
package com.lanvino.voip.ui.main.settings.colorpicker

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

/**
 * The branding colour settings with their current values; a colour can be changed, or all reset
 * to their defaults.
 */
class ColorPickerPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        COLORS_CHANGED
    }

    class Item(val name: String, val color: Int, val colorSetting: ESetting)

    private val settings: Settings
        get() = BriaGraph.settings

    /**
     * Recomputed on each read, so data and the reset walk the same filtered list.
     */
    private val colorSettings: List<ESetting>
        get() = AbstractPresenter.ColorSettings.filter { it.name.startsWith("Color") }

    val data: List<Item>
        get() = colorSettings.map { Item(it.name, Coloring.decodeColor(settings.getStr(it)), it) }

    fun saveColor(setting: ESetting, color: PackedColor) {
        // Stored as at least eight upper-case hex digits after "#"; for example, a value of
        // 0x1A2B3C4D is stored as "#1A2B3C4D".
        settings.set(setting, String.format("#%08X", color.value))
        firePresenterEvent(Events.COLORS_CHANGED)
    }

    fun resetColorsToDefaultValues() {
        for (setting in colorSettings) {
            settings.set(setting, setting.defaultValue)
        }
        firePresenterEvent(Events.COLORS_CHANGED)
    }
}
