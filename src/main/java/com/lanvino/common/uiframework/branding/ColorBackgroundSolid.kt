/*
 * Runtime-retained marker for a field or local, naming the setting for a solid background.
 */
package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import java.lang.annotation.Inherited

@Inherited
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
annotation class ColorBackgroundSolid(
    val value: ESetting
)
