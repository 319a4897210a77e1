@file:JvmName("ColorBackgroundDrawableKt")

package com.lanvino.common.uiframework.branding

import android.view.View
import androidx.core.graphics.drawable.DrawableCompat
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * Tints the view's current background drawable with the setting's colour; a view without a
 * background is left as it is.
 */
fun colorBackgroundDrawable(view: View, colorSetting: ESetting, settings: ISettingsReader<ESetting>) {
    val background = view.background ?: return
    val wrapped = DrawableCompat.wrap(background.mutate())
    DrawableCompat.setTint(wrapped, Coloring.decodeColor(settings.getStr(colorSetting)))
    view.background = wrapped
}
