/*
 * Brands a dialer button. Its background is transparent and shows the phone selection colour only
 * while pressed or selected. Each direct TextView child turns black or white in those states,
 * whichever contrasts with the selection colour.
 */
@file:JvmName("ColorDialerButtonKt")

package com.lanvino.common.uiframework.branding

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * Colours a dialer button from fixed settings: the phone selection colour when pressed and the
 * phone text colour for its texts.
 */
fun colorDialerButton(dialerButton: View, settings: ISettingsReader<ESetting>) {
    val selectionColor = Coloring.decodeColor(settings.getStr(ESetting.ColorPhoneSelection))
    val textColor = Coloring.decodeColor(settings.getStr(ESetting.ColorPhoneText))
    dialerButton.background = Coloring.createBackgroundDrawable(Color.TRANSPARENT, selectionColor)
    dialerButton.outlineProvider = DialerButtonCustomizer.createOutlineProvider(dialerButton.context, -1)
    val textColors = Coloring.createContrastStateColors(textColor, selectionColor)
    // Only direct children are coloured. A button that is not a ViewGroup keeps its new background
    // and outline, but its texts are not coloured.
    val group = dialerButton as? ViewGroup ?: return
    for (i in 0 until group.childCount) {
        (group.getChildAt(i) as? TextView)?.setTextColor(textColors)
    }
}
