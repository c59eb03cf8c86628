/*
 * Single-method contract taking a TransactionRule for implementations to apply.
 */
package com.ca.codesv.sdk.transaction;

public interface RepositoryStore {
    void applyUseTransactionRule(TransactionRule rule);
}
