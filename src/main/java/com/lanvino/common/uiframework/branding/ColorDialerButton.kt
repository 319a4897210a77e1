/*
 * Argument-free marker, retained at runtime, for fields or local variables.
 */
package com.lanvino.common.uiframework.branding

import java.lang.annotation.Inherited

@Inherited
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
annotation class ColorDialerButton
