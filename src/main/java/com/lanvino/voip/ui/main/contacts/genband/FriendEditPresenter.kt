/*
 * Drives the screen that adds or edits a Genband friend. start reads the mode and friend key,
 * loads the friend when editing, and builds viewModel as a separate copy padded with one phone row
 * per listed sub-type in a fixed order. The update methods write screen input into that copy only.
 * Dismissing compares the copy with originFriend to choose between closing and asking to discard
 * changes. handleSaveContact validates the copy, then adds or modifies the address book entry,
 * reporting each stage as a presenter event.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.genband.isDirectoryFriend
import com.lanvino.common.controller.contacts.genband.softphoneNumber
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.R

/**
 * Adds a Genband friend to the personal address book, or edits one (a directory entry being
 * edited is added as a friend). The screen edits a copy; the friend it came from stays as it was
 * until the save.
 */
class FriendEditPresenter : AbstractPresenter() {

    enum class ScreenMode {
        ACTION_ADD,
        ACTION_EDIT
    }

    enum class Events : IPresenterEventTypeEnum {
        CONTACT_DISMISSED_UP,
        CONTACT_DISMISSED_BACK,
        START_SAVE_FLOW,
        END_SAVE_FLOW,
        UPDATE_SCREEN,
        UPDATE_PHOTO,
        SHOW_INFO,
        CONTACT_SAVED,
        ABORT_SCREEN_CREATION,
        SHOW_DISCARD_CHANGES_DIALOG
    }

    private val genbandContactModule: GenbandContactModule
        get() = BriaGraph.genbandContactModule!!
    private val accounts: IAccounts
        get() = BriaGraph.accounts

    private var screenMode = ScreenMode.ACTION_ADD

    /** The friend as it was when the screen opened (a new, empty one when adding). */
    var originFriend: FriendDataObject? = null
        private set

    /** The friend as the screen shows it. */
    var viewModel: FriendDataObject? = null
        private set

    /** Focus and cursor of the screen's fields, kept across pause and resume. */
    val mapOfUIState: MutableMap<String, Any> = HashMap()

    val title: String
        get() = getString(if (screenMode == ScreenMode.ACTION_ADD) R.string.tAddFriend else R.string.tEditFriend)

    val givenName: String? get() = viewModel?.firstName
    val familyName: String? get() = viewModel?.lastName
    val nickName: String? get() = viewModel?.nickName
    val email: String? get() = viewModel?.email
    val presence: Boolean get() = viewModel?.isSubscribeToListenPresenceChanges ?: false

