/*
 * Builds the avatar bitmap and display name shown in a chat notification, choosing the lookup by
 * conversation kind. XMPP conversations turn the participants string into a chat participant key
 * and read the buddy from XmppBuddies. SMS, SMS API and SIP conversations pass the first
 * participant's remote address to the injected contact lookup, then convert the contact's Avatar
 * to a bitmap through getBitmapFromAvatar. Every path yields a name, falling back to raw addresses
 * or an empty string. The bundled default avatar fills in where no picture is found, except when
 * no XMPP key can be built.
 */
package com.lanvino.common.notification

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.ui.Avatar
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.im.ParticipantsSet

fun getAvatarAndDisplayNameForNotifications(context: Context,
                                            getString: (Int) -> String,
                                            xmppBuddies: XmppBuddies,
                                            xmppBuddyNameFormatter: XmppBuddyNameFormatter,
                                            findContactByNumber: (String?) -> FindContactResult?,
                                            imConversationData: ImConversationData): AvatarAndDisplayNameForNotifications {
    return when (imConversationData.kind) {
        ImConversationData.Kind.Xmpp -> {
            val participant: XmppChatParticipantKey? = BuddyKeyUtils.getXmppChatParticipantKeyFromBuddyKey(imConversationData.participants)
            // A participants string with no usable key is reported through CrashInDebug and still
            // yields a result with no avatar. The name is the raw string, or an empty one when
            // participants is null.
            if (participant == null) {
                CrashInDebug.with(TAG, "No key for ${imConversationData.participants}")
                AvatarAndDisplayNameForNotifications(
                        avatar = null,
                        displayName = imConversationData.participants ?: ""
                )
            } else {
                val buddy: XmppBuddy? = xmppBuddies.getBuddy(participant)
                // For an unknown buddy, the default avatar and the JID's raw value stand in for
                // the buddy's icon and formatted name.
                buddy?.let {
                    AvatarAndDisplayNameForNotifications(
                            avatar = buddy.avatarIcon ?: BitmapFactory.decodeResource(context.resources, R.drawable.default_avatar),
                            displayName = xmppBuddyNameFormatter.formatNameForDisplay(buddy).toString()
                    )
                } ?: AvatarAndDisplayNameForNotifications(
                        avatar = BitmapFactory.decodeResource(context.resources, R.drawable.default_avatar),
                        displayName = participant.jid.rawValue
                )
            }
        }
        ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi, ImConversationData.Kind.Sip -> {
            val firstParticipant = ParticipantsSet(imConversationData.participants).first
            val result = findContactByNumber(firstParticipant?.remoteAddress)
            // When no contact is found, or the contact has no picture, the avatar is Avatar.None,
            // which getBitmapFromAvatar turns into the default avatar.
            val avatar = result?.avatar ?: Avatar.None
            return AvatarAndDisplayNameForNotifications(
                    avatar = getBitmapFromAvatar(context, avatar),
                    displayName = result?.getDisplayName(getString, xmppBuddyNameFormatter)
                            ?: firstParticipant?.remoteAddress ?: ""
            )
        }
    }
}

private fun getBitmapFromAvatar(context: Context, avatar: Avatar): Bitmap {
    return when (avatar) {
        Avatar.None -> BitmapFactory.decodeResource(context.resources, R.drawable.default_avatar)
        is Avatar.Bitmap -> avatar.bitmap
        is Avatar.Uri -> try {
            // Blocks until Glide has fetched and decoded the URI. Any throwable is reported and
            // replaced by the default avatar, so this function always returns a bitmap.
            GlideApp.with(context).asBitmap().load(avatar.uri).submit().get()
        } catch (t: Throwable) {
            CrashInDebug.with(TAG, t)
            BitmapFactory.decodeResource(context.resources, R.drawable.default_avatar)
        }
    }
}

private const val TAG = "NotificationMessagesKt"
