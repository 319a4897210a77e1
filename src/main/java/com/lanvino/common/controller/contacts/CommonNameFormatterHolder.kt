/*
 * Provides CommonNameFormatter instances through the generic holder and exposes its observable
 * stream under a formatter-specific name.
 */
package com.lanvino.common.controller.contacts

import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Observable

class CommonNameFormatterHolder(settings: Settings) :
    NameFormatterHolder<CommonNameFormatter>(settings, ::CommonNameFormatter) {

    val commonNameFormatter: Observable<CommonNameFormatter>
        get() = observable
}
