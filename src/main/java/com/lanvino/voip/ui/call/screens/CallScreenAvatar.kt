/*
 * Models where a call avatar image comes from, as a bitmap, a URI string or a drawable resource,
 * and loads it into an ImageView through Glide with the default avatar as fallback.
 */
package com.lanvino.voip.ui.call.screens

import android.widget.ImageView

import com.lanvino.common.kotlin.ensure
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.voip.R
import com.bumptech.glide.load.engine.DiskCacheStrategy

sealed class CallScreenAvatar {
    data class Bitmap(val bitmap: android.graphics.Bitmap) : CallScreenAvatar()
    data class Uri(val uri: String) : CallScreenAvatar()
    data class ResourceDrawable(val drawableRes: Int) : CallScreenAvatar()

    /**
     * URI avatars skip both the memory and the disk cache, so each call loads the image anew
     * rather than reusing a stored copy.
     */
    fun loadInto(view: ImageView) {
		ensure
        when (this@CallScreenAvatar) {
            is Bitmap -> view.getGlideSafe()
                    .load(bitmap)
                    .fallback(R.drawable.default_avatar)
                    .into(view)
            is Uri -> view.getGlideSafe()
                    .load(uri)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .fallback(R.drawable.default_avatar)
                    .into(view)
            is ResourceDrawable -> view.getGlideSafe()
                    .load(drawableRes)
                    .fallback(R.drawable.default_avatar)
                    .into(view)
        }
    }
}
