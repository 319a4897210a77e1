package com.lanvino.common.modules.glide

import android.content.Context
import com.bumptech.glide.Glide

/**
 * The app's entry to Glide. Glide.with(context) binds the loads to the context's activity when it
 * is one, to the application otherwise.
 */
object GlideApp {
    @JvmStatic
    fun with(context: Context): GlideRequests = Glide.with(context)
}
