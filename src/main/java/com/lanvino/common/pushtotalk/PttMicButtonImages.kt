/*
 * Holds the resolved mic icon and an optional remote photo, and applies them to the halo and mic
 * button views, loading a photo URI through Glide.
 */
package com.lanvino.common.pushtotalk

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.lanvino.common.modules.glide.GlideRequests

class PttMicButtonImages(
    @DrawableRes val micIcon: Int,
    val photoBitmap: Bitmap?, // Associated with Xmpp buddies
    val photoUri: String?, // Associated with Legacy contacts
) {
    fun assignImagesToButtons(micHalo: ImageView, micButton: ImageView, glide: GlideRequests) {
        micHalo.setImageResource(micIcon)

        // Priority is the bitmap first, then the icon when there is no URI, then Glide with the
        // icon as placeholder until the URI's image loads.
        when {
            photoBitmap != null -> micButton.setImageBitmap(photoBitmap)
            photoUri.isNullOrEmpty() -> micButton.setImageResource(micIcon)
            else ->
                glide
                    .load(photoUri)
                    .placeholder(micIcon)
                    .into(micButton)
        }
    }
}
