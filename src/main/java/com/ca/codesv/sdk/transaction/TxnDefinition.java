package com.ca.codesv.sdk.transaction;

/**
 * A transaction definition found in a repository.
 */
public interface TxnDefinition {
}
