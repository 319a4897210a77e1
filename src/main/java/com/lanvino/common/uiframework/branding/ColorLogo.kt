package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import java.lang.annotation.Inherited

/**
 * ColorLogo is a [Color]-like Annotation. For more info see: [Color]
 *
 * Specifies which setting is used in UiFramework.Branding.colorLogo
 *
 * @property value [ESetting] to use to coloring [ImageView] with.
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
@Inherited
annotation class ColorLogo(val value : ESetting)
