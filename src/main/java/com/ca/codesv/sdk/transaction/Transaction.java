/*
 * A transaction with one action, virtualize, taking and returning nothing.
 */
package com.ca.codesv.sdk.transaction;

public interface Transaction {
    void virtualize();
}
