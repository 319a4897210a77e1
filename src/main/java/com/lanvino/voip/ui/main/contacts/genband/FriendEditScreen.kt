/*
 * Lets the user edit a contact's given name, family name, nickname, email, presence flag and phone
 * numbers, and sends every change to FriendEditPresenter. The presenter drives the screen through
 * events: UPDATE_SCREEN fills the fields from the presenter, and the save and dismiss events show
 * progress or leave the screen. A shared text watcher sends the whole form back on each edit,
 * except while mUpdating is set during a refill. Each phone number gets its own inflated row;
 * softphone rows get an auto-complete field whose suggestions come from the presenter. Focus and
 * cursor position are stored in the presenter's mapOfUIState on pause and restored on resume.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout

import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.ColorProgressBar
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.TextWatcherAdapter
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.genband.FriendEditPresenter.Events
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.disposables.CompositeDisposable

@Layout(R.layout.friend_edit_screen_layout)
@Menu(R.menu.edit_menu)
class FriendEditScreen : AbstractScreen<FriendEditPresenter>() {
    @InjectView(R.id.friend_edit_p_contact_image)
    protected lateinit var mContactPhoto: ImageView

    @InjectView(R.id.friend_edit_p_name)
    @Clickable
    protected var mFirstName: EditText? = null

    @InjectView(R.id.friend_edit_p_last_name)
    @Clickable
    protected var mLastName: EditText? = null

    @InjectView(R.id.friend_edit_p_nickName)
    @Clickable
    protected var mNickname: EditText? = null

    @InjectView(R.id.friend_edit_p_email)
    @Clickable
    protected var mEmail: EditText? = null

    @InjectView(R.id.friend_presence_checkbox)
    @Clickable
    protected var mCheckBox: CheckBox? = null
    /**
     * Upper bound on the phone rows scanned by sendScreenContent, onResume and onPause, set to 6
     * in init; rows beyond the container's child count come back null from getChildAt and are
     * skipped.
     */
    val phoneNumbersCount: Int

    @InjectView(R.id.friend_edit_progress)
    @ColorProgressBar(ESetting.ColorBrandDefault)
    private var mProgressBar: ProgressBar? = null

    @InjectView(R.id.friend_edit_p_phones_container)
    protected var mPhoneNumberContainer: LinearLayout? = null
    /**
     * Holds the text-change subscriptions of softphone rows, which update their suggestions, and
     * is disposed in onDestroy.
     */
    private val mCompositeDisposable = CompositeDisposable()
    override fun getPresenterClass(): Class<FriendEditPresenter> {
        return FriendEditPresenter::class.java
    }

    /**
     * Events whose type is not a FriendEditPresenter.Events are ignored. The two dismiss events
     * accept a null Bundle, but CONTACT_SAVED casts its data to a non-null Bundle, and SHOW_INFO
     * expects a String.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type is Events) {
            when (event.type as Events) {
                Events.CONTACT_DISMISSED_UP, Events.CONTACT_DISMISSED_BACK -> dismissScreen(event.getData() as Bundle?)
                Events.START_SAVE_FLOW -> mProgressBar?.visibility = View.VISIBLE
                Events.END_SAVE_FLOW -> mProgressBar?.visibility = View.GONE
                Events.UPDATE_SCREEN -> updateScreenData()
                Events.UPDATE_PHOTO -> updatePhoto()
                Events.SHOW_INFO -> {
                    val message = event.getData() as String
                    toastLong(message)
                }
                Events.CONTACT_SAVED -> dismissScreen(event.getData() as Bundle)
                Events.ABORT_SCREEN_CREATION -> abortScreenCreation()
                Events.SHOW_DISCARD_CHANGES_DIALOG -> showDialog(DISCARD_CHANGES_DIALOG)
                else -> {}
            }
        }
    }

    /**
     * After a delay of 500, passed to post, the screen leaves in one of three ways. Inside a
     * dialog it closes the holder dialog and goes to the parent with the bundle. With no bundle it
     * jumps to the contact root screen. Otherwise it goes up with the bundle.
     */
    private fun dismissScreen(bundle: Bundle?) {
        hideKeyboard()
        post({
                 mLayout!!.clearFocus()
                 if (isInsideDialog) {
                     dismissScreenHolderDialog()
                     coordinator.flow(bundle).goTo(parent)
                     return@post
                 }
                 if (bundle == null) {
                     coordinator.flow().goTo(EMainScreenList.CONTACT_ROOT_SCREEN)
                 } else {
                     coordinator.flow(bundle).goUp()
                 }
             }, 500)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subscribing before start lets onPresenterEvent receive any events the presenter emits
        // while starting.
        presenter.subscribe(this)
        presenter.start(savedInstanceState)
    }

    override fun onStart(savedInstance: Bundle?) {
        super.onStart(savedInstance)
        // Watchers are added here and removed in onStop, so each field holds at most one copy of
        // mTextWatcher across restarts.
        mFirstName!!.addTextChangedListener(mTextWatcher)
        mLastName!!.addTextChangedListener(mTextWatcher)
        mNickname!!.addTextChangedListener(mTextWatcher)
        mEmail!!.addTextChangedListener(mTextWatcher)
        // Only the checkbox reports presence directly; setOnClickListener replaces the listener
        // from any earlier onStart.
        mCheckBox?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                presenter.updatePresence(mCheckBox!!.isChecked)
            }
        })
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        mFirstName!!.removeTextChangedListener(mTextWatcher)
        mLastName!!.removeTextChangedListener(mTextWatcher)
        mNickname!!.removeTextChangedListener(mTextWatcher)
        mEmail!!.removeTextChangedListener(mTextWatcher)
    }

    override fun onDestroy(isFinishing: Boolean) {
        super.onDestroy(isFinishing)
        presenter.unsubscribe()
        mCompositeDisposable.dispose()
    }

    public override fun onNewConfig(config: Bundle?) {
        super.onNewConfig(config)
        presenter.newConfig(config)
    }

    override fun updateMenuItems(menu: android.view.Menu, key: String?) {
        super.updateMenuItems(menu, key)
        // Inside a dialog only save stays in the menu; discard is removed.
        if (isInsideDialog) {
            menu.removeItem(R.id.mi_edit_discard)
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mi_edit_discard -> {
                presenter.handleDismissContactBackKey()
                return true
            }
            R.id.mi_edit_save -> {
                presenter.handleSaveContact()
                return true
            }
            else -> {}
        }
        return super.onMenuItemClick(item)
    }

    override fun onUpNavigationClicked(toolbar: View) {
        presenter.handleDismissContactUpKey()
    }

    override fun onBackPressed(hasParent: Boolean): Boolean {
        // Returning true stops the framework's own back handling, so the presenter's handler alone
        // decides whether to leave or ask about discarding.
        presenter.handleDismissContactBackKey()
        return true
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        // The dialog can't be cancelled, so the user must pick a button. Discard calls
        // forceDismissContact, and keep editing only closes the dialog.
        return if (which == DISCARD_CHANGES_DIALOG) {
            AlertDialog.Builder(activity)
                .setMessage(getString(R.string.tContactEditDiscardMessage)).setCancelable(false)
                .setPositiveButton(getString(R.string.tContactEditDiscardShort)
                ) { _, _ -> presenter.forceDismissContact() }
                .setNegativeButton(getString(R.string.tContactEditKeepEditing)) { _, _ -> }
                .create()
        } else super.createDialog(which, data)
    }

    /**
     * True while updateScreenData writes into the fields, so the setText calls don't trigger
     * sendScreenContent with a half-filled form.
     */
    protected var mUpdating = false
    /**
     * Refills every field and rebuilds the phone rows from the presenter's current state.
     */
    fun updateScreenData() {
        mUpdating = true
        updateTitle()
        mFirstName!!.setText(presenter.givenName)
        mLastName!!.setText(presenter.familyName)
        mNickname!!.setText(presenter.nickName)
        mEmail!!.setText(presenter.email)
        mCheckBox?.isChecked = presenter.presence
        presenter.updateEmail(presenter.email)
        updatePhoto()
        updatePhones()
        mUpdating = false
    }

    private fun updatePhones() {
        // Rows are rebuilt from scratch, so the order of the container's children matches
        // viewModel.phones at this point.
        mPhoneNumberContainer?.removeAllViews()
        val viewModel = presenter.viewModel
        for (phoneNumber in viewModel!!.phones) {
            addViewHolderAtPosition(phoneNumber)
        }
    }

    /**
     * The row is inflated with attachToRoot false so its layout params come from the container. It
     * is filled before addView, and rows are appended in call order.
     */
    private fun addViewHolderAtPosition(phoneNumber: PhoneNumber?) {
        val view =
            LayoutInflater.from(activity).inflate(R.layout.friend_edit_item, mPhoneNumberContainer, false)
        val viewGroupPhoneHolder = view as ConstraintLayout
        updateViewsForPhoneNumber(phoneNumber, viewGroupPhoneHolder)
        mPhoneNumberContainer?.addView(viewGroupPhoneHolder)
    }

    private fun getNumberType(viewGroupPhoneHolder: ViewGroup): TextView {
        return viewGroupPhoneHolder.findViewById<View>(R.id.friend_edit_item_bPhoneType) as TextView
    }

    private fun getNumberEdit(viewGroupPhoneHolder: ViewGroup?): AutoCompleteTextView? {
        return viewGroupPhoneHolder?.findViewById<View>(R.id.friend_edit_item_etNumber) as AutoCompleteTextView?
    }

    /**
     * The watcher is removed before the field is set up and put back at the end, so setText here
     * doesn't push content to the presenter.
     */
    private fun updateViewsForPhoneNumber(phoneNumber: PhoneNumber?, singlePhoneHolder: ViewGroup) {
        val numberType = getNumberType(singlePhoneHolder)
        val numberEdit = getNumberEdit(singlePhoneHolder)
        val type = phoneNumber?.getSubTypeString(activity)
        numberType.text = type
        numberEdit?.removeTextChangedListener(mTextWatcher)
        // Softphone entries get an auto-completing field that rejects whitespace
        if (numberEdit != null && phoneNumber!!.subType == PhoneNumber.SOFTPHONE_CODE) {
            val adapter: ArrayAdapter<String> =
                ArrayAdapter(activity, android.R.layout.simple_list_item_1)
            numberEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
            numberEdit.setAdapter(adapter)
            numberEdit.threshold = 0
            numberEdit.filters = arrayOf(
                InputFilter { source, start, end, dest, dstart, dend ->
                    softphoneFieldWhitespaceFilter(
                        source,
                        start,
                        end,
                        dest,
                        dstart,
                        dend
                    )
                }
            )
            // RxTextView.textChanges emits the current text on subscribe, so the suggestion list
            // is filled once at once and then again on every edit; errors are swallowed by the
            // empty handler.
            mCompositeDisposable.add(RxTextView.textChanges(numberEdit).subscribe(
                { text -> updateAdapterSuggestionList(adapter, text.toString()) },
                { }
            ))
        } else {
            // Non-softphone rows use the phone keypad input type.
            numberEdit?.inputType = InputType.TYPE_CLASS_PHONE
        }
        val phone = phoneNumber?.number
        // setText runs only when the text differs, which leaves the cursor alone when the row
        // already shows this number.
        if (!TextUtils.equals(phone, numberEdit?.text.toString()) && numberEdit != null) {
            numberEdit.setText(phone)
        }
        numberEdit?.addTextChangedListener(mTextWatcher)
    }

    /**
     * Rejects the whole inserted chunk if any of its characters is whitespace: returning ""
     * replaces the insertion with nothing, and null keeps it unchanged. Pasting "ab c" inserts
     * nothing, while typing "abc" goes through.
     */
    private fun softphoneFieldWhitespaceFilter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        for (i in start until end) {
            if (Character.isWhitespace(source[i])) {
                return ""
            }
        }
        return null
    }

    /**
     * Replaces all suggestions with the presenter's list for the current text.
     */
    private fun updateAdapterSuggestionList(adapter: ArrayAdapter<String>, softphoneText: String) {
        adapter.clear()
        adapter.addAll(presenter.getSuggestedSoftphones(softphoneText))
    }

    /**
     * Shared by the four text fields and every phone number field; any edit resends the full form
     * unless a refill is running.
     */
    private val mTextWatcher = object : TextWatcherAdapter() {

        override fun afterTextChanged(s: Editable) {
            if (!mUpdating) {
                sendScreenContent()
            }
        }
    }

    /**
     * Names and email are trimmed of characters at or below ' ', and numbers with trim(). The
     * presenter's phone list is cleared and rebuilt in row order. Each entry pairs the row's
     * displayed type label with its number, so an edit in one row resubmits every row.
     */
    private fun sendScreenContent() {
        presenter!!.updateGivenName(mFirstName!!.text.toString().trim { it <= ' ' })
        presenter!!.updateFamilyName(mLastName!!.text.toString().trim { it <= ' ' })
        presenter!!.updateNickname(mNickname!!.text.toString().trim { it <= ' ' })
        presenter!!.updateEmail(mEmail!!.text.toString().trim { it <= ' ' })
        presenter!!.viewModel!!.phones.clear()
        for (i in 0 until phoneNumbersCount) {
            val singlePhoneNumberViewGroup = getSinglePhoneNumberViewGroup(i)
            if (singlePhoneNumberViewGroup != null) {
                val longNumberTextView = getNumberEdit(singlePhoneNumberViewGroup)
                val softNumberTextView = getNumberType(singlePhoneNumberViewGroup)
                // The type sent is the localized label shown in the row, as set from
                // getSubTypeString.
                val type = softNumberTextView.text.toString()
                val number = longNumberTextView?.text.toString()
                presenter!!.updateFriendPhoneHolder(type, number.trim())
            }
        }
    }

    private fun getSinglePhoneNumberViewGroup(i: Int): ViewGroup? {
        return mPhoneNumberContainer?.getChildAt(i) as ViewGroup?
    }

    /**
     * The title comes from the presenter.
     */
    override fun getTitle(): String {
        return presenter.title
    }

    override fun onResume() {
        super.onResume()
        // Focus defaults to the first name; a saved entry below then moves focus to the field that
        // had it.
        mFirstName!!.requestFocus()
        for ((key, value) in presenter.mapOfUIState) {
            if (key == FIRST_NAME_STATE) {
                val editText = mFirstName
                editText!!.requestFocus()
                // The cursor is restored only if the text is non-empty and long enough. A saved
                // offset of 5 on "Anna" (length 4) only gives focus, while an offset of 2 puts the
                // cursor after "An".
                if (editText.length() > 0 && editText.length() >= (value as Int)) {
                    editText.setSelection(value)
                }
            } else if (key == LAST_NAME_STATE) {
                val editText = mLastName
                editText!!.requestFocus()
                if (editText.length() > 0 && editText.length() >= (value as Int)) {
                    editText.setSelection(value)
                }
            } else if (key == NICKNAME_STATE) {
                val editText = mNickname
                editText!!.requestFocus()
                if (editText.length() > 0 && editText.length() >= (value as Int)) {
                    editText.setSelection(value)
                }
            } else if (key == EMAIL_STATE) {
                val editText = mEmail
                editText!!.requestFocus()
                if (editText.length() > 0 && editText.length() >= (value as Int)) {
                    editText.setSelection(value)
                }
            } else if (key == PHONE_HOLDER_BUNDLE_KEY) {
                for (j in 0 until phoneNumbersCount) {
                    // The bundle records which phone row had focus; only that row index gets focus
                    // and its saved selection.
                    if (j == (value as Bundle)[PHONE_HOLDER_LIST_INDEX] as Int) {
                        val longNumberTextView = getNumberEdit(getSinglePhoneNumberViewGroup(j))
                        longNumberTextView?.requestFocus()
                        val selectionIndex = (value as Bundle)
                                .getInt(PHONE_HOLDER_SELECTION_INDEX)
                        if (longNumberTextView != null && longNumberTextView.length() > 0 && longNumberTextView.length() >= selectionIndex) {
                            longNumberTextView.setSelection(selectionIndex)
                        }
                    }
                }
            }
        }
    }

    override fun onPause(isFinishing: Boolean) {
        super.onPause(isFinishing)
        // The map is cleared first, so at most one entry is kept. Fields are checked in a fixed
        // order: first name, last name, nickname, email, then phone rows. Only the first focused
        // field is stored, with its selectionEnd as the cursor.
        presenter.mapOfUIState.clear()
        if (mFirstName!!.hasFocus()) {
            presenter.mapOfUIState
                .put(FIRST_NAME_STATE, mFirstName!!.selectionEnd)
        } else if (mLastName!!.hasFocus()) {
            presenter.mapOfUIState
                .put(LAST_NAME_STATE, mLastName!!.selectionEnd)
        } else if (mNickname!!.hasFocus()) {
            presenter.mapOfUIState
                .put(NICKNAME_STATE, mNickname!!.selectionEnd)
        } else if (mEmail!!.hasFocus()) {
            presenter.mapOfUIState
                .put(EMAIL_STATE, mEmail!!.selectionEnd)
        } else {
            // A focused phone row is saved as a Bundle holding its index and cursor offset; break
            // stops at the first focused row.
            for (i in 0 until phoneNumbersCount) {
                val longNumberTextView = getNumberEdit(getSinglePhoneNumberViewGroup(i))
                if (longNumberTextView != null && longNumberTextView.hasFocus()) {
                    val bundle = Bundle()
                    bundle.putInt(PHONE_HOLDER_LIST_INDEX, i)
                    bundle.putInt(PHONE_HOLDER_SELECTION_INDEX, longNumberTextView.selectionEnd)
                    presenter.mapOfUIState
                        .put(PHONE_HOLDER_BUNDLE_KEY, bundle)
                    break
                }
            }
        }
    }

    private fun updatePhoto() {
        // An in-memory avatar bitmap takes priority over avatarUrl. When the URL is null, Glide
        // shows the fallback drawable, and it shows the placeholder while loading; both are
        // cropped to a circle.
        if (presenter.originFriend!!.avatarBitmap != null) {
            glideSafe!!.load(presenter.originFriend!!.avatarBitmap).fallback(R.drawable.default_avatar)
                .placeholder(R.drawable.default_avatar).circleCrop().into(mContactPhoto)
        } else {
            glideSafe!!.load(presenter.originFriend?.avatarUrl).fallback(R.drawable.default_avatar)
                .placeholder(R.drawable.default_avatar).circleCrop().into(mContactPhoto)
        }
    }

    companion object {
        const val FRIEND_KEY = "FRIEND_KEY"
        private const val TAG = "FriendEditScreen"
        /**
         * Id passed to showDialog and checked in createDialog to build the discard-changes dialog.
         */
        private const val DISCARD_CHANGES_DIALOG = 2
        /**
         * Keys for the single entry that onPause writes into mapOfUIState and onResume reads back.
         */
        private const val FIRST_NAME_STATE = "FIRST_NAME_STATE"
        private const val LAST_NAME_STATE = "LAST_NAME_STATE"
        private const val NICKNAME_STATE = "NICKNAME_STATE"
        private const val EMAIL_STATE = "EMAIL_STATE"
        /**
         * Keys inside the Bundle stored under PHONE_HOLDER_BUNDLE_KEY: the focused row index and
         * its cursor offset.
         */
        private const val PHONE_HOLDER_SELECTION_INDEX = "PHONE_HOLDER_SELECTION_INDEX"
        private const val PHONE_HOLDER_LIST_INDEX = "PHONE_HOLDER_LIST_INDEX"
        private const val PHONE_HOLDER_BUNDLE_KEY = "PHONE_HOLDER_BUNDLE_KEY"
    }

    init {
        phoneNumbersCount = 6
    }
}
