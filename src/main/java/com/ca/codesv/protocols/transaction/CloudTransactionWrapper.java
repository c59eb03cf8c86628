/*
 * Jackson-mapped holder for a list of CloudTransaction objects that ignores unknown JSON
 * properties. The no-argument constructor and the setter let Jackson build it, and the list stays
 * null until set.
 */
package com.ca.codesv.protocols.transaction;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudTransactionWrapper {
    private List<CloudTransaction> transactions;

    public CloudTransactionWrapper(List<CloudTransaction> transactions) {
        this.transactions = transactions;
    }

    public CloudTransactionWrapper() {

    }

    public List<CloudTransaction> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<CloudTransaction> transactions) {
        this.transactions = transactions;
    }
}
