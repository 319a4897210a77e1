package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import java.lang.annotation.Inherited

/**
 * RippleOnTouchUnbounded is a [Color]-like Annotation. For more info see: [RippleOnTouchBounded]
 *
 * Specifies which setting is used in UiFramework.Branding.rippleOnTouchUnbounded
 *
 * @property value [ESetting] to use to coloring ripple span with.
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
@Inherited
annotation class RippleOnTouchUnbounded(val value : ESetting)
