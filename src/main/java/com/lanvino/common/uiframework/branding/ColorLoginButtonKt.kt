@file:JvmName("ColorLoginButtonKt")

package com.lanvino.common.uiframework.branding

import android.widget.Button
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * Sets the color and click effect to the Button that is from LoginPage.
 * For uniform color for Touched and Not-Touched states uses the value lighter then held by setting.
 *
 * @param button which is to color.
 * @param colorSetting the color setting value that is to use for button. (i.e. ColorButton)
 * @param settings to color with
 */
public fun colorLoginButton(button: Button, colorSetting : ESetting, settings: ISettingsReader<ESetting>) {
    val buttonBkgColorInt: Int = Coloring.decodeColor(settings.getStr(colorSetting))
    val buttonTextColor: Int = Coloring.getContrastColor(buttonBkgColorInt)
    // Three lightenColor passes are applied, so the pressed shade drifts further from the base
    // than one pass would; the result is used both as the touched background and for the text
    // state colors.
    val lighterButtonBkgColor = buttonBkgColorInt.let { Coloring.lightenColor(it) }.let { Coloring.lightenColor(it) }
        .let { Coloring.lightenColor(it) }

    button.setTextColor(Coloring.createContrastStateColors(buttonTextColor, lighterButtonBkgColor))
    // The background is replaced outright, so any drawable set earlier in layout is dropped.
    button.background = Coloring.createBackgroundDrawable(buttonBkgColorInt, lighterButtonBkgColor)
}
