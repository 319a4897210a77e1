/*
 * Room database at schema version 1 that holds buddy, vCard email and vCard phone tables and
 * provides one DAO for each.
 */
package com.lanvino.common.controller.contacts.buddy.repository

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
  entities = [
    XmppBuddyEntity::class,
    VCardEmailEntity::class,
    VCardPhoneEntity::class
  ], version = 1, exportSchema = false
)
abstract class XmppBuddyLocalDb : RoomDatabase() {
  abstract fun buddyDao(): BuddyDao
  abstract fun emailDao(): VCardEmailDao
  abstract fun phoneDao(): VCardPhoneDao
}
