package com.lanvino.common.uiframework.branding

import java.lang.annotation.Inherited

/**
 * ColorTabsLayout is a [Color]-like Annotation. For more info see: [Color]
 *
 * Specifies which settings are to use in UiFramework.Branding.colorTabsLayout
 * Doesn't need any params, has four different settings ([ESetting.ColorAuxNavBar], [ESetting.ColorSegControl], [ESetting.ColorBrandDefault], [ESetting.ColorFilterIcon])
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
@Inherited
annotation class ColorTabsLayout
