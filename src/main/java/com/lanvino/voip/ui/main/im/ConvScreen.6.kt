package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.rx.Optional
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.ColorTextContrasted
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsAdapter
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsTokenizer
import com.lanvino.voip.ui.main.im.compoundviews.ComposeMessageView
import com.lanvino.voip.ui.main.im.compoundviews.TypingIndicator
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.misc.EPhoneActivityList

@Menu(R.menu.chat_menu)
@Layout(R.layout.conversation_screen)
open class ConvScreen<Presenter : ConvPresenter> : AbstractScreen<Presenter>(), View.OnKeyListener, ComposeMessageView.ActionsController {

    private lateinit var adapter: ConvAdapter
    private lateinit var chatRoomMentionsAdapter : ChatRoomMentionsAdapter

    private var menuItemClickEnabled = true

    @InjectView(R.id.conversation_screen_compose_container)
    protected lateinit var composeView: ComposeMessageView

    @InjectView(R.id.conversation_screen_search_view)
    protected lateinit var mSearchView: CustomSearchView

    @InjectView(R.id.conversation_screen_tvContactName)
    @ColorTextContrasted(ESetting.ColorNavBar)
    internal lateinit var mTitleView: TextView

    @InjectView(R.id.conversation_screen_subtitle)
    @ColorTextContrasted(ESetting.ColorNavBar)
    private lateinit var subtitle: TextView

    @InjectView(R.id.conversation_screen_presence_or_conversation_type_icon)
    private lateinit var presenceOrConversationTypeIcon: ImageView

