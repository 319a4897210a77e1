package com.lanvino.common.modules.android

import android.content.Context
import android.content.pm.PackageManager

/**
 * What the device says about its audio.
 */
class AndroidSoundInfo(context: Context) {
    private val appContext = context.applicationContext

    /** Whether the device declares the low-latency audio feature (android.hardware.audio.low_latency). */
    fun isLowLatencyFeatureAvailable(): Boolean =
        appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY)
}
