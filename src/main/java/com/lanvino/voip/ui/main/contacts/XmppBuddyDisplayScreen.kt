/*
 * Shows one chat buddy's detail card (avatar, editable display name, company, link buttons, phone
 * numbers, emails, presence) and passes user actions to XmppBuddyDisplayPresenter. onCreate and
 * onNewConfig hand the incoming bundle to the presenter to validate and prepare the buddy data.
 * onStart subscribes the screen to presenter events plus the email and re-request streams, and
 * onStop drops them. onResume either leaves the screen when the presenter has no buddy object, or
 * fills every view from presenter.screenData. Later presenter events redraw, navigate, toast or
 * open the phone-action dialog, and the edited display name is saved on back or up navigation.
 */
package com.lanvino.voip.ui.main.contacts

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lanvino.common.controller.settings.ESetting.ColorBrandDefault
import com.lanvino.common.controller.settings.ESetting.ColorSelection
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.onLongClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.RippleOnTouchBounded
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.AbstractScreen.EScreenState
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.XmppBuddyDisplayPresenter.Events
import com.lanvino.voip.ui.main.misc.EMainScreenList

@Layout(R.layout.view_vcard_screen)
@StayUnderKeyboard
class XmppBuddyDisplayScreen : AbstractScreen<XmppBuddyDisplayPresenter>() {

    /**
     * Views are injected by id from the layout; as lateinit fields, reading one before injection
     * throws UninitializedPropertyAccessException.
     */
    @InjectView(R.id.view_vcard_avatar) private lateinit var avatar: ImageView
    @InjectView(R.id.view_vcard_tvContactNameInfo) private lateinit var mContactNameInfo: TextView
    @InjectView(R.id.view_vcard_tvUsernameTitle) private lateinit var mUsernameTitle: TextView
    @InjectView(R.id.view_vcard_tvUsername) private lateinit var mUsername: TextView
    @InjectView(R.id.view_vcard_etDisplayName) private lateinit var mDisplayName: EditText
    @InjectView(R.id.view_vcard_tvDisplayName) private lateinit var mDisplayNameTitle: TextView
    @InjectView(R.id.view_vcard_ivPresenceImage) private lateinit var mPresenceIcon: ImageView
    @InjectView(R.id.view_vcard_tvContactCompany) private lateinit var mCompany: TextView
    @InjectView(R.id.view_vcard_url_title) private lateinit var urlLinkTitle: TextView
    @InjectView(R.id.view_vcard_vccs_title) private lateinit var vccsLinkTitle: TextView
    @InjectView(R.id.view_vcard_softphone_title) private lateinit var softphoneTitle: TextView
    @InjectView(R.id.view_vcard_send_im_title) private lateinit var sendIMTitle: TextView
    @InjectView(R.id.view_vcard_ptt_one_at_one_label)
    private lateinit var pttOneAtOneLabel: View
    @InjectView(R.id.view_vcard_url_divider) private lateinit var urlLinkDivider: View
    @InjectView(R.id.view_vcard_vccs_divider) private lateinit var vccsLinkDivider: View
    @InjectView(R.id.view_vcard_softphone_divider) private lateinit var softphoneDivider: View
    @InjectView(R.id.view_vcard_send_im_divider) private lateinit var sendIMDivider: View
    @InjectView(R.id.view_vcard_ptt_one_at_one_divider) private lateinit var pttOneAtOneDivider: View
    @InjectView(R.id.view_vcard_phones_divider) private lateinit var phonesDivider: View
    /**
     * onClick(View) has branches for the send-IM, softphone and PTT button ids; the vccs and url
     * buttons have no branch there and get their own listeners in updateUi.
     */
    @InjectView(R.id.view_vcard_send_im_button)
    @Clickable
    @RippleOnTouchBounded(ColorSelection)
    private lateinit var sendIMButton: TextView
    @InjectView(R.id.view_vcard_softphone_button)
    @Clickable
    @RippleOnTouchBounded(ColorSelection)
    private lateinit var softphoneButton: TextView
    @InjectView(R.id.view_vcard_ptt_one_at_one_button)
    @Clickable
    @RippleOnTouchBounded(ColorSelection)
    private lateinit var pttOneAtOneButton: TextView
    @InjectView(R.id.view_vcard_vccs_button)
    @Clickable
    @RippleOnTouchBounded(ColorSelection)
    private lateinit var vccsLinkButton: TextView
    @InjectView(R.id.view_vcard_url_button)
    @Clickable
    @RippleOnTouchBounded(ColorSelection)
    private lateinit var urlLinkButton: TextView
    @InjectView(R.id.view_vcard_phones_container) private lateinit var phonesContainer: LinearLayout
    @InjectView(R.id.view_vcard_screen_email_title) private lateinit var emailTitle: TextView
    @InjectView(R.id.view_vcard_screen_email_container) private lateinit var emailContainer: LinearLayout

