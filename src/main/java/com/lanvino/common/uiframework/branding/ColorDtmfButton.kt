/*
 * Marker without arguments, kept at runtime, on fields or locals.
 */
package com.lanvino.common.uiframework.branding

import java.lang.annotation.Inherited

@Inherited
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
annotation class ColorDtmfButton
