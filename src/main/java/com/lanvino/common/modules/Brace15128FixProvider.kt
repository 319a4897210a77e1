/*
 * Builds a Brace15128Fix from the graph's settings and accounts, with no shutdown registration.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.Brace15128Fix

internal object Brace15128FixProvider : () -> Brace15128Fix {
  override fun invoke() =
      Brace15128Fix(BriaGraph.settings, BriaGraph.accounts)
}
