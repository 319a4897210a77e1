/*
 * Binds the rows of a chat conversation list (text messages, file and image transfers, invites,
 * dividers, search results and uploads) to their views. The sealed base holds the overlays that
 * make a row selectable or flashable, plus helpers that resolve a sender's avatar and name either
 * through a phone-number contact lookup or through an XMPP buddy key in BriaGraph. Each subclass
 * finds its child views once, in its constructor or init block. Its bind-style methods (update,
 * bind, setView, setText) then rewrite text, visibility and click listeners for every item,
 * because a holder is reused for different items. Taps go back to the screen through
 * IInstantMessageListAdapterCallback, and FileUploadViewHolder is the one holder that also keeps
 * the item it last bound.
 */
package com.lanvino.voip.ui.main.im

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.animation.AnticipateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.FileTransferUtils
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.getIconByFileType
import com.lanvino.common.controller.im.storiodb.entities.getStatusText
import com.lanvino.common.controller.im.storiodb.entities.isErrorTextVisible
import com.lanvino.common.controller.im.storiodb.entities.isIncomingFT
import com.lanvino.common.controller.im.storiodb.entities.isIncomingReceived
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFT
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFileNotExists
import com.lanvino.common.controller.im.storiodb.entities.showAcceptDeclineButtons
import com.lanvino.common.controller.im.storiodb.entities.showCancelButton
import com.lanvino.common.controller.im.storiodb.entities.showHorizontalProgressBar
import com.lanvino.common.controller.im.storiodb.entities.showIndeterminateProgressBar
import com.lanvino.common.controller.im.storiodb.entities.showProgressBar
import com.lanvino.common.controller.im.storiodb.entities.transferSuccessfullyFinished
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.ui.isVisible
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.ui.util.SearchQueryColorizer
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.EmoticonUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.xmpp.BareJid
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.ConvAdapter.IInstantMessageListAdapterCallback
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

/**
 * Sealed, so code matching on the row kind can cover every subclass exhaustively. A subclass
 * decides which overlays exist by assigning selectOverlay and markOverlay in its init block.
 */
