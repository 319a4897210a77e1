/*
 * Defines the contract for a grouped call log row: expansion, selection and call-button flags that
 * the UI toggles, the group's contact state and sub-items, and an Rx lookup that matches the group
 * to an address-book contact. The companion builds the row ids and relative date labels that
 * implementations share.
 */
package com.lanvino.voip.ui.main.calllog.callloglist.models.group

import android.text.format.DateUtils

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.voip.ui.main.calllog.callloglist.models.CallLogItemBase
import com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.SubGroupItem

import io.reactivex.Maybe

interface GroupItem: CallLogItemBase {

	enum class GroupType {
		DEFAULT, CONF, PTT_ONE_TO_ONE, PTT_ONE_TO_MANY
	}

	var isExpanded: Boolean
	var isSelected: Boolean
	var isCallButtonVisible: Boolean
	val contact: GroupContact?
	val type: GroupType
	val entityId: Long
	val subItems: List<SubGroupItem>
	fun markContactInfoAsDeprecated()

	fun matchWithContact(buddies: Buddies, accounts: IAccounts, genband: GenbandContactModule?): Maybe<Contact>

	companion object {

		// Prefixes the entity id with g, so id 42 becomes g42; the PTT overload uses the same
		// format.
		internal fun createUniqueId(entity: CallLogEntity): String =
			"g${entity.id}"

		internal fun createUniqueId(entity: PttCallLogEntity): String =
			"g${entity.id}"

		// Formats against the clock at call time, with minute resolution and abbreviated units, so
		// a stored result goes stale as time passes.
		fun formatDate(date: Long): String =
			DateUtils.getRelativeTimeSpanString(
				date,
				System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS,
				DateUtils.FORMAT_ABBREV_RELATIVE
			).toString()
	}
}
