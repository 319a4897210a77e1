/*
 * Lets the user edit a chat room's name, description and topic, with the presenter holding the
 * data and deciding what happens on save and exit. Each keystroke goes through a text watcher to
 * the matching presenter update method. The presenter answers with events, such as refresh, saved,
 * dismissed or show the discard dialog, and with per-field error streams shown on the input
 * containers. Watchers are detached while the screen writes presenter text into the fields, so
 * those writes are not sent back as user edits.
 */
package com.lanvino.voip.ui.main.im.chatroom.edit

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo

@Layout(R.layout.chat_room_edit_screen)
@Menu(R.menu.edit_menu)
class ChatRoomEditScreen<Presenter : ChatRoomEditPresenter> : AbstractScreen<Presenter>() {

    companion object {
        private const val TAG = "ChatRoomEditScreen"
        const val KEY_CHAT_ROOM_ID = "KEY_CHAT_ROOM_ID"

        /**
         * Dialog id passed to showDialog and matched again in createDialog.
         */
        private const val DISCARD_CHANGES_DIALOG = 2
    }

    @InjectView(R.id.chat_room_edit_name)
    private lateinit var name: EditText

    @InjectView(R.id.chat_room_edit_description)
    private lateinit var description: EditText

    @InjectView(R.id.chat_room_edit_topic)
    private lateinit var topic: EditText


    @InjectView(R.id.chat_room_edit_name_container)
    private lateinit var nameContainer: TextInputLayout

    @InjectView(R.id.chat_room_edit_description_container)
    private lateinit var descriptionContainer: TextInputLayout

    @InjectView(R.id.chat_room_edit_topic_container)
    private lateinit var topicContainer: TextInputLayout

    /**
     * Each watcher is created once and kept in a field, so removeWatchers can detach the same
     * instance that addWatchers attached.
     */
    private val nameWatcher = getSimpleTextWatcher(this::updateName)
    private val descriptionWatcher = getSimpleTextWatcher(this::updateDescription)
    private val topicWatcher = getSimpleTextWatcher(this::updateTopic)

