package com.lanvino.common.util

import android.content.Context
import android.content.pm.PackageManager

/** What the device has, read from the package manager's system features. */
class DeviceFeatures(context: Context) {
    /** The device can make calls of its own (cellular telephony). */
    val hasTelephony: Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
}
