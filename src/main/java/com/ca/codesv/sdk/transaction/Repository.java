package com.ca.codesv.sdk.transaction;

/**
 * Source of transactions for one virtual service.
 */
public interface Repository {
    boolean checkVirtualServiceName(String virtualServiceName);

    void invokeTransactions(TransactionRule rule);

    void invokeDefaultInitTransaction(String className, String method, String url);
}
