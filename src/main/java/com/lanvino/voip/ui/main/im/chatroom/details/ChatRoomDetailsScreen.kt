/*
 * Shows a chat room's settings and routes the user's actions on them. The screen reads every value
 * from ChatRoomDetailsPresenter, subscribes to it in onStart and unsubscribes in onStop, and
 * redraws through updateScreen whenever the presenter sends UPDATE_SCREEN. The room id is saved
 * under "CHAT_ROOM" and read back in onCreate and onStart. The member picker opens as a dialog for
 * result, and its Result comes back through onNewMessageObject, which passes the chosen buddies to
 * inviteMembers.
 */
package com.lanvino.voip.ui.main.im.chatroom.details

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.chatroom.details.ChatRoomDetailsPresenter.Events
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerScreen

@Layout(R.layout.room_details_screen)
class ChatRoomDetailsScreen : AbstractScreen<ChatRoomDetailsPresenter>() {
    companion object {
        private const val TAG = "ChatRoomConfScreen"
        /**
         * Dialog id that onClick passes to showDialog and that createDialog matches to build the
         * delete confirmation.
         */
        private const val DELETE_DIALOG = 17
    }

    /**
     * Only the ids of the overlays and the edit button have branches in onClick; clicks on
     * addIcon, addText, leaveIcon and leaveText reach only super.onClick.
     */
    @Clickable
    @InjectView(R.id.room_details_add_members_overlay)
    private lateinit var add: ImageView

    @Clickable
    @InjectView(R.id.room_details_add_members_icon)
    private lateinit var addIcon: ImageView

    @Clickable
    @InjectView(R.id.room_details_add_members_text)
    private lateinit var addText: TextView

    @InjectView(R.id.room_details_room_creation_info)
    private lateinit var creationInfo: TextView
    @InjectView(R.id.room_details_room_description_value)
    private lateinit var description: TextView

    @Clickable
    @InjectView(R.id.room_details_edit)
    private lateinit var edit: Button

    @Clickable
    @InjectView(R.id.room_details_leave_room_overlay)
    private lateinit var leave: ImageView

    @Clickable
    @InjectView(R.id.room_details_leave_room_icon)
    private lateinit var leaveIcon: ImageView

    @Clickable
    @InjectView(R.id.room_details_leave_room_text)
    private lateinit var leaveText: TextView

    @Clickable
    @InjectView(R.id.room_details_members_overlay)
    private lateinit var members: ImageView

    @InjectView(R.id.room_details_room_name)
    private lateinit var name: TextView

    @Clickable
    @InjectView(R.id.room_details_notifications_overlay)
    private lateinit var notifications: ImageView

    @InjectView(R.id.room_details_notifications_value)
    private lateinit var notificationsValue: TextView
    @InjectView(R.id.room_details_room_owner_info)
    private lateinit var owner: TextView
    @InjectView(R.id.room_details_room_topic_value)
    private lateinit var topic: TextView

    /**
     * On a restore where the saved id is missing (read as -1) and the presenter holds no room,
     * there is nothing to show. The screen goes up through post instead of calling goUp inside
     * onCreate.
     */
    override fun onCreate(restore: Bundle?) {
        super.onCreate(restore)
        //We can finish in finishing case and not restore chat room if we come here after 'UI reset'
        //no need to check for null, just to finish the screen
        if (restore != null && restore.getLong("CHAT_ROOM", -1L) == -1L && presenter.chatRoom == null) {
            post {
                coordinator.flow().goUp()
            }
        }
    }

    override fun onStart(restore: Bundle?) {
        super.onStart(restore)
        // The screen subscribes before the first draw so that presenter events are not missed.
        // setChatId runs after updateScreen, so the first draw uses whatever the presenter already
        // held. If the bundle lacks the key, setChatId receives -1; if restore is null, setChatId
        // is not called.
        presenter.subscribe(this)
        updateScreen()
        restore?.getLong("CHAT_ROOM", -1L)?.let {
            presenter.setChatId(it)
        }
    }

    override fun onSaveState(stateBundle: Bundle) {
        // This is the key that both onCreate and onStart read back.
        stateBundle.putLong("CHAT_ROOM", presenter.id)
        super.onSaveState(stateBundle)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // This pairs with the subscribe in onStart, so no events reach a stopped screen.
        presenter.unsubscribe()
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        // The presenter is released only when the screen is finishing; a non-finishing destroy
        // keeps it.
        if (finishing) {
            destroyPresenter()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.room_details_add_members_overlay -> {
                val bundle = Bundle()
                // putStringArrayList needs an ArrayList, so the active members are copied into
                // one. The picker receives the room's current members.
                bundle.putStringArrayList("CHAT_ROOM_MEMBERS", ArrayList(presenter.getActiveMembers()))
                showScreenForResult(EMainScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN, bundle)
            }
            R.id.room_details_edit -> {
                val bundle = Bundle()
                // With no loaded room, 0 is sent as the id. The members branch below uses
                // presenter.id instead.
                bundle.putLong("KEY_CHAT_ROOM_ID", presenter.chatRoom?.id ?: 0L)
                coordinator.flow(bundle).goTo(EMainScreenList.CHAT_ROOM_EDIT_SCREEN)
            }
            R.id.room_details_leave_room_overlay -> {
                // A non-owner leaves at once. An owner must first confirm in DELETE_DIALOG, whose
                // Yes button also calls leaveRoom.
                if (!presenter.isUserOwner) {
                    presenter.leaveRoom()
                } else {
                    showDialog(DELETE_DIALOG)
                }
            }
            R.id.room_details_members_overlay -> {
                val bundle = Bundle(1)
                bundle.putLong("KEY_CHAT_ROOM_ID", presenter.id)
                coordinator.flow().withBundle(bundle).goTo(EMainScreenList.CHAT_ROOM_MEMBERS_SCREEN_PARENT_CHAT_ROOM_DETAILS)
            }
            R.id.room_details_notifications_overlay -> {
                val bundle = Bundle()
                bundle.putLong("KEY_CHAT_ROOM_ID", presenter.chatRoom?.id ?: 0L)
                coordinator.flow(bundle).goTo(EMainScreenList.CHAT_ROOM_NOTIFICATION_SETTINGS_SCREEN)
            }
        }
        // Runs after every branch and for ids that no branch matches.
        super.onClick(v)
    }

