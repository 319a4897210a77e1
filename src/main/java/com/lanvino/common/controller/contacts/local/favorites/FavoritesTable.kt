package com.lanvino.common.controller.contacts.local.favorites

/** The favorites table: one row per favorite contact of an owner (settings profile). */
object FavoritesTable {
    const val TABLE_NAME = "favorites"
}
