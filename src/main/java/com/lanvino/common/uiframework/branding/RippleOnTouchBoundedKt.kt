@file:JvmName("RippleOnTouchBoundedKt")

package com.lanvino.common.uiframework.branding

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * Adds a ripple of the setting's colour over the view's background, kept within the view's bounds.
 */
fun rippleOnTouchBounded(view: View, colorSetting: ESetting, settings: ISettingsReader<ESetting>) {
    val color = ColorStateList.valueOf(Coloring.decodeColor(settings.getStr(colorSetting)))
    view.background = RippleDrawable(color, view.background, ColorDrawable(Color.WHITE))
}
