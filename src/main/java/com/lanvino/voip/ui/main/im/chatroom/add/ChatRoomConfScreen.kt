/*
 * Drives the chat room creation form: type switch, name, description, topic, owners and invited
 * members, with each user edit pushed to ChatRoomConfPresenter and each presenter event redrawn
 * here. onCreate subscribes to the presenter, attaches the text watchers and then restores fields
 * from saved state. In tablet mode that state is a bundle parked on the presenter rather than the
 * platform bundle. onSaveState writes the same keys onCreate reads. updateScreen detaches the text
 * watchers while it copies presenter values into the fields, so those writes are not fed back as
 * edits. Invited members are chosen in a picker screen whose result comes back through
 * onNewMessageObject.
 */
package com.lanvino.voip.ui.main.im.chatroom.add

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.ColorProgressBar
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.validation.ValidationResult
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.chatroom.add.ChatRoomConfPresenter.Events
import com.lanvino.voip.ui.main.im.chatroom.add.ChatRoomConfPresenter.Events.*
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerScreen
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

@Layout(R.layout.chat_room_conf_screen)
@Menu(R.menu.edit_menu)
class ChatRoomConfScreen<Presenter : ChatRoomConfPresenter> : AbstractScreen<Presenter>() {

    @InjectView(R.id.chat_room_conf_type) private lateinit var isPublicSwitch: Switch
    @InjectView(R.id.chat_room_topic) private lateinit var topic: EditText
    @InjectView(R.id.chat_room_conf_name_container) private lateinit var nameContainer: TextInputLayout
    @InjectView(R.id.chat_room_conf_passcode_container) private lateinit var passwordContainer: TextInputLayout
    @InjectView(R.id.chat_room_conf_description_container) private lateinit var descriptionContainer: TextInputLayout
    @InjectView(R.id.chat_room_conf_topic_container) private lateinit var topicContainer: TextInputLayout
    @InjectView(R.id.chat_room_conf_owners_container) private lateinit var ownersContainer: TextInputLayout
    @InjectView(R.id.chat_room_conf_passcode) private lateinit var password: EditText
    @InjectView(R.id.chat_room_conf_members_container) private lateinit var membersContainer: TextInputLayout
    @InjectView(R.id.chat_room_conf_description) private lateinit var description: EditText
    @InjectView(R.id.chat_room_conf_owners) private lateinit var owners: EditText
    @InjectView(R.id.chat_room_conf_members) private lateinit var members: EditText
    @InjectView(R.id.chat_room_conf_name) private lateinit var name: EditText
    @InjectView(R.id.chat_room_conf_type_desc) private lateinit var typeDescription: TextView
    @InjectView(R.id.chat_room_conf_initials) private lateinit var initials: TextView

    /**
     * Tinted from the ColorBrandTint setting, and shown only while the presenter reports that a
     * save is in progress.
     */
    @InjectView(R.id.chat_room_conf_progress_bar)
    @ColorProgressBar(ESetting.ColorBrandTint)
    private lateinit var progressBar: ProgressBar

    @Clickable @InjectView(R.id.chat_room_conf_owners_add) private lateinit var addOwners: ImageButton
    @Clickable @InjectView(R.id.chat_room_conf_members_add) private lateinit var addMembers: ImageButton

    /**
     * Kept as fields so removeWatchers can detach the very same instances that addWatchers
     * attached.
     */
    private val nameWatcher: TextWatcher = getSimpleTextWatcher(::updateName)
    private val descriptionWatcher: TextWatcher = getSimpleTextWatcher(::updateDescription)
    private val topicWatcher: TextWatcher = getSimpleTextWatcher(::updateTopic)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On tablets the bundle saved by onSaveState is held by the presenter, so it is read back
        // from there instead of from savedInstanceState.
        val savedState = if (isInTabletMode) presenter.getStateBundle() else savedInstanceState

        // A missing STATE_SAVED marker means a fresh start, so leftover presenter data is wiped; a
        // restored screen keeps the presenter's data.
        if (savedState == null || !savedState.containsKey(STATE_SAVED)) {
            presenter.cleanup()
        }
        presenter.subscribe(this)
        presenter.setActionNew()

        // Attached before the restore below, so the restored setText and isChecked calls also flow
        // into the presenter through updateName and the checked-change listener.
        addWatchers()

