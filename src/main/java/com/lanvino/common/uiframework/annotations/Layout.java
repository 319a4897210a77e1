package com.lanvino.common.uiframework.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Activity-annotation that points to the layout resource bundle that should be drawn for this activity.
 */

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Layout {
    /**
     * -1 means no resource ID was given. name is the alternative way to name the resource.
     */
    int value() default -1;
    String name() default "";
}
