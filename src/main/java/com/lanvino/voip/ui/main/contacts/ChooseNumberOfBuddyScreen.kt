/*
 * Shows one clickable row per number the presenter offers for a chat buddy and hands the picked
 * number back to the caller. onCreate first rebuilds the buddy's ChatParticipantKey from the
 * incoming bundle and passes it to presenter.init, then reads presenter.numbers to fill the
 * layout. Rows are built in code rather than by an adapter. A click packs the buddy key, the raw
 * number string and, when one matches, its PhoneNumber into a result bundle, publishes it and
 * closes the hosting dialog.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.ChatParticipantBundler
import com.lanvino.common.controller.im.ChatParticipantKey
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.toBundle
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R

@Layout(R.layout.buddy_number_chooser)
class ChooseNumberOfBuddyScreen : AbstractScreen<ChooseNumberOfBuddyPresenter>() {
    override fun getPresenterClass(): Class<out ChooseNumberOfBuddyPresenter> =
        ChooseNumberOfBuddyPresenter::class.java

    /**
     * Container that receives every number row and divider, so it holds two child views per
     * number.
     */
    @InjectView(R.id.buddy_number_chooser_linear_layout)
    private lateinit var mLinearLayout: LinearLayout

    override fun onPresenterEvent(event: PresenterEvent) {

    }
    override fun getTitle(): String? = null

    override fun onCreate(inState: Bundle?) {
        super.onCreate(inState)


        // Without a bundle or without IN_BUDDY_KEY, init is skipped and the rows come from
        // whatever presenter.numbers already holds.
        if (inState != null) {
            if (inState.containsKey(IN_BUDDY_KEY)) {
                val buddyBundle = inState.getBundle(IN_BUDDY_KEY)
                // A missing IS_SIP_BUDDY key counts as false, so the key is then decoded by the
                // XMPP path (fromBundle) rather than fromBundleSip.
                val isSipBuddy =
                    inState.containsKey(IS_SIP_BUDDY) && inState.getBoolean(IS_SIP_BUDDY)
                val participantKey =
                    if (isSipBuddy) ChatParticipantBundler.fromBundleSip(buddyBundle) as ChatParticipantKey else (ChatParticipantBundler.fromBundle(
                        buddyBundle
                    ) as ChatParticipantKey)
                // A false return from init stops the screen from being created; the CrashInDebug
                // call runs after the abort.
                if (!presenter.init(participantKey, isSipBuddy)) {
                    abortScreenCreation()
                    CrashInDebug.with(TAG, "init presenter failed")
                }
            }
        }

        // Rows appear in the order of presenter.numbers, and each row's click lambda captures its
        // own number string.
        presenter.numbers.forEach { number ->
            val dialogListItem = View.inflate(activity, R.layout.dialog_list_item, null) as
                    TextView
            dialogListItem.text = number
            dialogListItem.setOnClickListener {
                val resultBundle = Bundle()
                // Re-bundles the key by its concrete type; a key that is neither XMPP nor SIP
                // yields an empty bundle under RESULT_BUDDY_KEY.
                val buddyBundle = if (presenter.buddyKey is XmppChatParticipantKey) {
                    (presenter.buddyKey as XmppChatParticipantKey).toBundle()
                } else if (presenter.buddyKey is SipChatParticipantKey) {
                    (presenter.buddyKey as SipChatParticipantKey).toBundle()
                } else {
                    Bundle()
                }
                resultBundle.putBundle(RESULT_BUDDY_KEY, buddyBundle)
                resultBundle.putString(RESULT_SELECTED_NUMBER, number)
                // RESULT_SELECTED_PHONE_NUMBER is written only when getPhoneNumber finds a match
                // for the string in presenter.buddy, so callers must allow it to be absent.
                val selectedNumber = ChooseNumberOfBuddyPresenter.getPhoneNumber(number, presenter.buddy)
                if (selectedNumber != null) {
                    resultBundle.putParcelable(RESULT_SELECTED_PHONE_NUMBER, selectedNumber)
                }
                // Publishing happens before the dismiss call, so the result is already delivered
                // when the dialog closes.
                publishResult(resultBundle)
                dismissScreenHolderDialog()
            }
            mLinearLayout.addView(dialogListItem)

            // Each row, the last included, is followed by a full-width divider sized from
            // R.dimen.divider_height: three numbers give six child views.
            val divider =
                View(activity)
            val height = activity.resources.getDimensionPixelSize(R.dimen.divider_height)
            val dividerParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height
            )
            divider.setBackgroundColor(activity.getColor(R.color.primary_light))
            mLinearLayout.addView(divider, dividerParams)
        }

    }


    /**
     * Bundle keys shared with callers: IN_BUDDY_KEY and IS_SIP_BUDDY are read as input, and the
     * RESULT_ keys name the fields of the published result.
     */
    companion object {
        private const val TAG = "ChooseNumberOfBuddyScreen"
        const val IN_BUDDY_KEY = "IN_BUDDY_KEY"
        const val IS_SIP_BUDDY = "IS_SIP_BUDDY"
        const val RESULT_BUDDY_KEY = "RESULT_BUDDY_KEY"
        const val RESULT_SELECTED_NUMBER = "RESULT_SELECTED_NUMBER"
        const val RESULT_SELECTED_PHONE_NUMBER = "RESULT_SELECTED_PHONE_NUMBER"
    }
}
