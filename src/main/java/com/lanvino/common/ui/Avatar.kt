package com.lanvino.common.ui

/**
 * A contact's picture: none, a bitmap in memory, or the address of an image (content or web uri).
 */
sealed class Avatar {
    object None : Avatar()

    data class Bitmap(val bitmap: android.graphics.Bitmap) : Avatar()

    data class Uri(val uri: String) : Avatar()

    companion object {
        @JvmStatic
        fun of(bitmap: android.graphics.Bitmap?): Avatar = if (bitmap == null) None else Bitmap(bitmap)

        /** An empty or null address gives [None]. */
        @JvmStatic
        fun of(uri: String?): Avatar = if (uri.isNullOrEmpty()) None else Uri(uri)

        /** A buddy's picture: the vCard avatar of an XMPP buddy; other buddies have none. */
        @JvmStatic
        fun of(buddy: com.lanvino.common.controller.contacts.buddy.Buddy?): Avatar =
            if (buddy is com.lanvino.common.controller.contacts.buddy.XmppBuddy) of(buddy.avatarIcon) else None
    }
}
