package com.ca.codesv.sdk.transaction;

import java.util.Set;

/**
 * Interface to be implemented by BTC specific transaction rules to provide access for streamer.
 */
public interface TransactionRule {

    /**
     * Get transaction rule name BTC specific
     */
    public String getTxnName();
    
    /**
     * Get the Context Tags that were mentioned in the Transaction Rule
     */
    public Set<String> getTags();
    
    /**
     * Get the Service Names that were mentioned in the Transaction Rule
     */
    public Set<String> getServiceNames();
    
    /**
     * Checks if services are enabled in the transaction rule
     * @return true if services were enabled in the transaction rule; otherwise false
     */
    public boolean hasServices();

    /**
     * @return dsl type of the transaction rule
     */
    String getDslType();
}
