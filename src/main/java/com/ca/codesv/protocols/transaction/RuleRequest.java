/*
 * Mutable carrier for the criteria of a transaction lookup: a transaction name, tag, service and
 * workspace name sets, and a DSL type string.
 */
package com.ca.codesv.protocols.transaction;

import java.util.Set;

public class RuleRequest {

    private String transactionName;
    private Set<String> tags;
    private Set<String> serviceNames;
    private Set<String> workspaceNames;
    /**
     * Free-form DSL type label; nothing in this class checks or defaults it.
     */
    private String dslType;

    /**
     * No-argument form for setter-based population; every field starts null, including all three
     * sets, so readers must allow for null rather than empty.
     */
    public RuleRequest() {
    }

    /**
     * workspaceNames comes before tags and serviceNames. All three are Set<String>, so passing them
     * in the wrong order still compiles.
     */
    public RuleRequest(String transactionName, Set<String> workspaceNames, Set<String> tags, Set<String> serviceNames, String dslType) {
        // The sets are stored by reference, so later changes the caller makes to those sets show
        // through this request.
        this.transactionName = transactionName;
        this.workspaceNames = workspaceNames;
        this.tags = tags;
        this.serviceNames = serviceNames;
        this.dslType = dslType;
    }

    public String getTransactionName() {
        return transactionName;
    }

    public void setTransactionName(String transactionName) {
        this.transactionName = transactionName;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public Set<String> getServiceNames() {
        return serviceNames;
    }

    /**
     * Like the other set setters, this keeps the caller's set object as is rather than copying it.
     */
    public void setServiceNames(Set<String> serviceNames) {
        this.serviceNames = serviceNames;
    }

    public Set<String> getWorkspaceNames() {
        return workspaceNames;
    }

    public void setWorkspaceNames(Set<String> workspaceNames) {
        this.workspaceNames = workspaceNames;
    }

    public String getDslType() {
        return dslType;
    }

    public void setDslType(String dslType) {
        this.dslType = dslType;
    }
}
