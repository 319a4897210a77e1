package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import java.lang.annotation.Inherited

/**
 * The floating action button background is driven by the setting value, and the icon
 * gets the contrast tint color.
 */
@Inherited
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
annotation class ColorFloatingActionButton(
    val value: ESetting
)
