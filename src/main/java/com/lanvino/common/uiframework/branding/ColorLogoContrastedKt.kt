@file:JvmName("ColorLogoContrastedKt")

package com.lanvino.common.uiframework.branding

import android.widget.ImageView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * Assigns two-color highlight to colorable ImageView.
 *
 * @param imageView      which is logo to color.
 * @param normalColorSetting [ESetting] to color with.
 * @param touchedColorSetting        [ESetting] to color with background for touched state. This function tries to find contrast color for text color - halo for area in background
 * @param settings       settings to read setting value for.
 * @param coloring       [Coloring] to color with.
 */
public fun colorLogoContrasted(
        imageView: ImageView,
        normalColorSetting : ESetting,
        touchedColorSetting : ESetting,
        settings: ISettingsReader<ESetting>,
        coloring: Coloring) {
    // When raw logo images are configured, the drawable is left exactly as loaded and neither
    // setting is read.
    if (!settings.getBool(ESetting.UseRawLogoImages)) {
        val logoColor : Int = Coloring.decodeColor(settings.getStr(normalColorSetting))
        val haloColor : Int = Coloring.decodeColor(settings.getStr(touchedColorSetting))

        // The current drawable of the view is passed in and wrapped, so it must already be set
        // before this runs; a null drawable here reaches the coloring call unchanged.
        imageView.setImageDrawable(coloring.createStateListDrawableWithContrastTintBothForNormalAndWhenClicked(logoColor, haloColor, imageView.drawable));
    }
}
