/*
 * Answers permission-status questions for one context: enum and raw-string checks both go to
 * PermissionHandler.checkPermission, camera is a shortcut for one string, and overlay drawing uses
 * the platform setting.
 */
package com.lanvino.common.permission

import android.Manifest
import android.content.Context
import android.provider.Settings

class PermissionChecker(private val context: Context) {

    val specialPermissions = SpecialPermissions()

    val camera: Boolean
        get() = isPermissionGranted(Manifest.permission.CAMERA)

    fun isPermissionGranted(permission: Permission): Boolean {
        return isPermissionGranted(permission.code)
    }

    fun isPermissionGranted(permission: String): Boolean {
        return PermissionHandler.checkPermission(context, permission)
    }

    /**
     * Inner class so it can use the enclosing checker's context.
     */
    inner class SpecialPermissions {
        fun canDrawOverlays() = Settings.canDrawOverlays(context)
    }
}
