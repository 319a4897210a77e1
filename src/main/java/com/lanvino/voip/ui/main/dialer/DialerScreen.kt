/*
 * Dial pad screen, used as the main dialer and, by descriptor, for adding, transferring or sending
 * DTMF inside a call. onCreate builds the keypad in code, sets the presenter's mode from the
 * descriptor, restores the saved number and then watches the field: each edit is saved in the
 * presenter and, outside DTMF mode, sent as a T9 filter, whose results come back as DATA_LOADED
 * and fill the match list. The presenter is subscribed between onStart and onStop, and its events
 * refresh the buttons, the account line and the number.
 */
package com.lanvino.voip.ui.main.dialer

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.adapters.T9ContactAdapter
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ECallScreenList
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen

/**
 * The dial pad: the number field, the keypad, the dial, delete and voicemail buttons, the primary
 * account line and the T9 contact matches for the typed digits.
 *
 * The same screen serves the main dialer and, inside a call, adding a call
 * ([ECallScreenList.ADD_CALL]), transferring ([ECallScreenList.TRANSFER_CALL]) and sending DTMF
 * ([ECallScreenList.DIALER_DTMF]).
 */
@StayUnderKeyboard
@Layout(R.layout.dialer_layout)
open class DialerScreen<P : DialerPresenter> : AbstractScreen<P>() {

    /**
     * These views are filled from dialer_layout by the ids given.
     */
    @InjectView(R.id.dialer_number)
    protected lateinit var mNumber: EditText

    @InjectView(R.id.dialer_account_name)
    protected lateinit var mAccountName: TextView

    @InjectView(R.id.dialer_account_status)
    protected lateinit var mAccountStatus: TextView

    @InjectView(R.id.dialer_account_status_icon)
    protected lateinit var mAccountStatusIcon: ImageView

    @InjectView(R.id.dialer_keypad)
    protected lateinit var mKeypad: LinearLayout

    @InjectView(R.id.dialer_dial_button)
    protected lateinit var mDialButton: Button

    @InjectView(R.id.dialer_delete_button)
    protected lateinit var mDeleteButton: Button

    @InjectView(R.id.dialer_voicemail_button)
    protected lateinit var mVoiceMailButton: Button

    @InjectView(R.id.dialer_t9_list)
    protected lateinit var mT9List: RecyclerView

    /**
     * Null until initializeRecycler runs; a DATA_LOADED before that is ignored.
     */
    private var mT9Adapter: T9ContactAdapter? = null

