package com.lanvino.common.ui

import androidx.annotation.ColorInt

/**
 * A colour packed into one ARGB int, as [android.graphics.Color] packs it.
 */
data class PackedColor(@ColorInt val value: Int)
