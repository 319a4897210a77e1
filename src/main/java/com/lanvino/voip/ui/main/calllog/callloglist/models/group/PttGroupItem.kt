/*
 * Represents one push-to-talk call log group built from a PttCallLogEntity, holding the PttSubItem
 * rows beneath it. Identity fields are fixed at construction, while the UI flags and the contact
 * state change over time. matchWithContact moves interContact through GroupContact states as its
 * Maybe is subscribed, succeeds, completes empty, errors or is disposed, and
 * markContactInfoAsDeprecated resets it. Copies go through the copy constructor with a cloned
 * contact state, and the two equals methods let list diffing tell identity changes from UI-state
 * changes.
 */
package com.lanvino.voip.ui.main.calllog.callloglist.models.group

import android.os.Bundle

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.PttCallLog
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.util.Log
import com.lanvino.common.util.Result
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.voip.ui.main.calllog.callloglist.models.CallLogItemBase
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.GroupItem.Companion.createUniqueId
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.GroupItem.Companion.formatDate
import com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.PttSubItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.SubGroupItem
import com.lanvino.voip.ui.main.calllog.util.isEqual

import io.reactivex.Completable
import io.reactivex.Maybe

class PttGroupItem : GroupItem {

	private val id: String
	private val name: String
	private val date: Long
	private val number: String
	private val session: PttSessionType
	private val remoteDomain: String
	private val relativeElapsedDate: String

	override var isExpanded: Boolean = false
	override var isSelected: Boolean = false
	override var isCallButtonVisible = true

	private val items: MutableList<PttSubItem> = mutableListOf()
	fun getId() = id
	fun getName() = name
	fun getDate() = date
	fun getNumber() = number
	fun getSession() = session
	fun getRemoteDomain() = remoteDomain
	fun getRelativeElapsedDate() = relativeElapsedDate

	override val type: GroupItem.GroupType
		get() = when(session) {
			PttSessionType.ONE_TO_ONE -> GroupItem.GroupType.PTT_ONE_TO_ONE
			PttSessionType.ONE_TO_MANY -> GroupItem.GroupType.PTT_ONE_TO_MANY
		}
	fun getItems(): MutableList<PttSubItem> = items

	override val entityId: Long
		get() = items.last().uniqueIdentifier.toLong()
	override fun createdAt(): Long = date
	override fun getUniqueIdentifier(): String = id
	override val subItems: List<SubGroupItem>
		get() = items
	/**
	 * Passes a cloned contact state, so later matching on the copy cannot change the original's
	 * state object.
	 */
	override fun clone(): CallLogItemBase = PttGroupItem(this, interContact.clone())

	override fun equalsByFullDataSet(other: CallLogItemBase): Boolean {
		return when {
			// Only another PttGroupItem is accepted here.
			other !is PttGroupItem -> false
			equalsByImmutableDataSet(other) &&
				contact == other.contact &&
				isCallButtonVisible == other.isCallButtonVisible &&
				isExpanded == other.isExpanded &&
				isSelected == other.isSelected -> true
			else -> false
		}
	}

	override fun equalsByImmutableDataSet(other: CallLogItemBase) = when {
		other !is PttGroupItem -> false
		// relativeElapsedDate is part of the comparison, so two items built from the same entity
		// at different times can differ once the formatted label changes.
		id == other.id &&
			date == other.date &&
			type == other.type &&
			number == other.number &&
			items.isEqual(other.items) &&
			remoteDomain == other.remoteDomain &&
			relativeElapsedDate == other.relativeElapsedDate -> true
		else -> false
	}

	override fun getItemType(): Int = 2

	constructor(entity: PttCallLogEntity) {
		id = createUniqueId(entity)
		number = entity.remoteId
		date = entity.createdAt
		session = entity.sessionType
		relativeElapsedDate = formatDate(date)

		if (entity.sessionType == PttSessionType.ONE_TO_ONE) {
			// substringAfter returns the whole string when no @ is present, so a remoteId of a@b
			// gives domain b and a bare id gives itself.
			remoteDomain = entity.remoteId.substringAfter('@')
			name = if (entity.remoteDisplayName.isEmpty()) entity.remoteId else entity.remoteDisplayName
		} else {
			remoteDomain = ""
			name = entity.remoteId
		}
	}

