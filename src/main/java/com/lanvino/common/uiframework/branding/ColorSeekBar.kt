package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import java.lang.annotation.Inherited

/**
 * ColorSeekBar is a [Color]-like Annotation. For more info see: [Color]
 *
 * Specifies which setting is used in UiFramework.Branding.colorSeekBar
 *
 * @property value [ESetting] to use to coloring our [SeekBarCustomized] with.
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
@Inherited
annotation class ColorSeekBar(val value : ESetting)
