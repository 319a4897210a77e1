/*
 * Provides the Android screen for editing one contact: name parts, company, phone numbers, email
 * addresses, photo and presence extension. The presenter owns the contact data and drives this
 * view through PresenterEvents, and the view sends edits back through presenter calls. One shared
 * text watcher forwards every name, company and phone field to the presenter on each change,
 * except while mUpdating marks a programmatic refill. Phone row i in mPhoneNumberContainer is
 * expected to show the presenter's phone i, while email rows carry their data object in the view
 * tag and are written back only on pause or save. A photo comes from the gallery or the camera, is
 * cropped square, and is handed to the presenter; focus and cursor position are kept in the
 * presenter's UI state map across pause and resume.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.AnimationUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideRequest
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.TextWatcherAdapter
import com.lanvino.common.util.Utils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter.EPhoneTypes
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter.Events
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.shared.pickers.ContactPresenceSelectScreen
import com.jakewharton.rxbinding2.widget.RxTextView
import com.yalantis.ucrop.UCrop
import io.reactivex.disposables.CompositeDisposable
import java.util.HashMap

private const val TAG = "ContactEditScreen"

/**
 * Permission request codes; onRequestPermissionsResult and explanationDialogCancelled match these
 * to decide whether to refill the screen, leave it, or start the camera.
 */
private const val REQUEST_WRITE_CONTACTS = 128
private const val REQUEST_READ_CONTACTS = 129
private const val REQUEST_CAMERA_PERMISSION = 211

/**
 * Activity request codes, checked in onActivityResult alongside UCrop.REQUEST_CROP.
 */
private const val PHOTO_GALLERY = 210
private const val PHOTO_CAMERA = 211
/**
 * Request code passed to showScreenForResult when the presence extension picker is opened.
 */
private const val SELECTED_PRESENCE_ID = 8

// Sub type used for softphone numbers
private const val SOFTPHONE_SUBTYPE = -999

@Layout(R.layout.contact_edit_screen_layout)
@Menu(R.menu.edit_menu)
class ContactEditScreen : AbstractScreen<ContactEditPresenter>() {
    /**
     * Set while updateScreenData writes presenter values into the fields, so the watcher's
     * afterTextChanged calls caused by those setText calls do not send a half-filled screen back
     * to the presenter.
     */
    private var mUpdating: Boolean = false

    @InjectView(R.id.contact_edit_p_contact_image)
    @Clickable
    private lateinit var mContactPhoto: ImageView

    /**
     * Holds one inflated contact_edit_item row per phone number; row position is used as the
     * presenter's phone index everywhere in this class.
     */
    @InjectView(R.id.contact_edit_p_phones_container)
    private lateinit var mPhoneNumberContainer: LinearLayout

    @InjectView(R.id.contact_edit_p_name)
    private lateinit var mFirstName: EditText

    @InjectView(R.id.contact_edit_p_last_name)
    private lateinit var mLastName: EditText

    @InjectView(R.id.contact_edit_p_company)
    private lateinit var mCompany: EditText

    @InjectView(R.id.contact_edit_p_prefix_name)
    private lateinit var mPrefixName: EditText

    @InjectView(R.id.contact_edit_p_suffix_name)
    private lateinit var mSuffixName: EditText

    @InjectView(R.id.contact_edit_middle_name)
    private lateinit var middleName: EditText

    @InjectView(R.id.contact_edit_p_presence_extension)
    @Clickable
    private lateinit var mPresenceExtension: TextView

    /**
     * Holds one contact_email_edit_item row per email address, each tagged with its
     * ContactEmailAddressData.
     */
    @InjectView(R.id.contact_edit_email_container)
    private lateinit var emailContainer: LinearLayout

    @InjectView(R.id.contact_edit_p_phone_add)
    @Clickable
    private lateinit var phoneAdd: View

    @InjectView(R.id.contact_edit_email_add)
    @Clickable
    private lateinit var emailAdd: View

    /**
     * Collects the text-change subscriptions made for softphone rows; each call of
     * updateViewsForPhoneNumber on a softphone row adds one, and all are disposed together in
     * onDestroy.
     */
    private val mCompositeDisposable = CompositeDisposable()

    /**
     * Shared by the six name and company fields and by every phone number field, so any single
     * edit resends the whole screen content to the presenter, not just the field that changed.
     */
    private val mTextWatcher = object : TextWatcherAdapter() {

        override fun afterTextChanged(s: Editable) {
            if (!mUpdating) {
                sendScreenContent()
            }
        }
    }

    /**
     * Builds the photo popup from presenter flags: remove is shown only when the presenter allows
     * it, and gallery and camera are shown or hidden together.
     */
    private fun showPhotoOperations(anchorView: View) {
        val popupMenu = PopupMenu(activity, anchorView)
        popupMenu.inflate(R.menu.photo_chooser_operations)
        popupMenu.menu.run {
            findItem(R.id.photo_chooser_option_remove).isVisible = presenter.isRemovePhotoVisible
            findItem(R.id.photo_chooser_option_gallery).isVisible = presenter.isGalleryCameraEnabled
            findItem(R.id.photo_chooser_option_camera).isVisible = presenter.isGalleryCameraEnabled
        }
        // Camera goes through the permission check first, gallery opens the picker, and remove is
        // left entirely to the presenter, which is expected to emit UPDATE_PHOTO.
        popupMenu.onMenuItemClickWithCatch {
            when {
                it.itemId == R.id.photo_chooser_option_camera -> startFlowForObtainingAvatarFromCamera()
                it.itemId == R.id.photo_chooser_option_gallery -> getPhotoFromGallery()
                it.itemId == R.id.photo_chooser_option_remove -> presenter.removePhoto()
            }
        }
        showPopupMenu(popupMenu)
    }

