package com.lanvino.voip.ui.main.im

import android.os.Bundle

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R

import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

/*
Utility methods for Conversation screen.
*/

private fun Array<out String>.addFilesToInfo(presenter: ConvPresenter): List<FileInfo.FilePath> {
    return map { FileInfo.FilePath(it) }
}

/**
 * Receives whether the launch bundle parsed; false clears the presenter and leaves the screen
 * before any setup is done.
 */
private class InitConversationConsumer(val presenter: ConvPresenter, val bundle: Bundle) : Consumer<Boolean> {
    override fun accept(isCorrect: Boolean) {
        if (!isCorrect) {
            Log.w("ConvPresenter", "Parsing of bundle failed.")
            presenter.cleanAndGoUp()
            return
        }

        val isSms = presenter.isSmsType
        if (isSms) {
            // isSmsType is taken to mean parsing filled imConversationData; if it is null here the
            // !! throws.
            val imConversationData = presenter.imConversationData!!

            // A key with no parsable address gives an empty string, and then no contact lookup is
            // started.
            val address = BuddyKeyUtils.getImAdressFromNewBuddyKey(imConversationData.remoteKey) ?: ""
            if (address.isNotEmpty()) {
                presenter.findContactByNumberAsync(address)
            }
        } else {

            // Only true chat rooms get room-state updates; other kinds and a null chatRoom skip
            // the subscription.
            if (presenter.chatRoom?.kind == ChatRoom.Kind.ChatRoom) {
                presenter.chatApi.chatRoomApi.onChatRoomStateObservable
                        .filter(ChatRoomStateFilter(presenter))
                        .subscribe(ChatRoomStateConsumer(presenter), ChatRoomStateErrorHandler)
                        .addTo(presenter.disposables)
            }

        }

        Log.d("ConvPresenter", "Init Conversation")
        presenter.firePresenterEvent(ConvPresenter.Events.CLOSE_SEARCH_VIEW)
        // Chat data is set before CONVERSATION_UPDATED so listeners reading the provider see the
        // new conversation.
        presenter.dataProvider.setChatData(presenter.imConversationData, presenter.chatRoom)
        presenter.firePresenterEvent(ConvPresenter.Events.CONVERSATION_UPDATED)
        // Restores draft text passed in; a missing key gives an empty string.
        presenter.prepareInputText(bundle.getString("KEY_TEXT_FOR_TEXT_EDIT", ""))

        // check for forwarded messages
        if (bundle.containsKey("INPUT_TEXT")) {
            // The key can exist with a null value, so presence alone does not mean there is text
            // to send.
            val text = bundle.getString("INPUT_TEXT")
            Log.d("ConvPresenter", "Trying to send message")
            if (text == null) {
                Log.d("ConvPresenter", "Message retrieved from bundle is null. Sending message failed.")
            }
            else {
                presenter.sendMessage(text)
            }
        }
        if (bundle.containsKey("FILES_TO_SEND")) {
            val filesPaths: Array<String>? = bundle.getStringArray("FILES_TO_SEND")

            // A null array under FILES_TO_SEND sends nothing rather than failing.
            filesPaths?.apply {
                presenter.sendFiles(addFilesToInfo(presenter))
            }
        }

        if (bundle.containsKey("KEY_FILE_MESSAGE_ID")) {
            val messageId = bundle.getLong("KEY_FILE_MESSAGE_ID")
            val message = presenter.imData.getMessageById(messageId)

            // An id with no stored message is ignored silently.
            if (message != null) presenter.acceptIncomingFileClicked(MessageListItemData(message))
        }

        // watch whether this convo was removed - if so, immediately go up
        presenter.imData.conversationRemoved
                .filter { it.id == presenter.imConversationData?.id }
                .subscribe(Consumer { presenter.firePresenterEvent(ConvPresenter.Events.GO_UP) },
                        Consumer { CrashInDebug.with("ConvPresenter", it) })
                .addTo(presenter.disposables)
    }
}

private class ForwardSelectedMessagesRunnable(val presenter: ConvPresenter, val buddyList: Collection<Buddy>,
                                              val message: String,
                                              private val files: List<String>) : Runnable {

    override fun run() {

        // An invalid buddy list stops the forward with a toast, before any bundle is built.
        if (!presenter.isBuddyListValid(buddyList)) {
            presenter.firePresenterEvent(ConvPresenter.Events.SHOW_TOAST, R.string.tUnableToCreateSessionForBuddies)
            return
        }

        var tempMessage = message

        val bundle = Bundle()
        bundle.putStringArrayList("BUDDY_IDS", ArrayList<String>(buddyList.map { it.buddyKey }))

        if (files.isNotEmpty()) {
            bundle.putStringArray("FILES_TO_SEND", files.toTypedArray())
        }

        // Defaults to XMPP; only a single Sip or SmsApi buddy changes it, and an empty buddy list
        // keeps XMPP.
        var conversationType = ChatType.XMPP.typeId

        // Messages over 1000 characters are cut to 1000 before forwarding and the user is told;
        // shorter text passes unchanged.
        if (tempMessage.length > 1000) {
            tempMessage = SdkStringCutter.truncate(tempMessage, 1000)
            presenter.firePresenterEvent(ConvPresenter.Events.SHOW_TOAST, R.string.tMaximumLengthOfMessageReached)
        }

        if (buddyList.isNotEmpty()) {
            if (buddyList.size > 1) {
                // Only one pending group-chat creation is kept: a new forward disposes the earlier
                // subscription, so its result never fires FORWARD_MESSAGES.
                presenter.forwardToGroupChatDisposable?.dispose()
                presenter.forwardToGroupChatDisposable = presenter.chatApi.chatRoomApi.createGroupChat(buddyList
                        .map { it.buddyKey })
                        .subscribe(Consumer {
                            ensure
                            when (it) {
                                is ChatRoomApiImpl.StartNewGroupChatResult.Success -> {
                                    with(Bundle()) {
                                        // Blank text is left out so the receiving screen only
                                        // tries to send a real message.
                                        if (tempMessage.isNotBlank()) {
                                            putString("INPUT_TEXT", tempMessage)
                                        }
                                        putLong("CHAT_ROOM", it.chatRoom.id)

                                        presenter.firePresenterEvent(ConvPresenter.Events.FORWARD_MESSAGES, this)
                                    }
                                }
                                is ChatRoomApiImpl.StartNewGroupChatResult.Error ->
                                    presenter.toaster.toastLongWhenInForeground(it.message)
                                is ChatRoomApiImpl.StartNewGroupChatResult.Timeout -> presenter.toaster.toastLongWhenInForeground(presenter.getString(R.string.tOperationHasTimedOut))
                            }
                        }, Consumer {
                    CrashInDebug.with("ConvPresenter", it)
                })
                // Returns here because a multi-buddy forward goes through the group-chat callback,
                // which builds its own bundle with CHAT_ROOM and never sets CONVERSATION_TYPE or
                // FILES_TO_SEND; the outer bundle is dropped.
                return
            } else {
                val type = Participant(buddyList.first().buddyKey).type
                when (type) {
                    EAccountType.Sip -> {
                        conversationType = ChatType.SIP.typeId
                    }
                    EAccountType.SmsApi -> {
                        conversationType = ChatType.SMS_API.typeId
                    }
                }
            }
        }

        if (tempMessage.isNotBlank()) {
            bundle.putString("INPUT_TEXT", tempMessage)
        }
        bundle.putInt("CONVERSATION_TYPE", conversationType)
        presenter.firePresenterEvent(ConvPresenter.Events.FORWARD_MESSAGES, bundle)
    }
}
