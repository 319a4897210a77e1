package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import java.lang.annotation.Inherited

/**
 * ColorTextContrastedStateList is a [Color]-like Annotation. For more info see: [Color]
 *
 * Specifies which two settings ([normalColor], [backgroundOnTouch]) are used in UiFramework.Branding.colorTextContrastedStateList
 *
 * @property normalColor [ESetting] to color with        background for for normal state
 * @property backgroundOnTouch [ESetting] to color with   background for touched state. This function tries to find contrast color for text color - halo for area in background
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
@Inherited
annotation class ColorTextContrastedStateList(val normalColor : ESetting,  val backgroundOnTouch : ESetting)
