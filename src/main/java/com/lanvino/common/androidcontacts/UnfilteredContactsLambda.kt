/*
 * Builds the full, unfiltered list of Android contacts when invoked. It fills an id-keyed map from
 * the contact table and then from the data table, sorts the values by their sorting name, and
 * derives indexer sections from that order. It returns the sorted list, the map and the sections
 * together.
 */
package com.lanvino.common.androidcontacts

import android.content.ContentResolver
import com.lanvino.common.controller.contacts.compareNames
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.metrics.PerfLog
import com.lanvino.common.util.Log

internal class UnfilteredContactsLambda(
    val contentResolver: ContentResolver,
    val settings: ISettingsReader<ESetting>,
    val contactNameFormatter: ContactNameFormatter
) : () -> SortedAndroidContacts {

    override fun invoke(): SortedAndroidContacts {
        Log.d("AndroidContactsRepository", "Fetching all contacts.")

        // Both table passes get this instance and the same map; the contact pass runs first, so
        // the data pass works on whatever the contact pass put there.
        val map = HashMap<Long, AndroidContact>() // allows us to map id -> contact

        // Fill the map from the contact table first, then from the data table.
        PerfLog.log("getUnfilteredContacts contact table", UnfilteredContactTableLambda(this, map))
        PerfLog.log("getUnfilteredContacts data table", UnfilteredContactDataLambda(this, map))

        val list = map.values
            .sortedWith(Comparator { o1, o2 -> compareNames(o1.nameForSorting, o2.nameForSorting) })
        // Sections are built from the already sorted list, so their order matches the list.
        val sections = Sections(list.asSequence().map(UnfilteredContactsSectionMapper))

        return SortedAndroidContacts(list, map, sections)
    }
}
