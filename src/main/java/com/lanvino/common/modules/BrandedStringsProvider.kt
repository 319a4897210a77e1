/*
 * Provides a fresh BrandedStrings built on the graph's settings on each call.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.BrandedStrings

internal object BrandedStringsProvider : () -> BrandedStrings {
  override fun invoke(): BrandedStrings = BrandedStrings(BriaGraph.settings)
}
