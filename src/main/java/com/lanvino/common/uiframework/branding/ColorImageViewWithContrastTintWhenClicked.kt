package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import java.lang.annotation.Inherited

/**
 * Holds the touch background colour and the normal tint setting.
 */
@Inherited
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
annotation class ColorImageViewWithContrastTintWhenClicked(
    val backgroundOnTouch: ESetting,
    val normalTint: ESetting
)
