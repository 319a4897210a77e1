package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import java.lang.annotation.Inherited

/**
 * ColorProgressBar is a [Color]-like Annotation. For more info see: [Color]
 *
 * Specifies which setting is used in UiFramework.Branding.colorProgressBar
 *
 * @property value [ESetting] to use to coloring our [NoMinDurationProgress] with.
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
@Inherited
annotation class ColorProgressBar(val value : ESetting)
