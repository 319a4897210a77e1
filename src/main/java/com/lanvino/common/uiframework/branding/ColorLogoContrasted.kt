package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import java.lang.annotation.Inherited

/**
 * ColorLogoContrasted is a [Color]-like Annotation. For more info see: [Color]
 *
 * Specifies which two settings ([normalColor], [touchedColor]) are used in UiFramework.Branding.colorLogoContrasted
 *
 * @property normalColor [ESetting] to color with        background for for normal state
 * @property touchedColor [ESetting] to color with   background for touched state
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
@Inherited
annotation class ColorLogoContrasted(val normalColor : ESetting,  val touchedColor : ESetting)
