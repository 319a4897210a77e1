/*
 * Shows one contact's details (photo, presence, name, company, IM button, phone numbers, email
 * addresses) and its toolbar actions, all driven by a ContactDisplayPresenter. onCreate hides
 * every detail view and passes the saved bundle to the presenter. onStart subscribes the
 * presenter, then binds three streams: the view model combined with menu updates for the toolbar,
 * the loading flag for the progress bar, and the view model again for the body. The presenter
 * reports back through onPresenterEvent to show toasts, open dialogs or navigate. Deleting first
 * needs WRITE_CONTACTS permission and then a confirmation dialog.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorProgressBar
import com.lanvino.common.uiframework.branding.RippleOnTouchBounded
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.Events
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.PhoneNumberHolder
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.snackbar.Snackbar

import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

@Layout(R.layout.contact_display_screen_p)
@Menu(R.menu.contact_display_menu)
class ContactDisplayScreen : AbstractScreen<ContactDisplayPresenter>() {
    /**
     * Read from BriaGraph on every access and used to add ripples to the email and phone rows,
     * which are inflated at run time.
     */
    private val branding: Branding
        get() = BriaGraph.branding

    /**
     * Shown or hidden only by the presenter's isLoadingProcessor subscription in onStart.
     */
    @InjectView(R.id.contact_display_screen_progress)
    @ColorProgressBar(ESetting.ColorBrandTint)
    private lateinit var progress: ProgressBar

    /**
     * Its click handler is set again on every view model emission, so a click always runs the
     * latest model's addAsFriendAction.
     */
    @Clickable
    @InjectView(R.id.contact_display_screen_add_friend)
    private lateinit var addFriendButton: TextView

    @InjectView(R.id.contact_display_screen_contact_image)
    private lateinit var contactPhoto: ImageView

    @InjectView(R.id.contact_display_screen_presence_image)
    private lateinit var presenceImage: ImageView

    @InjectView(R.id.contact_display_screen_name)
    private lateinit var contactName: TextView

    @InjectView(R.id.contact_display_screen_company)
    private lateinit var company: TextView

    @RippleOnTouchBounded(ESetting.ColorSelection)
    @InjectView(R.id.contact_display_screen_send_im_button)
    private lateinit var sendImButton: TextView

    @InjectView(R.id.contact_display_screen_send_im_title)
    private lateinit var sendImTitle: TextView

    @InjectView(R.id.contact_display_screen_divider)
    private lateinit var phonesBottomDivider: View

    @InjectView(R.id.contact_display_screen_send_im_divider)
    private lateinit var sendImDivider: View

    @InjectView(R.id.contact_display_screen_mail_divider)
    private lateinit var emailDivider: View

    /**
     * Emptied and refilled by updatePhoneList on every view model emission, so no rows carry over
     * from an earlier model.
     */
    @InjectView(R.id.contact_display_screen_phones_fake_list)
    private lateinit var phonesContainer: LinearLayout

    @InjectView(R.id.contact_display_screen_mail_items)
    private lateinit var emailContainer: LinearLayout

    @InjectView(R.id.contact_display_screen_mail_title)
    private lateinit var emailTitle: TextView

    /**
     * No fixed title is given here; the toolbar title and subtitle come from the view model in
     * onStart.
     */
    override fun getTitle(): String? {
        return null
    }

    override fun getPresenterClass(): Class<ContactDisplayPresenter> {
        return ContactDisplayPresenter::class.java
    }

    /**
     * Only events whose type is an Events value are handled; the rest are logged nowhere and
     * ignored. Each branch casts event.data: the info events need a String, and the two edit
     * events need a non-null Bundle or the cast fails.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type is Events) {
            val type = event.type as Events
            Log.i("ContactDisplayScreen", "Presenter Event: " + type.name)
            when (type) {
                Events.SHOW_INFO_SHORT -> {
                    val text = event.data as String
                    toastShort(text)
                }
                Events.SHOW_INFO_LONG -> {
                    val text = event.data as String
                    toastLong(text)
                }
                Events.PHONE_SELECT -> showDialog(PHONE_NUMBER_ACTIONS_DIALOG, event.data as Bundle?)
                Events.SHOW_IM_CONVERSATION -> getCoordinator().flow(event.data as Bundle?)
                        .goTo(EMainScreenList.CONVERSATION)
                Events.SHOW_DIALER -> getCoordinator().flow(event.data as Bundle?)
                        .goTo(EMainScreenList.DIALER)
                Events.GO_TO_CLASSIC_EDIT -> goToClassicContactEdit(event.data as Bundle)
                Events.GO_TO_GENBAND_FRIEND_EDIT -> goToGenbandFriendEdit(event.data as Bundle)
                // When this screen is hosted in a dialog, going up means dismissing that dialog;
                // otherwise the coordinator pops the navigation flow.
                Events.GO_UP -> if (isInsideDialog) {
                    dismissScreenHolderDialog()
                } else {
                    coordinator.flow().goUp()
                }
                // When the presenter reports that a call ended, the dialog registered under this
                // id is closed.
                Events.CALL_ENDED -> dismissDialog(14536705)
                else -> {
                }
            }
        }
    }

    private fun startEmailActivity(email: String) {
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))

        val chooserIntent = Intent.createChooser(emailIntent, getString(R.string.contact_view_button_send_email))
        // The resolve check runs before startActivity; when no email app is found, a snackbar
        // anchored to the email title is shown in its place.
        if (chooserIntent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(chooserIntent)
        } else {
            Snackbar.make(emailTitle, R.string.tInvalidEmailClient, Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every detail view starts hidden and stays hidden until the first view model arrives and
        // the onStart subscription sets each visibility.
        setVisible(contactPhoto, false)
        setVisible(presenceImage, false)
        setVisible(contactName, false)
        setVisible(company, false)
        setVisible(addFriendButton, false)
        setVisible(sendImTitle, false)
        setVisible(sendImButton, false)
        setVisible(sendImDivider, false)
        setVisible(phonesContainer, false)
        setVisible(phonesBottomDivider, false)
        setVisible(emailTitle, false)
        setVisible(emailContainer, false)
        setVisible(emailDivider, false)

        // The saved bundle may be null here; the presenter reads the contact from it.
        presenter.handleBundle(savedInstanceState)
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)

        // The presenter is subscribed before the streams below are bound, and onStop unsubscribes
        // it.
        presenter.subscribe(this)

        // combineLatest emits only after both the menu stream and the view model have emitted
        // once. Later emissions from either one reapply the latest model to the menu, and the 50
        // ms debounce folds bursts into a single update.
        subscribeOnStart(Flowables.combineLatest(menuUpdateFlowable, presenter.viewModel).debounce(50, TimeUnit.MILLISECONDS, Schedulers.computation()), mStartStopDisposables) { (_, data) ->
            val menu = toolbar!!.menu

            val miEdit = menu.findItem(R.id.miContactDetailsEdit)
            miEdit.isVisible = data.editVisible
            // The listener is replaced on each emission, so it always calls the current model's
            // editAction.
            onClick(miEdit) { data.editAction.invoke() }

            // Only visibility is set for delete; its click goes through onMenuItemClick, which
            // checks permission first.
            val miDelete = menu.findItem(R.id.miContactDetailsDelete)
            miDelete.isVisible = data.deleteVisible

            val miAddToNative = menu.findItem(R.id.miContactDetailsAddToNative)
            miAddToNative.isVisible = data.addToNativeAddressBookVisible
            onClick(miAddToNative) { data.addToNativeAddressBookAction.invoke() }

            val miToggleFavorite = menu.findItem(R.id.miContactDetailsToggleFavorite)
            miToggleFavorite.isVisible = data.toggleFavoriteVisible
            miToggleFavorite.setIcon(data.toggleFavoriteIcon)
            onClick(miToggleFavorite) { data.toggleFavoriteAction.invoke() }

            // Runs after the favorite icon may have changed, so the new icon is tinted too.
            recolorToolbar(toolbar!!)
        }

        subscribeOnStart(presenter.isLoadingProcessor, mStartStopDisposables) {
            if (it) {
                setVisible(progress, true)
            } else {
                setVisible(progress, false)
            }
        }

        subscribeOnStart(presenter.viewModel, mStartStopDisposables) { model ->
            toolbar!!.title = model.name
            toolbar!!.subtitle = model.subtitle

            // Clearing first keeps the previous contact's photo from showing while Glide loads.
            // Glide skips both memory and disk cache, so a changed image at the same URI is
            // fetched again.
            contactPhoto.setImageDrawable(null)
            setVisible(contactPhoto, true)
            when (val avatar = model.avatar) {
                Avatar.None -> contactPhoto.setImageResource(R.drawable.default_avatar)
                is Avatar.Uri -> getGlideSafe(contactPhoto).load(avatar.uri)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .fallback(R.drawable.default_avatar)
                        .placeholder(R.drawable.default_avatar)
                        .into(contactPhoto)
                is Avatar.Bitmap -> contactPhoto.setImageBitmap(avatar.bitmap)
            }

            setVisible(presenceImage, model.presenceVisible)
            presenceImage.setImageResource(model.presenceIcon)
            presenceImage.contentDescription = model.presenceContentDescription

            contactName.text = model.name
            setVisible(contactName, model.nameVisible)

            company.text = model.company
            setVisible(company, model.companyVisible)

            setVisible(addFriendButton, model.addAsFriendVisible)
            onClick(addFriendButton) { model.addAsFriendAction.invoke() }

            // The IM title, button and divider share one flag, so they appear or disappear
            // together.
            setVisible(sendImTitle, model.sendIMVisible)
            setVisible(sendImButton, model.sendIMVisible)
            onClick(sendImButton) { model.sendIMAction.invoke() }
            setVisible(sendImDivider, model.sendIMVisible)

            // The display name goes with the phone list so that a tapped number reaches the
            // presenter along with the contact's name.
            updatePhoneList(model.phones, model.name)
            updateEmails(model.emailAddresses)
        }

    }

    override fun onStop(finishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(finishing)
    }

    /**
     * A configuration change passes the new bundle to the presenter, just as onCreate does.
     */
    override fun onNewConfig(savedInstanceState: Bundle?) {
        super.onNewConfig(savedInstanceState)
        presenter.handleBundle(savedInstanceState)
    }

    /**
     * Delete returns true even when no dialog opens yet because permission is still pending, so
     * the base class never handles that item.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.miContactDetailsDelete -> {
                // If permission is missing, the dialog is opened later from
                // onRequestPermissionsResult once the request is granted.
                if (checkOrRequestContactsPermission(REQUEST_CODE_DELETE)) {
                    showDialog(DELETE_CONTACT_DIALOG)
                }
                true
            }
            else -> super.onMenuItemClick(item)
        }
    }

    /**
     * In tablet mode the edit screen opens as an overlay dialog holding the same bundle; otherwise
     * the coordinator navigates to it.
     */
    private fun goToClassicContactEdit(bundle: Bundle) {
        if (isInTabletMode) {
            showDialog(CLASIC_CONTACT_EDIT_OVERLAY, bundle)
        } else {
            coordinator.flow(bundle).goTo(EMainScreenList.CONTACT_EDIT)
        }
    }

    private fun goToGenbandFriendEdit(bundle: Bundle) {
        if (isInTabletMode) {
            showDialog(GENBAND_FRIEND_EDIT_OVERLAY, bundle)
        } else {
            coordinator.flow(bundle).goTo(EMainScreenList.FRIEND_EDIT_SCREEN)
        }
    }

    /**
     * Rebuilds the email rows from scratch. An empty list hides the title, the container and the
     * divider; two addresses give two clickable rows, each opening the email chooser for its own
     * address.
     */
    private fun updateEmails(emails: List<String>) {
        setVisible(emailTitle, !emails.isEmpty())
        setVisible(emailContainer, !emails.isEmpty())

        emailContainer.removeAllViews()

        val inflater = LayoutInflater.from(activity)
        for (email in emails) {
            val view = inflater.inflate(R.layout.email_item, emailContainer, false) as TextView
            view.text = email
            onClick(view) { startEmailActivity(email) }
            branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
            emailContainer.addView(view)
        }
        setVisible(emailDivider, !emails.isEmpty())
    }

    /**
     * Unlike emails, phones have no title view, so only the container and the bottom divider
     * follow whether the list is empty.
     */
    private fun updatePhoneList(phones: List<PhoneNumberHolder>, contactDisplayName: String) {
        setVisible(phonesContainer, !phones.isEmpty())

        phonesContainer.removeAllViews()

        val inflater = LayoutInflater.from(activity)
        for (phone in phones) {
            val itemView = inflater.inflate(R.layout.phone_list_item, phonesContainer, false) as RelativeLayout
            val tvType = itemView.findViewById<TextView>(R.id.phone_list_item_type)
            val tvPhone = itemView.findViewById<TextView>(R.id.phone_list_item_number)

            // The presenter decides what a tap does; it can answer with PHONE_SELECT, which opens
            // the phone-actions bottom sheet.
            onClick(itemView) { presenter.phoneSelected(phone, contactDisplayName) }
            branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)

            tvType.text = phone.type
            tvPhone.text = phone.number
            phonesContainer.addView(itemView)
        }

        setVisible(phonesBottomDivider, !phones.isEmpty())
    }

    /**
     * Maps the dialog ids from the companion object to dialogs; any other id goes to the base
     * class.
     */
    override fun createDialog(which: Int, bundle: Bundle?): Dialog? {
        when (which) {
            CLASIC_CONTACT_EDIT_OVERLAY -> return ScreenHolderDialog.builder(activity)
                    .screen(EMainScreenList.CONTACT_EDIT)
                    .style(4)
                    .bundle(bundle)
                    .build()
            GENBAND_FRIEND_EDIT_OVERLAY -> return ScreenHolderDialog.builder(activity)
                    .screen(EMainScreenList.FRIEND_EDIT_SCREEN)
                    .style(4)
                    .bundle(bundle)
                    .build()
            // setCancelable(false) forces an explicit Yes or No. Yes blocks until the viewModel
            // stream yields an item, then runs that model's deleteAction.
            DELETE_CONTACT_DIALOG -> return AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.tAreYouSureDialog))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.tYes)) { _, _ -> presenter.viewModel.blockingFirst().deleteAction.invoke() }
                    .setNegativeButton(getString(R.string.tNo), null)
                    .create()
            // Shows the phone-action screen as a bottom sheet, using the bundle carried by the
            // PHONE_SELECT event.
            PHONE_NUMBER_ACTIONS_DIALOG -> return ScreenHolderDialog.builder(activity)
                    .screen(EMainScreenList.PHONE_ACTION_SELECT)
                    .bottomSheet()
                    .bundle(bundle)
                    .build()
        }
        return super.createDialog(which, bundle)
    }

    /**
     * Returns true only when WRITE_CONTACTS is already granted; in both other cases the caller
     * must wait.
     */
    private fun checkOrRequestContactsPermission(requestCode: Int): Boolean {
        when {
            checkPermission(Manifest.permission.WRITE_CONTACTS) -> {
                return true
            }
            // When the user has chosen never to be asked again, a toast explains the missing
            // permission instead of sending a request.
            isPermissionNeverAskChecked(Manifest.permission.WRITE_CONTACTS) -> {
                toastLong(getString(R.string.tContactsNoPermission))
                return false
            }
            else -> {
                requestPermission(Manifest.permission.WRITE_CONTACTS, requestCode, getString(R.string.tPermissionContacts))
                return false
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reacts only to the delete request code and checks only the first result, since this
        // screen requests a single permission; an empty result array (request cancelled) does
        // nothing.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == REQUEST_CODE_DELETE) {
            showDialog(DELETE_CONTACT_DIALOG)
        }
    }

    companion object {
        const val KEY_CONTACT_ID = "CONTACT_ID"
        const val FRIEND_KEY = "FRIEND_KEY"

        /**
         * Passed to requestPermission and matched again in onRequestPermissionsResult.
         */
        private const val REQUEST_CODE_DELETE = 142

        /**
         * Each id is passed to showDialog and matched in createDialog, so all four must stay
         * distinct.
         */
        private const val DELETE_CONTACT_DIALOG = 13631489
        private const val PHONE_NUMBER_ACTIONS_DIALOG = 11337729
        private const val CLASIC_CONTACT_EDIT_OVERLAY = 13500417
        private const val GENBAND_FRIEND_EDIT_OVERLAY = 13500418
    }

}
