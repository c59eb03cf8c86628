/*
 * Jackson binding holder that wraps one CloudUser under a "user" property and ignores any other
 * JSON properties.
 */
package com.ca.codesv.protocols.transaction;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Used for Json serialization/deserialization
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudUserWrapper {

    private CloudUser user;

    public CloudUser getUser() {
        return user;
    }

    public void setUser(CloudUser user) {
        this.user = user;
    }
}
