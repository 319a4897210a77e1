/*
 * Assembles a BiometricAuthentication from the graph's settings and system services, an executor
 * from the graph's single-thread factory, and a resolver that turns resource ids into strings.
 */
package com.lanvino.common.modules

import com.lanvino.common.authentication.BiometricAuthentication

internal object BiometricAuthenticationProvider : () -> BiometricAuthentication {
  override fun invoke(): BiometricAuthentication {
    val executor = BriaGraph.singleThreadScheduledAndLoggedExecutorFactory()
    return BiometricAuthentication(
        BriaGraph.settings,
        BriaGraph.systemServices,
        executor,
        BiometricStringResolver(BriaGraph)
    )
  }
}
