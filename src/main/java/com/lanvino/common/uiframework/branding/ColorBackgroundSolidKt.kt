/*
 * Reads the colour string stored under the given setting, decodes it with Coloring.decodeColor,
 * and sets the result as the view's plain background colour.
 */
@file:JvmName("ColorBackgroundSolidKt")

package com.lanvino.common.uiframework.branding

import android.view.View
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

fun colorBackgroundSolid(view: View, colorSetting: ESetting, settings: ISettingsReader<ESetting>) {
    view.setBackgroundColor(Coloring.decodeColor(settings.getStr(colorSetting)))
}