    @InjectView(R.id.view_vcard_screen_re_request_presence_authorization)
    @RippleOnTouchBounded(ColorBrandDefault)
    @Clickable
    private lateinit var reRequestPresenceAuthorization: View

    companion object {
        /**
         * Id passed to showDialog for SHOW_PHONE_ITEM_ACTIONS_DIALOG and matched again in
         * createDialog; any other id falls through to the base class.
         */
        private const val PHONE_ITEM_ACTIONS_DIALOG_ID = 1
    }

    /**
     * A getter rather than a stored value, so BriaGraph.branding is read on every access.
     */
    private val branding: Branding get() = BriaGraph.branding

    override fun getPresenterClass(): Class<XmppBuddyDisplayPresenter> = XmppBuddyDisplayPresenter::class.java

    override fun getTitle(): String = getString(R.string.tBuddyDetails)

    /**
     * A new configuration re-runs bundle parsing only when a bundle is supplied; with null the
     * existing buddy data stays.
     */
    override fun onNewConfig(bundle: Bundle?) {
        super.onNewConfig(bundle)
        if (bundle != null) {
            parseBundle(bundle)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        if (bundle != null) {
            // Placeholder subtitle; updatePresence later overwrites it with the presence note once
            // the screen resumes with a buddy.
            toolbar!!.subtitle = getString(R.string.tUnknown)
            parseBundle(bundle)
        }
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // The screen must be subscribed before events arrive; the matching unsubscribe is in
        // onStop, and the two streams below are tied to mStartStopDisposables so they also end
        // with the start/stop cycle.
        presenter.subscribe(this)
        presenter.emails.subscribeOnStart(mStartStopDisposables) { updateEmails(it) }
        presenter.reRequestPresenceAuthorizationVisible.subscribeOnStart(mStartStopDisposables) {
            reRequestPresenceAuthorization.setVisible(it)
        }
    }

    /**
     * Both callers check for null first, so the null branch only reports through CrashInDebug and
     * aborts. If validBundle returns false, no branch runs and the screen keeps whatever data the
     * presenter already holds; a valid bundle whose data cannot be prepared aborts creation.
     */
    private fun parseBundle(bundle: Bundle?) {
        when {
            bundle == null -> {
                CrashInDebug.with("BuddyDisplayScreen", "Null bundle.")
                abortScreenCreation()
            }

            presenter.validBundle(bundle) -> {
                if (!presenter.prepareBuddyData(bundle)) {
                    abortScreenCreation()
                }
            }
        }
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onResume() {
        super.onResume()
        // With no buddy object the screen leaves by going up, posted with a 50 ms delay rather
        // than called inline from onResume; otherwise the whole UI is redrawn on every resume.
        if (!presenter.buddyObjectExists) {
            post(Runnable { coordinator.flow().goUp() }, 50)
        } else {
            updateUi()
        }
    }

    /**
     * Calls super first, then forwards the tap to the presenter action matching the view id; ids
     * without a branch are ignored here.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.view_vcard_ptt_one_at_one_button -> {
                presenter.startPttCall()
            }
            R.id.view_vcard_screen_re_request_presence_authorization -> {
                presenter.reRequestPresenceAuthorization()
            }
            R.id.view_vcard_send_im_button -> {
                presenter.sendImButtonClicked()
            }
            R.id.view_vcard_softphone_button -> presenter.callSoftphone()
        }
    }

    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        super.onBackPressed(willGoToParent)
        // The predicate trims every char up to and including space, so control chars go too: "
        // Bob\t" is saved as "Bob". The back path saves after super runs, while the up path below
        // saves before calling super.
        presenter.saveChanges(mDisplayName.text.toString().trim { it <= ' ' })
        return false
    }

    override fun onUpNavigationClicked(v: View) {
        presenter.saveChanges(mDisplayName.text.toString().trim { it <= ' ' })
        super.onUpNavigationClicked(v)
    }

    /**
     * Rebuilds the whole card from the presenter's current screenData and buddy; runs on resume
     * and on every DATA_UPDATED event, and ends by refreshing the phone list and presence.
     */
    private fun updateUi() {
        val screenData = presenter.screenData
        val xmppBuddy = presenter.xmppBuddy
        avatar.loadAvatar(Avatar.of(xmppBuddy?.avatarIcon))
        mContactNameInfo.text = screenData.contactNameInfoText
        mUsername.text = screenData.usernameText
        mDisplayName.setText(screenData.displayNameText)
        // Focus is cleared after the text is replaced, so a redraw does not leave the name field
        // focused.
        mDisplayName.clearFocus()
        // Read-only buddies get a field that cannot be focused or edited; otherwise editing is
        // re-enabled, and setting focusableInTouchMode to true also makes the view focusable again
        // after an earlier read-only pass.
        if (presenter.isReadOnly) {
            mDisplayName.isFocusable = false
            mDisplayName.isEnabled = false
            mDisplayName.isCursorVisible = false
        } else {
            mDisplayName.isCursorVisible = true
            mDisplayName.isEnabled = true
            mDisplayName.isFocusableInTouchMode = true
        }
        mCompany.visibility = if (screenData.companyVisible) View.VISIBLE else View.GONE
        mCompany.text = screenData.companyText
        vccsLinkTitle.setVisible(screenData.vccsFieldVisible)
        vccsLinkButton.setVisible(screenData.vccsFieldVisible)
        vccsLinkButton.text = screenData.vccsButtonText
        // The lambda reads screenData captured in this call; a tap opens the link with ACTION_VIEW
        // only if some activity can handle it, otherwise it does nothing.
        vccsLinkButton.onClick {
            val webpage = Uri.parse(screenData.vccsButtonText)
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            if (AndroidUtils.canHandleIntent(intent, activity)) {
                activity.startActivity(intent)
            }
        }
        // Long press copies the raw link text to the clipboard with an empty label and confirms
        // with a long toast.
        vccsLinkButton.onLongClick {
            val clipboardManager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("", screenData.vccsButtonText)
            clipboardManager.setPrimaryClip(clipData)
            toastLong(getString(R.string.tLinkCopiedToClipboard))
        }
        vccsLinkDivider.setVisible(screenData.vccsFieldVisible)
        urlLinkTitle.setVisible(screenData.urlFieldVisible)
        urlLinkButton.setVisible(screenData.urlFieldVisible)
        urlLinkButton.text = screenData.urlButtonText
        // Same open and copy handling as the vccs link, using urlButtonText.
        urlLinkButton.onClick {
            val webpage = Uri.parse(screenData.urlButtonText)
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            if (AndroidUtils.canHandleIntent(intent, activity)) {
                activity.startActivity(intent)
            }
        }
        urlLinkButton.onLongClick {
            val clipboardManager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("", screenData.urlButtonText)
            clipboardManager.setPrimaryClip(clipData)
            toastLong(getString(R.string.tLinkCopiedToClipboard))
        }
        urlLinkDivider.setVisible(screenData.urlFieldVisible)
        softphoneTitle.setVisible(screenData.softphoneFieldVisible)
        softphoneButton.setVisible(screenData.softphoneFieldVisible)
        softphoneButton.text = screenData.softphoneButtonText
        softphoneDivider.setVisible(screenData.softphoneFieldVisible)
        // PTT row visibility comes from the global push-to-talk one-to-one setting, not from
        // screenData, so it is the same for every buddy.
        pttOneAtOneLabel.setVisible(BriaGraph.pushToTalk.isOneToOneEnabled)
        pttOneAtOneButton.setVisible(BriaGraph.pushToTalk.isOneToOneEnabled)
        pttOneAtOneDivider.setVisible(BriaGraph.pushToTalk.isOneToOneEnabled)
        updatePhoneList()
        updatePresence()
    }

    private fun updatePhoneList() {
        val screenData = presenter.screenData

        // When phones are hidden, the method returns before clearing, so the old rows stay in the
        // hidden container.
        phonesContainer.setVisible(screenData.phonesVisible)
        phonesDivider.setVisible(screenData.phonesVisible)
        if (!screenData.phonesVisible) return

        // Old rows are removed before reinflating, so repeated redraws do not duplicate numbers; a
        // null phoneItems leaves the container visible but empty.
        phonesContainer.removeAllViews()
        val inflater = activity.layoutInflater

        val phoneItems = screenData.phoneItems ?: return

        for (phoneItem in phoneItems) {
            val phoneItemView = inflater
                .inflate(R.layout.view_vcard_screen_phone_item, phonesContainer, false) as LinearLayout

            phoneItemView.onClick { presenter.phoneItemClicked(phoneItem.number!!) }
            branding.rippleOnTouchBounded(phoneItemView, ColorSelection)

            val typeTV = phoneItemView.findViewById<TextView>(R.id.view_vcard_screen_phone_item_type)
            val numberTV = phoneItemView.findViewById<TextView>(R.id.view_vcard_screen_phone_item_number)

            typeTV.text = phoneItem.type
            // A null number gives an empty number label.
            numberTV.text = phoneItem.number?.number

            phonesContainer.addView(phoneItemView)
        }
    }

    /**
     * Driven by the presenter's emails stream rather than updateUi; an empty list hides both the
     * title and the container, and rows are cleared before each rebuild.
     */
    private fun updateEmails(emails : List<String>) {
        emailTitle.setVisible(!emails.isEmpty())
        emailContainer.setVisible(!emails.isEmpty())
        emailContainer.removeAllViews()
        val l = LayoutInflater.from(activity)
        emails.forEach {
            val et = l
                .inflate(R.layout.email_item, emailContainer, false) as TextView
            et.text = it
            et.onClick {
                startEmailActivity(it)
            }
            branding.rippleOnTouchBounded(et, ColorSelection)
            emailContainer.addView(et)

        }
    }

    private fun startEmailActivity(emailAddress: String) {
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null))
        if (AndroidUtils.canHandleIntent(emailIntent, activity)) {
            activity.startActivity(emailIntent)
        } else {
            toastShort(R.string.tInvalidEmailClient)
        }
    }

