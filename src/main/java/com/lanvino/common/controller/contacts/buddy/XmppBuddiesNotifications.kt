package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.util.INotificationAction

/** A subscription request came in: the buddy lists (which show requests) are told to refresh. */
internal object SubscriptionRequestNotification : INotificationAction<XmppBuddies.IObserver> {
    override fun execute(observer: XmppBuddies.IObserver) = observer.onBuddyListUpdated()
}

/** The roster changed. */
internal object RosterUpdatedNotification : INotificationAction<XmppBuddies.IObserver> {
    override fun execute(observer: XmppBuddies.IObserver) = observer.onBuddyListUpdated()
}

/** The presence of the holder's buddy changed. */
internal class PresenceChangedNotification(private val holder: XmppBuddies.BuddyHolder) : INotificationAction<XmppBuddies.IObserver> {
    override fun execute(observer: XmppBuddies.IObserver) = observer.onBuddyPresenceChanged(holder.xmppBuddy)
}
