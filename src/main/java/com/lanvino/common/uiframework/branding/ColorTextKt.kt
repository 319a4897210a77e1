/*
 * Sets a text view's text colour from a colour setting, the same in every state.
 */
@file:JvmName("ColorTextKt")

package com.lanvino.common.uiframework.branding

import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * Sets the text colour decoded from the setting.
 */
fun colorText(textView: TextView, colorSetting: ESetting, settings: ISettingsReader<ESetting>) {
    // A setting text without a leading '#' still decodes, because decodeColor adds the '#'.
    textView.setTextColor(Coloring.decodeColor(settings.getStr(colorSetting)))
}