    /**
     * Arguments: SCREEN_MODE_KEY, FRIEND_KEY of the friend to edit, PHONE_NUMBER (softphone) to
     * prefill. A friend to edit that cannot be found ends the screen.
     */
    fun start(bundle: Bundle?) {
        // A null bundle leaves originFriend and viewModel null, so the update methods, hasChanges
        // and the save all do nothing afterwards.
        if (bundle == null) {
            return
        }
        // A missing mode, or a value of another type, falls back to adding.
        screenMode = bundle.getSerializable(SCREEN_MODE_KEY) as? ScreenMode ?: ScreenMode.ACTION_ADD
        val friendKey = bundle.getString("FRIEND_KEY")
        val friend = if (screenMode == ScreenMode.ACTION_EDIT) genbandContactModule.fetchFriendByFriendKey(friendKey) else null
        // Editing a key that cannot be found aborts before originFriend or viewModel are assigned.
        if (screenMode == ScreenMode.ACTION_EDIT && friend == null) {
            firePresenterEvent(Events.ABORT_SCREEN_CREATION)
            return
        }
        val origin = friend ?: FriendDataObject()
        originFriend = origin
        // The copy holds its own PhoneNumber objects, so the padding, sorting and later edits
        // never touch the origin's rows.
        viewModel = copyOf(origin).also { model ->
            (bundle.getSerializable(PHONE_NUMBER) as? String)?.let { model.softphoneNumber = it }
            // Adds an empty row for each listed sub-type the friend lacks, then sorts the rows by
            // their position in PHONE_SUB_TYPES. A friend whose only phone has a listed sub-type
            // ends up with one row per listed sub-type, keeping that number. A phone with an
            // unlisted sub-type gets index -1 and sorts first.
            for (subType in PHONE_SUB_TYPES) {
                if (model.phones.none { it.subType == subType }) {
                    model.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, subType, ""))
                }
            }
            model.phones.sortBy { PHONE_SUB_TYPES.indexOf(it.subType) }
        }
        firePresenterEvent(Events.UPDATE_SCREEN)
    }

    /**
     * Runs start again, which throws away any unsaved edits in viewModel.
     */
    fun newConfig(bundle: Bundle?) {
        start(bundle)
    }

    /**
     * Copies field by field, and each phone through PhoneNumber's copying constructor. A field not
     * named here keeps FriendDataObject's default.
     */
    private fun copyOf(friend: FriendDataObject): FriendDataObject = FriendDataObject().also { copy ->
        copy.uniqueIdentifier = friend.uniqueIdentifier
        copy.type = friend.type
        copy.firstName = friend.firstName
        copy.lastName = friend.lastName
        copy.nickName = friend.nickName
        copy.email = friend.email
        copy.group = friend.group
        copy.avatarUrl = friend.avatarUrl
        copy.avatarBitmap = friend.avatarBitmap
        copy.isSubscribeToListenPresenceChanges = friend.isSubscribeToListenPresenceChanges
        friend.phones.forEach { copy.phones.add(PhoneNumber(it)) }
    }

    fun updateGivenName(value: String) {
        viewModel?.firstName = value
    }

    fun updateFamilyName(value: String) {
        viewModel?.lastName = value
    }

    fun updateNickname(value: String) {
        viewModel?.nickName = value
    }

    /**
     * A null email is stored as empty, and hasChanges likewise treats null and empty as equal.
     */
    fun updateEmail(value: String?) {
        viewModel?.email = value ?: ""
    }

    fun updatePresence(listen: Boolean) {
        viewModel?.isSubscribeToListenPresenceChanges = listen
    }

    /**
     * One phone row of the screen: its type label (as PhoneNumber.getSubTypeString shows it) and
     * its number.
     */
    fun updateFriendPhoneHolder(typeLabel: String, number: String) {
        // Maps the label back to a sub-type by building a row for each listed sub-type and
        // comparing its displayed string; a label that matches none is ignored. A match appends a
        // new row and does not replace the existing row of that sub-type.
        val subType = PHONE_SUB_TYPES.firstOrNull {
            PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, it, "").getSubTypeString(context) == typeLabel
        } ?: return
        viewModel?.phones?.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, subType, number))
    }

    /** Softphone addresses for the typed user name, one per domain of the active SIP accounts. */
    fun getSuggestedSoftphones(text: String): List<String> {
        if (text.isEmpty() || text.contains("@")) {
            return emptyList()
        }
        return accounts.getAccounts(AccountsFilter.ACTIVE_SIP)
            .map { it.getStr(EAccountSetting.Domain) }
            .filter { it.isNotEmpty() }
            .distinct()
            .map { "$text@$it" }
    }

    /**
     * Compares only the fields the screen edits. For phones it compares the first row of each
     * listed sub-type on each side, counting a missing row as empty, so the empty rows added in
     * start do not count as changes.
     */
    private fun hasChanges(): Boolean {
        val origin = originFriend ?: return false
        val model = viewModel ?: return false
        return !TextUtils.equals(origin.firstName, model.firstName) ||
                !TextUtils.equals(origin.lastName, model.lastName) ||
                !TextUtils.equals(origin.nickName, model.nickName) ||
                !TextUtils.equals(origin.email ?: "", model.email ?: "") ||
                origin.isSubscribeToListenPresenceChanges != model.isSubscribeToListenPresenceChanges ||
                PHONE_SUB_TYPES.any { subType ->
                    (origin.phones.firstOrNull { it.subType == subType }?.number ?: "") !=
                            (model.phones.firstOrNull { it.subType == subType }?.number ?: "")
                }
    }

    fun handleDismissContactBackKey() = dismiss(Events.CONTACT_DISMISSED_BACK)

    fun handleDismissContactUpKey() = dismiss(Events.CONTACT_DISMISSED_UP)

    /**
     * Unsaved edits turn either key into the discard prompt; forceDismissContact skips this check.
     */
    private fun dismiss(event: Events) {
        if (hasChanges()) {
            firePresenterEvent(Events.SHOW_DISCARD_CHANGES_DIALOG)
        } else {
            firePresenterEvent(event)
        }
    }

    fun forceDismissContact() {
        firePresenterEvent(Events.CONTACT_DISMISSED_BACK)
    }

    /**
     * A friend needs a nickname (the address book key) and a softphone address; a new nickname
     * must not be taken by another friend.
     */
    fun handleSaveContact() {
        // Empty rows, including the padding added in start, are removed from the model here, even
        // when the validation below then fails.
        val model = viewModel ?: return
        model.phones.removeAll { it.number.isEmpty() }
        if (TextUtils.isEmpty(model.nickName) || model.softphoneNumber.isEmpty()) {
            firePresenterEvent(Events.SHOW_INFO, getString(R.string.tFriendNicknameAndSoftphoneNeeded))
            return
        }
        val origin = originFriend
        // In edit mode, a directory friend or a missing origin is still saved as a new entry, so
        // it goes through the duplicate-nickname check.
        val isNew = screenMode == ScreenMode.ACTION_ADD || origin == null || origin.isDirectoryFriend
        if (isNew && genbandContactModule.alreadyBasicFriendWithNickname(model.nickName!!)) {
            firePresenterEvent(Events.SHOW_INFO, getString(R.string.tFriendAlreadyExists))
            return
        }
        // START_SAVE_FLOW and END_SAVE_FLOW bracket the address book call. The result carries the
        // model's identifier and the FRIENDS filter for whoever handles CONTACT_SAVED.
        firePresenterEvent(Events.START_SAVE_FLOW)
        if (isNew) {
            genbandContactModule.addAddressBookEntry(model)
        } else {
            genbandContactModule.modifyAddrBookEntry(model)
        }
        firePresenterEvent(Events.END_SAVE_FLOW)
        val result = Bundle()
        result.putString("FRIEND_KEY", model.uniqueIdentifier)
        result.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.FRIENDS)
        firePresenterEvent(Events.CONTACT_SAVED, result)
    }

    companion object {
        /**
         * Argument keys read by start, given by whoever opens this screen.
         */
        const val SCREEN_MODE_KEY = "SCREEN_MODE_KEY"
        const val PHONE_NUMBER = "PHONE_NUMBER"

        /** The phone rows of a friend: softphone, work, home, mobile, pager, fax. */
        private val PHONE_SUB_TYPES = listOf(-999, 3, 1, 2, 6, 5)
    }
}
