/*
 * Room table 'buddies' with one row per buddy of an account, storing its bare JID, its roster
 * display name and its vCard fields flattened into nullable columns, with the avatar kept as raw
 * bytes.
 */
package com.lanvino.common.controller.contacts.buddy.repository

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With autoGenerate, inserting an id of 0 lets SQLite assign the next row id.
 */
@Entity(tableName = "buddies")
data class XmppBuddyEntity(
    @PrimaryKey(autoGenerate = true) val id: Long,
    @ColumnInfo(name = "account_id") val accountIdentifier: String,
    @ColumnInfo(name = "jid") val bareJid: String,
    @ColumnInfo(name = "display_name") val displayName: String?,
    @ColumnInfo(name = "vcard_given_name") val vcardGivenName: String?,
    @ColumnInfo(name = "vcard_middle_name") val vcardMiddleName: String?,
    @ColumnInfo(name = "vcard_family_name") val vcardFamilyName: String?,
    @ColumnInfo(name = "vcard_formatted_name") val vcardFormattedName: String?,
    @ColumnInfo(name = "vcard_organization") val vcardOrganization: String?,
    @ColumnInfo(name = "vcard_softphone") val vcardSoftphone: String?,
    @ColumnInfo(name = "vcard_url") val vcardUrl: String?,
    @ColumnInfo(name = "vcard_collab") val vcardCollab: String?,
    @ColumnInfo(name = "vcard_avatar") val vcardAvatar: ByteArray?,
)