sealed class IMViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Used for string resources. The media holders cast it to Activity for Glide, so those rows
     * throw a ClassCastException if they are inflated with a non-Activity context.
     */
    val context: Context = itemView.context

    /**
     * Stays null for rows without a highlight overlay, and markMessage then does nothing.
     */
    var markOverlay: View? = null
    /**
     * Stays null for rows that cannot be selected. isSelectable is derived from it, so a subclass
     * opts in to selection just by finding this view.
     */
    var selectOverlay: View? = null

    val isSelectable: Boolean
        get() = selectOverlay != null

    /**
     * Does nothing on rows whose selectOverlay is null.
     */
    fun setSelection(isSelected: Boolean) {
        selectOverlay?.setVisible(isSelected)
    }

    /**
     * Flashes the highlight: the overlay starts half-opaque and fades to alpha 0 over 3500 ms with
     * an anticipating curve. It stays VISIBLE at alpha 0 afterwards, so the next call resets the
     * alpha before animating again.
     */
    fun markMessage() {
        markOverlay?.let {
            it.alpha = 0.5f
            it.visibility = View.VISIBLE
            it.animate()
                    .alpha(0.0f)
                    .setDuration(3500)
                    .setInterpolator(AnticipateInterpolator())
        }
    }

    /**
     * The conversation kind picks the lookup. For kinds in the list, the remote address goes to
     * the supplied contact lookup. For any other kind, including null, a buddy key is built from
     * accountId and the item's jid and resolved in BriaGraph.buddies. No contact, no avatar, or a
     * buddy that is not an XmppBuddy all give Avatar.None, so the result is never null.
     */
    fun getParticipantAvatar(
        item: MessageListItemData,
        imKind: ImConversationData.Kind?,
        findContactByNumber: (String?) -> FindContactResult?,
        accountId: String
    ): Avatar = when (imKind) {
        in listOf(ImConversationData.Kind.Sip, ImConversationData.isSMSInts()) ->
            findContactByNumber(item.instantMessageData?.remoteAddress)?.legacyContactResult?.avatarObj ?: Avatar.None
        else -> BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountId, item.jid)
            .let { key ->
                BriaGraph.buddies.getBuddyByNewKey(key) as? XmppBuddy }
            ?.let { buddy -> Avatar.of(buddy) } ?: Avatar.None
    }

    /**
     * Uses the same two branches as getParticipantAvatar. A null remote address becomes an empty
     * string before its domain is removed.
     */
    fun getDisplayName(item: MessageListItemData, imKind: ImConversationData.Kind?, findContactByNumber: (String?) -> FindContactResult?, xmppBuddyNameFormatter: XmppBuddyNameFormatter, accountId: String): String? {
        return when (imKind) {
            in listOf(ImConversationData.Kind.Sip, ImConversationData.isSMSInts()) -> {
                val contact = findContactByNumber(item.instantMessageData?.remoteAddress)?.legacyContactResult
                // A found contact's displayName is returned as it is. The address fallback applies
                // only when no legacy contact result exists.
                if (contact != null) contact.displayName
                else SipAddressUtils.removeDomain(item.instantMessageData?.remoteAddress
                        ?: "")
            }
            else -> {
                // If the key resolves to no buddy, or to one that is not an XmppBuddy,
                // participantName without its domain is shown instead of the formatted buddy name.
                val buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountId, item.jid)
                (BriaGraph.buddies.getBuddyByNewKey(buddyKey) as? XmppBuddy)
                        ?.let { xmppBuddyNameFormatter.formatNameForDisplay(it).toString() }
                        ?: SipAddressUtils.removeDomain(item.participantName)
            }
        }
    }

    /**
     * Each helper also forces the view visible, so a view hidden while the holder showed an
     * earlier item appears again.
     */
    fun CircleImageView.loadAndShowAvatar(avatar: Avatar) {
        loadAvatar(avatar)
        visibility = View.VISIBLE
    }

    fun TextView.setAndShowText(text: String?) {
        this.text = text
        visibility = View.VISIBLE
    }

    /**
     * Reads the brand tint from settings on every call. The holders call it only in init, so a
     * settings change reaches only holders created afterwards.
     */
    fun View.setBrandedBackgroundColor() {
        backgroundTintList = ColorStateList.valueOf(
                Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorBrandTint))
        )
    }

    /**
     * Hands mention styling to the shared helper and routes the two span clicks back to the
     * screen: one for another buddy and one for the user's own identity. The result may be null.
     */
    fun processMentions(messageText: String, spanForeColor: Int, isChatRoom: Boolean, screenCallback: IInstantMessageListAdapterCallback): CharSequence? =
            BriaGraph.imListAdapterMentionsHelper.processMentions(
                    messageText,
                    spanForeColor,
                    isChatRoom,
                    { buddy -> screenCallback.handleBuddyClicked(buddy) },
                    { buddy -> screenCallback.handleSelfClicked(buddy) }
            )

    /**
     * Text message rows: a bubble with an optional article link preview. Incoming rows add an
     * avatar and sender name, and Outgoing rows add a resend error line.
     */
    sealed class Text(itemView: View) : IMViewHolder(itemView) {

        val text: TextView = itemView.findViewById(R.id.im_item_text)
        val bubble: LinearLayout = itemView.findViewById(R.id.im_item_bubble)
        val articleContainer: View = itemView.findViewById(R.id.im_item_article_preview)
        private val articleTitle: TextView = articleContainer.findViewById(R.id.message_article_title)
        private val articleDetails: TextView = articleContainer.findViewById(R.id.message_article_details)
        private val articlePhoto: ImageView = articleContainer.findViewById(R.id.message_article_photo)

        init {
            selectOverlay = itemView.findViewById(R.id.im_item_select_overlay)
            markOverlay = itemView.findViewById(R.id.im_item_mark_overlay)
            // Without LinkMovementMethod, link and mention spans in the message would draw but not
            // respond to taps.
            text.movementMethod = LinkMovementMethod.getInstance()
        }

        // Picks the bubble drawable so that consecutive messages with the same jid and direction
        // read as one group. For example, three incoming texts in a row from one jid get the top,
        // mid and bottom shapes. The first has no matching previous item, the middle matches both
        // sides, and the last matches only the previous one. A lone message also uses the top
        // shape.
        fun updateBubbleShape(previousItem: MessageListItemData?, item: MessageListItemData, nextItem: MessageListItemData?) {
            when (this) {
                is Incoming -> {
                    // A neighbour matches only if it has the same direction flag and an equal jid.
                    // A null neighbour never matches.
                    val hasPrevious = previousItem?.isIncomingText == true && item.jid.equals(previousItem.jid)
                    val hasNext = nextItem?.isIncomingText == true && item.jid.equals(nextItem.jid)
                    bubble.setBackgroundResource(when {
                        hasPrevious && hasNext -> R.drawable.ic_im_incoming_bubble_mid
                        hasPrevious -> R.drawable.ic_im_incoming_bubble_bottom
                        else -> R.drawable.ic_im_incoming_bubble_top
                    })
                }
                is Outgoing -> {
                    val hasPrevious = previousItem?.isOutgoingText == true && item.jid.equals(previousItem.jid)
                    val hasNext = nextItem?.isOutgoingText == true && item.jid.equals(nextItem.jid)
                    bubble.setBackgroundResource(when {
                        hasPrevious && hasNext -> R.drawable.ic_im_outgoing_bubble_mid
                        hasPrevious -> R.drawable.ic_im_outgoing_bubble_bottom
                        else -> R.drawable.ic_im_outgoing_bubble_top
                    })
                }
            }
        }

        // Fills the link preview. This method only ever shows the container, never hides it.
        // Details are hidden when null or empty. The photo loads only when a URL exists and the
        // caller has not flagged the row as too small; otherwise it is hidden.
        fun updateArticle(item: MessageListItemData, glideBuilder: RequestBuilder<Bitmap>, glideOptions: RequestOptions, isToSmallToShowPhoto: Boolean) {
            articleContainer.visibility = View.VISIBLE
            articleTitle.text = item.articleTitle
            if (item.articleDetails.isNullOrEmpty()) {
                articleDetails.visibility = View.GONE
            } else {
                articleDetails.visibility = View.VISIBLE
                articleDetails.text = item.articleDetails
            }
            if (item.articlePhotoUrl != null && !isToSmallToShowPhoto) {
                articlePhoto.visibility = View.VISIBLE
                glideBuilder
                        .load(item.articlePhotoUrl)
                        .into(articlePhoto)
            } else {
                articlePhoto.visibility = View.GONE
            }
        }

        // Adds the sender's avatar and name views, which the caller fills for each item.
        class Incoming(itemView: View) : Text(itemView) {
            val avatar: CircleImageView = itemView.findViewById(R.id.im_item_avatar)
            val name: TextView = itemView.findViewById(R.id.im_item_participant_name)
        }

        class Outgoing(itemView: View) : Text(itemView) {
            private val errorText: TextView = itemView.findViewById(R.id.im_item_error_text)

            /**
             * Shows the error line only when sending failed, and only then attaches a listener
             * that resends this item.
             */
            fun updateStatus(item: MessageListItemData, screenCallback: IInstantMessageListAdapterCallback) {
                errorText.setVisible(item.errorFailedToSend)
                if (item.errorFailedToSend) errorText.setOnClickListener { screenCallback.resendMessage(item) }
            }
        }
    }

    /**
     * Shared holder for file and image transfers. Subclasses differ only in which optional views
     * they find: incoming ones add accept and decline buttons, and image ones add the final image
     * views. update treats any optional view that is still null as absent.
     */
    sealed class Media(itemView: View) : IMViewHolder(itemView) {

        /**
         * The details bubble. Image rows hide it once the transfer has finished and the picture is
         * shown instead.
         */
        private val bubble: ConstraintLayout = itemView.findViewById(R.id.im_item_bubble)
        val name: TextView = itemView.findViewById(R.id.im_item_title)
        val size: TextView = itemView.findViewById(R.id.im_item_description)
        val transferIcon: ImageView = itemView.findViewById(R.id.im_item_file_placeholder)
        private val cancelButton: Button = itemView.findViewById(R.id.im_item_cancel_button)
        val errorText: TextView = itemView.findViewById(R.id.im_item_error_text)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.im_item_progress_bar)
        /**
         * These stay null unless a subclass's init finds them. update skips each one that is null.
         */
        var acceptButton: Button? = null
        var declineButton: Button? = null
        var finalImageContainer: CardView? = null
        var finalImage: ImageView? = null

        init {
            selectOverlay = itemView.findViewById(R.id.im_item_select_overlay)
            markOverlay = itemView.findViewById(R.id.im_item_mark_overlay)

            // Every media row tints its cancel button with the brand colour once, at creation.
            cancelButton.setBrandedBackgroundColor()
        }

        /**
         * Rebinds every part of the row, including listeners, because the holder may have shown
         * another transfer before. isInSelectMode is captured when the listeners are created, so
         * taps change behaviour only after the row is bound again.
         */
        fun update(item: MessageListItemData, screenCallback: IInstantMessageListAdapterCallback, isInSelectMode: Boolean) {
            name.text = item.fileName
            size.text = context.getString(R.string.tFileSize, item.fileSize)

            // In select mode a tap toggles selection. Otherwise the file opens only for outgoing
            // transfers or incoming ones already received; other taps do nothing.
            name.setOnClickListener {
                if (isInSelectMode) screenCallback.toggleSelection(item.id)
                else if (item.isOutgoingFT() || item.isIncomingReceived()) screenCallback.openFile(item.filePath)
            }

            // The transfer icon repeats the name's tap rule exactly.
            transferIcon.setOnClickListener {
                if (isInSelectMode) screenCallback.toggleSelection(item.id)
                else if (item.isOutgoingFT() || item.isIncomingReceived()) screenCallback.openFile(item.filePath)
            }

            // The cast to FileUploadMessage and the non-null assertion on upload run at tap time.
            // So showCancelButton being true requires a FileUploadMessage that has an upload.
            with(cancelButton) {
                visibility = if (item.showCancelButton()) {
                    setOnClickListener { screenCallback.cancelFileUpload((item as MessageListItemData.FileUploadMessage).upload!!) }
                    View.VISIBLE
                } else View.GONE
            }

            // Accept and decline share one visibility rule but call different callbacks.
            acceptButton?.let { btn ->
                with(btn) {
                    visibility = if (item.showAcceptDeclineButtons()) {
                        setOnClickListener { screenCallback.acceptIncomingFileClicked(item) }
                        View.VISIBLE
                    } else View.GONE
                }
            }

            declineButton?.let { btn ->
                with(btn) {
                    visibility = if (item.showAcceptDeclineButtons()) {
                        setOnClickListener { screenCallback.rejectFileTransfer(item) }
                        View.VISIBLE
                    } else View.GONE
                }
            }

            // A shown bar takes the percentage only in horizontal mode, and its indeterminate flag
            // is reapplied on every bind. A hidden bar is reset to 0 so that a reused row does not
            // start from an earlier value.
            with(progressBar) {
                val show = item.showProgressBar()
                setVisible(show)
                if (show) {
                    if (item.showHorizontalProgressBar()) progress = item.fileTransferProgress
                    isIndeterminate = item.showIndeterminateProgressBar()
                } else {
                    progress = 0
                }
            }

            // Image rows switch between two states. While the transfer runs, the bubble is shown.
            // Once it finishes, the container with the loaded picture replaces the bubble. If
            // either image view is null, the elvis branch runs and the bubble always shows.
            val transferFinished = item.transferSuccessfullyFinished()
            finalImageContainer?.let { container ->
                finalImage?.let { image ->
                    container.setVisible(transferFinished)
                    if (transferFinished) {
                        image.setOnClickListener {
                            if (isInSelectMode) screenCallback.toggleSelection(item.id)
                            else screenCallback.openFile(item.filePath)
                        }
                        // filePath is asserted non-null, so a finished image transfer needs a
                        // path. The placeholder is dark for outgoing transfers and light for
                        // incoming ones.
                        GlideApp.with(context as Activity)
                                .load(item.filePath!!)
                                .centerCrop()
                                .placeholder(if (item.isOutgoingFT()) R.drawable.ic_image_dark else R.drawable.ic_image_light)
                                .into(image)
                    }
                    bubble.setVisible(!transferFinished)
                }
            } ?: run {
                bubble.visibility = View.VISIBLE
            }

            // The error line is never shown after a successful transfer. Outgoing errors are
            // either a non-clickable missing-file message or a clickable resend prompt. Incoming
            // errors show the item's status text, and any other item gets an empty string.
            errorText.apply {
                val showError = !transferFinished && item.isErrorTextVisible()
                setVisible(showError)
                if (showError) {
                    text = when {
                        item.isOutgoingFT() -> {
                            if (item.isOutgoingFileNotExists()) {
                                isClickable = false
                                context.getString(R.string.tFileDoesNotExist, "")
                            } else {
                                isClickable = true
                                setOnClickListener {
                                    if (!transferFinished) screenCallback.resendMessage(item)
                                }
                                context.getString(R.string.tNotSentErrorMessage)
                            }
                        }
                        item.isIncomingFT() -> {
                            isClickable = false
                            item.getStatusText(context)
                        }
                        else -> ""
                    }
                }
            }
        }

        class OutgoingFile(itemView: View) : Media(itemView)

        /**
         * Adds accept and decline buttons, tinted with the brand colour. Their nullable fields let
         * update skip them if the layout lacks either id.
         */
        class IncomingFile(itemView: View) : Media(itemView) {
            init {
                acceptButton = itemView.findViewById(R.id.im_item_accept_button)
                declineButton = itemView.findViewById(R.id.im_item_decline_button)

                acceptButton?.setBrandedBackgroundColor()
                declineButton?.setBrandedBackgroundColor()
            }
        }

        /**
         * Adds the final image views, so update can show the finished picture in place of the
         * bubble.
         */
        class OutgoingImage(itemView: View) : Media(itemView) {
            init {
                finalImageContainer = itemView.findViewById(R.id.im_item_final_image_container)
                finalImage = itemView.findViewById(R.id.im_item_final_image)
            }

            /**
             * Loads a preview of a local file into the transfer icon, with a dark placeholder
             * meanwhile. The holder's context must be an Activity.
             */
            fun loadImage(filePath: String) {
                GlideApp.with(context as Activity)
                        .load(filePath)
                        .centerCrop()
                        .placeholder(R.drawable.ic_image_dark)
                        .into(transferIcon)
            }

        }

        /**
         * Combines the incoming accept and decline buttons with the final image views.
         */
        class IncomingImage(itemView: View) : Media(itemView) {
            init {
                acceptButton = itemView.findViewById(R.id.im_item_accept_button)
                declineButton = itemView.findViewById(R.id.im_item_decline_button)

                acceptButton?.setBrandedBackgroundColor()
                declineButton?.setBrandedBackgroundColor()

                finalImageContainer = itemView.findViewById(R.id.im_item_final_image_container)
                finalImage = itemView.findViewById(R.id.im_item_final_image)
            }
        }
    }

    /**
     * Invite rows with a title, description and join button. The avatar and error views are
     * nullable and checked before each use. Invites can be selected, but they set no mark overlay,
     * so markMessage does nothing for them.
     */
    sealed class Invite(itemView: View) : IMViewHolder(itemView) {

        protected val title: TextView = itemView.findViewById(R.id.im_item_title)
        val description: TextView = itemView.findViewById(R.id.im_item_description)
        protected val joinButton: Button = itemView.findViewById(R.id.im_item_join_button)
        val avatar: CircleImageView? = itemView.findViewById(R.id.im_item_avatar)
        protected val error: TextView? = itemView.findViewById(R.id.im_item_error_text)

        init {
            joinButton.setBrandedBackgroundColor()
            selectOverlay = itemView.findViewById(R.id.im_item_select_overlay)
        }

        /**
         * The join label is set once in init, since it is the same for every room invite.
         */
        class Room(itemView: View) : Invite(itemView) {

            init {
                joinButton.text = context.getString(R.string.tJoin)
            }

            /**
             * The description wording depends on direction. Both versions take the conversation
             * title from the screen callback and the room name from the item. Join sends the
             * invited room's jid to the callback.
             */
            fun bind(item: MessageListItemData, screenCallback: IInstantMessageListAdapterCallback) {
                title.text = EmoticonUtils.injectEmoticons(
                        context.getString(R.string.tJoinRoomInvitationTitle, item.roomInviteName)
                )
                description.text = if (item.isOutgoing) {
                    context.getString(R.string.tJoinRoomOutgoingInvitationDescription, screenCallback.getConversationTitle(), item.roomInviteName)
                } else {
                    context.getString(R.string.tJoinRoomInvitationDescription, screenCallback.getConversationTitle(), item.roomInviteName)
                }
                joinButton.setOnClickListener { screenCallback.joinRoom(item.roomInviteJid) }
                error?.let { error ->
                    error.setVisible(item.errorFailedToSend)
                    if (item.errorFailedToSend) error.setOnClickListener { screenCallback.resendMessage(item) }
                }
            }
        }

        /**
         * LinkMovementMethod lets the link in the raw message text, shown as the description, be
         * tapped.
         */
        class Conference(itemView: View) : Invite(itemView) {

            init {
                description.movementMethod = LinkMovementMethod.getInstance()
                joinButton.text = context.getString(R.string.tJoinNow)
            }

            /**
             * With a name, the title is the name, a colon and a space, then the localized text,
             * with the final character of the whole string removed. For a name Sam, that gives
             * "Sam: " followed by the string minus its last character. With no name the string is
             * used whole. Uri.parse does not validate, so any raw text becomes a Uri for the
             * collaboration controller.
             */
            fun bind(item: MessageListItemData, displayName: String?, screenCallback: IInstantMessageListAdapterCallback, collabController: CollaborationController) {
                title.text = when {
                    displayName == null -> context.getString(R.string.tJoinMyConference)
                    else -> "$displayName: ${context.getString(R.string.tJoinMyConference)}".dropLast(1)
                }
                description.text = item.rawText
                joinButton.setOnClickListener { collabController.tryToJoinCollabConference(Uri.parse(item.rawText)) }
                error?.let { error ->
                    error.setVisible(item.errorFailedToSend)
                    if (item.errorFailedToSend) error.setOnClickListener { screenCallback.resendMessage(item) }
                }
            }
        }
    }

    /**
     * Locally generated rows: dividers, the unread bar, the group chat header and info lines. None
     * of them sets an overlay, so they cannot be selected or flashed.
     */
    sealed class LocalMessage(itemView: View) : IMViewHolder(itemView) {

        class DateTimeDivider(itemView: View) : LocalMessage(itemView) {
            private val date: TextView = itemView.findViewById(R.id.im_item_date_divider)

            /**
             * Expects only NoMoreMessagesDivider or DateDivider. Any other item is reported
             * through CrashInDebug and leaves the divider text empty.
             */
            fun bind(item: MessageListItemData) {
                val text = when (item) {
                    is MessageListItemData.NoMoreMessagesDivider -> date.context.resources.getString(R.string.tNoMoreMessages)
                    is MessageListItemData.DateDivider -> date.context.resources.getString(R.string.tDateTimeDivider, item.getDateString(), item.getTimeString())
                    else -> {
                        CrashInDebug.with("IMViewHolder", "Unexpected item: $item")
                        ""
                    }
                }
                date.text = text
            }
        }

        class UnreadBar(itemView: View) : LocalMessage(itemView) {
            private val bar: TextView = itemView.findViewById(R.id.im_message_item_message_text)

            /**
             * The plural string is used only for counts above one. For example, 3 gives the
             * multiple form, while 1, 0 or a negative count gives the single form with that number
             * filled in.
             */
            fun bind(item: MessageListItemData.UnreadMessagesBar) {
                bar.text = when {
                    item.numberOfUnreadMessages > 1 -> context.getString(R.string.tMultipleUnreadMessages, item.numberOfUnreadMessages)
                    else -> context.getString(R.string.tSingleUnreadMessages, item.numberOfUnreadMessages)
                }
            }
        }

        class GroupChatHeader(itemView: View) : LocalMessage(itemView) {
            private val text: TextView = itemView.findViewById(R.id.im_item_local_info_text)

            /**
             * The header text never varies, so it is set once at creation and this class has no
             * bind method.
             */
            init {
                text.setText(R.string.tGroupChatHeader)
            }
        }

        class InfoText(itemView: View) : LocalMessage(itemView) {
            private val text: TextView = itemView.findViewById(R.id.im_item_local_info_text)

            /**
             * The raw text goes through ImHelper's local-message formatting before it is
             * displayed.
             */
            fun setText(rawText: String) {
                text.text = ImHelper.formatLocalMessage(context, rawText)
            }
        }
    }

    /**
     * Search result row: shows a message with its sender and time, highlights the search term, and
     * jumps to the message when tapped.
     */
    class FilteredMessage(itemView: View) : IMViewHolder(itemView) {

        private val avatar: CircleImageView = itemView.findViewById(R.id.im_item_avatar)
        private val name: TextView = itemView.findViewById(R.id.im_item_participant_name)
        private val dateTime: TextView = itemView.findViewById(R.id.im_item_message_time)
        private val text: TextView = itemView.findViewById(R.id.im_item_message_text)

        fun setView(
            item: MessageListItemData,
            xmppBuddyNameFormatter: XmppBuddyNameFormatter,
            messageDataProvider: InstantMessageDataProvider,
            screenCallback: IInstantMessageListAdapterCallback,
            colorizer: SearchQueryColorizer,
            filterText: String
        ) {
            // The text is built in order: emoticons are injected, then mentions are styled. The
            // row counts as a chat room only when the data provider's room type equals CHAT_ROOM,
            // and a null room counts as not a chat room.
            text.text = processMentions(
                messageText = EmoticonUtils.injectEmoticons(item.rawText),
                spanForeColor = context.getColor(ConvAdapter.linkColor),
                isChatRoom = messageDataProvider.chatRoom?.type == ChatType.CHAT_ROOM.typeId,
                screenCallback = screenCallback
            )

            dateTime.text = context.getString(R.string.tDateTimeDivider, item.getDateString(), item.getTimeString())
            // Outgoing rows use the first self identity from xmppBuddies. With none, only the name
            // changes, to the localized "me" string.
            if (item.isOutgoing) {
                val buddy = BriaGraph.xmppBuddies.selfInfos.firstOrNull()
                if (buddy != null) {
                    avatar.loadAndShowAvatar(Avatar.of(buddy))
                    name.text = xmppBuddyNameFormatter.formatNameForDisplay(buddy)
                } else {
                    name.text = context.getString(R.string.tMe)
                }
            } else {
                // Incoming rows first show an empty avatar and the address without its domain.
                // Both are upgraded when the XMPP account and a buddy for the sender are found.
                // message and chatRoom are asserted non-null, so incoming search results need
                // both.
                avatar.loadAndShowAvatar(Avatar.None)
                name.text = ImpsUtils.removeDomainFromAddress(item.message!!.remoteAddress)
                BriaGraph
                        .accounts
                        .getAccount(AccountsFilter.USER_AT_DOMAIN(messageDataProvider.chatRoom!!.accountId, EAccountType.Xmpp))
                        ?.let { senderAccount ->
                            BareJid.from(item.message!!.remoteAddress)?.let { senderAddress ->
                                val key = XmppChatParticipantKey(senderAccount.identifier, senderAddress)
                                val buddy = BriaGraph.xmppBuddies.getBuddy(key)
                                if (buddy != null) {
                                    avatar.loadAndShowAvatar(Avatar.of(buddy))
                                    name.text = xmppBuddyNameFormatter.formatNameForDisplay(buddy)
                                }
                            }
                        }
            }
            itemView.setOnClickListener {
                screenCallback.goToMessage(item.id)
            }
            // colorize is called last, once the text view already holds the processed message.
            colorizer.colorize(text, filterText)
        }
    }

    /**
     * Upload row for FileUploadMessage items. It keeps the callback from construction and the last
     * bound item.
     */
    class FileUploadViewHolder(itemView: View, private val screenCallback: IInstantMessageListAdapterCallback) : IMViewHolder(itemView) {
        private val image: ImageView = itemView.findViewById(R.id.im_item_file_placeholder)
        private val title: TextView = itemView.findViewById(R.id.im_item_title)
        private val description: TextView = itemView.findViewById(R.id.im_item_description)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.im_item_progress_bar)
        private val button: Button = itemView.findViewById(R.id.im_item_cancel_button)
        private val errorText: TextView = itemView.findViewById(R.id.im_item_error_text)
        /**
         * Assigned in bind. The error listener set in init reads it at tap time, so it resends
         * whichever item is bound at that moment.
         */
        private lateinit var item: MessageListItemData.FileUploadMessage

        init {
            selectOverlay = itemView.findViewById(R.id.im_item_select_overlay)
            markOverlay = itemView.findViewById(R.id.im_item_mark_overlay)
            title.movementMethod = LinkMovementMethod.getInstance()
            // One listener for the holder's whole life. It resends the item bound at the time of
            // the tap.
            errorText.onClick { screenCallback.resendMessage(item) }
        }

        /**
         * First hides the progress bar, button and error, then shows what the status and upload
         * stage call for. conversationMessage is asserted non-null.
         */
        fun bind(item: MessageListItemData.FileUploadMessage) {
            this.item = item
            val filePath = item.conversationMessage!!.filePath
            // Takes the text after the last dot: "a/b/photo.jpg" gives "jpg". A path with no dot
            // yields the whole path, and that string is then used to pick the icon.
            val extension: String? = filePath.split(".").lastOrNull()
            val imFileIconRes: Int = getIconByFileType(extension.orEmpty())
            // Glide tries to decode the file itself. If that fails, as for non-image files, the
            // extension's icon is shown instead.
            image.getGlideSafe().load(filePath)
                    .error(imFileIconRes)
                    .into(image)
            // The name and size reads are each guarded. A failure is logged, and then the title
            // falls back to the full path or the size description is hidden.
            try {
                title.text = File(filePath).name
            } catch (e: Exception) {
                Log.e("IMViewHolder", "", e)
                title.text = filePath
            }

            try {
                description.setVisible(true)
                val size = FileTransferUtils.readableFileSize(FileInfo.FilePath(filePath).size)
                description.text = context.getString(R.string.tFileSize, size)
            } catch (e: Exception) {
                Log.e("IMViewHolder", "", e)
                description.setVisible(false)
            }

            progressBar.setVisible(false)
            button.setVisible(false)
            errorText.setVisible(false)

            // With status 20, the bar shows while the upload waits in the queue or runs. Only
            // InProgress carries a percent, so a queued upload shows 0.
            if (item.status == 20) {
                val inProgress = item.upload?.stage as? FileUpload.Upload.Stage.WaitingInQueue ?: item.upload?.stage as? FileUpload.Upload.Stage.InProgress
                progressBar.setVisible(inProgress != null)
                progressBar.progress = (inProgress as? FileUpload.Upload.Stage.InProgress)?.percent ?: 0
                button.setVisible(false)
                // Cancel appears exactly when the bar is visible. Tapping it hides the button at
                // once, without waiting for the next bind.
                if (progressBar.isVisible) {
                    button.setVisible(true)
                    button.text = context.getString(R.string.tCancel)
                    button.onClick {
                        screenCallback.cancelFileUpload(item.upload!!)
                        button.setVisible(false)
                    }
                }

                // A missing upload or a FailedToSend stage counts as failure. Retry is offered
                // only when uploadEnabled is set, but the error line shows either way.
                if (item.upload == null || item.upload?.stage is FileUpload.Upload.Stage.FailedToSend) {
                    if (item.uploadEnabled) {
                        button.setVisible(true)
                        button.text = context.getString(R.string.tRetryTransfer)
                        button.onClick {
                            screenCallback.retryFileUpload(item)
                            button.setVisible(false)
                        }
                    }
                    errorText.setVisible(true)
                    // Without a FailedToSend stage the plain message is used; otherwise the
                    // message with a reason. Both get filePath and the reason, which is null in
                    // the first case, through String.format.
                    errorText.text =
                        (if (item.upload?.stage as? FileUpload.Upload.Stage.FailedToSend == null) errorText.resources.getString(R.string.tFailedToSend)
                        else errorText.resources.getString(R.string.tFailedToSend1Reason2))
                            .format(item.filePath, (item.upload?.stage as? FileUpload.Upload.Stage.FailedToSend)?.reason)
                } else {
                    errorText.setVisible(false)
                }
            } else if (item.errorFailedToSend) {
                errorText.setVisible(true)
            } else if (item.status == 1) {
                button.setVisible(true)
                button.text = context.getString(R.string.tDownload)
                button.onClick {
                    screenCallback.download(item)
                }
            } else if (item.status == 2) {
                button.setVisible(true)
                button.text = context.getString(R.string.tDownload)
                button.onClick {
                    screenCallback.download(item)
                }
                errorText.setVisible(false)
            }
        }
    }
}
