/*
 * Turns push notification bundles into stored IM or SMS messages. The constructor subscribes to
 * the dispatcher observable on the io scheduler and keeps the subscription in a composite
 * disposable, which destroy() disposes. Bundles whose event is "tunnelMessage" or empty go to
 * parseMessage. It checks the content type and the caller and callee, then picks the SIP account
 * with IM or SMS enabled whose push UUID matches. It drops messages from a different serving
 * cluster, finds or creates the conversation for the buddy key and chat type, and adds the message
 * unless it duplicates the last one added. The accountUUID extension supplies the UUID that
 * bundles are matched against.
 */
package com.lanvino.common.controller.im.push

import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.messagingandpresence.SipMessageType
import com.lanvino.common.messagingandpresence.userAtDomain
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils
import com.counterpath.sdk.pb.Account.SipHeader
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.UUID
import java.util.regex.Matcher
import java.util.regex.Pattern

// Stored push UUID of the account, or one derived from the device id and the account address
val Account.accountUUID: String
    get() {
        val accountUUID = getStr(EAccountSetting.PushAccountUUID)
        if (TextUtils.isEmpty(accountUUID)) {
            val sn = Utils.System.getDeviceId(BriaGraph.application)
            Log.d(TAG, "" + identifier + " creating UUID, sn: " + sn)
            // The device id, user name and domain together form the name that the UUID is derived
            // from.
            val uuidSrc = sn + getStr(EAccountSetting.UserName) + "@" + getStr(EAccountSetting.Domain)
            val uuidBytes = uuidSrc.toByteArray()
            // nameUUIDFromBytes is deterministic, so the same inputs always give the same UUID;
            // the derived value is returned but not written back to the setting here.
            return UUID.nameUUIDFromBytes(uuidBytes).toString()
        }
        return accountUUID
    }

