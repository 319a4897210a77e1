package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.text.format.DateUtils
import com.lanvino.common.controller.im.ConversationMessage
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.articles.ArticleResult
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.FileTransferUtils
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.getStatusPrefix
import com.lanvino.common.controller.im.storiodb.entities.getStatusText
import com.lanvino.common.controller.im.storiodb.entities.isIncomingFT
import com.lanvino.common.controller.im.storiodb.entities.isIncomingFile
import com.lanvino.common.controller.im.storiodb.entities.isIncomingReceived
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFT
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class MessageListItemData : Comparable<MessageListItemData> {

    constructor(
        id: Long,
        time: Long,
        messageType: Int
    ) {
        this.id = id
        this.time = time
        msgType = messageType
        // Rows built from an id, time and type alone count as read, so they never add to an unread
        // count.
        isRead = true
    }

    constructor(m: Message) {
        id = m.id
        message = m
        conversationId = m.chatId
        status = m.status
        // The type is first derived from the status; for incoming file transfers it is replaced
        // further down once the file extension is known.
        msgType = getTypeFromStatus(m.status, m.isFileUpload)
        time = m.creationTime
        modTime = m.modificationTime
        rawText = m.text
        participantName = m.remoteAddress
        jid = m.remoteAddress
        errorFailedToSend = m.status in ImStatusData.OUTGOING_ERROR_STATE_LIST
        // Only incoming messages take their read state from storage; outgoing, local and upload
        // messages always count as read, so they never add to an unread count.
        isRead = m.readState == MessageReadState.READ || msgType != MESSAGE_TYPE_INCOMING
        externalId = m.externalId
        remoteAddress = m.remoteAddress
    }

    constructor(msg: InstantMessageData) {
        // Throws if the stored message has no id; every row built here needs a real id for equals.
        id = msg.id!!
        instantMessageData = msg
        conversationId = msg.conversationId
        status = msg.status
        msgType = getTypeFromStatus(msg.status, msg.isFileUpload)
        time = msg.time
        modTime = msg.getModTime()
        rawText = msg.getMessage()
        participantName = msg.remoteAddress
        jid = msg.remoteAddress
        errorFailedToSend = msg.status in ImStatusData.OUTGOING_ERROR_STATE_LIST
        isRead = msg.isRead
        externalId = msg.getExternalId()
        filePath = msg.filePath
        if (!TextUtils.isEmpty(filePath)) {
            Log.d(TAG, "File path from db: '$filePath'")
            val path = FileInfo.FilePath(filePath!!)
            Log.d(TAG, path.toString())
            fileName = path.name
            // Takes the text after the last dot, so "a.b.jpg" gives "jpg"; a name with no dot
            // gives the whole name back.
            fileExtension = path.name.split(".").last()
            fileSize = FileTransferUtils.readableFileSize(msg.fileSize)
            checkedForArticle = true
            if (msg.isIncomingFT) {
                // An incoming transfer is shown as an image or a plain file by its extension
                // alone, and an empty extension is treated as not an image.
                msgType = when (FileTransferUtils.isImageByExtension(fileExtension ?: "")) {
                    true -> MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER
                    else -> MESSAGE_TYPE_INCOMING_FILE_TRANSFER
                }
            }
        }
        deleted = msg.deleted
        fileTransferProgress = msg.fileTransferState
        remoteAddress = msg.getRemoteAddress()
    }

    private fun getTypeFromStatus(status: Int, isFileUpload: Boolean): Int =
        when {
            isFileUpload -> MESSAGE_TYPE_FILE_UPLOAD
            status < 10 -> MESSAGE_TYPE_OUTGOING
            status in 10..19 -> MESSAGE_TYPE_INCOMING
            status == 20 -> MESSAGE_TYPE_LOCAL
            // file and image transfers are told apart by their status prefix
            this.getStatusPrefix() == 256 -> MESSAGE_TYPE_OUTGOING_FILE_TRANSFER
            this.getStatusPrefix() == 768 -> MESSAGE_TYPE_INCOMING_FILE_TRANSFER
            this.getStatusPrefix() == 512 -> MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER
            this.getStatusPrefix() == 1024 -> MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER
            else -> 0
        }

    var id: Long = 0
    var time: Long = 0
    var msgType = 0

    private var _text: String? = null
    var rawText = ""
    var message: Message? = null
    var instantMessageData: InstantMessageData? = null

    var modTime: Long = 0
    var jid: String = ""
    var participantName = ""
    private var _dateString = ""
    private var _timeString = ""
    var articleTitle: String? = null
    var articleDetails: String? = null
    var articlePhotoUrl: String? = null
    var articleUrl: String = ""

    var checkedForArticle = false
    var isRead = true
    var errorFailedToSend = false
    var externalId = ""
    var conversationId: Long = -1
    var filePath: String? = ""
    var fileName: String? = ""
    var fileSize: String? = ""
    var fileExtension: String? = ""
    var fileUri: Uri? = null
    var status = -1
    var fileTransferProgress = 0
    var deleted = false
    var selected = false
    var roomInviteName = ""
    var roomInviteJid = ""
    var remoteAddress = ""
    val conversationMessage by lazy { ConversationMessage(this) }

    fun getMessage(context: Context): String {
        // The text is worked out once and cached; changing rawText or msgType afterwards does not
        // refresh what this returns.
        if (_text == null)
            _text = when {
                msgType != MESSAGE_TYPE_LOCAL -> rawText
                else -> ImHelper.formatLocalMessage(context, rawText)
            }

        return _text ?: rawText
    }

    /**
     * Statuses 1 to 6 count as outgoing and 10 to 12 as incoming; 20 is local.
     */
    val isOutgoing: Boolean
        get() = status == 2 || status == 3 || status == 6 || status == 1 || status == 4 || status == 5

    val isIncoming: Boolean
        get() = status == 11 || status == 10 || status == 12

    val isOutgoingText: Boolean
        get() = isOutgoing && !this.isTransfer && msgType == MESSAGE_TYPE_OUTGOING

    val isIncomingText: Boolean
        get() = isIncoming && !this.isTransfer && msgType == MESSAGE_TYPE_INCOMING

    val isLocal: Boolean
        get() = status == 20

    fun getDateString(): String {
        // Both strings come from one call, so asking for either one fills in the other too.
        if (_dateString.isEmpty()) {
            calculateDateFormat()
        }
        return _dateString
    }

    fun getTimeString(): String {
        if (_timeString.isEmpty()) {
            calculateDateFormat()
        }
        return _timeString
    }

    private fun calculateDateFormat() {
        // 24-hour clock in the device's default locale, e.g. 14:05.
        val df = SimpleDateFormat("HH:mm")
        val dateString: CharSequence = DateUtils.getRelativeTimeSpanString(
            time,
            System.currentTimeMillis(),
            DateUtils.DAY_IN_MILLIS,
            DateUtils.FORMAT_SHOW_DATE
        )
        _dateString = dateString as String
        _timeString = df.format(Date(time))
    }

    override fun equals(other: Any?): Boolean {
        if (other is MessageListItemData) {
            // Equal only when both id and type match, so a divider and a message that share an id
            // are still different rows.
            return id == other.id && msgType == other.msgType
        }
        return false
    }

    fun containsArticle(): Boolean =
        !TextUtils.isEmpty(articleUrl) && !TextUtils.isEmpty(articleTitle)

    fun addArticleResult(result: ArticleResult) {
        articleDetails = result.details
        articlePhotoUrl = result.photoUrl
        articleTitle = result.title
        articleUrl = result.url
        checkedForArticle = true
    }

    /**
     * Orders by time alone; two rows with the same time compare as equal even when their ids
     * differ.
     */
    override fun compareTo(other: MessageListItemData): Int =
        when {
            time > other.time -> 1
            time == other.time -> 0
            time < other.time -> -1
            else -> 0
        }

    override fun hashCode(): Int {
        return 31 * id.hashCode() + msgType
    }

    class FileUploadMessage : MessageListItemData {
        var upload: FileUpload.Upload? = null
        var uploadEnabled = false

        constructor(msg: InstantMessageData) : super(msg) {
            // An upload always shows as an upload, whatever type the status gave.
            this.msgType = MESSAGE_TYPE_FILE_UPLOAD
        }

        constructor(msg: Message) : super(msg) {
            this.msgType = MESSAGE_TYPE_FILE_UPLOAD
        }
    }

    // local messages carry their tag before the first '|'
    val isJoinedLeavedLocalMessage: Boolean get() {
        if (msgType != MESSAGE_TYPE_LOCAL) return false
        // For "JOINED|x" the tag is "JOINED" and this gives true; text without a '|' or with
        // nothing before it gives false.
        val idx = rawText.indexOf("|")
        if (idx == -1) return false
        val prefix = rawText.substring(0, idx)
        if (prefix.isEmpty()) return false
        return when (prefix) {
            "JOINED" -> true
            "LEFT" -> true
            else -> false
        }
    }

    /**
     * A transfer can be forwarded only when it is outgoing, or when it is incoming and has been
     * received.
     */
    fun isTransferValidForForwarding() =
        isTransfer && (isOutgoingFT || isIncomingReceived)

    fun getMessageDetails(context: Context, room: ChatRoom?, buddyDisplayName: String?): String =
        StringBuilder().apply {
            // Message Type
            val typeLabel = when {
                msgType == MESSAGE_TYPE_FILE_UPLOAD -> com.lanvino.common.R.string.tViewDetailsDialogMessageTypeFileUpload
                isTransfer -> com.lanvino.common.R.string.tViewDetailsDialogMessageTypeFTMsg
                else -> com.lanvino.common.R.string.tViewDetailsDialogMessageTypeTxtMsg
            }
            append(context.getString(com.lanvino.common.R.string.tViewDetailsDialogMessageType, context.getString(typeLabel)))
            append("\n")

            // From/To
            if (isOutgoing || isOutgoingFT) {
                var sentTo = ""
                // When both message and instantMessageData are set, the second check wins and the
                // name shown is the buddy's.
                if (message != null) {
                    sentTo = when {
                        // In a group chat the recipient is shown as the group label, not the room
                        // name.
                        room != null && room.isGroupChat -> context.getString(com.lanvino.common.R.string.tGroupChat)
                        room != null -> room.name ?: ""
                        else -> ""
                    }
                }
                if (instantMessageData != null) {
                    sentTo = buddyDisplayName ?: participantName
                }
                append(context.getString(com.lanvino.common.R.string.tViewDetailsTo, sentTo))
                append("\n")
            }
            else if (isIncoming || isIncomingFile) {
                var from = ""
                if (message != null) {
                    from = buddyDisplayName ?: participantName
                }
                if (instantMessageData != null) {
                    from = buddyDisplayName ?: participantName
                }
                append(context.getString(com.lanvino.common.R.string.tViewDetailsFrom, from))
                append("\n")
            }

            // Time Received/Sent
            val timeLabel =
                if (isOutgoing || isOutgoingFT) com.lanvino.common.R.string.tViewDetailsTimeSent
                else com.lanvino.common.R.string.tViewDetailsTimeReceived
            // Full date and time in the device's default locale, e.g. 03/07/2024, 14:05:09.
            append(context.getString(timeLabel, SimpleDateFormat("MM/dd/yyyy, HH:mm:ss", Locale.getDefault()).format(Date(time))))
            append("\n")

            // Status
            var statusText = when {
                isOutgoing -> when (status) {
                    1 -> context.getString(com.lanvino.common.R.string.tViewDetailsStatusSending)
                    2 -> context.getString(com.lanvino.common.R.string.tViewDetailsStatusSent)
                    4 -> context.getString(com.lanvino.common.R.string.tViewDetailsStatusDelivered)
                    6 -> context.getString(com.lanvino.common.R.string.tViewDetailsStatusSeen)
                    else -> ""
                }
                else -> ""
            }

            // For file transfers the transfer status text replaces the plain sent or delivered
            // status.
            if (isIncomingFT || isOutgoingFT) {
                statusText = getStatusText(context)
            }

            // An empty status, as for incoming text, leaves the status line out.
            if (statusText.isNotEmpty()) {
                append(context.getString(com.lanvino.common.R.string.tViewDetailsStatus, statusText))
                append("\n")
            }

            // File Info
            if (isTransfer || msgType == MESSAGE_TYPE_FILE_UPLOAD) {
                append(context.getString(com.lanvino.common.R.string.tViewDetailsFilePath, filePath ?: ""))
                append("\n")

                append(context.getString(com.lanvino.common.R.string.tViewDetailsFileName, fileName ?: ""))
                append("\n")

                append(context.getString(com.lanvino.common.R.string.tViewDetailsFileExt, fileExtension ?: ""))
                append("\n")

                append(context.getString(com.lanvino.common.R.string.tViewDetailsFileSize, fileSize ?: ""))
                append("\n")
            }
        }.toString()

    companion object {
        private const val TAG = "MessageListItemData"
        // 5 * 60 * 1000 = 300000 ms, i.e. five minutes.
        const val TIME_DIVIDER_INTERVAL_MS = (5 * 60 * 1000).toLong()
        const val MESSAGE_TYPE_INCOMING = 0
        const val MESSAGE_TYPE_OUTGOING = 1
        const val MESSAGE_TYPE_LOCAL = 3
        const val MESSAGE_TYPE_DIVIDER = 5
        const val MESSAGE_TYPE_OUTGOING_FILE_TRANSFER = 7
        const val MESSAGE_TYPE_INCOMING_FILE_TRANSFER = 6
        const val MESSAGE_TYPE_OUTGOING_ROOM_INVITATION = 10
        const val MESSAGE_TYPE_INCOMING_ROOM_INVITATION = 11
        const val MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER = 8
        const val MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER = 9
        const val MESSAGE_TYPE_OUTGOING_JOIN_CONFERENCE = 15
        const val MESSAGE_TYPE_INCOMING_JOIN_CONFERENCE = 16
        const val MESSAGE_TYPE_FILE_UPLOAD = 14
        const val MESSAGE_TYPE_UNREAD_BAR = 13
        const val MESSAGE_TYPE_GROUP_CHAT_HEADER = 12

        // These negative ids keep the built-in rows apart from each other under equals.
        const val NO_MORE_MESSAGES_ID: Long = -1000

        private const val HEADER_ID: Long = -1001
        private const val UNREAD_BAR_ID: Long = -1002
    }

    data class DateDivider(val timeMidnight: Long) :
        MessageListItemData(timeMidnight, timeMidnight, MESSAGE_TYPE_DIVIDER) {

        companion object {
            /**
             * The divider's time is local midnight, so it sorts ahead of every message from that
             * day.
             */
            fun build(time: Long): DateDivider = DateDivider(ImpsUtils.getLocalMidnightTime(time))
        }
    }

    /**
     * Time -1 sorts this before every real message, and after the group chat header at -2.
     */
    object NoMoreMessagesDivider : MessageListItemData(NO_MORE_MESSAGES_ID, -1,
        MESSAGE_TYPE_DIVIDER)
    /**
     * Time -2 makes this the first row of all when the list is sorted.
     */
    object GroupChatHeader : MessageListItemData(HEADER_ID, -2, MESSAGE_TYPE_GROUP_CHAT_HEADER)

    data class UnreadMessagesBar(var numberOfUnreadMessages: Int, var timeOfMessage: Long) :
        MessageListItemData(UNREAD_BAR_ID, timeOfMessage, MESSAGE_TYPE_UNREAD_BAR) {

        companion object {
            fun build(numberOfUnreadMessages: Int, time: Long): UnreadMessagesBar =
                UnreadMessagesBar(numberOfUnreadMessages, time)
        }
    }
}
