package com.lanvino.common.util

/**
 * A provisioned custom web tab: a titled page (url) shown in the settings, with its icon, its
 * position among the tabs and whether it is enabled.
 */
class CustomWebTab {
    var title: String? = null
    var icon: String? = null
    var url: String? = null
    var enabled: Boolean = false
    var index: Int = 0
}
