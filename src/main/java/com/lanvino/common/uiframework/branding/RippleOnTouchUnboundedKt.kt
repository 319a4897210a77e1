@file:JvmName("RippleOnTouchUnboundedKt")

package com.lanvino.common.uiframework.branding

import android.content.res.ColorStateList
import android.graphics.drawable.RippleDrawable
import android.view.View
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * Sets a ripple of the setting's colour, not limited to the view's bounds, as the background.
 */
fun rippleOnTouchUnbounded(view: View, colorSetting: ESetting, settings: ISettingsReader<ESetting>) {
    val color = ColorStateList.valueOf(Coloring.decodeColor(settings.getStr(colorSetting)))
    view.background = RippleDrawable(color, null, null)
}
