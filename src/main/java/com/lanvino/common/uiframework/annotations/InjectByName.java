package com.lanvino.common.uiframework.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field or local variable to be filled with the dependency of the given name from the
 * dependency graph.
 */
@Inherited
@Target({ElementType.FIELD, ElementType.LOCAL_VARIABLE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
/**
 * Marks a field to be injected with specifically named dependency from the dependency graph.
 */
public @interface InjectByName {
    String value();
}
