/*
 * Adapts BriaGraph.getString into an (Int) -> String function for lookups by id.
 */
package com.lanvino.common.modules

internal class BiometricStringResolver(private val graph: BriaGraph) : (Int) -> String {
  override fun invoke(id: Int) = graph.getString(id)
}
