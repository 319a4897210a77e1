/*
 * Returns true only when both flags in the triple are true and the string in the third position is
 * non-empty; for example, (true, true, "") gives false.
 */
package com.lanvino.common.sns

import io.reactivex.functions.Function
import kotlin.Triple

internal object ServiceShouldBeStartedMapper : Function<Triple<Boolean, Boolean, String>, Boolean> {

    override fun apply(triple: Triple<Boolean, Boolean, String>): Boolean {
        val featureSns = triple.component1()
        val snsEnabled = triple.component2()
        val token = triple.component3()
        return featureSns && snsEnabled && token.isNotEmpty()
    }
}
