package com.lanvino.common.util

import android.database.Cursor

/**
 * Runs [action] on each row of the cursor, from the first; the cursor itself is handed over,
 * positioned on the row.
 */
inline fun Cursor.forEach(action: (Cursor) -> Unit) {
    if (moveToFirst()) {
        do {
            action(this)
        } while (moveToNext())
    }
}
