package com.lanvino.common.permission

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Opens the system page where the user lets this app draw over other apps (needed by call heads);
 * the result comes back to the activity under [requestCode].
 */
fun showManageOverlayPermissionActivity(activity: Activity, requestCode: Int) {
    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
    activity.startActivityForResult(intent, requestCode)
}