	private constructor(id: String, number: String, name: String, date: Long, session: PttSessionType, remoteDomain: String) {
		this.id = id
		this.name = name
		this.date = date
		this.number = number
		this.session = session
		this.remoteDomain = remoteDomain
		// Recomputed from date rather than copied, so a copy shows the label for the current time.
		relativeElapsedDate = formatDate(date)
	}

	/**
	 * Sub-item references are shared with the source list; isCallButtonVisible is not copied and
	 * keeps its default of true.
	 */
	constructor(item: PttGroupItem, contact: GroupContact) : this(item.id, item.number, item.name, item.date, item.session, item.remoteDomain) {
		interContact = contact
		items.addAll(item.items)
		isExpanded = item.isExpanded
		isSelected = item.isSelected
	}

	/**
	 * Property initializers run before any secondary constructor body, so this default is set for
	 * the entity constructor and is then replaced in the copy constructor.
	 */
	private var interContact: GroupContact = GroupContact.NotMatched()
	override val contact: GroupContact
		get() = interContact

	override fun matchWithContact(buddies: Buddies, accounts: IAccounts, genband: GenbandContactModule?): Maybe<Contact> {
		val maybe: Maybe<Contact> = Maybe.fromCallable {
			// Runs only on subscription; a null result makes the Maybe complete empty instead of
			// emitting.
			BriaGraph.findContactByNumber(SipAddressUtils.getAddress(number, remoteDomain))?.legacyContactResult
		}
		return when (interContact) {
			is GroupContact.NotMatched, is GroupContact.Matching -> {
				// The state becomes Matching on subscribe and then Matched or DoesNotExist on the
				// outcome; on dispose or error it drops back to NotMatched only if still Matching,
				// so a later call retries the lookup.
				maybe.doOnSubscribe { interContact = GroupContact.Matching() }
					.doOnSuccess { contact: Contact ->
						val buddy = contact.buddyKey?.let { buddies.getBuddyByNewKey(it) }
						val friend = null
						interContact = GroupContact.Matched(contact, buddy, friend)
					}
					.doOnComplete { interContact = GroupContact.DoesNotExist() }
					.doOnDispose {
						Log.d("SipGroupItem", "doOnDispose")
						if (interContact.isMatching()) {
							Log.d("SipGroupItem", "was in matching state")
							interContact = GroupContact.NotMatched()
						}
					}
					.doOnError { exception: Throwable ->
						Log.d("SipGroupItem", "doOnError")
						if (interContact.isMatching()) {
							Log.d("SipGroupItem", "was in matching state")
							interContact = GroupContact.NotMatched()
						}
					}
			}
			else -> {
				// Reload the already matched contact by id, falling back to a lookup by number
				Maybe.fromCallable { BriaGraph.getContactById(interContact.matched()?.contact?.id) }
					.switchIfEmpty(Maybe.defer { maybe })
			}
		}
	}

	override fun markContactInfoAsDeprecated() {
		// Forces the next matchWithContact call down the full lookup branch.
		interContact = GroupContact.NotMatched()
	}

	/**
	 * Fails when the contact state is not Matched or the matched contact has no buddy; otherwise
	 * returns a one-entry Bundle holding the buddy key.
	 */
	fun getBuddyDetailsBundle(): Result<Bundle, String> {
		return when (val matchedBuddy = interContact.matched()) {
			null -> Result.Failure("Contact is missing")
			else -> {
				if (matchedBuddy.buddy == null) return Result.Failure("Buddy is missing")

				val obj = Bundle(1)
				obj.putString("KEY_BUDDY_ID", matchedBuddy.buddy.buddyKey)
				Result.Success(obj)
			}
		}
	}

	fun delete(repo: PttCallLog): Completable =
		Completable.merge(items.map { it.delete(repo) })

	fun call(ctrl: PttConversations) {
		if (session == PttSessionType.ONE_TO_ONE) {
			// A sip: prefix selects a SIP identity and anything else selects XMPP. The value
			// passed is the text after the first colon, so sip:a@b becomes a@b and a number
			// without a colon is used whole.
			val type = if (number.startsWith("sip:")) PttIdentity.Type.Sip else PttIdentity.Type.Xmpp
			ctrl.openDialogForOneToOne(PttIdentity(type, number.substringAfter(':'), name))
		} else {
			ctrl.openDialogForChannelId(number)
		}
	}
}