    override fun createDialog(dialogId: Int, data: Bundle?): Dialog? {
        return when (dialogId) {
            DELETE_DIALOG -> {
                // The dialog cannot be dismissed by back or an outside touch; No just closes it.
                return AlertDialog.Builder(activity)
                        .setMessage(R.string.tChatRoomAreYouSureYouWantToDeleteThisRoom)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.tYes)) { dialog, which -> presenter.leaveRoom() }
                        .setNegativeButton(getString(R.string.tNo)) { _, _ -> }
                        .create()
            }
            else -> {
                super.createDialog(dialogId, data)
            }
        }
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
        when(whichScreen) {
            EMainScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN -> {
                // On a phone the picker opens as a styled dialog. On a tablet it is a popup
                // anchored below addText, with its arrow and background in the presenter's toolbar
                // color.
                return if (!isInTabletMode()) {
                    ScreenHolderDialog.builder(activity)
                            .screen(whichScreen)
                            .style(4)
                            .bundle(data).build()
                } else {
                    val color = Coloring.decodeColor(presenter.toolbarColor)
                    ScreenHolderDialog.builder(activity)
                            .screen(whichScreen)
                            .anchorView(addText)
                            .gravity(Gravity.BOTTOM)
                            .arrowColor(color)
                            .backgroundColor(color)
                            .bundle(data).build()
                }
            }
            else -> {
            }
        }
        // Every other screen, and any case not returned above, gets the default dialog.
        return super.createDialogForResult(whichScreen, data)
    }

    override fun onNewMessageObject(message: Any, sender: IScreenEnum) {
        when (sender) {
            EMainScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN -> {
                // The cast throws if this sender ever delivers another type.
                message as ChatRoomMembersPickerScreen.Result
                presenter.inviteMembers(message.buddies)
            }
            else -> super.onNewMessageObject(message, sender)
        }
    }

    override fun getPresenterClass(): Class<ChatRoomDetailsPresenter> = ChatRoomDetailsPresenter::class.java

    override fun onPresenterEvent(event: PresenterEvent) {
        // Every event type is assumed to be an Events value; any other type makes the cast throw.
        val events = event.type as Events
        Log.d(TAG, "OnPresenterEvent "+events.name)
        when(events) {
            Events.UPDATE_SCREEN -> updateScreen()
            Events.GO_UP -> {
                // GO_UP carries the bundle for the parent screen as its data.
                coordinator.flow(event.data as Bundle).goUp()
            }
            // SHOW_INFO carries the text to toast as its data.
            Events.SHOW_INFO -> toastLong(event.data as String)
            else -> {
            }
        }
    }

    override fun onUpNavigationClicked(v: View) {
        // The presenter is cleaned up before the default up navigation runs.
        presenter.cleanup()
        super.onUpNavigationClicked(v)
    }

    private fun updateScreen() {
        name.text = presenter.name
        description.text = presenter.description
        topic.text = presenter.topic
        creationInfo.text = presenter.creationInfo
        owner.text = presenter.owner
        // An owner sees "delete" and a member sees "leave"; onClick maps the same ownership test
        // to either a dialog or an immediate leave.
        leaveText.text = getString(if (presenter.isUserOwner) R.string.tDeleteChatRoom else R.string.tLeaveChatRoom)
        notificationsValue.text = presenter.getNotificationValue()

        // Public room: invite text shown. Private room with the owner: add text shown. Private
        // room with a non-owner: the icon and text are hidden, though the add overlay keeps its
        // visibility.
        if (!presenter.isPublic()  && !presenter.isUserOwner) {
            addIcon.visibility = View.GONE
            addText.visibility = View.GONE
        } else {
            addIcon.visibility = View.VISIBLE
            addText.visibility = View.VISIBLE
            addText.text = getString(if (presenter.isPublic()) R.string.tInviteMembers else R.string.tAddMembers)
        }


        // Once the user has left the room, all three leave controls are hidden.
        if (presenter.isLeft) {
            leave.visibility = View.GONE
            leaveText.visibility = View.GONE
            leaveIcon.visibility = View.GONE
        } else {
            leave.visibility = View.VISIBLE
            leaveText.visibility = View.VISIBLE
            leaveIcon.visibility = View.VISIBLE
        }
    }

    override fun getTitle(): String {
        return activity.getString(R.string.tRoomSettings)
    }
}