    @InjectView(R.id.conversation_screen_llTypingContainer)
    private lateinit var typingContainer: TypingIndicator

    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // Call-related, conference, delete and leave items are dropped whenever this screen is
        // shown inside the call screen, even if the presenter allows them; the contact and buddy
        // items depend only on the presenter.
        if (!presenter.canAddMoreParticipants() || isInsideCallScreen())
            menu.removeItem(R.id.mi_chat_add_more)
        if (!presenter.canCall() || isInsideCallScreen())
            menu.removeItem(R.id.mi_chat_call)
        if (!presenter.startConferenceMenuItemVisible || isInsideCallScreen())
            menu.removeItem(R.id.mi_chat_start_conf)
        if (!presenter.inviteToCurrentConferenceMenuItemVisible || isInsideCallScreen())
            menu.removeItem(R.id.mi_invite_to_conf)
        if (!presenter.isDeleteConversationMenuItemVisible || isInsideCallScreen())
            menu.removeItem(R.id.mi_chat_delete)
        if (!presenter.isDeleteChatRoomMenuItemVisible || isInsideCallScreen())
            menu.removeItem(R.id.mi_chat_delete_room)
        if (!presenter.isLeaveRoomMenuItemVisible || isInsideCallScreen())
            menu.removeItem(R.id.mi_chat_leave_room)
        if (!presenter.canSaveBuddy())
            menu.removeItem(R.id.mi_chat_add_buddy)
        if (!presenter.canSaveContact())
            menu.removeItem(R.id.mi_chat_add_contact)
        if (!presenter.canViewContact())
            menu.removeItem(R.id.mi_chat_view_buddy)
        if (!presenter.canAddToExisting())
            menu.removeItem(R.id.mi_chat_add_to_existing)
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        if (menuItemClickEnabled) {
            // Ignore further menu clicks for a short while
            menuItemClickEnabled = false
            // The flag is reset 500 ms later, so a double tap within that window falls through to
            // super without running the action a second time.
            post({
                menuItemClickEnabled = true
            }, 500)

            when (menuItem.itemId) {
                R.id.mi_chat_delete, R.id.mi_chat_delete_room -> {
                    showDialog(13631492)
                    return true
                }
                R.id.mi_chat_leave_room -> {
                    presenter.handleDeleteConversation()
                    return true
                }
                R.id.mi_chat_add_buddy -> {
                    startAddMemberFlow()
                    return true
                }
                R.id.mi_chat_add_contact -> {
                    // If permission is not yet granted, the request is made and the save is
                    // skipped for this click; the item still counts as handled.
                    if(this.checkOrRequestContactsPermission(136)) {
                        presenter.handleSaveContact()
                    }
                    return true
                }
                R.id.mi_chat_view_buddy -> {
                    viewContact()
                    return true
                }
                R.id.mi_chat_add_to_existing -> {
                    if (this.checkOrRequestContactsPermission(134)) {
                        showScreenForResult(EMainScreenList.CONTACT_PICKER, null)
                    }
                    return true
                }
                R.id.mi_chat_call ->{
                    presenter.call()
                    return true
                }
                R.id.mi_chat_start_conf ->{
                    presenter.startHostWithParticipantInvite()
                    return true
                }
                R.id.mi_invite_to_conf ->{
                    presenter.inviteParticipantToJoinConf()
                    return true
                }
                R.id.mi_chat_add_more -> {
                    // The draft is stored first because the picker opens over this screen and
                    // onStop may run before a result comes back.
                    saveComposedText()
                    var bundle = Bundle()
                    // Current participants go to the picker under "present".
                    bundle.putStringArrayList("present", presenter.participantList)
                    bundle.putSerializable("BUDDY_TYPE", XmppBuddy::class.java)
                    showScreenForResult(EMainScreenList.BUDDY_PICKER, bundle)
                    return true
                }

                R.id.mi_chat_room_members -> {
                    val bundle = Bundle(1)
                    // Throws if there is no chat room; this item is expected only for room
                    // conversations.
                    bundle.putLong("KEY_CHAT_ROOM_ID", presenter.chatRoom?.id!!)
                    coordinator.flow().withBundle(bundle).goTo(EMainScreenList.CHAT_ROOM_MEMBERS_SCREEN_PARENT_CONV_SCREEN)
                    return true
                }

                R.id.mi_chat_room_configuration -> {
                    openChatRoomSettings()
                    return true
                }

                R.id.mi_chat_search ->{
                    mSearchView.open(true)
                }
            }
        }
        // Reached when clicks are disabled, when no branch above returned, and after the search
        // branch, which opens the search view but still lets super see the item.
        return super.onMenuItemClick(menuItem)
    }

    fun startAddMemberFlow(){
        // Contacts permission is checked only for SIP conversations; other types save the buddy
        // directly.
        if (presenter.type != ChatType.SIP ||
                checkOrRequestContactsPermission(117)) {
            presenter.handleSaveBuddy()
        }
    }

    internal fun viewContact() {
        var bundle = presenter.participantBundle
        // A missing bundle crashes debug builds so the bad state is noticed, and is otherwise
        // ignored.
        if (bundle == null){
            CrashInDebug.with(TAG, "Clicked on 'view buddy' item, but no participant bundle available. Conversation data: ${presenter.imConversationData}, ${presenter.chatRoom}")
        }else{
            Orion.get().showActivity(activity, EPhoneActivityList.MAIN, "INTENT_ACTION_SHOW_CONTACT", bundle, false)
        }
    }

    internal fun openChatRoomSettings() {
        // Settings open only while the room is active; otherwise the user gets a toast and nothing
        // else happens.
        if (presenter.isActiveRoom) {
            val optionsBundle = Bundle(2)
            // Same non-null assumption as the members item: an active room must have a chat room.
            optionsBundle.putLong("CHAT_ROOM", presenter.chatRoom?.id!!)
            coordinator.flow(optionsBundle).goTo(EMainScreenList.CHAT_ROOM_DETAILS_SCREEN)
        } else {
            toastLong(getString(R.string.tChatRoomServiceNotReady))
        }
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle) : ScreenHolderDialog {
        var dialog: ScreenHolderDialog
        when{
            whichScreen == EMainScreenList.CHOOSE_NUMBER_OF_BUDDY -> {
                dialog = ScreenHolderDialog.builder(activity).screen(EMainScreenList.CHOOSE_NUMBER_OF_BUDDY).style(0)
                        .showTitle(false).bundle(data).build()
            }

            // The three picker screens share one dialog setup, whose style depends on tablet mode.
            whichScreen == EMainScreenList.BUDDY_PICKER || whichScreen == EMainScreenList.CONTACT_PICKER
                || whichScreen == EMainScreenList.SMS_PICKER -> {
                if (isInTabletMode) {
                    // On tablets the picker takes the toolbar color as its background
                    val decodeColor = Coloring.decodeColor(presenter.toolbarColor)
                    dialog = ScreenHolderDialog.builder(activity).screen(whichScreen).style(9)
                            .backgroundColor(decodeColor).bundle(data).build()
                } else {
                    dialog = ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).bundle(data).build()
                }
            }
            whichScreen == EMainScreenList.GALLERY -> {
                dialog = ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).bundle(data).build()
            }
            whichScreen == EMainScreenList.FILE_PICKER -> {
                dialog = ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).bundle(data).build()
            }
            else -> {
                dialog = super.createDialogForResult(whichScreen, data)
            }
        }
        return dialog
    }

    override fun onStop(finishing: Boolean) {
        // Typing stops and updates are unsubscribed before state is saved, so no late typing event
        // or update lands on a screen that is going away.
        super.onStop(finishing)
        presenter.sendTypingNotification(false)
        presenter.unsubscribe()
        // The draft is stored again here so text survives leaving the screen by any path, not just
        // through the add-more item.
        saveComposedText()
        dismissDialog(13631490)
        composeView.setTextWatcher(null)
        // The search view is closed and its handler dropped only when finishing; a plain stop
        // keeps search open for when the user returns.
        if (finishing) {
            mSearchView.close()
            mSearchView.setEventHandler(null)
        }
        // Compose and typing states are saved under fixed keys on every stop, whether finishing or
        // not.
        save("com.lanvino.voip.ui.main.im.compoundviews.ComposeMessageView.STATE", composeView.saveInstanceState())
        save("com.lanvino.voip.ui.main.im.compoundviews.TypingIndicator.STATE", typingContainer.saveInstanceState())
    }

    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)
        // Also sent on pause, so the other side does not see a typing indicator while the screen
        // is in the background.
        presenter.sendTypingNotification(false)
        hideKeyboard()
    }

    protected fun saveComposedText() {
        // A disabled compose field is skipped so its contents do not overwrite the stored unsent
        // message.
        if (composeView.compose.isEnabled) {
            presenter.lastUnsentMessage = composeView.getCompose().text
        }
    }

    private fun setupActionBar(){
        presenter.title.also { mTitleView.text = it }
        // The icon shows only when the presenter has one, and is hidden otherwise.
        presenter.presenceIcon?.also {
            presenceOrConversationTypeIcon.setImageResource(it)
            presenceOrConversationTypeIcon.setVisible(true)
        } ?: presenceOrConversationTypeIcon.setVisible(false)

        // A blank subtitle is still assigned but hidden, which keeps any stale text off the
        // toolbar.
        presenter.subtitleText.let { subtitle.text = it;subtitle.setVisible(it.isNotBlank())}
    }

    private fun updateScreen(){
        mTitleView.text = presenter.title
        adapter.accountId = presenter.accountUserAtDomain
        setupActionBar()
        updateComposeTextView(canSendMessage(true))

        // Mention suggestions are on only for chat rooms; a threshold of 1 makes them appear after
        // a single typed character.
        if(presenter.isChatRoom){
            chatRoomMentionsAdapter.chatRoom = Optional.fromNullable(presenter.chatRoom)
            composeView.getCompose().setAdapter(chatRoomMentionsAdapter)
            composeView.getCompose().setThreshold(1)
            composeView.getCompose().setTokenizer(ChatRoomMentionsTokenizer())
        }
        else{
            // Any mentions adapter from an earlier room is cleared when switching to a non-room
            // conversation.
            composeView.getCompose().setAdapter(null)
        }

        invalidateMenu()
        updateSwipeRefresh()

        if (presenter.remoteSyncEnabled()) fetchSyncedMsgsStart()

        // Copy and paste are blocked in the compose field when device management restricts them.
        if (MdmUtils.isCopyPasteRestricted(activity)) {
            MdmUtils.blockCopyPasteOnEditText(composeView.getCompose())
        }

        composeView.invalidateActions()

        // Search is closed when there is no chat room.
        if(presenter.chatRoom == null){
            mSearchView.close()
        }
    }

    companion object {
        private const val TAG = "ConvScreen"
    }
}
