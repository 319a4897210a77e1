package com.lanvino.common.modules.glide

import com.bumptech.glide.RequestBuilder

/** One Glide load being built. */
typealias GlideRequest<TranscodeType> = RequestBuilder<TranscodeType>
