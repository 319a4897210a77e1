package com.lanvino.common.uireusable.dataprovider

/** The words of a search query: split at whitespace, empty parts dropped. */
internal fun tokenize(queryString: String): List<String> =
    queryString.split("\\s+".toRegex()).filter { it.isNotEmpty() }
