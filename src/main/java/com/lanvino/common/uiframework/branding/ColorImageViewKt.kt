/*
 * Tints an image view's current drawable with the colour decoded from a colour setting.
 */
@file:JvmName("ColorImageViewKt")

package com.lanvino.common.uiframework.branding

import android.widget.ImageView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * Tints the image view's current drawable with the setting's colour.
 */
fun colorImageView(imageView: ImageView, colorSetting: ESetting, settings: ISettingsReader<ESetting>, coloring: Coloring) {
    // Without a drawable, the setting is never read, so even a text that is not a colour does not
    // throw here.
    val drawable = imageView.drawable ?: return
    // colorDrawable tints a mutated wrapper, so other users of the same drawable keep their look.
    imageView.setImageDrawable(coloring.colorDrawable(drawable, Coloring.decodeColor(settings.getStr(colorSetting))))
}
