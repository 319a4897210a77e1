package com.lanvino.voip.ui.main.calllog

import androidx.annotation.StringRes
import com.lanvino.voip.R

/**
 * What the call log list shows: the calls of a type (tab) whose name or number contains the
 * query (null or empty: all).
 */
data class CallLogFilter(val type: FilterType, val query: String? = null) {

    enum class FilterType(@StringRes val nameResId: Int) {
        ALL(R.string.tCallLogFilterAll),
        MISSED(R.string.tCallLogFilterMissed),
        CONFERENCE(R.string.tConference)
    }

    fun copyWithType(type: FilterType): CallLogFilter = copy(type = type)

    fun copyWithQuery(query: String?): CallLogFilter = copy(query = query)
}
