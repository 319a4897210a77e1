/*
 * Adjusts the shared call log menu rules for list items and sends view-contact to a cached Genband
 * contact when one exists. Each check first looks up the group item at the given list position. IM
 * and video calling are turned off for an item whose number matches the account's meet-me
 * conference URI. Call transfer follows the primary account's disable-transfer setting.
 * Add-contact needs a non-empty number and no matched contact.
 */
package com.lanvino.voip.ui.main.calllog.master.genband

import android.os.Bundle
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.ui.main.calllog.master.CallLogMasterPresenter

class GenbandMasterListPresenter : CallLogMasterPresenter() {
	private val accounts: IAccounts
        get() = BriaGraph.accounts

    override fun isMenuAddContactEnabled(position: Int): Boolean {
		val item = groups.getGroupItemAt(position)
		return item != null
				&& item.numberForContacts.isNotEmpty()
				&& item.contact.matched() == null
	}

    override fun isMenuSendImEnabled(position: Int): Boolean {
		return !isMeetMeConference(position) && super.isMenuSendImEnabled(position)
	}

    override fun isMenuVideoCallEnabled(position: Int): Boolean {
		return (!isMeetMeConference(position)
				&& super.isMenuVideoCallEnabled(position))
	}

    override fun isMenuTransferCallEnabled(position: Int): Boolean {
		// `!= true` lets a missing primary account or an unset value allow transfer, so the base
		// check alone decides.
		return (accounts.getPrimaryAccount()?.getBool(EAccountSetting.GenbandAccDisableCallTransfer) != true && super.isMenuTransferCallEnabled(position))
	}

    override fun onMenuViewContact(position: Int) {
        groups.getGroupItemAt(position)?.let { sipGroupItem ->
			// If contact is unmatched, check if it is cached by the contact module
			if (sipGroupItem.contact.matched() == null) {
				// The chain gives null if any step is missing, such as the external id, the
				// contact module or the friend. In that case handling falls through to the base
				// behaviour.
				val cachedContact = sipGroupItem.getExternalId()
					?.let { cid -> BriaGraph.genbandContactModule?.getBasicFriend(cid) }
					?.let { GenbandContactDataConversion.getFriendsContact(it) }
					?.let { Bundle(2).apply {
                        putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
                        putString("CONTACT_ID", it.id)
					}}

				if (cachedContact != null) {
                    firePresenterEvent(CallLogMasterPresenter.Events.SHOW_CONTACT_DETAILS, cachedContact)
					// Returning here skips the base view-contact handling, so only one details
					// event fires.
					return
				}
			}
            super.onMenuViewContact(position)
		}
	}

    private fun isMeetMeConference(position: Int): Boolean {
		var isMeetMeConf = false
        // The result stays false when the item or its account is missing. Otherwise it matches the
        // number against the meet-me URI, ignoring case.
        groups.getGroupItemAt(position)?.let { sipGroupItem ->
			accounts.getAccount(sipGroupItem.accountId)
				?.let { account ->
					isMeetMeConf = sipGroupItem.number.equals(account.getStr(EAccountSetting.GenbandAccMeetMeConferenceSipUri), ignoreCase = true)
				}
		}

		return isMeetMeConf
	}
}
