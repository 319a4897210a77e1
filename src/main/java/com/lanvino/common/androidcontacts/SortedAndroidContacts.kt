package com.lanvino.common.androidcontacts

import com.lanvino.common.customelements.internal.views.indexer.Sections

/** All Android contacts sorted by sort name, by contact id, and their alphabet sections. */
class SortedAndroidContacts(
    val list: List<AndroidContact>,
    map: Map<Long, AndroidContact>,
    val sections: Sections
) {
    /** The contacts by contact id (as text, the way the contacts provider gives it). */
    val contactsMap: Map<String, AndroidContact> = map.mapKeys { it.key.toString() }

    companion object {
        @JvmField
        val empty = SortedAndroidContacts(emptyList(), emptyMap(), Sections(emptyList()))
    }
}