        savedState?.let {
            if (it.containsKey(TYPE_KEY)) {
                isPublicSwitch.isChecked = it.getBoolean(TYPE_KEY)
            }

            if (it.containsKey(NAME_KEY)) {
                name.setText(it.getString(NAME_KEY, ""))
            }

            if (it.containsKey(NAME_ERROR_KEY)) {
                // Posted, so the error is applied after the current onCreate pass has run.
                post { nameContainer.error = it.getString(NAME_ERROR_KEY, "") }
            }

            // A null error saved by onSaveState still leaves the key present, and getString then
            // returns the "" default, so this line sets an empty error.
            if (savedState.containsKey(TOPIC_CONTAINER_ERROR)) {
                topicContainer.error = it.getString(TOPIC_CONTAINER_ERROR, "")
            }

            if (savedState.containsKey(DESCRIPTION_CONTAINER_ERROR)) {
                descriptionContainer.error = it.getString(DESCRIPTION_CONTAINER_ERROR, "")
            }

            if (savedState.containsKey(MEMBERS_KEY)) {
                // The string written by presenter.getInvitedMembers() is parsed by
                // ParticipantsSet, and only the entry keys are handed back to the presenter.
                val membersJson = it.getString(MEMBERS_KEY)
                val participantsSet = ParticipantsSet(membersJson)
                val participantsStringList = ArrayList<String>()
                for (participant in participantsSet) {
                    participantsStringList.add(participant.key)
                }
                presenter.invitedMembersUpdated(participantsStringList)
                // Shows the presenter's formatted member text rather than the raw saved string.
                members.setText(presenter.getMembersText())
            }

            if (savedState.containsKey(OWNERS_KEY)) {
                val owners = it.getString(OWNERS_KEY)
                // Owners are restored as raw field text and are not passed through the presenter.
                this.owners.setText(owners)
            }
        }

        updateTitle()

