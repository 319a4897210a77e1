package com.lanvino.common.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.lanvino.common.R
import com.lanvino.common.modules.glide.GlideRequests

/**
 * Glide for this view; when the view's activity is already destroyed (where Glide.with(view)
 * throws) the load is bound to the application instead.
 */
fun View.getGlideSafe(): GlideRequests {
    val activity = context.findActivity()
    return if (activity != null && activity.isDestroyed) Glide.with(context.applicationContext) else Glide.with(this)
}

/**
 * Shows the avatar in this view, the default avatar when there is none or the picture can't be
 * loaded.
 */
fun ImageView.loadAvatar(avatar: Avatar) {
    when (avatar) {
        Avatar.None -> {
            getGlideSafe().clear(this)
            setImageResource(R.drawable.default_avatar)
        }
        is Avatar.Bitmap -> getGlideSafe()
                .load(avatar.bitmap)
                .fallback(R.drawable.default_avatar)
                .into(this)
        is Avatar.Uri -> getGlideSafe()
                .load(avatar.uri)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .fallback(R.drawable.default_avatar)
                .into(this)
    }
}

private fun Context.findActivity(): Activity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}
