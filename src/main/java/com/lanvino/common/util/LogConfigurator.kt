package com.lanvino.common.util

import android.content.Context
import com.lanvino.common.BuildConfig
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

/**
 * Sets up [Log] at application start: where its files go, and whether it writes them
 * (in debug builds, or when verbose logging is set).
 */
object LogConfigurator {

    fun applyBuildConfigurationAndSettings(context: Context) {
        Log.init(context)
        Log.setFileLogging(BuildConfig.DEBUG || Settings.get(context).getBool(ESetting.VerboseLogging))
    }
}
