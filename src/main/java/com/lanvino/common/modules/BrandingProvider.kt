/*
 * Provides a new Branding built on the graph's settings on every call.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.branding.Branding

internal object BrandingProvider : () -> Branding {
  override fun invoke(): Branding = Branding(BriaGraph.settings)
}
