/*
 * Declares the Room data access interfaces for stored XMPP buddies and for the phone and email
 * rows of their vCards. Phone and email rows point at a buddy through `xmpp_buddy_id`, which holds
 * the buddy row's `id`. The `Long` that `BuddyDao.insert` returns is that row id. Each table can
 * be emptied on its own with `deleteAllInTable`.
 */
package com.lanvino.common.controller.contacts.buddy.repository

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface BuddyDao {
    /**
     * With REPLACE, a row whose primary key is already present is deleted and the new one is
     * inserted. The returned value is the SQLite row id of the inserted row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: XmppBuddyEntity): Long

    @Delete
    fun delete(entity: XmppBuddyEntity)

    /**
     * The row is matched by its primary key `id`.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(entity: XmppBuddyEntity)

    @Query("DELETE FROM buddies")
    fun deleteAllInTable()

    @Query("SELECT * FROM buddies")
    fun getAllBuddies(): List<XmppBuddyEntity>

    /**
     * Returns only the buddies whose account is in the given list.
     */
    @Query("SELECT * FROM buddies WHERE account_identifier IN (:accounts)")
    fun getAllBuddies(accounts: List<String>): List<XmppBuddyEntity>

    /**
     * Returns null when no buddy matches both the account and the bare JID.
     */
    @Query("SELECT * FROM buddies WHERE account_identifier = :account AND bare_jid = :buddyBareJid")
    fun getBuddy(account: String, buddyBareJid: String): XmppBuddyEntity?
}

@Dao
interface VCardPhoneDao {
    @Query("SELECT * FROM vcard_phones")
    fun getAllPhones(): List<VCardPhoneEntity>

    /**
     * The link to the buddy is by value only, since the schema declares no foreign key. These rows
     * therefore outlive their buddy unless `deleteForBuddy` removes them.
     */
    @Query("SELECT * FROM vcard_phones WHERE xmpp_buddy_id = :idOfBuddy")
    fun getAllPhonesForBuddy(idOfBuddy: Long): List<VCardPhoneEntity>

    @Insert
    fun insertAll(phones: List<VCardPhoneEntity>)

    @Query("DELETE FROM vcard_phones WHERE xmpp_buddy_id = :idOfBuddy")
    fun deleteForBuddy(idOfBuddy: Long)

    @Query("DELETE FROM vcard_phones")
    fun deleteAllInTable()
}

@Dao
interface VCardEmailDao {
    @Query("SELECT * FROM vcard_emails")
    fun getAllEmails(): List<VCardEmailEntity>

    @Query("SELECT * FROM vcard_emails WHERE xmpp_buddy_id = :idOfBuddy")
    fun getAllEmailsForBuddy(idOfBuddy: Long): List<VCardEmailEntity>

    @Insert
    fun insertAll(emails: List<VCardEmailEntity>)

    @Query("DELETE FROM vcard_emails WHERE xmpp_buddy_id = :idOfBuddy")
    fun deleteForBuddy(idOfBuddy: Long)

    @Query("DELETE FROM vcard_emails")
    fun deleteAllInTable()
}
