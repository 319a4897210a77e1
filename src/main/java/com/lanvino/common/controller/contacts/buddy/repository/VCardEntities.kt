package com.lanvino.common.controller.contacts.buddy.repository

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A telephone number of a stored buddy's vCard, with one column per type flag. */
@Entity(tableName = "vcard_phones")
data class VCardPhoneEntity(
    @PrimaryKey(autoGenerate = true) val id: Long,
    @ColumnInfo(name = "xmpp_buddy_id") val xmppBuddyId: Long,
    @ColumnInfo(name = "phone_number") val phoneNumber: String?,
    @ColumnInfo(name = "is_preferred") val isPreferred: Boolean?,
    @ColumnInfo(name = "type_cell") val typeCell: Boolean?,
    @ColumnInfo(name = "type_home") val typeHome: Boolean?,
    @ColumnInfo(name = "type_work") val typeWork: Boolean?,
    @ColumnInfo(name = "type_voice") val typeVoice: Boolean?,
    @ColumnInfo(name = "type_fax") val typeFax: Boolean?,
    @ColumnInfo(name = "type_pager") val typePager: Boolean?,
    @ColumnInfo(name = "type_video") val typeVideo: Boolean?,
    @ColumnInfo(name = "type_bbs") val typeBbs: Boolean?,
    @ColumnInfo(name = "type_modem") val typeModem: Boolean?,
    @ColumnInfo(name = "type_isdn") val typeIsdn: Boolean?,
    @ColumnInfo(name = "type_pcs") val typePcs: Boolean?,
)

/** An email address of a stored buddy's vCard, with one column per type flag. */
@Entity(tableName = "vcard_emails")
data class VCardEmailEntity(
    @PrimaryKey(autoGenerate = true) val id: Long,
    @ColumnInfo(name = "xmpp_buddy_id") val xmppBuddyId: Long,
    @ColumnInfo(name = "email_address") val emailAddress: String?,
    @ColumnInfo(name = "is_preferred") val isPreferred: Boolean?,
    @ColumnInfo(name = "type_home") val typeHome: Boolean?,
    @ColumnInfo(name = "type_work") val typeWork: Boolean?,
    @ColumnInfo(name = "type_internet") val typeInternet: Boolean?,
    @ColumnInfo(name = "type_x400") val typeX400: Boolean?,
)
