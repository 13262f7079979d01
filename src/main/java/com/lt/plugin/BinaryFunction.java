/*
 * Declares a two-argument function that combines typed inputs into one result.
 */
package com.lt.plugin;

@FunctionalInterface
public interface BinaryFunction<T,U,R> {

    R apply(T t,U u);
}
