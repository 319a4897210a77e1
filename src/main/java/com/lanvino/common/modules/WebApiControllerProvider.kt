/*
 * Constructs a WebApiController from many graph services, including accounts, presence, call log,
 * phone control, settings and provisioning. It registers the controller with
 * WebApiControllerDisposer and returns the registered result.
 */
package com.lanvino.common.modules

import com.lanvino.common.briaapi.WebApiController

internal object WebApiControllerProvider : () -> WebApiController {
  override fun invoke(): WebApiController {
    // Contact lookups are passed as finder functions bound to BriaGraph rather than as a contacts
    // object, so each lookup calls back into the graph when invoked.
    return BriaGraph.registerForShutdown(WebApiController(
      BriaGraph.application,
      BriaGraph.accounts,
      BriaGraph.ownPresenceManager,
      BriaGraph.collaborationController,
      BriaGraph.briaApiNotifications,
      BriaGraph.callLogDatabase,
      BriaGraph.phoneCtrl,
      ContactByNumberFinder(BriaGraph),
      ContactByIdFinder(BriaGraph),
      BriaGraph.permissionChecker,
      BriaGraph.buddies,
      BriaGraph.settings,
      BriaGraph.presenceStatuses,
      BriaGraph.provisioning,
      BriaGraph.systemServices,
      BriaGraph.backgroundOrForegroundObservable
    ), WebApiControllerDisposer)
  }
}
