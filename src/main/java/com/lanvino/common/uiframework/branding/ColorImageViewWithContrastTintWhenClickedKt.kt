/*
 * Decodes the normal tint and touch background settings. It then swaps the image view's drawable
 * for one built by the Coloring helper named for a contrast tint when clicked, wrapping the
 * drawable held at call time.
 */
@file:JvmName("ColorImageViewWithContrastTintWhenClickedKt")

package com.lanvino.common.uiframework.branding

import android.widget.ImageView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

fun colorImageViewWithContrastTintWhenClicked(
    imageView: ImageView,
    normalTintSetting: ESetting,
    backgroundOnTouchSetting: ESetting,
    settings: ISettingsReader<ESetting>,
    coloring: Coloring)
{
    val normalColor = Coloring.decodeColor(settings.getStr(normalTintSetting))
    val backColor = Coloring.decodeColor(settings.getStr(backgroundOnTouchSetting))
    val stateDrawable = coloring.createStateListDrawableWithContrastTintWhenClicked(
        normalColor, backColor, imageView.drawable
    )
    imageView.setImageDrawable(stateDrawable)
}
