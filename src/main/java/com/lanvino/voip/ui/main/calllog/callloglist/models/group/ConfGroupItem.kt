/*
 * Models one conference group of the call log. Id, number, name, date and whether the conference
 * was hosted come from one call log entity; the calls under it are added afterwards through
 * addContentItem and addRecordItem. The expanded, selected and call-button states live on the item
 * and are copied by clone, so diffing can compare an earlier snapshot with the changed item. It
 * never matches a contact.
 */
package com.lanvino.voip.ui.main.calllog.callloglist.models.group

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.voip.ui.main.calllog.callloglist.models.CallLogItemBase
import com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.GenericSubItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.MergedSubGroupItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.RecordSubItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.SubGroupItem
import com.lanvino.voip.ui.main.calllog.util.isEqual
import io.reactivex.Maybe

/**
 * The calls of one collaboration conference (joined or hosted); its name is the conference's
 * name, or its address when it has none. A conference matches no contact.
 */
class ConfGroupItem private constructor(
    private val id: String,
    val number: String,
    val name: String,
    val date: Long,
    val hosted: Boolean
) : GroupItem {

    /**
     * An empty remote name falls back to the number; hosted is true only for the CONFERENCE_HOSTED
     * call type.
     */
    constructor(entity: CallLogEntity) : this(
        GroupItem.createUniqueId(entity),
        entity.number,
        entity.remoteName.ifEmpty { entity.number },
        entity.date,
        entity.callType == CallType.CONFERENCE_HOSTED
    )

    /** A copy with the same sub items (shared) and shown state. */
    private constructor(item: ConfGroupItem) : this(item.id, item.number, item.name, item.date, item.hosted) {
        // The copy gets a new list, but it holds the same sub item objects as the original.
        items.addAll(item.items)
        isExpanded = item.isExpanded
        isSelected = item.isSelected
        isCallButtonVisible = item.isCallButtonVisible
    }

    /**
     * Formatted when the item is built; a clone formats the date again, so its text can differ
     * from the original's.
     */
    val relativeElapsedDate: String = GroupItem.formatDate(date)
    val items: MutableList<MergedSubGroupItem> = mutableListOf()

    override var isExpanded: Boolean = false
    override var isSelected: Boolean = false
    override var isCallButtonVisible: Boolean = true

    /**
     * True once any record item has been added.
     */
    val hasRecordItem: Boolean get() = items.any { it is RecordSubItem }

    override val contact: GroupContact = GroupContact.DoesNotExist()
    override val type: GroupItem.GroupType get() = GroupItem.GroupType.CONF
    /**
     * Parses the last sub item's identifier as a Long, so it needs at least one sub item; on an
     * empty list, last() throws NoSuchElementException.
     */
    override val entityId: Long get() = items.last().uniqueIdentifier.toLong()
    override val subItems: List<SubGroupItem> get() = items

    fun addContentItem(item: GenericSubItem) {
        items.add(item)
    }

    fun addRecordItem(item: RecordSubItem) {
        items.add(item)
    }

    /**
     * Nothing to refresh, because the contact is fixed to none.
     */
    override fun markContactInfoAsDeprecated() {}

    override fun matchWithContact(buddies: Buddies, accounts: IAccounts, genband: GenbandContactModule?): Maybe<Contact> =
        Maybe.empty()

    /**
     * Must equal the adapter's conference group type so this row gets a ConfGroupViewHolder.
     */
    override fun getItemType(): Int = 1

    override fun createdAt(): Long = date

    override fun getUniqueIdentifier(): String = id

    override fun clone(): CallLogItemBase = ConfGroupItem(this)

    /**
     * Adds the shown state to the call data; the diff callback uses this to decide whether a row
     * is redrawn.
     */
    override fun equalsByFullDataSet(other: CallLogItemBase): Boolean =
        other is ConfGroupItem && equalsByImmutableDataSet(other) && isExpanded == other.isExpanded &&
                isSelected == other.isSelected && isCallButtonVisible == other.isCallButtonVisible

    /**
     * Also compares the sub items through isEqual and the formatted date text, so a change in
     * either counts as new data.
     */
    override fun equalsByImmutableDataSet(other: CallLogItemBase): Boolean =
        other is ConfGroupItem && id == other.id && name == other.name && date == other.date &&
                hosted == other.hosted && items.isEqual(other.items) && relativeElapsedDate == other.relativeElapsedDate
}