    private fun updatePresence() {
        val screenData = presenter.screenData
        // A resource id of 0 means no icon, so the previous image is kept; the subtitle is always
        // replaced, even by a null note.
        if (screenData.presenceIconResId != 0) {
            mPresenceIcon.setImageResource(screenData.presenceIconResId)
        }
        toolbar!!.subtitle = screenData.presenceNoteText
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // event.type must be an Events value, or the cast throws ClassCastException; long messages
        // and GO_UP take effect only while the screen is RESUMED and are dropped otherwise, while
        // the other events always run.
        when (event.type as Events) {
            Events.DATA_UPDATED -> updateUi()
            Events.PRESENCE_UPDATED -> updatePresence()
            Events.GO_TO_IM_CONVERSATION -> coordinator.flow(event.data as Bundle).goTo(EMainScreenList.CONVERSATION)
            // The event's Bundle is handed to createDialog, which passes it on to the phone action
            // screen.
            Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG -> showDialog(PHONE_ITEM_ACTIONS_DIALOG_ID, event.data as Bundle)
            Events.SHOW_MESSAGE_SHORT -> toastShort(event.data as String)
            Events.SHOW_MESSAGE_LONG -> if (state == EScreenState.RESUMED) {
                toastLong(event.data as String)
            }
            Events.GO_UP -> if (state == EScreenState.RESUMED) {
                coordinator.flow().goUp()
            }
        }
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        return when (which) {
            // Hosts the phone action selection screen inside a bottom-sheet dialog, passing the
            // bundle through unchanged.
            PHONE_ITEM_ACTIONS_DIALOG_ID -> ScreenHolderDialog.builder(activity)
                .screen(EMainScreenList.PHONE_ACTION_SELECT)
                .bottomSheet()
                .bundle(data)
                .build()
            else -> {
                // Unknown ids are logged and left to the base implementation.
                Log.w("BuddyDisplayScreen", "createDialog: which [$which] is not handled")
                super.createDialog(which, data)
            }
        }
    }
}
