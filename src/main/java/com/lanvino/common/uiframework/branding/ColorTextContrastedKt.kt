@file:JvmName("ColorTextContrastedKt")

package com.lanvino.common.uiframework.branding

import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * The setting is the colour behind the text; the text gets the colour that contrasts with it.
 */
fun colorTextContrasted(textView: TextView, backgroundSetting: ESetting, settings: ISettingsReader<ESetting>) {
    val background = Coloring.decodeColor(settings.getStr(backgroundSetting))
    textView.setTextColor(Coloring.getContrastColor(background))
}
