package com.lanvino.common.javashims;

/**
 * A supplier for Java code (a lambda that gives a value on each call).
 */
@FunctionalInterface
public interface JavaSupplier<T> {
    T get();
}
