package com.lanvino.common.javashims;

/**
 * A function of one argument for Java code, as Kotlin's Function1.
 */
@FunctionalInterface
public interface JavaFunction1<T, R> {
    R invoke(T t);
}
