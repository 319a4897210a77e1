package com.lanvino.common.ui

import android.view.View
import com.lanvino.common.modules.glide.GlideRequests

/**
 * Glide for this view, as a property (see getGlideSafe: bound to the application once the view's
 * activity is destroyed).
 */
val View.glideSafe: GlideRequests
    get() = getGlideSafe()
