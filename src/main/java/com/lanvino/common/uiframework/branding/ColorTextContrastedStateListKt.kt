@file:JvmName("ColorTextContrastedStateListKt")

package com.lanvino.common.uiframework.branding

import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * Assigns two-color highlight to colorable TextView.
 *
 * @param view      which is text to color.
 * @param normalColorSetting [ESetting] to color with background for for normal state
 * @param backgroundOnTouchSetting [ESetting] to color with   background for touched state. This function tries to find contrast color for text color - halo for area in background
 * @param settings       settings to read setting value for.
 */
public fun colorTextContrastedStateList(
    view: TextView,
    normalColorSetting : ESetting,
    backgroundOnTouchSetting : ESetting,
    settings: ISettingsReader<ESetting>
) {
    // Both values are read as colors of the text itself, not of a background; the touched state
    // takes the second one.
    val textColorForBkgNormal : Int = Coloring.decodeColor(settings.getStr(normalColorSetting))
    val textColorForBkgPressed : Int = Coloring.decodeColor(settings.getStr(backgroundOnTouchSetting))

    // Only the text color list changes here; the view's background is left as it is.
    view.setTextColor(Coloring.createContrastStateColors(textColorForBkgNormal, textColorForBkgPressed))
}
