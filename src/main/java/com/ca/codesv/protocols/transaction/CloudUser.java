/*
 * Jackson-mapped user record that reads only the JSON "workspaces" array into cloudWorkspaces.
 * Other properties are ignored, and the list stays null when the field is absent.
 */
package com.ca.codesv.protocols.transaction;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudUser {
    @JsonProperty("workspaces")
    private List<CloudWorkspace> cloudWorkspaces;

    public List<CloudWorkspace> getCloudWorkspaces() {
        return cloudWorkspaces;
    }

    public void setCloudWorkspaces(List<CloudWorkspace> cloudWorkspaces) {
        this.cloudWorkspaces = cloudWorkspaces;
    }
}
