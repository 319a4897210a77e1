/*
 * Runtime-retained marker for a field or local, naming one setting for its background drawable.
 */
package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import java.lang.annotation.Inherited

@Inherited
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
annotation class ColorBackgroundDrawable(
    val value: ESetting
)
