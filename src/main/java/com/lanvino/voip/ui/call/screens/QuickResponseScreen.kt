/*
 * Lets the user answer a call with a canned reply from a list or a typed custom message, and hands
 * the chosen text back as a result bundle. onCreate reads the chat info from the saved-state
 * bundle, fills the list from the presenter's responses and wires the text field. A list tap, the
 * send button and the keyboard's send action all write the text into the chat info under
 * "INPUT_TEXT" and publish a copy. When the device is locked, the window is set to show over the
 * lock screen and the custom field is disabled.
 */
package com.lanvino.voip.ui.call.screens

import android.app.KeyguardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.TextWatcherAdapter
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R

@Layout(R.layout.call_quick_responses)
class QuickResponseScreen : AbstractScreen<QuickResponsePresenter>() {

    @InjectView(R.id.quick_responses_list)
    private lateinit var mList: RecyclerView

    @InjectView(R.id.quick_responses_custom)
    private lateinit var mCustomMessageField: EditText

    @Clickable
    @InjectView(R.id.quick_responses_send)
    @RippleOnTouchUnbounded(ESetting.ColorCallSelection)
    private lateinit var mSendButton: ImageView

    /**
     * Set in onCreate and cleared in onDestroy; the click handlers dereference it with !!, so they
     * rely on onCreate having got past the early return.
     */
    private var mChatInfo: Bundle? = null

    private val branding: Branding
        get() = BriaGraph.branding

    override fun getPresenterClass(): Class<out QuickResponsePresenter> {
        return QuickResponsePresenter::class.java
    }

    override fun getTitle(): String {
        return getString(R.string.tQuickResponses)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val keyguardManager =
            activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (keyguardManager.isKeyguardLocked) {
            // Let the screen show and stay on over the lock screen
            val window = if (isInsideDialog && screenHolderDialog != null) {
                screenHolderDialog!!.window
            } else {
                activity.window
            }
            window?.apply {
                addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            }
        }

        // Without a saved-state bundle there is no chat info, so a dialog holder is dismissed and
        // setup stops before the list, listeners and send button are configured.
        if (savedInstanceState == null) {
            if (isInsideDialog) {
                dismissScreenHolderDialog()
            }
            return
        }

        // A missing chat info value throws here and fails screen creation.
        mChatInfo = savedInstanceState.getParcelable(KEY_CHAT_INFO)
            ?: throw IllegalArgumentException("Place an android.os.Bundle with chat info into the '$KEY_CHAT_INFO' value")

        val adapter = QuickResponseAdapter(presenter.getResponses(), { item -> onItemClick(item) }, branding)
        mList.adapter = adapter
        mList.layoutManager = LinearLayoutManager(activity)
        updateSendButton()
        mCustomMessageField.addTextChangedListener(mCustomMessageWatcher)
        mCustomMessageField.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(
                v: TextView,
                actionId: Int,
                event: KeyEvent?
            ): Boolean {
                // A hardware Enter key arrives with a KeyEvent, while the soft keyboard's Done or
                // Next arrive as actionId, possibly with a null event.
                val isEnterKeyPressed = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
                val isSendActionPerformed = actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                if (isSendActionPerformed || isEnterKeyPressed) {
                    // Blank input such as "   " is not sent, and false is returned so the editor
                    // keeps its default handling.
                    val text = mCustomMessageField.text.toString().trim { it <= ' ' }
                    if (!text.isEmpty()) {
                        sendResponse()
                        hideKeyboard()
                        return true
                    }
                }
                return false
            }
        })
        // On a locked device only the canned replies stay usable, and the hint explains why.
        if (keyguardManager.isKeyguardLocked) {
            mCustomMessageField.isEnabled = false
            mCustomMessageField.setHint(R.string.tCallQuickResponsesErrorHint)
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.quick_responses_send) {
            sendResponse()
        }
    }

    private fun onItemClick(item: String) {
        // The shared bundle is written and then copied, so each published result is a snapshot; a
        // later reply overwrites the key.
        mChatInfo!!.putString("INPUT_TEXT", item)
        val result = Bundle(mChatInfo)
        publishResult(result)
    }

    private fun sendResponse() {
        // The untrimmed text is sent. The button path depends on updateSendButton having enabled
        // the button only for non-blank text.
        val text = mCustomMessageField.text.toString()
        mChatInfo!!.putString("INPUT_TEXT", text)
        publishResult(Bundle(mChatInfo))
    }

    private fun updateSendButton() {
        // For example, "  " trims to empty and disables the button, while " ok " enables it.
        mSendButton.isEnabled = !mCustomMessageField.text.toString().trim()
            .isEmpty()
    }

    private val mCustomMessageWatcher: TextWatcherAdapter = object : TextWatcherAdapter() {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Shows a toast on any change that leaves the field over the limit, such as a paste;
            // afterTextChanged then shortens the text.
            if (mCustomMessageField.text.length > MAX_MESSAGE_LIMIT) {
                toastLong(R.string.tMaximumLengthOfMessageReached)
            }
        }

        override fun afterTextChanged(text: Editable) {
            // For example, a 1200-character paste is passed to SdkStringCutter to be cut to 1000
            // characters, and the send button state is then refreshed for the new text.
            if (text.length > MAX_MESSAGE_LIMIT) {
                SdkStringCutter.truncate(text, MAX_MESSAGE_LIMIT)
            }
            updateSendButton()
        }
    }

    override fun onDestroy(isFinishing: Boolean) {
        super.onDestroy(isFinishing)
        // Detaches the watcher before mChatInfo is cleared, so no late callback runs against a
        // torn-down screen.
        mCustomMessageField.removeTextChangedListener(mCustomMessageWatcher)
        mChatInfo = null
        destroyPresenter()
    }

    override fun onSaveState(outState: Bundle) {
        // Keeps the typed text across recreation; onRestoreState writes it back into the field.
        outState.putString(KEY_TEXT_STATE, mCustomMessageField.text.toString())
        super.onSaveState(outState)
    }

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onRestoreState(savedInstanceState: Bundle) {
        super.onRestoreState(savedInstanceState)
        val text = savedInstanceState.getString(KEY_TEXT_STATE)
        mCustomMessageField.setText(text)
    }

    companion object {
        const val KEY_CHAT_INFO = "CHAT_INFO"
        private const val KEY_TEXT_STATE = "KEY_TEXT_STATE"
        /**
         * Character cap for the custom message, enforced by the text watcher.
         */
        private const val MAX_MESSAGE_LIMIT = 1000
    }
}
