/*
 * Stores XMPP buddies in a per-user Room database across three tables: buddy rows, vCard phone
 * rows and vCard email rows, linked by the buddy row id. Reads load buddy rows and their child
 * rows, then assemble each XmppBuddy with a VCard, dropping rows whose account and JID cannot form
 * a key. Writes look the buddy up by account identifier and bare JID, insert or update its row,
 * then delete and reinsert all its phone and email rows so they match the current vCard lists.
 * Deletes remove the buddy row and its child rows by the same id.
 */
package com.lanvino.common.controller.contacts.buddy.repository

import android.content.Context

import androidx.room.Room

import com.lanvino.common.controller.contacts.buddy.VCard
import com.lanvino.common.controller.contacts.buddy.VCardEmail
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.xmpp.XmppSubscriptionState

/**
 * One repository instance owns one open database until close is called.
 */
class XmppBuddyLocalDbRepository(
    context: Context,
    username: String?,
) : XmppBuddyRepository {

    /**
     * The file name embeds the username, giving each user a separate database; a null username
     * becomes the text "null" through the string template. The open helper factory comes from
     * Factories rather than Room's default.
     */
    private val mLocalDb: XmppBuddyLocalDb = Room.databaseBuilder(
        context,
        XmppBuddyLocalDb::class.java,
        "xmpp_buddies_db_$username"
    ).openHelperFactory(
        Factories.getDBFactory().getSQLiteOpenHelperFactory()
    ).build()

    /**
     * Gives callers direct DAO access, bypassing the entity-to-domain mapping done here.
     */
    fun getLocalDb(): XmppBuddyLocalDb = mLocalDb

    override fun close() {
        mLocalDb.close()
    }

    /**
     * Reads each table once instead of querying per buddy. groupBy builds a map from buddy id to
     * rows, so phones with buddy ids 7, 7 and 9 give {7: two rows, 9: one row}. A buddy with no
     * entry gets an empty list. filterNotNull drops buddies whose key could not be built.
     */
    override fun getAllBuddies(): List<XmppBuddy> {
        val buddyEntities = mLocalDb.buddyDao().getAllBuddies()
        val phoneEntities = mLocalDb.phoneDao().getAllPhones()
        val emailEntities = mLocalDb.emailDao().getAllEmails()

        val phoneEntitiesMap = phoneEntities.groupBy { it.xmppBuddyId }
        val emailEntitiesMap = emailEntities.groupBy { it.xmppBuddyId }

        return buddyEntities
            .map { buddy ->
                rowsToDomainObject(
                    buddy,
                    phoneEntitiesMap[buddy.id] ?: emptyList(),
                    emailEntitiesMap[buddy.id] ?: emptyList(),
                )
            }
            .filterNotNull()
    }

    /**
     * Only buddy rows are filtered by account. Phone and email tables are still read in full; rows
     * belonging to other accounts match no buddy id and are ignored.
     */
    override fun getAllBuddies(accounts: List<String>): List<XmppBuddy> {
        val buddyEntities = mLocalDb.buddyDao().getAllBuddies(accounts)
        val phoneEntities = mLocalDb.phoneDao().getAllPhones()
        val emailEntities = mLocalDb.emailDao().getAllEmails()

        val phoneEntitiesMap = phoneEntities.groupBy { it.xmppBuddyId }
        val emailEntitiesMap = emailEntities.groupBy { it.xmppBuddyId }

        return buddyEntities
            .map { buddy ->
                rowsToDomainObject(
                    buddy,
                    phoneEntitiesMap[buddy.id] ?: emptyList(),
                    emailEntitiesMap[buddy.id] ?: emptyList(),
                )
            }
            .filterNotNull()
    }

    /**
     * Each phone type is stored as its own boolean column, and every set column adds one type to
     * the set. Every column read here must be non-null, or the !! operator throws a
     * NullPointerException.
     */
    private fun rowToDomainObject(phoneEntity: VCardPhoneEntity): VCardPhoneNumber {
        val types: MutableSet<VCardPhoneNumber.Type> = mutableSetOf()

        if (phoneEntity.typeCell!!) {
            types.add(VCardPhoneNumber.Type.Cell)
        }
        if (phoneEntity.typeHome!!) {
            types.add(VCardPhoneNumber.Type.Home)
        }
        if (phoneEntity.typeWork!!) {
            types.add(VCardPhoneNumber.Type.Work)
        }
        if (phoneEntity.typeVoice!!) {
            types.add(VCardPhoneNumber.Type.Voice)
        }
        if (phoneEntity.typeFax!!) {
            types.add(VCardPhoneNumber.Type.Fax)
        }
        if (phoneEntity.typePager!!) {
            // The pager column maps to the PagerVCard type, matching phoneDomainObjectToRow.
            types.add(VCardPhoneNumber.Type.PagerVCard)
        }
        if (phoneEntity.typeVideo!!) {
            types.add(VCardPhoneNumber.Type.Video)
        }
        if (phoneEntity.typeBbs!!) {
            types.add(VCardPhoneNumber.Type.Bbs)
        }
        if (phoneEntity.typeModem!!) {
            types.add(VCardPhoneNumber.Type.Modem)
        }
        if (phoneEntity.typeIsdn!!) {
            types.add(VCardPhoneNumber.Type.Isdn)
        }
        if (phoneEntity.typePcs!!) {
            types.add(VCardPhoneNumber.Type.Pcs)
        }

        return VCardPhoneNumber(phoneEntity.phoneNumber!!, types, phoneEntity.isPreferred!!)
    }

    /**
     * Mirrors the phone mapping: four boolean columns become the type set, and null in any of
     * them, the address or the preferred flag throws.
     */
    private fun rowToDomainObject(emailEntity: VCardEmailEntity): VCardEmail {
        val types: MutableSet<VCardEmail.Type> = mutableSetOf()

        if (emailEntity.typeWork!!) {
            types.add(VCardEmail.Type.Work)
        }
        if (emailEntity.typeHome!!) {
            types.add(VCardEmail.Type.Home)
        }
        if (emailEntity.typeInternet!!) {
            types.add(VCardEmail.Type.Internet)
        }
        if (emailEntity.typeX400!!) {
            types.add(VCardEmail.Type.X400)
        }

        return VCardEmail(emailEntity.emailAddress!!, types, emailEntity.isPreferred!!)
    }

    private fun rowsToDomainObject(
        buddyEntity: XmppBuddyEntity,
        phoneEntities: List<VCardPhoneEntity>,
        emailEntities: List<VCardEmailEntity>
    ): XmppBuddy? {
        // Account identifier and bare JID must be non-null in the row, or this throws before the
        // key check.
        val key = XmppChatParticipantKey.fromRawComponents(buddyEntity.accountIdentifier!!, buddyEntity.bareJid!!)

        // An unusable key is reported through CrashInDebug and the buddy is skipped, not thrown,
        // so one bad row does not fail a whole list read.
        if (key == null) {
            CrashInDebug.with(TAG, "Failed to produce the key. "
                    + buddyEntity.accountIdentifier + ", "
                    + buddyEntity.bareJid)
            return null
        }

        val xmppBuddy = XmppBuddy(key)
        xmppBuddy.displayName = buddyEntity.displayName ?: ""
        // Subscription is not a stored column, so every loaded buddy starts as None.
        xmppBuddy.subscription = XmppSubscriptionState.None

        xmppBuddy.imAddress = key.jid.rawValue

        // Phones and emails pass through VCard.sortPhones and sortEmails, so the result does not
        // depend on table row order.
        val vcard = VCard(
            buddyEntity.vcardGivenName,
            buddyEntity.vcardMiddleName,
            buddyEntity.vcardFamilyName,
            buddyEntity.vcardFormattedName,
            buddyEntity.vcardOrganization,
            VCard.sortPhones(phoneEntities.map { rowToDomainObject(it) }),
            buddyEntity.vcardSoftphone,
            VCard.sortEmails(emailEntities.map { rowToDomainObject(it) }),
            buddyEntity.vcardUrl,
            buddyEntity.vcardCollab,
            buddyEntity.vcardAvatar,
        )

        xmppBuddy.vCard = vcard
        // Only the raw avatar is stored; the decoded avatar is rebuilt on every read.
        xmppBuddy.setAvatar(XmppBuddies.decodeAvatar(vcard.rawAvatar))

        return xmppBuddy
    }

    /**
     * Copies the key and the vCard scalar fields only; phones and emails go to their own tables,
     * and subscription is not persisted.
     */
    private fun buddyDomainObjectToRow(xmppBuddy: XmppBuddy, idForRow: Long): XmppBuddyEntity {
        return XmppBuddyEntity(
            idForRow,
            xmppBuddy.key.accountIdentifier,
            xmppBuddy.key.jid.rawValue,
            xmppBuddy.displayName,

            xmppBuddy.vCard.givenName,
            xmppBuddy.vCard.middleName,
            xmppBuddy.vCard.familyName,
            xmppBuddy.vCard.formattedName,
            xmppBuddy.vCard.organization,
            xmppBuddy.vCard.softphone,
            xmppBuddy.vCard.url,
            xmppBuddy.vCard.collab,
            xmppBuddy.vCard.rawAvatar
        )
    }

    private fun phoneDomainObjectToRow(
        phone: VCardPhoneNumber,
        idOfBuddy: Long
    ): VCardPhoneEntity {
        // Child rows need the real buddy id; 0 is the placeholder used before insert, so a
        // non-positive id means the buddy row was not written yet.
        if (idOfBuddy <= 0) {
            throw RuntimeException("Id must be passed for buddy: $idOfBuddy")
        }

        // Row id 0 here as well, letting the insert generate it; each phone type becomes a boolean
        // column, the inverse of rowToDomainObject.
        return VCardPhoneEntity(
            0,
            idOfBuddy,
            phone.number,
            phone.isPreferred,
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Cell),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Home),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Work),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Voice),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Fax),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.PagerVCard),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Video),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Bbs),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Modem),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Isdn),
            phone.phoneTypes.contains(VCardPhoneNumber.Type.Pcs)
        )
    }

    private fun emailDomainObjectToRow(
        email: VCardEmail,
        idOfBuddy: Long
    ): VCardEmailEntity {
        if (idOfBuddy <= 0) {
            throw RuntimeException("Id must be passed for buddy: $idOfBuddy")
        }

        // Same layout as phones: row id 0, the buddy id, then one boolean per email type.
        return VCardEmailEntity(
            0,
            idOfBuddy,
            email.emailAddress,
            email.isPreferred,
            email.types.contains(VCardEmail.Type.Home),
            email.types.contains(VCardEmail.Type.Work),
            email.types.contains(VCardEmail.Type.Internet),
            email.types.contains(VCardEmail.Type.X400),
        )
    }

    /**
     * Looks the buddy up by account and bare JID, then loads only that buddy's child rows. Still
     * returns null if the stored row cannot form a key.
     */
    override fun getBuddy(key: XmppChatParticipantKey): XmppBuddy? {
        val buddyEntity = mLocalDb.buddyDao().getBuddy(key.accountIdentifier, key.jid.rawValue)

        return if (buddyEntity == null) {
            null
        } else rowsToDomainObject(
            buddyEntity,
            mLocalDb.phoneDao().getAllPhonesForBuddy(buddyEntity.id),
            mLocalDb.emailDao().getAllEmailsForBuddy(buddyEntity.id)
        )
    }

    /**
     * Insert or update keyed by account identifier and bare JID, so putting the same buddy twice
     * keeps one row and the same id.
     */
    override fun putBuddy(xmppBuddy: XmppBuddy) {
        val buddyEntity = mLocalDb.buddyDao().getBuddy(xmppBuddy.key.accountIdentifier, xmppBuddy.key.jid.rawValue)

        var buddyId: Long
        if (buddyEntity == null) {
            // Id passed is 0, since it should be autogenerated after insert.
            val row =
                buddyDomainObjectToRow(xmppBuddy, 0L)
            // The id returned by the insert becomes the buddy id used for the child rows below.
            buddyId = mLocalDb.buddyDao().insert(row)
        } else {
            val row =
                buddyDomainObjectToRow(xmppBuddy, buddyEntity.id)
            buddyId = buddyEntity.id
            mLocalDb.buddyDao().update(row)
        }
        // Old phone rows are deleted first so numbers removed from the vCard disappear and
        // repeated puts do not duplicate rows.
        mLocalDb.phoneDao().deleteForBuddy(buddyId)
        run {
            // Put the phone part. Remove the previous data.
            val phoneRows: List<VCardPhoneEntity> =
                xmppBuddy.vCard.phoneList.map { phone -> (phoneDomainObjectToRow(phone, buddyId)) }
            mLocalDb.phoneDao().insertAll(phoneRows)
        }

        // Same replace-all step for emails.
        mLocalDb.emailDao().deleteForBuddy(buddyId)
        run {
            // Put the email part. Remove the previous data.
            val emailRows: List<VCardEmailEntity> =
                xmppBuddy.vCard.emails
                    .map { email -> emailDomainObjectToRow(email, buddyId) }
            mLocalDb.emailDao().insertAll(emailRows)
        }
    }

    /**
     * Child tables are cleared before the buddy table.
     */
    fun deleteAllInAllTables() {
        mLocalDb.emailDao().deleteAllInTable()
        mLocalDb.phoneDao().deleteAllInTable()
        mLocalDb.buddyDao().deleteAllInTable()
    }

    /**
     * Does nothing if no row matches the key. Child rows are removed by the id read before the
     * buddy row is deleted.
     */
    override fun deleteBuddy(buddyKey: XmppChatParticipantKey) {
        val buddyEntity = mLocalDb.buddyDao()
            .getBuddy(buddyKey.accountIdentifier, buddyKey.jid.rawValue)
        if (buddyEntity != null) {
            mLocalDb.buddyDao().delete(buddyEntity)
            mLocalDb.emailDao().deleteForBuddy(idOfBuddy = buddyEntity.id)
            mLocalDb.phoneDao().deleteForBuddy(idOfBuddy = buddyEntity.id)
        }
    }

    override fun deleteBuddies(buddiesToDelete: List<XmppChatParticipantKey>) {
        // Each key is handled separately; keys with no stored buddy are skipped.
        for (key in buddiesToDelete) {
            deleteBuddy(key)
        }
    }

    companion object {
        /**
         * Tag passed to CrashInDebug when a row cannot form a key.
         */
        private const val TAG = "XmppBuddyLocalDbRepository"
    }
}
