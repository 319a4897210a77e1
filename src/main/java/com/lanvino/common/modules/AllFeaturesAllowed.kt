/*
 * Feature predicate returning true for every EFeature, never inspecting its argument.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.license.features.EFeature

internal object AllFeaturesAllowed : (EFeature) -> Boolean {
  override fun invoke(it: EFeature) = true
}
