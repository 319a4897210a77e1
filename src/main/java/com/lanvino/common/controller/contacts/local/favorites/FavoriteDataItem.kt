package com.lanvino.common.controller.contacts.local.favorites

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A favorite: the Android contact (by id) of an owner, the name and picture it was saved with, and
 * the call choice the user asked to remember (action and number).
 */
@Entity(tableName = FavoritesTable.TABLE_NAME)
data class FavoriteDataItem(
    @ColumnInfo(name = "contact_id") var contactID: Int,
    @ColumnInfo(name = "owner") var owner: String,
    @ColumnInfo(name = "name") var name: String?,
    @ColumnInfo(name = "image_uri") var imageUri: String?,
    @ColumnInfo(name = "preferred_action") var preferredAction: Int,
    @ColumnInfo(name = "preferred_address") var preferredAddress: String?,
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") var id: Int = 0
)
