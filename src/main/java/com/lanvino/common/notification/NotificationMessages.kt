/*
 * Rebuilds all message notifications on each change. Changes to the IM data and to tracked
 * messages are merged, debounced and handled on the io scheduler by update. update builds the
 * wanted set of notifications, cancels the ones no longer wanted and posts only those whose text
 * or count changed. The shown map carries that state from one update to the next, and destroy
 * stops the subscription.
 */
package com.lanvino.common.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.presence.OwnPresenceRepository
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.CrashInDebug
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * The new-message notifications: one for each conversation or chat room with unread messages
 * (the sender, the last message and how many are unread). Opening one shows its conversation
 * (MainCoordinatorIntentHandler); it goes away once the messages are read.
 */
class NotificationMessages(
    private val context: Context,
    private val notificationManager: NotificationManagerCompat,
    channelGroups: NotificationChannelGroups,
    private val settings: Settings,
    private val ownPresenceManager: OwnPresenceManager,
    private val ownPresenceRepository: OwnPresenceRepository,
    private val imData: ImData,
    private val xmppBuddies: XmppBuddies,
    private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder,
    private val findContactByNumber: (String?) -> FindContactResult?,
) {
    /** The text of each notification shown, by notification id. */
    private var shown = mapOf<Int, String>()

    /**
     * Held so that destroy can end the subscription made in init.
     */
    private val disposable: Disposable

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.tNotificationChannelMessagesTitle),
                NotificationManager.IMPORTANCE_HIGH)
            channel.group = channelGroups.messaging.groupId
            channel.enableVibration(true)
            notificationManager.createNotificationChannel(channel)
        }
        // Both streams are mapped to true only so they can be merged; the 300 ms debounce turns a
        // burst of changes into one update.
        disposable = imData.dataChanged.map { true }
            .mergeWith(imData.trackAll().toObservable().map { true })
            .debounce(300, TimeUnit.MILLISECONDS, Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({ update() }, { CrashInDebug.with(TAG, it) })
    }

    fun destroy() {
        disposable.dispose()
    }

    /**
     * Synchronized so that two updates cannot interleave their reads and writes of shown.
     */
    @Synchronized
    private fun update() {
        // Stays empty when notifications are off or presence is DND, which leads below to
        // cancelling every shown notification.
        val posts = LinkedHashMap<Int, NotificationCompat.Builder>()
        if (settings.getBool(ESetting.NotificationsEnabled)
            && !NotificationMessagesHelper.isPresenceStatusDnd(ownPresenceManager, ownPresenceRepository)) {
            // blockingGet waits on the io thread that the subscription runs update on.
            val unread = imData.unreadNotSwipedMessagesWithGroupChatSingle.blockingGet()
            // File transfers are left out; the remaining unread messages are grouped per
            // conversation, the last in each group supplies the text and the group size is the
            // count.
            for ((conversationId, messages) in unread.oneOnOneMessages.filter { !it.isTransfer }.groupBy { it.conversationId }) {
                val conversation = imData.getConversationById(conversationId) ?: continue
                val sms = conversation.isSMSType
                // SMS and IM conversations are switched off by separate settings.
                if (!settings.getBool(if (sms) ESetting.NotificationsSMSEnabled else ESetting.NotificationsIMEnabled)) continue
                val who = getAvatarAndDisplayNameForNotifications(context, context::getString, xmppBuddies,
                    xmppBuddyNameFormatterHolder.current, findContactByNumber, conversation)
                val intent = Intent(context, ModuleClassFinder.instance.mainActivityClass)
                    .setAction(if (sms) "NOTIFICATION_UNREAD_SMS" else "NOTIFICATION_UNREAD_IM")
                    .putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", conversationId)
                // Conversation 5, for example, gets id 0x30000005; rooms use their own base, so
                // room 5 gets 0x38000005.
                posts[ONE_ON_ONE_ID_BASE + conversationId.toInt()] =
                    builder(who.displayName, messages.last().message, messages.size, intent).setLargeIcon(who.avatar)
            }
            if (settings.getBool(ESetting.NotificationsIMEnabled)) {
                for (room in imData.chatRepo.allChatRooms) {
                    val count = imData.chatRepo.getNumberOfUnreadMessagesForConversation(room.id)
                    val last = imData.chatRepo.getLastMessageForConversation(room.id) ?: continue
                    // A room is skipped when nothing is unread, when its last message is outgoing,
                    // or when its level does not let the text notify.
                    if (count == 0 || !last.isIncoming || !notifies(room, last.text)) continue
                    val intent = Intent(context, ModuleClassFinder.instance.mainActivityClass)
                        .setAction("ACTION_SHOW_CHAT_ROOM").putExtra("SHOW_CHAT_ROOM_EXTRA_ID", room.id)
                    posts[ROOM_ID_BASE + room.id.toInt()] = builder(room.name, last.text, count, intent)
                }
            }
        }
        // Ids shown before but not wanted now are cancelled, such as conversations read since the
        // last update.
        for (id in shown.keys - posts.keys) notificationManager.cancel(id)
        // Each notification is summed up as its text and number, for example "See you/3", for
        // comparison with the last update.
        val texts = posts.mapValues { (_, builder) -> builder.build().let { "${it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)}/${it.number}" } }
        // a notification is posted again only when its text or count changed
        for ((id, builder) in posts) if (shown[id] != texts[id]) NotificationHelper.postNotification(id, builder.build(), notificationManager)
        // Replaced only after posting, so the next update compares against what was just posted.
        shown = texts
    }

    /** Whether a room message raises a notification at the room's level. */
    private fun notifies(room: ChatRoom, text: String): Boolean = when (room.notificationsLevel) {
        ChatRoomNotificationLevel.ALL -> true
        // With nickname ann, "hi @ann" and "@all please" notify, while "hi ann" does not.
        ChatRoomNotificationLevel.MENTIONS -> text.contains("@" + room.nickname) || text.contains("@all")
        ChatRoomNotificationLevel.MUTE -> false
    }

    private fun builder(title: String, text: String, count: Int, intent: Intent): NotificationCompat.Builder {
        // The conversation id, else the room id, else 0, becomes the PendingIntent request code,
        // so each conversation keeps its own content intent.
        val id = intent.getLongExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", intent.getLongExtra("SHOW_CHAT_ROOM_EXTRA_ID", 0))
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify_message)
            .setContentTitle(title)
            .setContentText(text)
            .setNumber(count)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, id.toInt(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        // Sound, vibration and the brand-coloured light are added to every builder;
        // setOnlyAlertOnce keeps an update of a notification still showing from alerting again.
        NotificationMessagesHelper.setSoundAndVibration(builder, ownPresenceManager, context)
        NotificationHelper.setLightsOn(builder, settings, context)
        return builder
    }

    private companion object {
        const val TAG = "NotificationMessages"
        const val CHANNEL_ID = "messages_channel_id"
        /**
         * The two bases are 0x8000000 apart, so conversation and room ids below that never share a
         * notification id.
         */
        const val ONE_ON_ONE_ID_BASE = 0x30000000
        const val ROOM_ID_BASE = 0x38000000
    }
}
