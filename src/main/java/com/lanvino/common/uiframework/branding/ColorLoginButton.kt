package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import java.lang.annotation.Inherited

/**
 * ColorLoginButton is a [Color]-like Annotation. For more info see: [Color]
 *
 * Specifies which setting is used in UiFramework.Branding.colorLoginButton
 *
 * @property value [ESetting] to use to coloring [Button] with.
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
@Inherited
annotation class ColorLoginButton(val value : ESetting)
