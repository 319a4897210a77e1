package com.lanvino.common.notification

import android.graphics.Bitmap

/** The picture and title of a chat notification; no picture shows the app's default. */
data class AvatarAndDisplayNameForNotifications(
    val avatar: Bitmap?,
    val displayName: String,
)
