/*
 * Tints a progress bar with one colour from a setting, the same in every state.
 */
@file:JvmName("ColorProgressBarKt")

package com.lanvino.common.uiframework.branding

import android.content.res.ColorStateList
import android.widget.ProgressBar
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

/**
 * Tints the progress bar, determinate and indeterminate, with the setting's colour.
 */
fun colorProgressBar(progressBar: ProgressBar, colorSetting: ESetting, settings: ISettingsReader<ESetting>) {
    // valueOf gives a single-colour list, so the tint does not change when the bar is pressed or
    // disabled.
    val tint = ColorStateList.valueOf(Coloring.decodeColor(settings.getStr(colorSetting)))
    // Both tints are set, so the bar looks the same whether it spins indeterminately or shows
    // progress.
    progressBar.indeterminateTintList = tint
    progressBar.progressTintList = tint
}
