/*
 * Runtime-retained marker pairing the setting for the background shown on touch with the setting
 * for the normal tint.
 */
package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import java.lang.annotation.Inherited

@Inherited
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
annotation class ColorImageViewWithContrastTintBothForNormalAndClicked(
    val backgroundOnTouch: ESetting,
    val normalTint: ESetting
)
