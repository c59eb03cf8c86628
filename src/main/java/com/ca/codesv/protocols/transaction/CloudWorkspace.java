/*
 * Jackson bean for a workspace of the cloud repository: its id, its name and the services listed
 * under the JSON key services.
 */
package com.ca.codesv.protocols.transaction;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudWorkspace {
    private String id;
    private String name;
    /**
     * Starts as an empty list, so an answer without services still gives a list to search. An
     * explicit JSON null would replace it with null.
     */
    @JsonProperty("services")
    private List<CloudService> cloudServices = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CloudService> getCloudServices() {
        return cloudServices;
    }

    public void setCloudServices(List<CloudService> cloudServices) {
        this.cloudServices = cloudServices;
    }
}