    private val branding: Branding
        get() = BriaGraph.branding

    /**
     * Email rows are cleared before the presenter starts so the only rows present are those added
     * by updateEmails; subscribing before start lets the screen receive any event that start
     * emits.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        emailContainer.removeAllViews()
        presenter.subscribe(this)
        presenter.start(savedInstanceState)
        // Only the add-email button gets the branded ripple here.
        branding.rippleOnTouchBounded(emailAdd, ESetting.ColorSelection)
    }

    /**
     * Watchers for the name and company fields live from onStart to onStop; phone number fields
     * get the same watcher in updateViewsForPhoneNumber instead and are not detached here.
     */
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        mPrefixName.addTextChangedListener(mTextWatcher)
        mFirstName.addTextChangedListener(mTextWatcher)
        middleName.addTextChangedListener(mTextWatcher)
        mLastName.addTextChangedListener(mTextWatcher)
        mSuffixName.addTextChangedListener(mTextWatcher)
        mCompany.addTextChangedListener(mTextWatcher)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        mPrefixName.removeTextChangedListener(mTextWatcher)
        mFirstName.removeTextChangedListener(mTextWatcher)
        middleName.removeTextChangedListener(mTextWatcher)
        mLastName.removeTextChangedListener(mTextWatcher)
        mSuffixName.removeTextChangedListener(mTextWatcher)
        mCompany.removeTextChangedListener(mTextWatcher)
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        presenter.unsubscribe()
        mCompositeDisposable.dispose()
    }

    override fun onNewConfig(newConfig: Bundle?) {
        super.onNewConfig(newConfig)
        presenter.newConfig(newConfig)
    }

    /**
     * Inside a dialog the discard item is removed, so leaving without saving then goes only
     * through the back or up key handlers.
     */
    override fun updateMenuItems(menu: android.view.Menu, trigger: String?) {
        super.updateMenuItems(menu, trigger)
        if (isInsideDialog()) {
            menu.removeItem(R.id.mi_edit_discard)
        }
    }

    /**
     * Discard takes the same presenter path as the back key; save flushes email rows first, since
     * emails are not watched.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when {
            R.id.mi_edit_discard == item.itemId -> {
                presenter.handleDismissContactBackKey()
                true
            }
            R.id.mi_edit_save == item.itemId -> {
                save()
                true
            }
            else -> super.onMenuItemClick(item)
        }
    }

    /**
     * The index is the row's container position at the time of the click. Ids missing from
     * mEPhoneTypesHashMap are ignored; custom opens a label dialog; SMS is stored as a custom
     * label with the tSMS text rather than as a phone type; every other id becomes an EPhoneTypes
     * value. Passing true as the last argument when redrawing the row also opens the keyboard on
     * its number.
     */
    private fun showPhoneTypes(anchorView: View, index: Int) {
        val popupMenu = PopupMenu(activity, anchorView)
        popupMenu.inflate(R.menu.phone_types)
        popupMenu.menu.run {
            findItem(R.id.phone_type_softphone).isVisible = presenter.hasSoftPhoneType()
        }
        popupMenu.onMenuItemClickWithCatch(action = action@{ item ->
            if (!mEPhoneTypesHashMap.containsKey(item.itemId)) {
                return@action
            }

            when {
                item.itemId == R.id.phone_type_custom -> {
                    val bundle = Bundle()
                    // createDialog reads this index back to know which phone receives the custom
                    // label.
                    bundle.putInt(KEY_INDEX, index)
                    showDialog(CUSTOM_PHONE_TYPE_DIALOG, bundle)
                }
                item.itemId == R.id.phone_type_sms -> {
                    val customType = getString(R.string.tSMS)
                    addCustomPhoneNumber(index, customType)
                    val phone = presenter.getPhone(index)
                    val singlePhoneHolder = getSinglePhoneNumberViewGroup(index)
                    // Redrawing the row resets its type label, input type and number text from the
                    // presenter's updated phone.
                    singlePhoneHolder?.let { updateViewsForPhoneNumber(phone, it, true) }
                }
                else -> {
                    mEPhoneTypesHashMap[item.itemId]?.let {
                        presenter.updatePhoneType(index, it)
                        val phone = presenter.getPhone(index)
                        val singlePhoneHolder = getSinglePhoneNumberViewGroup(index)
                        singlePhoneHolder?.let { updateViewsForPhoneNumber(phone, it, true) }
                    } ?: CrashInDebug.with(TAG, "Unrecognized value: ${item.itemId}")
                }
            }
        })

        showPopupMenu(popupMenu)
    }

    /**
     * Sets the custom sub type label of the related phone number
     * @param index the phone number index
     * @param customLabel the custom label to set
     */
    private fun addCustomPhoneNumber(index: Int, customLabel: String) {
        // Only the row's type label is refreshed; the number field and its input settings are left
        // as they are.
        presenter.setCustomSubTypeLabel(index, customLabel)
        val singlePhoneHolder: ViewGroup? = getSinglePhoneNumberViewGroup(index)
        // With no row at this index, only the presenter's label changes.
        singlePhoneHolder?.let {
            getNumberType(it).text = presenter.getPhoneType(index)
        }

    }

    /**
     * Adding a phone only asks the presenter; the row appears when the presenter emits
     * PHONE_ADDED. Adding an email creates the row here directly.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.contact_edit_p_contact_image -> showPhotoOperations(v)
            R.id.contact_edit_p_phone_add -> presenter.addPhone()
            R.id.contact_edit_email_add -> addEmailAddress()
            R.id.contact_edit_p_presence_extension -> {
                // The picker receives the presenter's extension list under "KEY_LIST"; its choice
                // comes back through onNewMessageObject.
                val bundle = Bundle(2)
                bundle.putStringArrayList("KEY_LIST", presenter.extensionList)
                showScreenForResult(EMainScreenList.CONTACT_PRESENCE_SELECT, SELECTED_PRESENCE_ID, bundle)
            }
        }
    }

    /**
     * Up and back both go to the presenter; the screen itself leaves only through dismissScreen
     * when a dismissal or save event arrives.
     */
    override fun onUpNavigationClicked(upButton: View) {
        presenter.handleDismissContactUpKey()
    }

    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        presenter.handleDismissContactBackKey()
        return true
    }

    /**
     * Three dialogs are built here; any other id falls through to the base class.
     */
    override fun createDialog(id: Int, data: Bundle?): Dialog? {
        return if (id == DISCARD_CHANGES_DIALOG) {
            // Not cancelable, so the user must choose: discard forces the presenter to dismiss,
            // keep editing just closes the dialog.
            return AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.tContactEditDiscardMessage))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.tContactEditDiscardShort)) { _, _ -> presenter.forceDismissContact() }
                    .setNegativeButton(getString(R.string.tContactEditKeepEditing)) { dialog, _ -> dialog.dismiss() }
                    .create()
        } else if (id == CUSTOM_PHONE_TYPE_DIALOG) {
            // The custom type dialog needs a data bundle with KEY_INDEX, which showPhoneTypes
            // always supplies; without the key a debug crash is reported and no dialog is made.
            if (!data!!.containsKey(KEY_INDEX)) {
                CrashInDebug.with(TAG, "No index key..")
                return null
            }
            val index = data.getInt(KEY_INDEX)
            val input = EditText(activity)

            AlertDialog.Builder(activity)
                    .setTitle(getString(R.string.tCustomLabelTitle))
                    .setView(input)
                    .setPositiveButton(R.string.tOk) { _, _ -> addCustomPhoneNumber(index, input.text.toString().trim { it <= ' ' }) }
                    .setNegativeButton(getString(R.string.tCancel), null)
                    .create()
        } else if (id == OVERRIDE_BUDDY_DIALOG) {
            return AlertDialog.Builder(activity)
                    .setMessage(R.string.tBuddyAlreadyExists).setCancelable(false)
                    .setNegativeButton(activity.getString(android.R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                    .setPositiveButton(activity.getString(android.R.string.ok)) { _, _ -> presenter.handleSaveContact(true) }
                    .create()
        } else {
            super.createDialog(id, data)
        }
    }

    override fun onNewMessageObject(`object`: Any, sender: IScreenEnum) {
        // A picked extension goes to the presenter, which updates the button through
        // UPDATE_EXTENSION_BUTTON; super still receives every message.
        if (`object` is ContactPresenceSelectScreen.Result) {
            presenter.updatePresenceExtension(`object`.extension)
        }
        super.onNewMessageObject(`object`, sender)
    }

    override fun getPresenterClass(): Class<out ContactEditPresenter> {
        return ContactEditPresenter::class.java
    }

    override fun getTitle(): String {
        return presenter.title
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Events of other types are ignored. Each case casts event.data to the type its sender
        // must supply: a non-null Bundle for CONTACT_SAVED, a nullable Bundle for dismissals, an
        // Int index for PHONE_REMOVED and a String for messages.
        if (event.type is Events) {
            Log.d(TAG, event.toString())
            when (event.type as Events) {
                Events.UPDATE_PHOTO -> updatePhoto()
                Events.UPDATE_SCREEN -> updateScreenData()
                Events.UPDATE_PHONES -> updatePhones()
                Events.SHOW_BUDDY_ALREADY_EXISTS_DIALOG -> showDialog(OVERRIDE_BUDDY_DIALOG)
                Events.CONTACT_SAVED -> dismissScreen(event.data as Bundle)
                Events.SHOW_DISCARD_CHANGES_DIALOG -> showDialog(DISCARD_CHANGES_DIALOG)
                // The new row is always appended, so row and phone indices stay aligned only when
                // the presenter adds the phone at the end of its list.
                Events.PHONE_ADDED -> addViewHolderAtPosition(event.data as PhoneNumber?, true)
                Events.PHONE_REMOVED -> removeViewHolderAtPosition(event.data as Int)
                Events.SHOW_ERROR, Events.SHOW_INFO -> toastLong(event.data as String)
                Events.ABORT_SCREEN_CREATION -> abortScreenCreation()
                Events.CONTACT_DISMISSED_BACK, Events.CONTACT_DISMISSED_UP -> dismissScreen(event.data as Bundle?)
                Events.UPDATE_EXTENSION_BUTTON -> mPresenceExtension.text = event.data as String?
            }
        }
    }

    /**
     * When the presenter disables gallery and camera, the user gets a toast instead of a picker.
     */
    private fun getPhotoFromGallery() {
        if (!presenter.isGalleryCameraEnabled) {
            toastLong(getString(R.string.tMdmDisabledFeature))
            return
        }

        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)

        // The picker is limited to JPEG and PNG; the chosen URI comes back in onActivityResult
        // under PHOTO_GALLERY and is then sent to cropping.
        galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png"))
        val chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.tCompleteActionUsing))
        activity.startActivityForResult(chooserIntent, PHOTO_GALLERY)
    }

    /**
     * The camera app writes its picture to the presenter's URI; onActivityResult reads
     * getUriForCameraActivity again to crop that same file, so both calls must give the same URI.
     */
    private fun startCameraActivity() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, presenter.getUriForCameraActivity())
            putExtra("return-data", true)
        }

        try {
            val chooserIntent = Intent.createChooser(takePictureIntent, getString(R.string.tCompleteActionUsing))
            activity.startActivityForResult(chooserIntent, PHOTO_CAMERA)
        } catch (e: ActivityNotFoundException) {
            CrashInDebug.with(TAG, "Activity not found.", e)
            toastLong(getString(R.string.tNoAppFoundThatCanTakePhoto))
        }
    }

    /**
     * Sends every name field, the company and each phone number to the presenter, trimmed; email
     * rows are not read here and reach their data only through flushEmailsFromViewsToObjects.
     */
    private fun sendScreenContent() {
        presenter.updatePrefixName(mPrefixName.text.toString().trim { it <= ' ' })
        presenter.updateSuffixName(mSuffixName.text.toString().trim { it <= ' ' })
        presenter.updateGivenName(mFirstName.text.toString().trim { it <= ' ' })
        presenter.updateFamilyName(mLastName.text.toString().trim { it <= ' ' })
        // Here trim() removes Unicode whitespace, while the other fields only drop characters up
        // to the space code.
        presenter.updateMiddleName(middleName.text.toString().trim())
        presenter.updateCompany(mCompany.text.toString().trim { it <= ' ' })
        val phoneNumbersCount = presenter.phoneNumbersCount
        // Rows are matched to phones by index. If the presenter holds 3 numbers but only 2 rows
        // exist, numbers 0 and 1 are sent, a warning is logged at i=2 and the loop stops.
        for (i in 0 until phoneNumbersCount) {
            if (i < mPhoneNumberContainer.childCount) {
                val singlePhoneHolder: ViewGroup? = getSinglePhoneNumberViewGroup(i)

                singlePhoneHolder?.let { holder ->
                    val etNumberField = getNumberEdit(holder)
                    val trimmedText = etNumberField?.text.toString().trim { it <= ' ' }
                    presenter.updatePhoneNumber(i, trimmedText)
                }

            } else {
                Log.w(TAG, "UI not synced with presenter: view count [" + mPhoneNumberContainer.childCount + "], but numbers count [" + presenter.phoneNumbersCount + "], i=" + i)
                break
            }
        }
        // Logs the presenter's current contact data after every full sync.
        presenter.logContactData()
    }

    private fun getNumberType(viewGroup: ViewGroup): TextView {
        return viewGroup.findViewById(R.id.contacts_edit_item_bPhoneType)
    }

    private fun getNumberEdit(viewGroup: ViewGroup?): AutoCompleteTextView? {
        return (viewGroup?.findViewById(R.id.contacts_edit_item_etNumber))
    }

    /**
     * Returns null for an index outside the container, so callers must handle a missing row.
     */
    private fun getSinglePhoneNumberViewGroup(index: Int): ViewGroup? {
        return mPhoneNumberContainer.getChildAt(index) as ViewGroup?
    }

    /**
     * Always appends the row at the end of the container. When animated, the row stays invisible
     * until the fade and slide begin, and the keyboard opens on its number only once the animation
     * ends.
     */
    private fun addViewHolderAtPosition(phoneNumber: PhoneNumber?, animate: Boolean) {
        val inflater = LayoutInflater.from(activity)
        val phoneHolderTemp = inflater.inflate(R.layout.contact_edit_item, mPhoneNumberContainer, false) as ConstraintLayout
        val phoneHolder: ViewGroup = phoneHolderTemp
        // The row is bound before it is attached, so its listeners and text are in place when it
        // first shows.
        updateViewsForPhoneNumber(phoneNumber, phoneHolder)
        mPhoneNumberContainer.addView(phoneHolderTemp)
        if (animate) {
            phoneHolderTemp.visibility = View.INVISIBLE
            val etNumberField = getNumberEdit(phoneHolder)
            AnimationUtils.fadeInSlideIn(phoneHolderTemp, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    showKeyboard(etNumberField)
                }
            }, null)
        }
    }

    /**
     * Focus is requested at once, but the soft keyboard is asked for 500 ms later through post.
     */
    fun showKeyboard(field: EditText?) {
        field?.requestFocus()
        post(Runnable {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(field, 0)
        }, 500)
    }

    /**
     * Binds one phone row to a PhoneNumber. The type and delete listeners look up the row's
     * current position when clicked instead of capturing an index, so earlier removals do not
     * point them at the wrong phone; a detached row yields -1 and is ignored.
     */
    private fun updateViewsForPhoneNumber(phoneNumber: PhoneNumber?, singlePhoneHolder: ViewGroup, changedFromMenuItemClick: Boolean = false) {
        val ibDelete = singlePhoneHolder.findViewById<ImageButton>(R.id.contacts_edit_item_ibDelete)
        val bPhoneType = getNumberType(singlePhoneHolder)
        val etNumberField = getNumberEdit(singlePhoneHolder)
        bPhoneType.text = presenter.getPhoneType(phoneNumber)
        bPhoneType.setOnClickListener { v ->
            val index = mPhoneNumberContainer.indexOfChild(singlePhoneHolder)
            if (index >= 0) {
                showPhoneTypes(v, index)
            }
        }
        ibDelete.setOnClickListener { v ->
            val index = mPhoneNumberContainer.indexOfChild(singlePhoneHolder)
            if (index >= 0) {
                presenter.removePhone(index)
            }
        }

        // The watcher is detached while input type, filters and text change, so this rebinding
        // does not trigger sendScreenContent; it is attached again below.
        etNumberField?.removeTextChangedListener(mTextWatcher)
        etNumberField?.let {
            // A number field requires a non-null phoneNumber. Softphone rows take free text with
            // suggestions and no whitespace; all others use the phone keypad input type.
            if (phoneNumber!!.subType == SOFTPHONE_SUBTYPE) {
                val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1)
                // On a Chromebook the auto-complete flag is left off and only plain text input is
                // set.
                if (Utils.System.isChromebook(activity)) {
                    it.inputType = InputType.TYPE_CLASS_TEXT
                } else {
                    it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                }
                it.setAdapter(adapter)
                // AutoCompleteTextView treats a threshold of zero or less as 1, so suggestions
                // show from the first typed character.
                it.threshold = 0
                it.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
                    softphoneFieldWhitespaceFilter(source, start, end, dest, dstart, dend)
                })
                // RxTextView.textChanges also emits the current text when subscribed, so the
                // adapter gets suggestions before the first keystroke.
                mCompositeDisposable.add(RxTextView.textChanges(it).subscribe({
                    updateAdapterList(adapter, it.toString())
                }, { throwable -> CrashInDebug.with(TAG, "Phone number text changes failed.", throwable) }))
            } else {
                it.inputType = InputType.TYPE_CLASS_PHONE
            }
        }

        // set the value after the input type and filters are configured
        val phoneNumberString: String = presenter.getPhoneNumber(phoneNumber)
        // Text is set only when it differs from the field, so an unchanged number keeps its cursor
        // and an existing watcher call is not fired.
        if (!TextUtils.equals(phoneNumberString, etNumberField?.text.toString()) && etNumberField != null) {
            etNumberField.setText(phoneNumberString)
        }
        etNumberField?.addTextChangedListener(mTextWatcher)
        // True only when the type was picked from the popup menu, which then moves the user
        // straight to the number.
        if (changedFromMenuItemClick) {
            showKeyboard(etNumberField)
        }
    }

    /**
     * Returning "" drops the whole inserted range when any character in it is whitespace, and null
     * keeps the input unchanged. Typing "alice" key by key passes, but pasting "bob smith" inserts
     * nothing at all, not "bobsmith".
     */
    private fun softphoneFieldWhitespaceFilter(source: CharSequence, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
        for (counter in start until end) {
            if (Character.isWhitespace(source[counter])) {
                return ""
            }
        }
        return null
    }

    /**
     * Replaces the adapter contents with the presenter's suggestions for the current text on every
     * change.
     */
    private fun updateAdapterList(adapter: ArrayAdapter<String>, text: String) {
        adapter.clear()
        adapter.addAll(presenter.getSuggestedSoftphones(text))
    }

    /**
     * The watcher is detached first so the departing row's text is no longer sent, and the row
     * stays in the container until its fade-out ends.
     */
    private fun removeViewHolderAtPosition(index: Int) {
        val singlePhoneHolder: ViewGroup? = getSinglePhoneNumberViewGroup(index)
        singlePhoneHolder?.let {
            val etNumberField = getNumberEdit(it)
            etNumberField?.removeTextChangedListener(mTextWatcher)
            AnimationUtils.fadeOutSlideOut(it, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The row itself is removed when the animation ends, so rows added or removed
                    // during the animation do not change which view goes; the guard skips a row
                    // that is already gone.
                    if (mPhoneNumberContainer.indexOfChild(it) >= 0) {
                        it.visibility = View.GONE
                        mPhoneNumberContainer.removeView(it)
                    }
                }
            }, null)
            // Logged at the start of the animation, after the presenter has already dropped the
            // phone.
            presenter.logContactData()
        }
    }

    /**
     * Before filling, missing contacts permissions are checked. WRITE_CONTACTS is checked only for
     * the CONTACTS filter on API 26 and up, and READ_CONTACTS for CONTACTS or BUDDIES. Other
     * filter types skip all checks.
     */
    private fun updateScreenData() {
        mUpdating = true

        if (presenter.filterType == GlobalConstants.EContactsFilterType.CONTACTS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A missing permission that was not permanently refused is requested and the fill
            // stops; onRequestPermissionsResult calls this method again once it is granted, which
            // may then request the next permission. With the CONTACTS filter on API 30, for
            // example, WRITE is requested first and READ only after that.
            if (!checkPermission(Manifest.permission.WRITE_CONTACTS)
                    && !isPermissionNeverAskChecked(Manifest.permission.WRITE_CONTACTS)) {
                requestPermission(Manifest.permission.WRITE_CONTACTS, REQUEST_WRITE_CONTACTS, getString(R.string.tPermissionEditContactWriteExpl))
                Log.d(TAG, "Requesting WRITE_CONTACTS permission...")
                return
            }
        }

        if (presenter.filterType == GlobalConstants.EContactsFilterType.CONTACTS || presenter.filterType == GlobalConstants.EContactsFilterType.BUDDIES) {
            if (!checkPermission(Manifest.permission.READ_CONTACTS)
                    && !isPermissionNeverAskChecked(Manifest.permission.READ_CONTACTS)) {
                requestPermission(Manifest.permission.READ_CONTACTS, REQUEST_READ_CONTACTS, getString(R.string.tPermissionEditContactReadExpl))
                Log.d(TAG, "Requesting READ_CONTACTS permission...")
                return
            }
        }

        // A permission that is missing and permanently refused stops the fill without a request,
        // leaving the fields empty.
        if (presenter.filterType == GlobalConstants.EContactsFilterType.CONTACTS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!checkPermission(Manifest.permission.WRITE_CONTACTS)
                    && isPermissionNeverAskChecked(Manifest.permission.WRITE_CONTACTS)) {
                return
            }
        }

        if (presenter.filterType == GlobalConstants.EContactsFilterType.CONTACTS || presenter.filterType == GlobalConstants.EContactsFilterType.BUDDIES) {
            if (!checkPermission(Manifest.permission.READ_CONTACTS)
                    && isPermissionNeverAskChecked(Manifest.permission.READ_CONTACTS)) {
                return
            }
        }

        updateTitle()
        mPrefixName.setText(presenter.prefix)
        var string = ""
        // A null or empty given name is shown as an empty field.
        if (!TextUtils.isEmpty(presenter.givenName)) {
            string = presenter.givenName!!
        }
        mFirstName.setText(string)
        middleName.setText(presenter.middleName)
        mLastName.setText(presenter.familyName)
        mSuffixName.setText(presenter.suffix)
        mCompany.setText(presenter.company)

        // The extension button is shown or hidden by the presenter, and its label is the current
        // extension.
        mPresenceExtension.visibility = if (presenter.isExtensionVisible) View.VISIBLE else View.GONE
        mPresenceExtension.text = presenter.presenceExtension

        // Photo, emails and phones are rebuilt last, while mUpdating is still set.
        updatePhoto()
        updateEmails(presenter.emailAddresses)
        updatePhones()

        mUpdating = false
    }

    /**
     * An in-memory bitmap takes priority over the photo URI. With no contact both are null, and
     * Glide then shows the fallback default avatar, cropped to a circle like any loaded photo.
     */
    private fun updatePhoto() {
        val contact = presenter.contactObj
        val builder: GlideRequest<Drawable> = getGlideSafe().run run2@{
            if (contact?.bitmapPhoto != null) {
                return@run2 load(contact?.bitmapPhoto)
            } else {
                return@run2 load(contact?.photoUri)
            }
        }
                .fallback(R.drawable.default_avatar)
                .placeholder(R.drawable.default_avatar)
                .circleCrop()
        builder.into(mContactPhoto)
    }

    /**
     * Rebuilds every email row from the list, discarding any unflushed text in the old rows.
     */
    private fun updateEmails(emails: List<ContactEmailAddressData>) {
        emailContainer.removeAllViews()
        for (emailAddress in emails) {
            addEmailAddressRow(emailAddress)
        }
    }

    /**
     * The tag links the row to its data object so flushEmailsFromViewsToObjects can write edited
     * text back. Delete removes the data from the presenter and the row from the screen at once,
     * without animation. The email field is returned so the caller can focus it.
     */
    private fun addEmailAddressRow(emailAddress: ContactEmailAddressData): EditText {
        val inflater = LayoutInflater.from(activity)

        val emailHolder = inflater.inflate(R.layout.contact_email_edit_item, emailContainer, false)
        emailHolder.tag = emailAddress
        val delButton = emailHolder.findViewById<View>(R.id.contact_email_edit_item_remove)
        delButton.onClick {
            presenter.remove(emailAddress)
            emailContainer.removeView(emailHolder)
        }

        val etNumberField = emailHolder.findViewById<View>(R.id.contact_email_edit_item_email) as EditText
        etNumberField.setText(emailAddress.email)


        emailContainer.addView(emailHolder)
        return etNumberField
    }

    /**
     * Copies each email row's text, untrimmed, into the data object in its tag; every child of
     * emailContainer must be a row from addEmailAddressRow.
     */
    private fun flushEmailsFromViewsToObjects() {
        for (i in 0 until emailContainer.childCount) {
            val view = emailContainer.getChildAt(i)
            val emailField = view.findViewById<View>(R.id.contact_email_edit_item_email) as EditText
            val emailAddressData = view.tag as ContactEmailAddressData
            emailAddressData.email = emailField.text.toString()
        }
    }

    /**
     * The presenter creates the new email entry; its row is appended and the keyboard opens on it.
     */
    private fun addEmailAddress() {
        showKeyboard(addEmailAddressRow(presenter.addEmailAddress()))
    }

    /**
     * Rebuilds all phone rows without animation, in presenter order, which restores row index to
     * phone index alignment.
     */
    private fun updatePhones() {
        mPhoneNumberContainer.removeAllViews()
        val phoneNumbersCount = presenter.phoneNumbersCount
        for (index in 0 until phoneNumbersCount) {
            Log.d(TAG, "phone: type: " + presenter.getPhoneType(index) + " number: " + presenter.getPhoneNumber(index))
            addViewHolderAtPosition(presenter.getPhone(index), false)
        }
    }

    /**
     * Hides the keyboard, then after 500 ms clears focus and navigates. Inside a dialog it closes
     * the holder and goes to the parent with the data; otherwise null data goes to the contacts
     * root screen and non-null data goes up.
     */
    private fun dismissScreen(data: Bundle?) {
        this.hideKeyboard()
        post(Runnable {
            mLayout.clearFocus()
            if (isInsideDialog()) {
                dismissScreenHolderDialog()
                coordinator.flow(data).goTo(parent)
            } else {
                if (data == null) {
                    coordinator.flow().goTo(EMainScreenList.CONTACT_ROOT_SCREEN)
                } else {
                    coordinator.flow(data).goUp()
                }
            }
        }, 500)
    }

    override fun explanationDialogCancelled(requestCode: Int) {
        super.explanationDialogCancelled(requestCode)
        // Cancelling the explanation for either contacts permission leaves the screen with null
        // data.
        if (requestCode == REQUEST_WRITE_CONTACTS || requestCode == REQUEST_READ_CONTACTS) {
            Log.d(TAG, "Permission [code = $requestCode] not granted - dismiss screen!")
            dismissScreen(null)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Granted refills the screen, and denied leaves it. An empty result array, as from an
        // interrupted request, falls back to checking the permission group and refills only when
        // that check passes.
        if (requestCode == REQUEST_WRITE_CONTACTS || requestCode == REQUEST_READ_CONTACTS) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateScreenData()
            } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Log.d(TAG, "Permission [code = $requestCode] not granted - dismiss screen!")
                dismissScreen(null)
            } else if (requestCode == REQUEST_WRITE_CONTACTS && PermissionHandler.checkPermissionForGroup(activity, Manifest.permission.WRITE_CONTACTS)) {
                updateScreenData()
            } else if (requestCode == REQUEST_READ_CONTACTS && PermissionHandler.checkPermissionForGroup(activity, Manifest.permission.READ_CONTACTS)) {
                updateScreenData()
            }
        } else if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // The camera starts only for exactly one granted result; otherwise nothing happens.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.inDebug(TAG, "GET_CONTACT_PHOTO_CAMERA permission granted")
                startCameraActivity()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Prefix name gets focus by default, and a saved entry below then moves focus to the field
        // the user was in.
        mPrefixName.requestFocus()
        for ((key, value) in presenter.getMapOfUIState()) {
            when {

                key == PREFIX_NAME_STATE -> {
                    mPrefixName.requestFocus()
                    // The cursor is restored only when the field has text and the saved position
                    // fits: a saved 5 in "Ann" (length 3) restores focus but not the cursor.
                    if (mPrefixName.length() > 0 && mPrefixName.length() >= value as Int) {
                        mPrefixName.setSelection(value)
                    }
                }
                key == FIRST_NAME_STATE -> {
                    mFirstName.requestFocus()
                    if (mFirstName.length() > 0 && mFirstName.length() >= value as Int) {
                        mFirstName.setSelection(value)
                    }
                }
                key == MIDDLE_NAME_STATE -> {
                    middleName.requestFocus()
                    if (middleName.length() > 0 && middleName.length() >= value as Int) {
                        middleName.setSelection(value)
                    }
                }
                key == LAST_NAME_STATE -> {
                    mLastName.requestFocus()
                    if (mLastName.length() > 0 && mLastName.length() >= value as Int) {
                        mLastName.setSelection(value)
                    }
                }
                key == SUFFIX_NAME_STATE -> {
                    mSuffixName.requestFocus()
                    if (mSuffixName.length() > 0 && mSuffixName.length() >= value as Int) {
                        mSuffixName.setSelection(value)
                    }
                }
                key == COMPANY_STATE -> {
                    mCompany.requestFocus()
                    if (mCompany.length() > 0 && mCompany.length() >= value as Int) {
                        mCompany.setSelection(value)
                    }
                }
                // The saved bundle holds the row index and cursor position; only the phone row at
                // that index gets focus and the cursor.
                key == PHONE_HOLDER_BUNDLE_KEY -> {
                    val phoneNumbersCount = presenter.phoneNumbersCount
                    for (i in 0 until phoneNumbersCount) {
                        if (i == (value as Bundle).get(PHONE_HOLDER_LIST_INDEX) as Int) {
                            val etNumberField = getNumberEdit(getSinglePhoneNumberViewGroup(i))
                            etNumberField?.requestFocus()
                            val selIndex = (value as Bundle).getInt(PHONE_HOLDER_SELECTION_INDEX)
                            if (etNumberField != null && etNumberField.length() > 0 && etNumberField.length() >= selIndex) {
                                etNumberField.setSelection(selIndex)
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * The UI state map is cleared and then gets at most one entry, for whichever field has focus.
     * Name fields are checked in order prefix, first, middle, last, suffix, company; otherwise
     * emails are flushed and the focused email row or phone row is recorded with its index and
     * cursor end.
     */
    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)

        presenter.getMapOfUIState().clear()
        when {

            mPrefixName.hasFocus() -> presenter.getMapOfUIState()[PREFIX_NAME_STATE] = mPrefixName.selectionEnd
            mFirstName.hasFocus() -> presenter.getMapOfUIState()[FIRST_NAME_STATE] = mFirstName.selectionEnd
            middleName.hasFocus() -> presenter.getMapOfUIState()[MIDDLE_NAME_STATE] = middleName.selectionEnd
            mLastName.hasFocus() -> presenter.getMapOfUIState()[LAST_NAME_STATE] = mLastName.selectionEnd
            mSuffixName.hasFocus() -> presenter.getMapOfUIState()[SUFFIX_NAME_STATE] = mSuffixName.selectionEnd
            mCompany.hasFocus() -> presenter.getMapOfUIState()[COMPANY_STATE] = mCompany.selectionEnd
            else -> {


                // Email text is copied into the data objects here so it is kept in the presenter's
                // objects when the rows are rebuilt.
                flushEmailsFromViewsToObjects()
                for (i in 0 until emailContainer.childCount) {
                    val view: View = emailContainer.getChildAt(i)
                    val emailField = view.findViewById<View>(R.id.contact_email_edit_item_email) as EditText
                    if (emailField.hasFocus()) {
                        val bundle = Bundle()
                        bundle.putInt(EMAIL_HOLDER_LIST_INDEX, i)
                        bundle.putInt(EMAIL_HOLDER_SELECTION_INDEX, emailField.selectionEnd)
                        presenter.getMapOfUIState()[EMAIL_HOLDER_BUNDLE_KEY] = bundle
                        break
                    }
                }



                val phoneNumbersCount = presenter.phoneNumbersCount
                for (i in 0 until phoneNumbersCount) {
                    val etNumberField = getNumberEdit(getSinglePhoneNumberViewGroup(i))
                    val hasUIFocus = etNumberField != null && etNumberField.hasFocus()
                    if (hasUIFocus) {
                        val bundle = Bundle()
                        bundle.putInt(PHONE_HOLDER_LIST_INDEX, i)
                        bundle.putInt(PHONE_HOLDER_SELECTION_INDEX, etNumberField!!.selectionEnd)

                        presenter.getMapOfUIState()[PHONE_HOLDER_BUNDLE_KEY] = bundle
                        break
                    }
                }
            }

        }


    }

    /**
     * Name, company and phone fields already reach the presenter through the watcher, so only
     * email rows need flushing before the presenter saves.
     */
    private fun save() {
        flushEmailsFromViewsToObjects()
        presenter.handleSaveContact(false)
    }

    /**
     * Without camera permission an explanation and request are shown; a grant comes back through
     * onRequestPermissionsResult and starts the camera there.
     */
    private fun startFlowForObtainingAvatarFromCamera() {

        if (permissionChecker.camera) {
            startCameraActivity()
        } else {
            requestPermission(Manifest.permission.CAMERA, REQUEST_CAMERA_PERMISSION, getString(R.string.tImgFromCameraPermMissingExpl))
        }
    }

    private val permissionChecker: PermissionChecker
        get() = BriaGraph.permissionChecker

    /**
     * Crops to a 1:1 square written to the presenter's output URI; the result arrives in
     * onActivityResult as UCrop.REQUEST_CROP.
     */
    private fun startCropActivity(activity: Activity, uriOfImageToCrop: Uri) {
        val options = UCrop.of(uriOfImageToCrop, presenter.getUriForCroppedImage())
        options.withAspectRatio(1F, 1F)
        options.start(activity, UCrop.REQUEST_CROP)
    }

    override fun onActivityResult(hostActivity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(hostActivity, requestCode, resultCode, intent)
        Log.d(TAG, "respondToIntent, requestCode=$requestCode resultCode=$resultCode")
        // Gallery and camera results both lead to cropping, and only the crop result reaches the
        // presenter; any result other than RESULT_OK is ignored.
        when (requestCode) {
            UCrop.REQUEST_CROP -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A successful crop must come with a result intent for UCrop to read the
                    // output URI from.
                    val resultUri = UCrop.getOutput(intent!!)
                    presenter.handleCropResult(resultUri)
                }
            }
            PHOTO_GALLERY -> {
                if (resultCode == Activity.RESULT_OK) {
                    val selectedImageUri = intent?.data
                    selectedImageUri?.let {
                        startCropActivity(activity, it)
                    } ?: CrashInDebug.with(TAG, "URI is empty.")
                }
            }
            PHOTO_CAMERA -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The camera wrote its picture to the presenter's camera URI, so that URI is
                    // cropped.
                    startCropActivity(activity, presenter.getUriForCameraActivity())
                }
            }
        }
    }

    companion object {

        private const val DISCARD_CHANGES_DIALOG = 2

        const val FRIEND_KEY = "FRIEND_KEY"

        private const val CUSTOM_PHONE_TYPE_DIALOG = 5
        private const val OVERRIDE_BUDDY_DIALOG = 6
        private const val KEY_INDEX = "KEY_INDEX"

        private const val PREFIX_NAME_STATE = "PREFIX_NAME_STATE"
        private const val FIRST_NAME_STATE = "FIRST_NAME_STATE"
        private const val MIDDLE_NAME_STATE = "MIDDLE_NAME_STATE"
        private const val LAST_NAME_STATE = "LAST_NAME_STATE"
        private const val SUFFIX_NAME_STATE = "SUFFIX_NAME_STATE"
        private const val COMPANY_STATE = "COMPANY_STATE"
        private const val EMAIL_HOLDER_SELECTION_INDEX = "EMAIL_HOLDER_SELECTION_INDEX"
        private const val EMAIL_HOLDER_LIST_INDEX = "EMAIL_HOLDER_LIST_INDEX"
        private const val EMAIL_HOLDER_BUNDLE_KEY = "EMAIL_HOLDER_BUNDLE_KEY"
        private const val PHONE_HOLDER_SELECTION_INDEX = "PHONE_HOLDER_SELECTION_INDEX"
        private const val PHONE_HOLDER_LIST_INDEX = "PHONE_HOLDER_LIST_INDEX"
        private const val PHONE_HOLDER_BUNDLE_KEY = "PHONE_HOLDER_BUNDLE_KEY"

        /**
         * Maps phone type popup item ids to presenter phone types; filled once in the companion
         * init, and any id absent from it is ignored by showPhoneTypes.
         */
        private val mEPhoneTypesHashMap = HashMap<Int, EPhoneTypes>()

        init {
            mEPhoneTypesHashMap[R.id.phone_type_softphone] = EPhoneTypes.SOFTPHONE
            mEPhoneTypesHashMap[R.id.phone_type_sms] = EPhoneTypes.SMS
            mEPhoneTypesHashMap[R.id.phone_type_home] = EPhoneTypes.HOME
            mEPhoneTypesHashMap[R.id.phone_type_work] = EPhoneTypes.WORK
            mEPhoneTypesHashMap[R.id.phone_type_mobile] = EPhoneTypes.MOBILE
            mEPhoneTypesHashMap[R.id.phone_type_fax_home] = EPhoneTypes.FAX_HOME
            mEPhoneTypesHashMap[R.id.phone_type_fax_work] = EPhoneTypes.FAX_WORK
            mEPhoneTypesHashMap[R.id.phone_type_pager] = EPhoneTypes.PAGER
            mEPhoneTypesHashMap[R.id.phone_type_main] = EPhoneTypes.MAIN
            mEPhoneTypesHashMap[R.id.phone_type_other] = EPhoneTypes.OTHER
            mEPhoneTypesHashMap[R.id.phone_type_custom] = EPhoneTypes.CUSTOM
        }
    }
}