    @Suppress("UNCHECKED_CAST")
    override fun getPresenterClass(): Class<out P>? = DialerPresenter::class.java as Class<out P>

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        buildKeypad()
        // in a call the pad shows on the call's dark background: its texts take the call's text colour
        if (descriptor is ECallScreenList) {
            // The colour is stored as a string setting and decoded here.
            val callText = Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorCallText))
            listOf(mNumber, mAccountName, mAccountStatus).forEach { it.setTextColor(callText) }
        }
        // DTMF mode decides what a key press does, that dial does nothing, that voicemail is
        // hidden and that no T9 filtering happens.
        presenter.isDtmfMode = descriptor === ECallScreenList.DIALER_DTMF
        // Only transfer and add-call descriptors switch the presenter's dial mode; the main dialer
        // and DTMF leave it as is.
        when {
            descriptor === ECallScreenList.TRANSFER_CALL -> presenter.setTransfer()
            descriptor === ECallScreenList.ADD_CALL -> presenter.setDial()
        }
        if (presenter.disableNativeKeyboardOnDialpad()) {
            mNumber.showSoftInputOnFocus = false
        }
        if (presenter.disableEditMenuOnDialpad()) {
            mNumber.isLongClickable = false
            mNumber.setTextIsSelectable(false)
        }
        mNumber.isCursorVisible = !presenter.hideInitialCursorOnDialpad()
        // Set before the watcher is attached, so restoring the saved number neither re-saves it
        // nor starts a T9 filter.
        setNumber(presenter.savedTypedNumber)
        mNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Saving every edit keeps the number in the presenter when this screen is rebuilt.
                presenter.savedTypedNumber = s.toString()
                if (!presenter.isDtmfMode) presenter.filterT9(s.toString())
            }
        })
        mDialButton.setOnClickListener(this)
        // Returning false leaves the press unconsumed when no dial-out account can be chosen.
        mDialButton.setOnLongClickListener {
            // a long press on dial lets the user pick the account to dial out with
            if (presenter.canChooseDialOutAccount()) {
                showAccountSelect(true)
                true
            } else false
        }
        mDeleteButton.setOnClickListener(this)
        mDeleteButton.setOnLongClickListener {
            // Clearing goes through the watcher, so the saved number and the T9 filter are emptied
            // too.
            mNumber.setText("")
            true
        }
        mVoiceMailButton.setOnClickListener(this)
        mAccountName.setOnClickListener(this)
        initializeRecycler()
        // A number passed in the bundle wins over the restored one and, with the watcher attached
        // now, is saved and filtered.
        bundle?.getString(KEY_DIAL_NUMBER)?.let { setNumber(it) }
    }

    override fun onNewConfig(bundle: Bundle) {
        super.onNewConfig(bundle)
        // A new configuration can bring a number to dial in the same way.
        bundle.getString(KEY_DIAL_NUMBER)?.let { setNumber(it) }
    }

    override fun onStart(args: Bundle?) {
        super.onStart(args)
        // Subscribe first, then refresh, so views reflect anything that changed while the screen
        // was stopped.
        presenter.subscribe(this)
        updateAccountInfo()
        updateVoiceMailButton()
        updateDialButton()
    }

    override fun onStop(finishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(finishing)
    }

    /** Sets up the list of T9 contact matches shown under the number. */
    protected open fun initializeRecycler() {
        // Tapping a match puts its number in the field, which goes through the watcher and filters
        // again.
        val adapter = T9ContactAdapter(BriaGraph.branding) { item -> setNumber(item.number.toString()) }
        mT9Adapter = adapter
        mT9List.layoutManager = LinearLayoutManager(activity)
        mT9List.adapter = adapter
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // The screen's presenter is expected to send only DialerPresenter events.
        when (event.type as DialerPresenter.Events) {
            DialerPresenter.Events.REFRESH_VOICE_MAIL_ICON -> updateVoiceMailButton()
            DialerPresenter.Events.REFRESH_DIAL_BUTTON -> updateDialButton()
            DialerPresenter.Events.REFRESH_ACCOUNT_INFO -> updateAccountInfo()
            // A null number empties the field.
            DialerPresenter.Events.REFRESH_NUMBER_TO_DIAL -> setNumber(event.data as String? ?: "")
            DialerPresenter.Events.SHOW_MESSAGE -> (event.data as String?)?.let { toastLong(it) }
            DialerPresenter.Events.DIAL_FINISHED -> {
                // inside a call the dialer closes once the call was added or transferred
                if (isInsideCallScreen) flow().goUp()
            }
            // Takes the match list from the presenter once it reports it loaded.
            DialerPresenter.Events.DATA_LOADED -> mT9Adapter?.setData(presenter.t9Data)
        }
    }

    /** Shows the primary account's name, status text and status icon. */
    protected fun updateAccountInfo() {
        val info = presenter.accountInfo
        mAccountName.text = info.accountName
        mAccountStatus.text = info.accountStatus
        mAccountStatusIcon.setImageResource(info.accountStatusIconResId)
        // The name is disabled when no account can be chosen; onClick checks the same flag again.
        mAccountName.isEnabled = info.isAccountSelectionPossible
    }

    private fun updateDialButton() {
        // In DTMF mode the button stays enabled, though onDialClicked then does nothing.
        mDialButton.isEnabled = presenter.isDtmfMode || presenter.canDial()
    }

    private fun updateVoiceMailButton() {
        val status = presenter.getVMStatus()
        // Hidden for EVMStatus.Hidden and in DTMF mode; the quick start status swaps the label.
        mVoiceMailButton.visibility =
            if (status == DialerPresenter.EVMStatus.Hidden || presenter.isDtmfMode) View.GONE
            else View.VISIBLE
        mVoiceMailButton.setText(if (status == DialerPresenter.EVMStatus.QuickStartMenu) R.string.tQuickStartMenu else R.string.tVoiceMail)
    }

    private fun setNumber(number: String) {
        mNumber.setText(number)
        // The caret goes to the end, so the next key press appends.
        mNumber.setSelection(mNumber.text.length)
    }

    override fun onClick(v: View) {
        val tag = v.tag
        when {
            // Keypad keys carry their key code as an Int tag, so any view with an Int tag counts
            // as a key and is checked first.
            tag is Int -> onKeyPressed(tag)
            v === mDialButton -> onDialClicked()
            v === mDeleteButton -> deleteLastDigit()
            v === mVoiceMailButton -> onVoiceMailClicked()
            v === mAccountName -> if (presenter.accountInfo.isAccountSelectionPossible) showAccountSelect(false)
            else -> super.onClick(v)
        }
    }

    private fun onKeyPressed(keyCode: Int) {
        if (presenter.isDtmfMode) {
            presenter.sendDtmf(keyCode)
        } else {
            presenter.playPressedButtonSound(keyCode)
        }
        // Inserts at the caret; with no caret selectionStart is -1 and the digit goes to the
        // start.
        mNumber.text.insert(mNumber.selectionStart.coerceAtLeast(0), keyChar(keyCode).toString())
    }

    private fun onDialClicked() {
        if (presenter.isDtmfMode) return
        presenter.dial(mNumber.text.toString())
    }

    private fun deleteLastDigit() {
        val text = mNumber.text
        // Deletes the character before the caret; with the caret at 0 or none, the last character
        // goes. For "123" with the caret after "2" the result is "13".
        val end = mNumber.selectionStart.takeIf { it > 0 } ?: text.length
        if (end > 0) text.delete(end - 1, end)
    }

    private fun onVoiceMailClicked() {
        when (presenter.getVMStatus()) {
            DialerPresenter.EVMStatus.GrabCall -> presenter.grabCall()
            DialerPresenter.EVMStatus.Hidden -> {}
            // The quick start screen gets the typed number.
            DialerPresenter.EVMStatus.QuickStartMenu -> showScreenForResult(EMainScreenList.QUICK_START,
                Bundle().apply { putString(QuickStartScreen.KEY_PHONE_NUMBER, mNumber.text.toString()) })
            else -> presenter.processVoiceMail()
        }
    }

    private fun showAccountSelect(dialWithSelected: Boolean) {
        // The flag is true from a long press on dial, false from a tap on the account name.
        showScreenForResult(EMainScreenList.ACCOUNT_SELECT,
            presenter.getAccountSelectData(dialWithSelected, mNumber.text.toString()))
    }

    override fun onNewMessageObject(data: Any, sender: IScreenEnum) {
        super.onNewMessageObject(data, sender)
        if (data is AccountSelectScreen.Result) {
            // The chosen account's id completes the selection the presenter started.
            presenter.finishAccountSelection(data.account.id)
        } else if (data is QuickStartScreen.Result && !data.ok) {
            toastLong(data.errorTitle + ": " + data.errorMessage)
        }
    }

    /** Rows of digit keys; each key's tag is its key code. */
    private fun buildKeypad() {
        // Clearing first keeps a rebuild from adding a second set of keys.
        mKeypad.removeAllViews()
        for (row in KEYPAD_ROWS) {
            val line = LinearLayout(activity)
            line.orientation = LinearLayout.HORIZONTAL
            for (keyCode in row) {
                val key = Button(activity)
                key.text = keyChar(keyCode).toString()
                key.tag = keyCode
                key.gravity = Gravity.CENTER
                key.setOnClickListener(this)
                // Only key 1 gets a long press, for calling voicemail when the presenter allows
                // it.
                if (keyCode == KeyEvent.KEYCODE_1) {
                    key.setOnLongClickListener {
                        if (presenter.longPressOneForVoicemail()) {
                            presenter.callVoiceMail()
                            true
                        } else false
                    }
                }
                // Zero width with weight 1 gives the keys in a row equal widths.
                line.addView(key, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            mKeypad.addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Android's digit key codes are consecutive, so KEYCODE_5 minus KEYCODE_0 is 5 and gives '5'.
     */
    private fun keyChar(keyCode: Int): Char = when (keyCode) {
        KeyEvent.KEYCODE_STAR -> '*'
        KeyEvent.KEYCODE_POUND -> '#'
        else -> '0' + (keyCode - KeyEvent.KEYCODE_0)
    }

    companion object {
        /** Bundle key of a number to put into the dial field. */
        val KEY_DIAL_NUMBER = "KEY_DIAL_NUMBER"

        /**
         * Four rows of three keys, in telephone keypad order.
         */
        private val KEYPAD_ROWS = arrayOf(
            intArrayOf(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3),
            intArrayOf(KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6),
            intArrayOf(KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9),
            intArrayOf(KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_POUND)
        )
    }
}
