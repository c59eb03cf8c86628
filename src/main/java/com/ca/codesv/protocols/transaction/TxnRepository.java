/*
 * Base repository that keys matching on a virtual service name, with null stored as "", and treats
 * an empty query name as a wildcard matching every repository.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.sdk.transaction.Repository;

public abstract class TxnRepository implements Repository {

    protected String virtualServiceName;

    public TxnRepository(String virtualServiceName) {
        this.virtualServiceName = (virtualServiceName == null) ? "" : virtualServiceName;
    }

    @Override
    public boolean checkVirtualServiceName(String virtualServiceName) {
        // An empty name, such as the "" placeholder from a cross-service rule, matches every
        // repository.
        if (virtualServiceName.isEmpty()) {
            return true;
        }
        return this.virtualServiceName.equalsIgnoreCase(virtualServiceName);
    }
}
