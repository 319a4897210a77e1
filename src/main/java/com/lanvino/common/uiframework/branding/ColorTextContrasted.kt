package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import java.lang.annotation.Inherited

/**
 * ColorTextContrasted is a [Color]-like Annotation. For more info see: [Color]
 *
 * Specifies which setting is used in UiFramework.Branding.colorTextContrasted
 *
 * @property value [ESetting] to use to coloring [TextView] with.
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
@Inherited
annotation class ColorTextContrasted(val value : ESetting)
