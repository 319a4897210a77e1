package com.lanvino.common.modules.glide

import com.bumptech.glide.RequestManager

/** The request manager the app's Glide calls hand out. */
typealias GlideRequests = RequestManager