class PushChatApi(
    pushDispatcherObservable: Observable<Bundle>, accounts: IAccounts,
    imData: ImData,
    resolveIncomingSipMessageType: (Account, String, List<SipHeader>) -> SipMessageType
) {

    /**
     * Holds the dispatcher subscription so destroy() can end it.
     */
    private val disposables = CompositeDisposable()

    private val accounts: IAccounts
    private val imData: ImData
    private val resolveIncomingSipMessageType: (Account, String, List<SipHeader>) -> SipMessageType

    init {
        this.accounts = accounts
        this.imData = imData
        this.resolveIncomingSipMessageType = resolveIncomingSipMessageType
        Log.d(TAG, "PushChatApi created")
        // Bundles are handled on io threads, which leaves room for the blocking database writes in
        // parseMessage.
        pushDispatcherObservable
            .observeOn(Schedulers.io())
            .subscribe(object : Observer<Bundle> {
                override fun onSubscribe(d: Disposable) {
                    Log.d(TAG, "Subscribed")
                    disposables.add(d)
                }

                override fun onNext(bundle: Bundle) {
                    if (bundle.containsKey("event")) {
                        val event = bundle.getString("event")
                        Log.d(TAG, "Event: $event")
                        // An empty event string is handled like "tunnelMessage"; any other event,
                        // or a non-string value, is ignored.
                        if (event == "tunnelMessage" || event == "") {
                            parseMessage(bundle)
                        }
                    } else {
                        Log.d(TAG, "Not an event.")
                    }
                }

                override fun onError(e: Throwable) {
                    // Under the Rx contract the stream ends after onError, so no further pushes
                    // reach this observer.
                    CrashInDebug.with(TAG, e)
                }

                override fun onComplete() {}
            })
    }

    fun parseMessage(bundle: Bundle) {
        val bundleKeys = bundle.keySet()
        // Logs every key and value of the bundle, one per line.
        Log.d(TAG, bundleKeys.joinToString(separator = "\n") { key -> "$key: ${bundle.get(key)}" })
        val contentType = bundle.getString("contentType")
        // Only plain text or HTML is accepted; a missing contentType is rejected too.
        if (contentType != "text/plain" && contentType != "text/html") {
            Log.e(TAG, "Invalid content-type: $contentType")
            return
        }
        val accountUUID = bundle.getString("accountUUID")
        var remoteAddress = bundle.getString("caller")

        val calleeAddress = bundle.getString("callee")
        if (remoteAddress == null || calleeAddress == null) {
            CrashInDebug.with(TAG, "Caller or callee cannot be null")
            return
        }
        var displayname = getDisplayNameFromMessage(remoteAddress)
        // If nothing is extracted from the caller string, the raw caller value stays as the remote
        // address.
        val sipUri = SipAddressUtils.unSipify(getUriFromMessage(remoteAddress))
        if (sipUri.isNotEmpty()) {
            remoteAddress = sipUri
        }

        Log.d(TAG, "Remote Address: $remoteAddress")

        val account: Account
        val sipAccounts = accounts.getAccounts(AccountsFilter.SIP)
        // The bundle's accountUUID is compared with each account's stored or derived UUID; a
        // missing accountUUID in the bundle matches no account.
        account = sipAccounts.firstOrNull { (it.getBool(EAccountSetting.IsIMPresence) || it.getBool(EAccountSetting.IsSMS)) &&
                    accountUUID == it.accountUUID
        } ?: run{
            Log.w(TAG, "Account not found with IM or SMS and push UUID of $accountUUID.")

            return
        }

        //check if servingClusterUrl from message is the same as this account's servingClusterUrl
        val msgClusterUrl = bundle.getString("servingClusterURL")
        val accountClusterUrl = account.getStr(EAccountSetting.ServingClusterUrl)
        // The message is dropped only when both URLs are present and differ; if either one is
        // missing, it is accepted.
        if (!TextUtils.isEmpty(msgClusterUrl) && !accountClusterUrl.isNullOrEmpty() && msgClusterUrl != accountClusterUrl) {
            Log.d(TAG, "Push im from non-serving server url, current serving serverurl = $accountClusterUrl" +
                        ", msg from $msgClusterUrl")
            return
        }

        val accountUri = account.userAtDomain
        // The buddy key identifies the remote party for this account, and a new conversation uses
        // it as both participant and remote key.
        val buddyKey = BuddyKeyUtils.getNewBuddyKey(account.type, accountUri, remoteAddress)
        Log.d(TAG, "buddykey = $buddyKey")
        val messageTypeString = bundle.getString("messageType", "")

        // The resolver receives an empty header list because a push bundle carries no SIP headers;
        // a missing messageType reaches it as "".
        val messageType = resolveIncomingSipMessageType.invoke(account, messageTypeString, emptyList())

        var message = ImHelper.processIncomingMessage(bundle.getString("contents"), contentType)
        Log.d(TAG, "Got im from $remoteAddress msg : $message")

        val sessionId = bundle.getString("sessionId", "")
        // The receive time, not a sender time, is used for both the message time and its
        // modification time.
        val time = Date()

        // Conversations are looked up by buddy key plus chat type, so the same remote party can
        // have separate SIP and SMS conversations.
        val chatType = when(messageType){
            SipMessageType.IM -> ChatType.SIP.typeId
            SipMessageType.Sms -> ChatType.SMS.typeId
        }

        var currentConv = imData.getConversationByRemoteKeyAndType(buddyKey, chatType)
        if (currentConv == null) {
            currentConv = ImConversationData.ImConversationDataBuilder()
                .setAccountId(accountUri)
                .setDisplayName(displayname)
                .setModTime(Date().time)
                .setType(chatType)
                .setParticipants(buddyKey)
                .setRemoteKey(buddyKey)
                .createImConversationData()
            Log.d(TAG, "Adding conversation")
            imData.addConversationBlocking(currentConv)
        }

        val channel =
            InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(currentConv!!.getId())
                .setRemoteAddress(remoteAddress)
                .setStatus(10)
                .setMessage(message)
                .setExternalId(sessionId)
                .setTime(time.time)
                .setModTime(time.time)
                .createInstantMessageData()

        // The new message is compared only with the most recently added one, so a repeat is caught
        // only if nothing else was added in between.
        if (ImHelper.isDuplicate(channel, imData.lastAddedMessage)) {
            Log.d(TAG, "Skipping duplicate message ")
            return
        }

        imData.addMessageBlocking(channel)
    }

    /**
     * Returns group 1 of the first match in from, or "" when nothing matches or the pattern has no
     * groups.
     */
    private fun getDisplayNameFromMessage(from: String): String {
        var name = ""
        val p = Pattern.compile("")
        val m: Matcher = p.matcher(from)
        if (m.find() && m.groupCount() > 0) {
            name = m.group(1)
        }
        return name
    }

    /**
     * Walks every match and keeps group 1 of the last one, or "" when there is no match or the
     * pattern has no groups.
     */
    fun getUriFromMessage(from: String): String {
        val query = ""
        val p = Pattern.compile(query)
        val m: Matcher = p.matcher(from)
        var connectionURI = ""
        while (m.find() && m.groupCount() > 0) {
            connectionURI = m.group(1)
        }
        return connectionURI
    }

    /**
     * Ends the push subscription; anything added to the disposed composite afterwards is disposed
     * at once.
     */
    fun destroy() {
        disposables.dispose()
    }
}

/**
 * Log tag shared by the class and by the accountUUID extension.
 */
private const val TAG = "PushChatApi"
