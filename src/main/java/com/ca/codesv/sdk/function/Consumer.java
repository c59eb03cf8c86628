/*
 * Single-method callback that takes one value and returns nothing.
 */
package com.ca.codesv.sdk.function;

public interface Consumer<T> {
    void accept(T input);
}
