package com.lanvino.voip.ui.main.im

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Patterns
import android.view.ContextMenu
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper
import com.lanvino.common.controller.im.articles.ArticleExtractor
import com.lanvino.common.controller.im.articles.ArticleResult
import com.lanvino.common.controller.im.articles.OnArticleExtractedListener
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.dataprovider.InstantMessageDiffUtils
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.isFileTransferUnread
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFT
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.util.SearchQueryColorizer
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.EmoticonUtils
import com.lanvino.common.util.LinkifyUtils
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class ConvAdapter(
    private val context: Context,
    private val glideBuilder: RequestBuilder<Bitmap>,
    private val glideOptions: RequestOptions,
    private val xmppBuddyNameFormatter: XmppBuddyNameFormatter,
    private val onItemClicked: (pos: Int) -> Unit,
    private val onItemLongClicked: (pos: Int) -> Unit,
    private val menuListener: (menu: ContextMenu, pos: Int) -> Unit,
    private val messageDataProvider: InstantMessageDataProvider,
    private val screenCallback: IInstantMessageListAdapterCallback,
    private val articleExtractor: ArticleExtractor,
    private val findContactByNumber: (number: String?) -> FindContactResult?,
    private val collaborationController: CollaborationController,
) : RecyclerView.Adapter<IMViewHolder>(), OnArticleExtractedListener {

    /* START - Variables for data presentation */

    private var sourceDisp: Disposable? = null
    private var visibleRange: Pair<Int, Int>? = null
    private var list = ArrayList<MessageListItemData>()

    /* START - ID of current account */
    var accountId = ""
    /* END - ID of current account */

    private val mContactsSearchQueryColorizer =
        SearchQueryColorizer(BriaGraph.branding.colorBrandTint.value)

    /* START - variable for extracting articles from message */
    private var parseHyperlinks = true
    /* END - variable for extracting articles from message */

    /* START - use always the adapter data from message list */
    private val lock = Any()
    /* END - use always the adapter data from message list */
    /* START - clearing the actual filter in case search filter is changed */
    private var previousFilter: String = ""
    /* END - clearing the actual filter in case search filter is changed */

    companion object {
        @ColorRes
        val linkColor: Int = R.color.link_color

        fun findUrlForArticleExtraction(messageText: String): String? {
            val urlPattern = Patterns.WEB_URL
            val matcher = urlPattern.matcher(messageText)
            if (matcher.find()) {
                val start = matcher.start(0)
                val end = matcher.end(0)
                val url: String = messageText.substring(start, end)

                // Do not parse mentions
                if ((start - 1) >= 0) {
                    if (messageText[start - 1] == '@') return null
                }

                // Do not parse email addresses
                val emailAddressPattern = Patterns.EMAIL_ADDRESS
                val emailMatcher = emailAddressPattern.matcher(messageText)
                if (emailMatcher.find()) {
                    val startAtEmail = emailMatcher.start(0)
                    val endAtEmail = emailMatcher.end(0)
                    if (end >= startAtEmail && start <= endAtEmail) {
                        return null
                    }
                }
                return url
            }
            return null
        }
    }

    /* START - handle selected message */
    private var markedIm: Long = -1L
    /* END - handle selected message */

    init {
        articleExtractor.setListener(this)
        subscribeOnProvide()
    }


    private val BIG_ENOUGHT_TYPE_ID = 20
    private fun subscribeOnProvide() {
        sourceDisp?.dispose()
        // The diff runs against the list of the previous update, not the adapter's list, which
        // the main thread refills while the next diff may run.
        var diffBase: List<MessageListItemData> = ArrayList(list)
        messageDataProvider.source().toObservable()
            .debounce(111, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(Schedulers.computation())
            .map {
                val toList = it.toList()
                Pair(
                    toList,
                    DiffUtil.calculateDiff(InstantMessageDiffUtils(diffBase, toList))
                ).also { diffBase = toList }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .retry(3)
            .subscribe(object : Observer<Pair<List<MessageListItemData>, DiffUtil.DiffResult>> {
                override fun onSubscribe(d: Disposable) {
                    sourceDisp = d
                }

                override fun onNext(pair: Pair<List<MessageListItemData>, DiffUtil.DiffResult>) {
                    synchronized(lock) {
                        Log.d("ConvAdapter", "onNext: message list size ${pair.first.size}")
                        val newList = pair.first

                        val messageArrived = isMessageArrived(list, newList)
                        val indexOfUnreadMessageOrNull = getIndexOfFirstUnreadMessageOrNull(newList)
                        val targetPositionExists = indexOfUnreadMessageOrNull != null
                        val hasMoreUnreadMessagesBellow =
                            targetPositionExists && hasMoreUnreadMessagesBellow(newList)
                        val differentConversation = isDifferentConversation(list, newList)
                        val notAtTheEnd = !differentConversation && isSomewhereUp()
                        var scrollToTheBottom = differentConversation && !targetPositionExists ||
                                !differentConversation && messageArrived && (!notAtTheEnd || isLastMessageOutgoing(
                            newList
                        ))
                        val scrollUpOneMessage = !scrollToTheBottom && (
                                hasMoreUnreadMessagesBellow && !notAtTheEnd || shouldScrollUpOneMessage(
                                    list,
                                    newList
                                ))
                        if (!scrollToTheBottom && !scrollUpOneMessage && differentConversation) {
                            scrollToTheBottom = true
                        }

                        list.clear()
                        list.addAll(newList)
                        // do the linkify job
                        if (parseHyperlinks) {
                            list.filter { !it.checkedForArticle }.forEach {
                                parseArticle(it)
                            }
                        }
                        if (previousFilter != getFilter().toString()) {
                            // reset the whole list when the search filter changes
                            Log.d(
                                "ConvAdapter",
                                "Apply filter - old: " + ImpsUtils.privateStringToLogFormat(
                                    previousFilter
                                ) + " new: " + ImpsUtils.privateStringToLogFormat(
                                    getFilter().toString()
                                )
                            )
                            previousFilter = getFilter().toString()
                            notifyDataSetChanged()

                            // inform the list, that screen filtering is ended
                            if (screenCallback.isMessageSelected()) {
                                markedIm = screenCallback.getMessageSelectedId()
                                screenCallback.listUpdated(
                                    getMessagePositionById(
                                        screenCallback.getMessageSelectedId()
                                    )
                                )
                            } else {
                                screenCallback.listUpdated()
                            }
                        } else {
                            pair.second.dispatchUpdatesTo(updateCallBack)
                            val position = when {
                                scrollToTheBottom -> list.size - 1
                                scrollUpOneMessage -> (indexOfUnreadMessageOrNull?.minus(1)) ?: 0
                                else -> null
                            }

                            visibleRange?.let {
                                screenCallback.setMoreMessagesVisibility(hasMoreUnreadMessagesBellow && !scrollToTheBottom)
                            }
                            Log.d("ConvAdapter", "List updated on position: $position")
                            screenCallback.listUpdated(position)
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    CrashInDebug.with("ConvAdapter", e)
                }

                override fun onComplete() {
                    Log.d("ConvAdapter", "onComplete:")
                }

            })
    }

    private fun isMessageArrived(
        oldList: List<MessageListItemData>,
        newList: List<MessageListItemData>
    ): Boolean {
        return oldList.isEmpty() && newList.isNotEmpty() || oldList.isNotEmpty() && newList.isNotEmpty() &&
                oldList.last().time < newList.last().time
    }

    private fun isDifferentConversation(
        oldList: List<MessageListItemData>,
        newList: List<MessageListItemData>
    ): Boolean {
        return oldList.isEmpty() || newList.isEmpty() || oldList.last().conversationId != newList.last().conversationId
    }

    private fun isSomewhereUp(): Boolean {
        // From the list of visible messages, I wanna see some margin to see if the user is just reading somewhere previous messages, or is reading close to the bottom.
        val margin = 3
        return visibleRange?.let { it.second != -1 && (it.second < (list.size - margin)) } ?: false
    }

    private fun shouldScrollUpOneMessage(
        oldList: List<MessageListItemData>,
        newList: List<MessageListItemData>
    ): Boolean {
        if (oldList.firstOrNull { it.id == -1000L } == null &&
            newList.firstOrNull { it.id == -1000L } != null
        ) {
            return true
        }
        return false
    }

    private fun hasMoreUnreadMessagesBellow(newList: List<MessageListItemData>): Boolean {
        return visibleRange?.let {
            return@let if (it.second == -1) {
                false
            } else if (it.second < (newList.size - 1)) {
                newList.subList(it.second, newList.size).any {
                    if (it.isTransfer()) {
                        it.isFileTransferUnread()
                    } else {
                        !it.isRead
                    }
                }
            } else {
                false
            }
        } ?: false
    }

    private fun getIndexOfFirstUnreadMessageOrNull(newList: List<MessageListItemData>): Int? {
        val firstUnreadMessageOrNull = newList.firstOrNull {
            if (it.isTransfer()) {
                it.isFileTransferUnread()
            } else {
                !it.isRead
            }
        }

        return firstUnreadMessageOrNull?.let { newList.indexOf(it) }
    }

    private fun isLastMessageOutgoing(newList: List<MessageListItemData>): Boolean {
        if (newList.isEmpty()) return false

        val lastItem = newList.last()
        return if (lastItem.isTransfer()) {
            lastItem.isOutgoingFT()
        } else {
            lastItem.isOutgoing
        }
    }



    /* START - Data presentation */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): IMViewHolder {
        lateinit var view: View
        lateinit var vh: IMViewHolder
        if (getFilter().isNotBlank()) {
            if (viewType == BIG_ENOUGHT_TYPE_ID + 5) {
                view = inflateForRecycler(parent, R.layout.new_im_message_item_date_time_divider)
                vh = IMViewHolder.LocalMessage.DateTimeDivider(view)
            } else {
                view = inflateForRecycler(parent, R.layout.im_message_item_search)
                vh = IMViewHolder.FilteredMessage(view)
            }
        } else {
            when (viewType) {
                3 -> {
                    view = inflateForRecycler(parent, R.layout.new_im_message_item_local_info)
                    vh = IMViewHolder.LocalMessage.InfoText(view)
                }
                0 -> {
                    view = inflateForRecycler(parent, R.layout.new_im_message_item_incoming_text)
                    vh = IMViewHolder.Text.Incoming(view)
                }
                1 -> {
                    view = inflateForRecycler(parent, R.layout.new_im_message_item_outgoing_text)
                    vh = IMViewHolder.Text.Outgoing(view)
                }
                6 -> {
                    view = inflateForRecycler(parent, R.layout.new_im_message_item_incoming_file)
                    vh = IMViewHolder.Media.IncomingFile(view)
                }
                7 -> {
                    view = inflateForRecycler(parent, R.layout.new_im_message_item_outgoing_file)
                    vh = IMViewHolder.Media.OutgoingFile(view)
                }
                8 -> {
                    view = inflateForRecycler(parent, R.layout.new_im_message_item_incoming_image)
                    vh = IMViewHolder.Media.IncomingImage(view)
                }
                9 -> {
                    view = inflateForRecycler(parent, R.layout.new_im_message_item_outgoing_image)
                    vh = IMViewHolder.Media.OutgoingImage(view)
                }
                11 -> {
                    view = inflateForRecycler(parent, R.layout.new_im_message_item_incoming_invite)
                    vh = IMViewHolder.Invite.Room(view)
                }
                10 -> {
                    view = inflateForRecycler(parent, R.layout.new_im_message_item_outgoing_invite)
                    vh = IMViewHolder.Invite.Room(view)
                }
                5 -> {
                    view =
                        inflateForRecycler(parent, R.layout.new_im_message_item_date_time_divider)

                    vh = IMViewHolder.LocalMessage.DateTimeDivider(view)
                }
                13 -> {
                    view =
                        inflateForRecycler(parent, R.layout.im_message_item_unread_bar)
                    vh = IMViewHolder.LocalMessage.UnreadBar(view)
                }
                16 -> {
                    view = inflateForRecycler(parent, R.layout.new_im_message_item_incoming_invite)
                    vh = IMViewHolder.Invite.Conference(view)
                }
                15 -> {
                    view = inflateForRecycler(parent, R.layout.new_im_message_item_outgoing_invite)
                    vh = IMViewHolder.Invite.Conference(view)
                }
                12 -> {
                    view = inflateForRecycler(parent, R.layout.new_im_message_item_local_info)
                    vh = IMViewHolder.LocalMessage.GroupChatHeader(view)
                }
                14 -> {
                    view = inflateForRecycler(parent, R.layout.new_im_message_item_outgoing_file)
                    vh = IMViewHolder.FileUploadViewHolder(view, screenCallback)
                }
                else -> {
                    view = inflateForRecycler(parent, R.layout.new_im_message_item_local_info)
                    vh = IMViewHolder.LocalMessage.InfoText(view)
                }
            }
        }

        if (vh.isSelectable && getFilter().isBlank()) {
            view.onClick {
                vh.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let {
                    onItemClicked(it)
                }
            }
            view.setOnCreateContextMenuListener { menu, _, _ ->
                vh.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let {
                    menuListener(menu, it)
                }
            }
        }

        return vh
    }

    override fun onBindViewHolder(holder: IMViewHolder, position: Int) {
        val prevItem = getItemAtOrNull(position - 1)
        val item = getItemAt(position)
        val nextItem = getItemAtOrNull(position + 1)

        val imKind = messageDataProvider.imKind
        val chatRoom = messageDataProvider.chatRoom
        val roomKind = chatRoom?.kind

        if (holder is IMViewHolder.Text) {

            holder.updateBubbleShape(prevItem, item, nextItem)
            if (item.containsArticle() && parseHyperlinks) {
                holder.updateArticle(item, glideBuilder, glideOptions, isToSmallToShowPhoto())
            } else {
                holder.articleContainer.visibility = View.GONE
            }

            val rawText = item.rawText
            var message = EmoticonUtils.injectEmoticons(rawText)

            if (holder is IMViewHolder.Text.Incoming) {

                if (roomKind != null) {
                    // There could be more participants write to by 1:1 message.
                    // We want to show them only above the 'item' messahe so it
                    // clear who the messages are from. However we cannot show
                    // participants above sub-sequential messages.
                    val bothPartcipants =
                        prevItem != null && prevItem.isIncomingText
                                && TextUtils.equals(item.jid, prevItem.jid)

                    if (bothPartcipants) {
                        holder.avatar.visibility = View.INVISIBLE
                        holder.name.visibility = View.GONE
                    } else {
                        val topLine = holder.getParticipantAvatar(
                            item,
                            imKind,
                            findContactByNumber,
                            accountId
                        )
                        val bottomLine = holder.getDisplayName(
                            item,
                            imKind,
                            findContactByNumber,
                            xmppBuddyNameFormatter,
                            accountId
                        )
                        with(holder) { avatar.loadAndShowAvatar(topLine) }
                        with(holder) { name.setAndShowText(bottomLine) }
                    }
                } else {
                    holder.avatar.visibility = View.GONE
                    holder.name.visibility = View.GONE
                }

            } else if (holder is IMViewHolder.Text.Outgoing) {
                holder.updateStatus(item, screenCallback)
            }

            holder.text.text = holder.processMentions(
                message,
                holder.context.getColor(linkColor),
                roomKind == ChatRoom.Kind.ChatRoom,
                screenCallback
            )
            LinkifyUtils.addLinks(
                holder.text, ImListAdapterMentionsHelper.spanTypesUsed
            ) { v, s -> handleClickOnLinkified(v, s) }
        } else if (holder is IMViewHolder.Media) {
            holder.update(item, screenCallback, selectedMessageCount > 0)
            if (holder is IMViewHolder.Media.OutgoingImage) {
                holder.loadImage(item.filePath!!)
            }
        } else if (holder is IMViewHolder.Invite) {
            var xmppName: String? = null

            if (holder.avatar != null) {
                if (roomKind != null) {
                    val topLine =
                        holder.getParticipantAvatar(
                            item,
                            imKind,
                            findContactByNumber,
                            accountId
                        )
                    val bottomLine = holder.getDisplayName(
                        item,
                        imKind,
                        findContactByNumber,
                        xmppBuddyNameFormatter,
                        accountId
                    )
                    with(holder) { holder.avatar.loadAndShowAvatar(topLine) }
                    xmppName = bottomLine
                } else {
                    holder.avatar.visibility = View.GONE
                }
            }

            if (holder is IMViewHolder.Invite.Room) {
                holder.bind(item, screenCallback)
            } else if (holder is IMViewHolder.Invite.Conference) {
                holder.bind(item, xmppName, screenCallback, collaborationController)
            }
            LinkifyUtils.addLinks(
                holder.description, ImListAdapterMentionsHelper.spanTypesUsed
            ) { v, s -> handleClickOnLinkified(v, s) }
        } else if (holder is IMViewHolder.LocalMessage) {
            if (holder is IMViewHolder.LocalMessage.InfoText)
                holder.setText(item.rawText)
            else if (holder is IMViewHolder.LocalMessage.DateTimeDivider) {
                holder.bind(item)
            } else if (holder is IMViewHolder.LocalMessage.UnreadBar) {
                holder.bind(item as MessageListItemData.UnreadMessagesBar)
            } else if (holder is IMViewHolder.LocalMessage.GroupChatHeader) {
            }
        } else if (holder is IMViewHolder.FilteredMessage) {
            holder.setView(
                item,
                xmppBuddyNameFormatter,
                messageDataProvider,
                screenCallback,
                mContactsSearchQueryColorizer,
                getFilter().toString()
            )
        } else if (holder is IMViewHolder.FileUploadViewHolder) {
            holder.bind(item as MessageListItemData.FileUploadMessage)
        }

        if (holder.isSelectable) {
            holder.setSelection(item.selected)
        }

        if (markedIm == item.id) {
            Log.d("ConvAdapter", "Marked: $markedIm")
            markedIm = -1
            holder.markMessage()
        }
    }

    fun filterData(filter: String) {
        messageDataProvider.filterData(filter)
    }

    fun getFilter(): CharSequence {
        return messageDataProvider.filter
    }

    private fun isToSmallToShowPhoto(): Boolean {
        return AndroidUtils.getDeviceType(context) == 3
    }

    private fun handleClickOnLinkified(view: View, text: String): Boolean {
        if (text.startsWith("mailto:")) {
            // handle email click customly
            val appropriateEmail = text.replace("mailto:", "")
            screenCallback.handleClickOnEmailAddress(view, appropriateEmail)
            return true
        }
        return false
    }

    override fun getItemCount(): Int {
        return synchronized(lock) {
            list.size
        }
    }

    private fun getItemAt(position: Int): MessageListItemData {
        return synchronized(lock) {
            list[position]
        }
    }

    private fun getItemAtOrNull(position: Int): MessageListItemData? {
        return synchronized(lock) {
            if (list.isNotEmpty() && position >= 0 && position < list.size) {
                list[position]
            } else {
                null
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItemAt(position)
        val filter = getFilter()
        return when (item) {
            is MessageListItemData.FileUploadMessage -> {
                14
            }
            else -> {
                item.msgType + if (filter.isBlank()) 0 else BIG_ENOUGHT_TYPE_ID
            }
        }
    }

    override fun getItemId(position: Int): Long {
        val item = getItemAt(position)
        return item.id
    }

    fun cleanup() {
        sourceDisp?.dispose()
        articleExtractor.setListener(null)
        articleExtractor.finish()
    }

    fun setCurrentVisibleMessages(
        firstVisibleItemPosition: Int,
        lastVisibleItemPosition: Int,
        isScreenActive: Boolean
    ) {
        visibleRange = Pair(firstVisibleItemPosition, lastVisibleItemPosition)
        if (isScreenActive) {
            messageDataProvider.setVisibleMessages(firstVisibleItemPosition, lastVisibleItemPosition)
        }
    }

    fun toggleSelectionByIndex(index: Int) {
        val item = getItemAt(index)
        // text and invite message types, plus file transfers
        if (listOf(1, 0, 11, 10, 16, 15).contains(item.msgType) || item.isTransfer()
        ) {
            toggleSelection(item.id)
        }
        notifyItemChanged(index)
    }

    private fun toggleSelection(id: Long) {
        messageDataProvider.toggleSelection(id)
    }

    fun clearSelection() {
        messageDataProvider.clearSelection()
        notifyDataSetChanged()
    }

    val selectedMessageCount: Int get() {
        return messageDataProvider.selectedMessagesCount
    }

    val selectedMessageCountObservable: Observable<Int> get() {
        return messageDataProvider.selectedMessageCountObservable
    }

    fun loadMoreMessages() {
        messageDataProvider.loadMoreMessages()
    }

    fun reloadConversationMessages() {
        messageDataProvider.reloadConversationMessages()
    }

    /**
     * parse message text for URLs, by ArticleExtractor
     */
    private fun parseArticle(messageListItemData: MessageListItemData) {
        val messageText = messageListItemData.getMessage(context)
        val message = "${messageListItemData.id}|" + messageText
        var articleResult = articleExtractor.getArticleInfo(message)
        if (articleResult != null) {
            messageListItemData.addArticleResult(articleResult)
        }
        // message not checked yet, set flag and look for a URL
        if (!messageListItemData.checkedForArticle) {
            messageListItemData.checkedForArticle = true
            var urlForArticleExtraction: String? = findUrlForArticleExtraction(messageText)

            urlForArticleExtraction?.let {
                Log.d("ConvAdapter", "Article extraction: found URL $it")
                urlForArticleExtraction = LinkifyUtils.transformUrl(urlForArticleExtraction)
            }

            if (!TextUtils.isEmpty(urlForArticleExtraction)) {
                articleExtractor.loadArticleData(urlForArticleExtraction!!, message)
            }
        }
    }

    /**
     * After the article extractor extracts article data from message, this method is used to
     * notify ui about it
     *
     * @param result
     */
    override fun onArticleExtracted(result: ArticleResult) {
        if (result.isSuccess) {
            val msgArray = result.messageId.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var messageId = ""
            if (msgArray.size > 1) {
                messageId = msgArray[0]
            }
            if (TextUtils.isEmpty(messageId)) {
                return
            } else {
                try {
                    synchronized(lock) {
                        val parsedId = messageId.toLong()
                        val index = list.indices.find {
                            list[it].id == parsedId
                        }
                        index?.let {
                            list[index].addArticleResult(result)
                            notifyItemChanged(it)
                        }
                    }
                } catch (e: NumberFormatException) {
                    Log.e("ConvAdapter", "MessageId, not Correct")
                }
            }
        }
    }

    /* END - Data presentation */

    fun parseHyperlinks(shouldParseHyperlinks: Boolean) {
        parseHyperlinks = shouldParseHyperlinks
    }

    fun getMessagePositionById(messageID: Long): Int {
        return list.indexOfFirst { it.id == messageID }
    }

    interface IInstantMessageListAdapterCallback {
        fun cancelFileUpload(upload: FileUpload.Upload)
        fun goToMessage(id: Long)
        fun getConversationTitle(): String?
        fun download(item: MessageListItemData.FileUploadMessage)
        fun handleSelfClicked(buddy: XmppBuddy)
        fun handleBuddyClicked(buddy: XmppBuddy)
        fun handleClickOnEmailAddress(view: View, address: String)
        fun resendMessage(item: MessageListItemData)

        fun joinRoom(roomInviteJid: String)
        fun retryFileTransfer(item: MessageListItemData)
        fun retryFileUpload(item: MessageListItemData)
        fun rejectFileTransfer(item: MessageListItemData)
        fun acceptIncomingFileClicked(messageListItemData: MessageListItemData)
        fun openFile(filePath: String?)
        fun toggleSelection(id: Long)
        fun listUpdated(desiredPosition: Int? = null)
        fun setMoreMessagesVisibility(visible: Boolean)
        fun getMessageSelectedId(): Long
        fun isMessageSelected(): Boolean
        fun canSendMessage(): Boolean
    }

    val updateCallBack = object : ListUpdateCallback {
        override fun onChanged(position: Int, count: Int, payload: Any?) {
            Log.d(
                "ConvAdapter",
                "notifyItemRangeChanged(pos:$position, count $count, payload $payload)"
            )
            notifyItemRangeChanged(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            Log.d(
                "ConvAdapter",
                "notifyItemMoved(fromPosition:$fromPosition, toPosition $toPosition)"
            )
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onInserted(position: Int, count: Int) {
            Log.d("ConvAdapter", "notifyItemRangeInserted(pos:$position, count $count)")
            notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            Log.d("ConvAdapter", "notifyItemRangeRemoved(pos:$position, count $count)")
            notifyItemRangeRemoved(position, count)
        }
    }
}
