/*
 * Tints a floating action button's background with the colour from the given setting. It then
 * recolours the icon with Coloring.getContrastColor of that colour, so the icon stands apart from
 * the background.
 */
@file:JvmName("ColorFloatingActionButtonKt")

package com.lanvino.common.uiframework.branding

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring
import com.google.android.material.floatingactionbutton.FloatingActionButton

fun colorFloatingActionButton(floatingActionButton: FloatingActionButton, colorSetting: ESetting, settings: ISettingsReader<ESetting>, coloring: Coloring) {
    val color = Coloring.decodeColor(settings.getStr(colorSetting))
    floatingActionButton.setBackgroundTintList(ColorStateList.valueOf(color))
    val iconColor = Coloring.getContrastColor(color)
    // Uses whichever drawable the button holds at call time, and the result then replaces it.
    val drawable: Drawable = coloring.colorDrawable(floatingActionButton.drawable, iconColor)
    floatingActionButton.setImageDrawable(drawable)
}