        // Emissions arrive on the main thread: true shows the progress bar and disables the
        // inputs, false hides it and re-enables them. Errors are only logged, and the subscription
        // lives in mStartStopDisposables.
        presenter.isSavingObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> { savingState ->
                    progressBar.setVisible(savingState)
                    enableAllInputFields(!savingState)
                }, Consumer<Throwable> {
                    Log.e(TAG, it)
                })
                .addTo(mStartStopDisposables)

        // Clears the parked tablet bundle once it has been consumed, so a later fresh creation
        // does not restore it.
        presenter.setStateBundle(null)
    }

    override fun onDestroy(isFinishing: Boolean) {
        super.onDestroy(isFinishing)

        // Always detaches from the presenter; its data is cleared only when the screen is
        // finishing, so it survives a non-finishing destroy.
        presenter.unsubscribe()
        if (isFinishing) {
            presenter.cleanup()
        }
    }

    override fun onSaveState(stateBundle: Bundle) {
        // In tablet mode the values go into a new bundle that is handed to the presenter, while
        // super still receives the platform bundle.
        val nonNullStateBundle = if (isInTabletMode) Bundle() else stateBundle

        nonNullStateBundle.apply {
            putBoolean(STATE_SAVED, true)
            putBoolean(TYPE_KEY, presenter.isPublicRoom())
            putString(NAME_KEY, presenter.getNameText())
            // Stores null when the field has no error; onCreate then restores it as an empty error
            // through the "" default.
            putString(NAME_ERROR_KEY, nameContainer.error?.toString())
            putString(TOPIC_CONTAINER_ERROR, topicContainer.error?.toString())
            putString(DESCRIPTION_CONTAINER_ERROR, descriptionContainer.error?.toString())
            putString(MEMBERS_KEY, presenter.getInvitedMembers())
            putString(OWNERS_KEY, owners.text.toString())
        }
        super.onSaveState(stateBundle)
        if (isInTabletMode) {
            presenter.setStateBundle(nonNullStateBundle)
        }
    }

    /**
     * Public rooms hide the members field and its add button; private rooms show them. Only the
     * public branch refreshes the members text.
     */
    private fun updateType() {
        isPublicSwitch.isChecked.let {
            if (it) {
                addMembers.visibility = View.GONE
                membersContainer.visibility = View.GONE
                typeDescription.text = getString(R.string.tPublicRoomDescription)
                members.setText(presenter.getMembersText())
            } else {
                typeDescription.text = getString(R.string.tPrivateRoomDescription)
                addMembers.visibility = View.VISIBLE
                membersContainer.visibility = View.VISIBLE
            }
        }
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.mi_edit_save -> presenter.handleAccept()
            R.id.mi_edit_discard -> coordinator.flow().goBack()
        }
        return super.onMenuItemClick(item)
    }

    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // Inside a dialog the discard item is dropped, leaving only save on the menu.
        if (isInsideDialog()) {
            menu.removeItem(R.id.mi_edit_discard)
        }
    }

    private fun removeWatchers() {
        Log.d(TAG, "removeWatchers")
        name.removeTextChangedListener(nameWatcher)
        description.removeTextChangedListener(descriptionWatcher)
        topic.removeTextChangedListener(topicWatcher)
        isPublicSwitch.setOnClickListener(null)
    }

    private fun addWatchers() {
        Log.d(TAG, "addWatcher")
        name.addTextChangedListener(nameWatcher)
        description.addTextChangedListener(descriptionWatcher)
        topic.addTextChangedListener(topicWatcher)
        // Uses a checked-change listener, so both user toggles and programmatic isChecked changes
        // update the presenter and the member visibility.
        isPublicSwitch.setOnCheckedChangeListener { _, isChecked ->
            presenter.setIsPublic(isChecked)
            updateType()
        }
    }

    // Passes the edited text to f once it has changed
    private fun getSimpleTextWatcher(f: (String) -> Unit): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            /**
             * Only afterTextChanged forwards text, and it sends the whole field each time: typing
             * "ab" calls f("a") and then f("ab").
             */
            override fun afterTextChanged(s: Editable?) {
                f(s.toString())
            }
        }
    }

    private fun updateName(name: String) {
        if (name != this.name.text.toString()) {
            nameContainer.error = ""
        }
        // The presenter gets every change, whether or not the name error was cleared.
        presenter.updateName(name)
    }

    private fun updateDescription(desc: String) {
        // Any edit clears the field's validation error before the new text reaches the presenter.
        descriptionContainer.error = ""
        presenter.updateDescription(desc)
    }

    private fun updateTopic(topic: String) {
        topicContainer.error = ""
        presenter.updateTopic(topic)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.chat_room_conf_members_add -> {
                val bundle = Bundle()
                // The picker receives the active members, plus the buddy keys of those buddies
                // whose imAddress is among the tentative members, to use as its initial selection.
                bundle.putStringArrayList("CHAT_ROOM_MEMBERS", ArrayList(presenter.getActiveMembers()))
                val buddies = BriaGraph.xmppBuddies.allBuddies
                        .filter { presenter.getTentativeMembers().contains(it.imAddress) }
                        .map { it.buddyKey }
                bundle.putStringArrayList("INITIALLY_SELECTED_BUDDIES", ArrayList(buddies))
                showScreenForResult(EMainScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN, bundle)
            }
        }
        super.onClick(v)
    }

    override fun onNewMessageObject(data: Any, sender: IScreenEnum) {
        when (sender) {
            EMainScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN -> {
                val result = data as ChatRoomMembersPickerScreen.Result
                // The picked buddy keys replace the invited list in the presenter, and the field
                // is then redrawn from the presenter's text.
                presenter.invitedMembersUpdated(result.buddies.map { it.buddyKey }.toMutableList())
                members.setText(presenter.getMembersText())
            }
            else -> super.onNewMessageObject(data, sender)
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        val presenterEvent = event.type as Events
        Log.d(TAG, "OnPresenterEvent " + presenterEvent.name)
        when (presenterEvent) {
            INVALIDATE_MENU -> throw NotImplementedError()
            UPDATE_INITIALS -> {
                initials.text = event.data as String
            }
            UPDATE_AVATAR_COLOR -> initials.setBackgroundColor(presenter.getAvatarColor())
            PROPERTY_VALIDATION_FAILED -> {
                // Each error is shown on the container of its property; errors for properties
                // other than name, description and topic are ignored.
                val validationResult = event.data as ValidationResult<ChatRoom>
                validationResult.errors.forEach {
                    when (it.property) {
                        ChatRoom::name -> nameContainer.error = it.errorMessage
                        ChatRoom::description -> descriptionContainer.error = it.errorMessage
                        ChatRoom::topic -> topicContainer.error = it.errorMessage
                    }
                }
            }

            ROOM_NAME_DUPLICATED -> {
                // Shown on the name field like a validation error; the next name edit that passes
                // the check in updateName clears it.
                nameContainer.error = getString(R.string.tChatRoomNameDuplicated)
            }

            UPDATE_SCREEN -> {
                updateScreen()
            }
            CHAT_ROOM_SAVED -> {
                // The holder dialog is closed first, then navigation moves to the conversation
                // using the bundle supplied with the event.
                if (isInsideDialog()) {
                    dismissScreenHolderDialog()
                }
                coordinator.flow(event.data as Bundle).goTo(EMainScreenList.CONVERSATION)
            }
            NO_ACTIVE_ACCOUNT -> toastShort(R.string.tAddingXmppBuddyWithoutActiveAccount)
            DISMISSED -> dismissScreen()
            // Shows the dialog that createDialog builds for this id.
            SHOW_DISCARD_CHANGES_DIALOG -> showDialog(DISCARD_CHANGES_DIALOG)
            TOAST -> { hideKeyboard(); showSnack(event.data as String) }
        }
    }

    private fun updateScreen() {
        // Watchers come off first so the setText calls below do not echo back into the presenter
        // as user edits; they are re-attached at the end.
        removeWatchers()
        isPublicSwitch.isChecked = presenter.isPublicRoom()
        name.setText(presenter.getNameText())
        owners.setText(presenter.getOwnersText())
        members.setText(presenter.getMembersText())
        description.setText(presenter.getDescriptionText())
        topic.setText(presenter.getTopicText())
        initials.text = presenter.getInitials()
        initials.setBackgroundColor(presenter.getAvatarColor())
        updateType()
        addWatchers()
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog {
        return when (whichScreen) {
            EMainScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN -> {
                // On phones the picker opens as a plain holder dialog. On tablets it is anchored
                // to the toolbar's conversation_list_new view at bottom gravity, with the arrow
                // and background both coloured from the presenter's toolbar colour.
                return if (!isInTabletMode) {
                    ScreenHolderDialog.builder(activity)
                            .screen(whichScreen)
                            .style(4)
                            .bundle(data)
                            .build()
                } else presenter.getToolbarColor().let {
                    ScreenHolderDialog.builder(activity)
                            .screen(whichScreen)
                            .anchorView(getToolbar()!!.findViewById(R.id.conversation_list_new))
                            .gravity(Gravity.BOTTOM)
                            .arrowColor(Coloring.decodeColor(it))
                            .backgroundColor(Coloring.decodeColor(it))
                            .bundle(data)
                            .build()
                }
            }
            else -> super.createDialogForResult(whichScreen, data)
        }
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        when (which) {
            DISCARD_CHANGES_DIALOG -> {
                return AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.tContactEditDiscardMessage))
                        .setCancelable(false) // outside touch does not dismiss
                        .setPositiveButton(getString(R.string.tContactEditDiscardShort)) { _, _ ->
                            presenter.forceDismissChatRoom()
                        }
                        .setNegativeButton(getString(R.string.tContactEditKeepEditing)) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create()
            }
        }
        // Ids not handled above fall through to the base screen.
        return super.createDialog(which, data)
    }

    override fun getPresenterClass(): Class<Presenter>? {
        // Unchecked cast: the screen's Presenter type parameter is always served by
        // ChatRoomConfPresenter.
        return ChatRoomConfPresenter::class.java as Class<Presenter>?
    }

    override fun getTitle(): String {
        return presenter.title
    }

    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        // Returns true so default back handling is skipped; the presenter's handler takes over.
        presenter.handleDismissRoomBackKey()
        return true
    }

    override fun onUpNavigationClicked(v: View) {
        // Up navigation is routed to a separate presenter handler instead of the base navigation.
        presenter.handleDismissRoomUpKey()
    }

    private fun dismissScreen() {
        // Inside a dialog the screen closes its holder dialog; otherwise it navigates to the
        // conversation list.
        if (isInsideDialog()) {
            dismissScreenHolderDialog()
        } else {
            coordinator.flow().goTo(EMainScreenList.CONVERSATION_LIST)
        }
    }

    private fun enableAllInputFields(enable: Boolean) {
        // Toggled together from the saving observer, so edits cannot reach the presenter while a
        // save runs.
        isPublicSwitch.isEnabled = enable
        name.isEnabled = enable
        members.isEnabled = enable
        addMembers.isEnabled = enable
        description.isEnabled = enable
        topic.isEnabled = enable
    }

    companion object {
        private const val TAG = "ChatRoomConfScreen"

        /**
         * Dialog id passed to showDialog and matched again in createDialog.
         */
        private const val DISCARD_CHANGES_DIALOG = 2

        /**
         * Marker written by onSaveState; its presence in onCreate tells a restore apart from a
         * fresh start.
         */
        private const val STATE_SAVED = "STATE_SAVED"
        /**
         * These keys are shared by onSaveState and onCreate, so a rename must be made in both
         * places.
         */
        private const val NAME_ERROR_KEY = "NAME_ERROR"
        private const val NAME_KEY = "NAME"
        private const val MEMBERS_KEY = "MEMBERS"
        private const val OWNERS_KEY = "OWNERS"
        private const val DESCRIPTION_CONTAINER_ERROR = "DESCRIPTION_CONTAINER_ERROR"
        private const val TOPIC_CONTAINER_ERROR = "TOPIC_CONTAINER_ERROR"
        private const val TYPE_KEY = "TYPE"
    }
}
