/*
 * Brands a button group made of two labels. The group gets a state-based background built from the
 * keypad background and phone selection colours, and both labels get text colours that change with
 * state.
 */
@file:JvmName("ColorDtmfButtonKt")

package com.lanvino.common.uiframework.branding

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

fun colorDtmfButton(viewGroup: ViewGroup, settings: ISettingsReader<ESetting>) {
    val backgroundColor = Coloring.decodeColor(settings.getStr(ESetting.ColorCallKeypadBackground))
    val selectionColor = Coloring.decodeColor(settings.getStr(ESetting.ColorPhoneSelection))
    val textColor = Coloring.decodeColor((settings.getStr(ESetting.ColorCallText)))
    // Alpha 130 of 255 (about 51% opaque) keeps each setting's RGB but makes both colours partly
    // transparent. Any alpha in the decoded colour is dropped.
    val reducedButtonBackgroundColor = Color.argb(130,
        Color.red(backgroundColor),
        Color.green(backgroundColor),
        Color.blue(backgroundColor))
    val reducedSelectionColor = Color.argb(130,
        Color.red(selectionColor),
        Color.green(selectionColor),
        Color.blue(selectionColor))

    val drawableSelector = Coloring.createBackgroundDrawable(
        reducedButtonBackgroundColor, reducedSelectionColor, if (viewGroup.background != null) viewGroup.background.bounds else null)
    // The contrast colours are computed against the reduced selection colour, not the opaque one.
    val colorStateList = Coloring.createContrastStateColors(textColor, reducedSelectionColor)

    viewGroup.setBackgroundDrawable(drawableSelector)
    // Children 0 and 1 must exist and be TextViews, or these casts throw.
    val textView1 = viewGroup.getChildAt(0) as TextView
    val textView2 = viewGroup.getChildAt(1) as TextView
    textView1.setTextColor(colorStateList)
    textView2.setTextColor(colorStateList)

}
