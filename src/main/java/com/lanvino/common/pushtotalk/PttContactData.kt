package com.lanvino.common.pushtotalk

import android.graphics.Bitmap

/**
 * Usually at most one photo field is set: the bitmap for an XMPP buddy or the URI for a SIP
 * contact. Every field is null when no match is found.
 */
class PttContactData(
    val sipUri: String?,
    val photoBitmap: Bitmap?, // Associated with Xmpp buddies
    val photoUri: String?, // Associated with Legacy contacts
)
