/*
 * Tints a logo image with a colour setting, and leaves it untouched when the settings ask for raw
 * logo images.
 */
@file:JvmName("ColorLogoKt")

package com.lanvino.common.uiframework.branding

import android.widget.ImageView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * Tints the logo with the setting's colour, unless raw logo images are configured.
 */
fun colorLogo(imageView: ImageView, colorSetting: ESetting, settings: ISettingsReader<ESetting>, coloring: Coloring) {
    // Raw logos keep their own colours, so the colour setting is not read at all.
    if (settings.getBool(ESetting.UseRawLogoImages)) {
        return
    }
    // Without a drawable there is nothing to tint.
    val drawable = imageView.drawable ?: return
    imageView.setImageDrawable(coloring.colorDrawable(drawable, Coloring.decodeColor(settings.getStr(colorSetting))))
}
