/*
 * Decodes the normal tint and touch background colours from settings. It then replaces the image
 * view's drawable with a state-list drawable that Coloring builds from those two colours and the
 * current drawable.
 */
@file:JvmName("ColorImageViewWithContrastTintBothForNormalAndClickedKt")

package com.lanvino.common.uiframework.branding

import android.widget.ImageView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

fun colorImageViewWithContrastTintBothForNormalAndClicked(
    imageView: ImageView,
    normalTintSetting: ESetting,
    backgroundOnTouchSetting: ESetting,
    settings: ISettingsReader<ESetting>,
    coloring: Coloring)
{
    val normalColor = Coloring.decodeColor(settings.getStr(normalTintSetting))
    val backColor = Coloring.decodeColor(settings.getStr(backgroundOnTouchSetting))
    // The helper takes the normal colour first and the background second, the reverse of the
    // annotation's field order.
    val stateDrawable = coloring.createStateListDrawableWithContrastTintBothForNormalAndWhenClicked(
        normalColor, backColor, imageView.drawable
    )
    imageView.setImageDrawable(stateDrawable)
}
