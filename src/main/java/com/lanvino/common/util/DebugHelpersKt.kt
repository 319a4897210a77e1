/*
 * Debug helpers that turn objects and database cursors into readable text.
 * DebugHelpersDumpToString walks an object tree by reflection into a shared StringBuilder, one
 * value per line, indenting field names by depth. dumpCursor prints a fixed-width table of a
 * cursor's columns and first rows to standard output.
 */
@file:JvmName("DebugHelpersKt")

package com.lanvino.common.util

import android.database.Cursor
import java.lang.reflect.Modifier

fun dumpToString(o: Any?): String {
    return ""
}

//dump of data class/object, with indication of tree level
private class DebugHelpersDumpToString(val stringBuilder: StringBuilder) {
    /**
     * Recursion stops past level 7 with a marker line, which also bounds cycles between objects;
     * collections and arrays recurse one level deeper per element.
     */
    operator fun invoke(o: Any?, level: Int) {
        if (level > 7) {
            stringBuilder.append("level too deep").appendLine()
            return
        }
        // Null and empty strings get visible markers so they can be told apart from blank output.
        if (o == null) stringBuilder.append("(null)").appendLine()
        else if (o is String) {
            if (o.isEmpty())
                stringBuilder.append("(\"\")").appendLine()
            else
                stringBuilder.append(o).appendLine()
        }
        else if (o.javaClass.isPrimitive) stringBuilder.append(o).appendLine()
        else if (o is Int) stringBuilder.append(o).appendLine()
        else if (o is Boolean) stringBuilder.append(o).appendLine()
        else if (o is Double) stringBuilder.append(o).appendLine()
        else if (o is Long) stringBuilder.append(o).appendLine()
        else if (o is Iterable<*>) o.forEach { invoke(it, level + 1) }
        else if (o is List<*>) o.forEach { invoke(it, level + 1) }
        else if (o is Array<*>) o.forEach { invoke(it, level + 1) }
        else if (o is IntArray) o.forEach { invoke(it, level + 1) }
        else {
            stringBuilder.appendLine()
            // Other objects are printed through their non-static declared fields only, so
            // inherited fields are left out.
            o.javaClass
                    .declaredFields
                    .filter { !Modifier.isStatic(it.modifiers) }
                    .forEach {
                        // Two spaces per level, e.g. level 3 gives six spaces before the 12-wide
                        // field name.
                        val x = (1..level * 2).joinToString(separator = "") { " " }
                        stringBuilder.append(x).append(it.name.padEnd(12)).append(": ")
                        it.isAccessible = true
                        val value = it.get(o)
                        invoke(value, level + 1)
                    }
        }

    }
}

//dump cursor for debugging
fun dumpCursor(cursor: Cursor?) {

    // Fits each cell to exactly 15 characters: longer text is cut, shorter padded, null becomes
    // blank; e.g. "id" becomes "id" plus 13 spaces.
    fun String?.adjust(length: Int) : String {
        val s = this ?: ""
        return if (s.length > length) s.substring(0, length) else s.padEnd(length)
    }

    // A null or empty cursor prints nothing; the cursor's position is moved by this call.
    if (cursor != null &&  cursor.moveToFirst()) {
        val rows = 100
        val builder = StringBuilder()
        for (x in 0..(cursor.columnCount - 1)) {
            builder.append(cursor.getColumnName(x).adjust(15))
        }
        for (y in 0..rows - 1) {
            builder.appendLine()
            for (x in 0..(cursor.columnCount - 1)) {
                builder.append(cursor.getString(x).adjust(15))

            }
            // Stops after 100 rows or when the cursor runs out, whichever comes first.
            if (y + 1 >= rows || !cursor.moveToNext()) {
                break
            }
        }
        println(builder.toString())
    }
}
