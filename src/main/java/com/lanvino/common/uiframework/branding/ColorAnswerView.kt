/*
 * Runtime-retained marker for a field or local, naming its back and fore colour settings.
 */
package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import java.lang.annotation.Inherited

@Inherited
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
annotation class ColorAnswerView(
    val backColor: ESetting,
    val foreColor: ESetting
)
