/*
 * Maps each listed permission to its Android manifest permission string.
 */
package com.lanvino.common.permission

import android.Manifest

enum class Permission(val code: String) {
    AccessFineLocation(Manifest.permission.ACCESS_FINE_LOCATION)
}
