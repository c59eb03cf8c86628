/*
 * Jackson bean that is both read from transaction search answers and written as the JSON body of
 * an upload.
 */
package com.ca.codesv.protocols.transaction;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One transaction stored in the cloud repository: its name, tags and DSL JSON text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudTransaction {
    private String name;
    private List<String> tags;
    /**
     * Held as raw JSON text, so the DSLs of several transactions can be joined into one string.
     */
    private String dsl;

    /**
     * Lets Jackson create the object before its setters fill it.
     */
    public CloudTransaction() {
    }

    public CloudTransaction(String name, List<String> tags, String dsl) {
        this.name = name;
        this.tags = tags;
        this.dsl = dsl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getDsl() {
        return dsl;
    }

    public void setDsl(String dsl) {
        this.dsl = dsl;
    }
}
