/*
 * Turns a launch Bundle into an Observable of ChatParserResult by choosing one lookup path based
 * on which keys the bundle holds. parse checks the bundle with isValid and then routes to one of
 * four paths: a chat room by id, a conversation by id, a collaboration chat joined through
 * ChatApi, or a new conversation built from buddy ids or SMS numbers. Most paths wrap their work
 * in Observable.fromCallable, so repository and ChatApi calls run only when the caller subscribes,
 * on whatever scheduler it picks. Invalid or unmatched bundles yield an empty ChatParserResult
 * instead of an error.
 */
package com.lanvino.common.messagingandpresence

import android.os.Bundle

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet

import io.reactivex.Observable

class ChatInitializer(
    val imData: ImData,
    val chatApi: ChatApi,
    val accounts: IAccounts
) {
    private val TAG = "ChatInitializer"

    /**
     * Keys are tested in a fixed order, so a bundle holding both CHAT_JID and CONVERSATION_ID is
     * treated as a collab chat. Every key isValid accepts is matched by some branch, so the else
     * branch is not reached once isValid passes.
     */
    fun parse(bundle: Bundle): Observable<ChatParserResult> {
        if (isValid(bundle)) {
            return when {
                bundle.containsKey("CHAT_JID") -> prepareCollabChat(
                    bundle
                )
                bundle.containsKey("CONVERSATION_ID") -> prepareConversationById(
                    bundle
                )
                bundle.containsKey("CHAT_ROOM") -> prepareChatRoomById(
                    bundle
                )
                bundle.containsKey("BUDDY_IDS")
                        || bundle.containsKey("RAW_SMS_NUMBERS")
                        || bundle.containsKey("SMS_NUMBERS") -> prepareConversationByParticipants(
                    bundle
                )
                else -> Observable.just(ChatParserResult())
            }
        }
        Log.e(TAG, "bundle not valid: ${bundle.toString()}")
        return Observable.just(ChatParserResult())
    }

    private fun prepareChatRoomById(bundle: Bundle): Observable<ChatParserResult> {
        return Observable.fromCallable {
            val chatRoomId =
                bundle.getLong("CHAT_ROOM", -1)
            ChatParserResult(chatRoom = imData.chatRepo.getChatRoom(chatRoomId))
        }
    }

    private fun prepareConversationById(bundle: Bundle): Observable<ChatParserResult> {
        return Observable.fromCallable {
            // parse only routes here when the key exists; without it, getLong with no default
            // would yield 0.
            val conversationId =
                bundle.getLong("CONVERSATION_ID")
            ChatParserResult(chat = imData.getConversationById(conversationId))
        }
    }

    private fun prepareCollabChat(bundle: Bundle): Observable<ChatParserResult> {
        return Observable.fromCallable {
            val chatJid =
                bundle.getString("CHAT_JID")
            val chatUsername: String? =
                bundle.getString("CHAT_USERNAME")
            val chatPassword =
                bundle.getString("CHAT_PASSWORD")
            val chatDomain =
                bundle.getString("CHAT_DOMAIN")

            // Stays null unless an Xmpp account matches user@domain, jid and password are present,
            // ChatApi returns a room id and chat rooms are enabled; in every other case the result
            // carries no room.
            var chatRoom: ChatRoom? = null

            val xmppAccounts = accounts.getAccounts(
                AccountsFilter.ALL_USER_AT_DOMAIN(
                    "${chatUsername!!}@${chatDomain!!}", EAccountType.Xmpp
                )
            )

            if (xmppAccounts.isNotEmpty() && chatJid != null && chatPassword != null) {
                // Only the first matching account is used, and blockingGet holds the subscribing
                // thread until initCollabChat finishes.
                val response = chatApi.initCollabChat(
                    chatJid, chatUsername, chatPassword, xmppAccounts[0]
                ).blockingGet()
                // A response without a value is logged as an already started conversation and
                // leaves chatRoom null.
                if (response.hasValue) {
                    if (chatApi.chatRoomsEnabled()) {
                        chatRoom = imData.chatRepo.getChatRoom(response.value!!)
                    } else Log.e(TAG, "unxpected Chat Room is Disabled")
                } else {
                    Log.e(TAG, "initializeConversation: Conversation already started!")
                }
            }

            ChatParserResult(chatRoom)
        }

    }

    private fun prepareConversationByParticipants(bundle: Bundle): Observable<ChatParserResult> {
        // A missing CONVERSATION_TYPE defaults to XMPP, so such a bundle takes the buddy id path
        // and returns an empty result when BUDDY_IDS is absent.
        val typeId = bundle.getInt(
            "CONVERSATION_TYPE",
            ChatType.XMPP.typeId
        )
        val chatType = ChatType.typeFromInt(typeId)
        if (chatType == ChatType.XMPP || chatType == ChatType.SIP) {
            val buddies =
                bundle.getStringArrayList("BUDDY_IDS")
            return if (buddies != null) {
                // Each buddy id string becomes one Participant; an empty list gives an empty set,
                // which prepareImChatByParticipants turns into an empty result.
                val participantSet = ParticipantsSet()
                for (buddy in buddies) {
                    participantSet.add(Participant(buddy))
                }
                prepareImChatByParticipants(participantSet)
            } else {
                Observable.just(ChatParserResult())
            }
        } else if (chatType.isSMS) {
            // The participant set, including the account lookup, is built eagerly at call time;
            // only initSMSConversation is deferred until subscription.
            val participantSet = parseSMSParticipants(bundle, chatType)
            return if (participantSet.isEmpty()) {
                Observable.just(ChatParserResult())
            } else {
                Observable.fromCallable {
                    chatApi.initSMSConversation(participantSet)
                }
            }
        }
        // Chat types that are neither XMPP, SIP nor SMS fall through to an empty result.
        return Observable.just(ChatParserResult())
    }

    private fun prepareImChatByParticipants(participantSet: ParticipantsSet): Observable<ChatParserResult> {
        return if (participantSet.isEmpty()) {
            Observable.just(ChatParserResult())
        } else {
            Observable.fromCallable {
                chatApi.initImConversation(participantSet)
            }
        }
    }

    // Raw phone numbers take precedence over plain SMS number strings.
    private fun parseSMSParticipants(bundle: Bundle, chatType: ChatType): ParticipantsSet {
        // The account comes from the KEY_CHAT_ACCOUNT_IDENTIFIER string and may be null; the two
        // converters treat a null account differently.
        val account = getAccountFromBundle(bundle)
        return when {
            bundle.containsKey("RAW_SMS_NUMBERS") -> convertOldStyleBundleData(bundle, chatType, account)
            bundle.containsKey("SMS_NUMBERS") -> convertBundleData(bundle, chatType, account)
            else -> getParticipantSet(emptyList(), chatType, account)
        }
    }

    private fun convertOldStyleBundleData(
        bundle: Bundle,
        chatType: ChatType,
        account: Account?
    ): ParticipantsSet {
        val phoneNumberList: List<PhoneNumber>? =
            bundle.getParcelableArrayList("RAW_SMS_NUMBERS")
        // The old style path needs an account because every number is sanitized against it,
        // whereas convertBundleData accepts a null account.
        if (phoneNumberList.isNullOrEmpty() || account == null) {
            CrashInDebug.with(TAG, "phoneNumberList is $phoneNumberList account is ${account?.userAtDomain}")
            return ParticipantsSet()
        }
        val smsNumbers = phoneNumberList.map {
            ImpsUtils.getSanitizedSMSNumber(
                it,
                account
            )
        }

        return getParticipantSet(
            smsNumbers, chatType, account
        )
    }

    private fun convertBundleData(
        bundle: Bundle,
        chatType: ChatType,
        account: Account?
    ): ParticipantsSet {
        val smsNumbers =
            bundle.getStringArrayList("SMS_NUMBERS")
        if (smsNumbers.isNullOrEmpty()) {
            CrashInDebug.with(TAG, "smsNumbers is $smsNumbers")
            return ParticipantsSet()
        }

        return getParticipantSet(
            smsNumbers, chatType, account
        )
    }

    private fun getAccountFromBundle(bundle: Bundle): Account? {
        val userAccountAtDomain =
            bundle.getString("KEY_CHAT_ACCOUNT_IDENTIFIER")
        return accounts.getAccount(userAccountAtDomain)
    }

    private fun getParticipantSet(
        smsNumbers: List<String>?,
        chatType: ChatType,
        account: Account?
    ): ParticipantsSet {
        // Empty strings are dropped first, so a list of only blanks counts as no addresses and
        // gives an empty set.
        val smsNumberList = smsNumbers?.filter { it.isNotEmpty() }

        if (smsNumberList.isNullOrEmpty()) {
            CrashInDebug.with(TAG, "No remoteAddresses.")
            return ParticipantsSet()
        }
        val processedAddresses = if (chatType != ChatType.SMS_API) {
            smsNumberList.map {
                val hasAtDomain = it.contains("@")
                if (hasAtDomain) {
                    it
                } else {
                    val d = account?.data?.getSettingValue(EAccountSetting.Domain)
                    String.format("%s@%s", it, d)
                }
            }
        } else {
            smsNumberList
        }
        val accountType =
            if (chatType == ChatType.SMS_API) EAccountType.SmsApi else EAccountType.Sip

        // Each key combines the account type, the owning account's user@domain (null when no
        // account) and the processed address.
        val buddyKeyList = processedAddresses.map {
            BuddyKeyUtils.getNewBuddyKey(
                accountType, account?.userAtDomain, it
            )
        }
        return ParticipantsSet(buddyKeyList.map { Participant(it) })
    }

    /**
     * Public so callers can check a bundle before parse; a null bundle or one with none of the six
     * routing keys is rejected.
     */
    fun isValid(bundle: Bundle?): Boolean {
        return (bundle != null
                && (bundle.containsKey("BUDDY_IDS")
                || bundle.containsKey("CONVERSATION_ID")
                || bundle.containsKey("CHAT_ROOM")
                || bundle.containsKey("SMS_NUMBERS")
                || bundle.containsKey("CHAT_JID")
                || bundle.containsKey("RAW_SMS_NUMBERS")))
    }
}
