package com.lanvino.common.controller.notifications

/**
 * Parameters shared by the application's notifications.
 */
class NotificationParams {

    /**
     * The kinds of notification that the application posts. A kind's ordinal serves as the
     * notification id of the kinds that have a single notification.
     */
    enum class ENotificationType {
        IncomingCall,
        IncomingCallSilent,
        IncomingCallWithoutHeadsUp,
        IncomingCallSilentWithoutHeadsUp,
        CallReminder,
        FileTransfer,
        FileTransferMultiple,
        XmppSubscRequest,
        RemoteDebug
    }
}
