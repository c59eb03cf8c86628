/*
 * Single-method mapping from an input of type F to a T.
 */
package com.ca.codesv.sdk.function;

public interface Function<F, T> {
    T apply(F input);
}
