/*
 * Builds a NotificationBriaApi from the graph's application, notification manager and settings;
 * this provider does not register it for shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.notification.NotificationBriaApi

internal object BriaApiNotificationsProvider : () -> NotificationBriaApi {
  override fun invoke(): NotificationBriaApi {
    return NotificationBriaApi(
        BriaGraph.application,
        BriaGraph.notificationManager,
        BriaGraph.settings)
  }
}
