package com.lanvino.common.util

import android.content.Context
import com.lanvino.common.BuildConfig
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import java.util.EnumSet

/**
 * Sets up [Log] at application start: where its files go, and whether it writes them
 * (in debug builds, or when verbose logging is set; a change of the setting applies at once).
 */
object LogConfigurator {

    private var settings: Settings? = null

    /** Held here: the settings keep their observers weakly. */
    private val verboseLoggingObserver = ISettingsObserver { applyFileLogging() }

    fun applyBuildConfigurationAndSettings(context: Context) {
        Log.init(context)
        settings = Settings.get(context).also {
            it.attachWeakObserver(verboseLoggingObserver, EnumSet.of(ESetting.VerboseLogging))
        }
        applyFileLogging()
    }

    private fun applyFileLogging() {
        Log.setFileLogging(BuildConfig.DEBUG || settings?.getBool(ESetting.VerboseLogging) == true)
    }
}
