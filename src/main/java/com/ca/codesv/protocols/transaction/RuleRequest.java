package com.ca.codesv.protocols.transaction;

import java.util.Set;

public class RuleRequest {

    private String transactionName;
    private Set<String> tags;
    private Set<String> serviceNames;
    private Set<String> workspaceNames;
    private String dslType;

    public RuleRequest() {
    }

    /**
     * The second argument, named repository, becomes workspaceNames, and tags and serviceNames
     * follow it. All three are Set<String>, so passing them in the wrong order still compiles.
     */
    public RuleRequest(String transactionName, Set<String> repository, Set<String> tags, Set<String> serviceNames, String dslType) {
        this.transactionName = transactionName;
        this.workspaceNames = repository;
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
     * The given set is stored as serviceNames, whatever its parameter name suggests.
     */
    public void setServiceNames(Set<String> virtualServiceRepositoryNames) {
        this.serviceNames = virtualServiceRepositoryNames;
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
