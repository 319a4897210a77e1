/*
 * Extends the shared conversation presenter with behaviour drawn from the contact module. The
 * conversation's participants key is resolved to a friend record, and that record supplies the
 * action bar's presence icon and note, the call target, the save and view-contact decisions, and
 * the participant bundle. A presence observer is attached in onCreate and detached in onDestroy.
 * While it is attached, it requests an action-bar refresh when a friend in this conversation
 * changes presence. Forwarding builds a bundle of recipients, file paths, text and conversation
 * type on a background task, then hands it to the view through a presenter event.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.genband.GenbandObserverAdapter
import com.lanvino.common.controller.contacts.genband.softphoneNumber
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.Log
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.genband.FriendEditPresenter

class GenbandConvPresenter : ConvPresenter() {
    /**
     * Fires UPDATE_ACTION_BAR only when the changed friend's softphone number is one of this
     * conversation's remote addresses, so presence changes of unrelated friends cause no redraw.
     */
    private val mGenbandObserverAdapter = object : GenbandObserverAdapter() {
        override fun onFriendPresenceChanged(friend: FriendDataObject) {
            if (friend != null) {
                if (this@GenbandConvPresenter.participantsSet.containsRemoteAddress(friend.softphoneNumber)) {
                    this@GenbandConvPresenter.firePresenterEvent(ConvPresenter.Events.UPDATE_ACTION_BAR)
                }
            }
        }
    }
    val TAG = "GenbandConvPresenter"

    enum class Events : IPresenterEventTypeEnum {
        GO_TO_FRIEND_EDIT_SCREEN
    }

    override fun onCreate() {
        super.onCreate()
        // The adapter is held in a field, so the presenter keeps it reachable for as long as the
        // presenter lives; onDestroy detaches it again.
        genbandContactModule!!.observable.attachWeakObserver(mGenbandObserverAdapter)
    }

    override fun onDestroy() {
        super.onDestroy()
        genbandContactModule!!.observable.detachObserver(mGenbandObserverAdapter)
    }

    private val accounts: IAccounts
        get() = BriaGraph.accounts

    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl

    private val genbandContactModule: GenbandContactModule?
        get() = BriaGraph.genbandContactModule

    /**
     * SMS conversations always show the SMS icon. Otherwise the friend's presence status icon is
     * used, falling back to the base presenter's icon when the friend, presence or status is
     * missing.
     */
    override val presenceIcon: Int? get() {
        if (isSmsType) {
            return R.drawable.im_sms_icon
        }
        val conversationFriend = getConversationFriend()
        return conversationFriend?.presence?.status?.iconResourceId ?: super.presenceIcon
    }

    /**
     * An SMS conversation, an unresolved friend or a missing presence all give an empty string and
     * the same log line.
     */
    override val subtitleText: String get() {
        if (!isSmsType) {
            val presence: BuddyPresence? = getConversationFriend()?.presence
            if (presence != null) {
                return presence.getPresenceNote(context)
            }
        }
        Log.i(TAG, "Presence status is  null")
        return ""
    }

    /**
     * True only when at least one active SIP account exists and the conversation type is SIP, SMS
     * or SMS_API. A null conversation or any other type, such as XMPP, gives false. For example,
     * an SMS conversation with two active SIP accounts gives true, while any conversation with no
     * active SIP account gives false.
     */
    override fun canCall(): Boolean {
        val accounts: List<Account> = this.accounts.getAccounts(AccountsFilter.ACTIVE_SIP)
        if (!accounts.isEmpty()) {
            val imConversationData: ImConversationData? = this.imConversationData
            if (imConversationData == null || imConversationData.type != ChatType.SIP.typeId) {
                val imConversationData1: ImConversationData? = this.imConversationData
                if (imConversationData1 == null || imConversationData1.type != ChatType.SMS.typeId) {
                    val imConversationData2: ImConversationData? = this.imConversationData
                    if (imConversationData2 == null || imConversationData2.type != ChatType.SMS_API.typeId) {
                        return false
                    }
                }
            }
            return true
        }
        return false
    }

    override fun callInSipOrSmsConversation() {
        // Returns silently when the friend cannot be resolved or lacks a softphone number or
        // display name. A call that fails to start is reported as ON_IM_ERROR with the phone
        // controller's last error.
        val conversationFriend = getConversationFriend() ?: return
        val softphoneNumber = conversationFriend.softphoneNumber
        val displayName = conversationFriend.displayName
        if (softphoneNumber == null || displayName == null) {
            return
        }
        BIAnalytics.get().reportUIClick("dial-from-IM")
        if (!phoneCtrl.call(softphoneNumber, displayName, conversationFriend.nickName, CallData.ECallType.Generic)) {
            val lastError: BriaError = phoneCtrl.lastError
            firePresenterEvent(ConvPresenter.Events.ON_IM_ERROR, lastError)
        }
    }

    fun getConversationFriend(): FriendDataObject? {
        // The conversation's participants string is used as the friend key; when there is no
        // conversation data, null is passed on to the module.
        return genbandContactModule!!.fetchFriendByFriendKey(imConversationData?.participants)
    }

    /**
     * Validity is checked twice. First it is checked synchronously, to show a toast if any
     * selected transfer cannot be forwarded. It is checked again inside the background task, which
     * re-reads the selection and keeps only valid transfers. Invalid ones are dropped rather than
     * cancelling the forward.
     */
    fun forward(message: Bundle) {
        val selectedMessages: List<MessageListItemData> = dataProvider.selectedFileTransferMessages
        val invalidMessages = ArrayList<MessageListItemData>()
        for (messageListItemData in selectedMessages) {
            if (!messageListItemData.isTransferValidForForwarding()) {
                invalidMessages.add(messageListItemData)
            }
        }
        if (!invalidMessages.isEmpty()) {
            firePresenterEvent(ConvPresenter.Events.SHOW_TOAST, getString(R.string.tMessagesNotForwared))
        }
        offloadLightWork(Runnable {
            var buddyIds = message.getStringArrayList("BUDDY_IDS")
            // A missing BUDDY_IDS gives an empty recipient list, and the conversation type then
            // stays XMPP.
            if (buddyIds == null) {
                buddyIds = ArrayList()
            }
            val selectedFileTransferMessages: List<MessageListItemData> = dataProvider.selectedFileTransferMessages
            val validMessages = ArrayList<MessageListItemData>()
            for (selectedMessage in selectedFileTransferMessages) {
                if (selectedMessage.isTransferValidForForwarding()) {
                    validMessages.add(selectedMessage)
                }
            }
            val filePaths = ArrayList<String>(validMessages.size)
            for (validMessage in validMessages) {
                var filePath = validMessage.filePath
                // A valid transfer with no path still contributes an empty string, so there is one
                // entry per valid message.
                if (filePath == null) {
                    filePath = ""
                }
                filePaths.add(filePath)
            }
            var text: String = dataProvider.selectedMessagesAsString.text
            val bundle = Bundle()
            bundle.putStringArrayList("BUDDY_IDS", buddyIds)
            // FILES_TO_SEND is left out entirely when no valid transfer remains.
            if (!filePaths.isEmpty()) {
                bundle.putStringArray("FILES_TO_SEND", filePaths.toTypedArray())
            }
            // Text longer than 1000 characters is cut down and the user is warned. For example, a
            // 1200-character selection becomes 1000 characters plus a toast.
            if (text.length > 1000) {
                text = SdkStringCutter.truncate(text, 1000)
                firePresenterEvent(ConvPresenter.Events.SHOW_TOAST, R.string.tMaximumLengthOfMessageReached)
            }
            // The type follows the first recipient only: Sip maps to SIP, SmsApi maps to SMS_API,
            // and anything else stays XMPP.
            var typeId = ChatType.XMPP.typeId
            if (!buddyIds.isEmpty()) {
                val type = Participant(buddyIds[0]).type
                if (type == EAccountType.Sip) {
                    typeId = ChatType.SIP.typeId
                } else if (type == EAccountType.SmsApi) {
                    typeId = ChatType.SMS_API.typeId
                }
            }
            // Blank or whitespace-only text is omitted, so a files-only forward carries no
            // INPUT_TEXT.
            if (!text.isBlank()) {
                bundle.putString("INPUT_TEXT", text)
            }
            bundle.putInt("CONVERSATION_TYPE", typeId)
            firePresenterEvent(ConvPresenter.Events.FORWARD_MESSAGES, bundle)
        })
    }

    /**
     * Saving is offered only when the resolved friend is not already a basic friend; without a
     * resolved friend the base presenter decides. The friend's unique identifier must be non-null.
     */
    override fun canSaveBuddy(): Boolean {
        val conversationFriend = getConversationFriend() ?: return super.canSaveBuddy()
        val genbandContactModule = genbandContactModule!!
        val uniqueIdentifier = conversationFriend.uniqueIdentifier!!
        return !genbandContactModule.alreadyBasicFriendWithKey(uniqueIdentifier)
    }

    override fun canViewContact(): Boolean {
        // For a resolved friend this is the exact opposite of canSaveBuddy, so at most one of the
        // two actions is offered.
        val conversationFriend = getConversationFriend() ?: return super.canViewContact()
        val genbandContactModule = genbandContactModule!!
        val uniqueIdentifier = conversationFriend.uniqueIdentifier!!
        return genbandContactModule.alreadyBasicFriendWithKey(uniqueIdentifier)
    }

    override fun getParticipantBundle(): Bundle? {
        // Falls back to the base presenter's bundle when no friend matches the participants key.
        val conversationFriend = getConversationFriend() ?: return super.getParticipantBundle()
        return friendToBundle(conversationFriend)
    }

    override fun handleSaveBuddy() {
        // Adding a friend requires that our own presence is not offline and that a network is
        // active; otherwise a toast explains why. The edit screen receives the participants key,
        // add mode and the address derived from that key.
        val isOffline = ownPresenceManager.presence.isStatusOffline()
        val hasNoNetwork = !networkStateReceiver.activeNetworkEvent.hasNetwork
        if (!isOffline && !hasNoNetwork) {
            val data = Bundle()
            val imConversationData: ImConversationData? = this.imConversationData
            data.putString("FRIEND_KEY", imConversationData?.participants)
            data.putSerializable(FriendEditPresenter.SCREEN_MODE_KEY, FriendEditPresenter.ScreenMode.ACTION_ADD)
            data.putSerializable(FriendEditPresenter.PHONE_NUMBER, FriendUtils.getImAdressFromFriendKey(imConversationData?.participants))
            firePresenterEvent(Events.GO_TO_FRIEND_EDIT_SCREEN, data)
            return
        }
        firePresenterEvent(ConvPresenter.Events.SHOW_TOAST, getString(R.string.tCantAddFriendWhileOfflineMsg))
    }
}
