/*
 * Shows and edits a chat room's notification level through a mute switch, a popup offering ALL or
 * MENTIONS, and a save menu item. onStart subscribes to the presenter and hands it the room id
 * from the bundle. The presenter answers with UPDATE_SCREEN, which redraws the widgets from
 * activeLevel, and after a save with GO_UP, which navigates back. User input only goes to
 * presenter setters, and the widgets are set only in updateScreen.
 */
package com.lanvino.voip.ui.main.im.chatroom.notifications

import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu

import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel.ALL
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel.MENTIONS
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel.MUTE
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.chatroom.notifications.ChatRoomNotificationsSettingsPresenter.Events.GO_UP
import com.lanvino.voip.ui.main.im.chatroom.notifications.ChatRoomNotificationsSettingsPresenter.Events.UPDATE_SCREEN

@Layout(R.layout.chat_room_notification_settings)
@Menu(R.menu.edit_menu)
class ChatRoomNotificationsSettingsScreen<Presenter : ChatRoomNotificationsSettingsPresenter> : AbstractScreen<Presenter>() {
    @InjectView(R.id.chat_room_notification_setting_level_label)
    private lateinit var levelLabel: TextView

    @InjectView(R.id.chat_room_notification_setting_level_value)
    private lateinit var levelValue: TextView

    @Clickable
    @InjectView(R.id.chat_room_notification_setting_level_container)
    private lateinit var levelContainer: FrameLayout

    @InjectView(R.id.chat_room_notification_settings_mute)
    private lateinit var muteSwitch: Switch

    override fun getPresenterClass() = ChatRoomNotificationsSettingsPresenter::class.java as Class<Presenter>


    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // Subscribing comes before setChatId so the UPDATE_SCREEN fired when the room loads
        // reaches this screen. Without a room id, the screen is drawn once from the presenter's
        // current level.
        presenter.subscribe(this)

        if (bundle != null && bundle.containsKey(KEY_CHAT_ROOM_ID)) {
            val chatRoomId = bundle.getLong(KEY_CHAT_ROOM_ID)
            presenter.setChatId(chatRoomId)
        } else {
            updateScreen()
        }
    }

    override fun onStop(finishing: Boolean) {
        // Unsubscribing before super.onStop stops presenter events from arriving after this screen
        // stops.
        presenter.unsubscribe()
        super.onStop(finishing)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.chat_room_notification_setting_level_container -> showLevels(levelLabel)
        }
        super.onClick(v)
    }

    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // Only mi_edit_save is handled in onMenuItemClick, so the discard item is taken off the
        // edit menu.
        menu.removeItem(R.id.mi_edit_discard)
    }

    private fun showLevels(anchor: View) {
        PopupMenu(activity, anchor, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            inflate(R.menu.chat_room_notifications_level)

            // Picking an item assigns presenter.activeLevel, whose setter fires UPDATE_SCREEN, so
            // the label refreshes through onPresenterEvent. MUTE is not offered here and comes
            // only from the switch.
            onMenuItemClickWithCatch {
                when (it.itemId) {
                    R.id.chat_room_notifications_all -> presenter.activeLevel = ALL
                    R.id.chat_room_notifications_mentions -> presenter.activeLevel = MENTIONS
                }
            }

            showPopupMenu(this)
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem) = when (menuItem.itemId) {
        // let { true } marks the click as handled right away. Leaving the screen waits for the
        // presenter's GO_UP event.
        R.id.mi_edit_save -> presenter.actionSave().let { true }
        else -> super.onMenuItemClick(menuItem)
    }

    override fun onPresenterEvent(iPresenterEvent: PresenterEvent) {
        // The cast assumes every event this presenter sends is one of its own Events.
        val event = iPresenterEvent.type as ChatRoomNotificationsSettingsPresenter.Events
        Log.d(TAG, "OnPresenterEvent ${event.name}")
        when (event) {
            UPDATE_SCREEN -> updateScreen()
            // The room id goes back under the "CHAT_ROOM" key. It is -1 if no room was loaded.
            GO_UP -> getCoordinator().flow(Bundle(1).also {
                it.putLong("CHAT_ROOM", presenter.id)
            }).goBack()
        }
    }

    private fun updateScreen() {
        // The listener is cleared so that setting isChecked below does not call setMute and start
        // another update.
        muteSwitch.setOnCheckedChangeListener(null)
        when (presenter.activeLevel) {
            ALL -> {
                muteSwitch.isChecked = false
                levelValue.text = getString(R.string.tAllNewMessages)
                levelValue.visibility = View.VISIBLE
                levelLabel.visibility = View.VISIBLE
            }
            MENTIONS -> {
                muteSwitch.isChecked = false
                levelValue.text = getString(R.string.tMentions)
                levelValue.visibility = View.VISIBLE
                levelLabel.visibility = View.VISIBLE
            }
            // When muted, the level rows are hidden. The presenter still holds previousLevel for
            // unmuting.
            MUTE -> {
                muteSwitch.isChecked = true
                levelValue.visibility = View.GONE
                levelLabel.visibility = View.GONE
            }
        }

        muteSwitch.setOnCheckedChangeListener { _, isChecked ->
            presenter.setMute(isChecked)
        }
    }

    override fun getTitle(): String = getString(R.string.tNotifications)

    companion object {
        private const val TAG = "ChatRoomNotificationsSettingsScreen"
        // This is the bundle key onStart reads to find the room to edit.
        const val KEY_CHAT_ROOM_ID = "KEY_CHAT_ROOM_ID"
    }
}