    /**
     * The fields are filled before subscribing to the presenter. The chat room id is passed on
     * only when the bundle holds a real id; -1 is the marker for a missing one.
     */
    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        updateScreen()
        presenter.subscribe(this)
        bundle?.let {
            val id = bundle.getLong(KEY_CHAT_ROOM_ID, -1)
            if (id != -1L) {
                presenter.setChatID(id)
            }
        }
        nameContainer.startObservingErrors(presenter.nameErrorObservable)
        topicContainer.startObservingErrors(presenter.topicErrorObservable)
        descriptionContainer.startObservingErrors(presenter.descriptionErrorObservable)
    }

    /**
     * Error text from the stream is set on this container on the main thread. Stream failures are
     * only logged, and the subscription is added to mStartStopDisposables.
     */
    private fun TextInputLayout.startObservingErrors(observable: Observable<String>) {
        observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ error = it }, { Log.ex(it) })
                .addTo(mStartStopDisposables)
    }

    /**
     * Unsubscribes from the presenter before the base class finishes stopping.
     */
    override fun onStop(finishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(finishing)
    }


    /**
     * Save is delegated to the presenter, which reports the outcome through events. The base class
     * still gets the click and its result is returned.
     */
    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        when (menuItem?.itemId) {
            R.id.mi_edit_save -> {
                presenter.handleSave()
            }
        }
        return super.onMenuItemClick(menuItem)
    }


    /**
     * The discard item is removed on every menu update, so only the save action remains.
     */
    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        menu.removeItem(R.id.mi_edit_discard)
        super.updateMenuItems(menu, updateKey)
    }

    private fun removeWatchers() {
        Log.d(TAG, "removeWatchers")
        name.removeTextChangedListener(nameWatcher)
        description.removeTextChangedListener(descriptionWatcher)
        topic.removeTextChangedListener(topicWatcher)
    }

    private fun addWatchers() {
        Log.d(TAG, "addWatcher")
        name.addTextChangedListener(nameWatcher)
        description.addTextChangedListener(descriptionWatcher)
        topic.addTextChangedListener(topicWatcher)
    }

    /**
     * Only onTextChanged forwards text, passing the whole current field content rather than just
     * the changed range.
     */
    private fun getSimpleTextWatcher(function: (String) -> Unit): TextWatcher {
        return object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                function(s.toString())
            }

        }
    }

    private fun updateName(name: String) {
        presenter.updateName(name)
    }

    private fun updateDescription(desc: String) {
        presenter.updateDescription(desc)
    }

    private fun updateTopic(topic: String) {
        presenter.updateTopic(topic)
    }


    /**
     * The event type is cast to this presenter's Events. CHAT_ROOM_SAVED and DISMISSED lead to the
     * same dismissal with the event's data. TOAST expects its data to be a String, and a
     * duplicated name puts its message on the name field.
     */
    override fun onPresenterEvent(event: PresenterEvent) {

        val localEvent = event.type as ChatRoomEditPresenter.Events
        Log.d(TAG, "OnPresenterEvent " + localEvent.name)
        when (localEvent) {
            ChatRoomEditPresenter.Events.ROOM_NAME_DUPLICATED -> {
                nameContainer.error = getString(R.string.tChatRoomNameDuplicated)
            }
            ChatRoomEditPresenter.Events.NO_ACTIVE_ACCOUNT -> {
                toastShort(R.string.tAddingXmppBuddyWithoutActiveAccount)
            }
            ChatRoomEditPresenter.Events.UPDATE_SCREEN -> {
                updateScreen()
            }
            ChatRoomEditPresenter.Events.CHAT_ROOM_SAVED -> {
                dismissScreen(event.data)
            }
            ChatRoomEditPresenter.Events.DISMISSED -> {
                dismissScreen(event.data)
            }
            ChatRoomEditPresenter.Events.SHOW_DISCARD_CHANGES_DIALOG -> {
                showDialog(DISCARD_CHANGES_DIALOG)
            }

            ChatRoomEditPresenter.Events.TOAST -> {
                toastLong((event.data as String))
            }

        }
    }

    /**
     * Inside a dialog, the host dialog is closed and any data is ignored. Otherwise the screen
     * navigates up, passing the data as a Bundle when there is some.
     */
    private fun dismissScreen(data: Any?) {
        if (isInsideDialog) {
            dismissScreenHolderDialog()
        } else if (data != null) {
            coordinator.flow(data as Bundle).goUp()
        } else {
            coordinator.flow().goUp()
        }
    }

    /**
     * The watchers come off first because setText fires onTextChanged, which would push the
     * presenter's own values back to it. Only the name and description containers follow
     * isDataChangeEnabled; the topic container is left as it is.
     */
    private fun updateScreen() {
        removeWatchers()
        nameContainer.isEnabled = presenter.isDataChangeEnabled
        descriptionContainer.isEnabled = presenter.isDataChangeEnabled
        name.setText(presenter.getNameText())
        description.setText(presenter.getDescriptionText())
        topic.setText(presenter.getTopicText())
        addWatchers()
    }

    /**
     * The discard dialog cannot be cancelled, so the user must choose. Discard forces the
     * presenter to dismiss the room, while keep editing just closes the dialog.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        return when (which) {
            DISCARD_CHANGES_DIALOG ->
                AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.tContactEditDiscardMessage))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.tContactEditDiscardShort)) { _, _ ->
                            presenter.forceDismissChatRoom()
                        }
                        .setNegativeButton(getString(R.string.tContactEditKeepEditing)) { _, _ -> }
                        .create()
            else -> super.createDialog(which, data)
        }
    }


    /**
     * The presenter type is fixed to ChatRoomEditPresenter; the unchecked cast satisfies the
     * generic Presenter parameter.
     */
    override fun getPresenterClass(): Class<Presenter> {
        @Suppress("UNCHECKED_CAST")
        return ChatRoomEditPresenter::class.java as Class<Presenter>
    }

    override fun getTitle(): String {
        return getString(R.string.tEditChatRoom)
    }

    /**
     * Returns true so the back press is always consumed, and the presenter decides whether to
     * leave or ask about discarding.
     */
    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        presenter.handleDismissRoomBackKey()
        return true
    }

    /**
     * Up navigation goes through the presenter in the same way as back, using its own handler.
     */
    override fun onUpNavigationClicked(v: View) {
        presenter.handleDismissRoomUpKey()
    }

}
