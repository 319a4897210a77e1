/*
 * Tints a seek bar's filled track and its thumb with the colour of a setting.
 */
@file:JvmName("ColorSeekBarKt")

package com.lanvino.common.uiframework.branding

import android.content.res.ColorStateList
import android.widget.SeekBar
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * Tints the seek bar's progress and thumb with the setting's colour.
 */
fun colorSeekBar(seekBar: SeekBar, colorSetting: ESetting, settings: ISettingsReader<ESetting>) {
    // A setting that is not a colour makes decodeColor throw before either tint is changed.
    val tint = ColorStateList.valueOf(Coloring.decodeColor(settings.getStr(colorSetting)))
    seekBar.progressTintList = tint
    seekBar.thumbTintList = tint
}
