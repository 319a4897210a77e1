/*
 * Decodes two colour settings and applies them to an answer view. One sets its background; the
 * other sets the text colour or icon filter of its direct children.
 */
@file:JvmName("ColorAnswerViewKt")

package com.lanvino.common.uiframework.branding

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * Colours the answer view: its background from the first setting, its texts and icons from the
 * second.
 */
fun colorAnswerView(answerView: View, backColorSetting: ESetting, foreColorSetting: ESetting, settings: ISettingsReader<ESetting>) {
    val backColor = Coloring.decodeColor(settings.getStr(backColorSetting))
    val foreColor = Coloring.decodeColor(settings.getStr(foreColorSetting))
    answerView.setBackgroundColor(backColor)
    // A view that is not a ViewGroup only gets its background.
    val group = answerView as? ViewGroup ?: return
    for (i in 0 until group.childCount) {
        // Nested layouts are not searched, and children other than TextView and ImageView keep
        // their colours.
        when (val child = group.getChildAt(i)) {
            is TextView -> child.setTextColor(foreColor)
            is ImageView -> child.setColorFilter(foreColor)
        }
    }
}
