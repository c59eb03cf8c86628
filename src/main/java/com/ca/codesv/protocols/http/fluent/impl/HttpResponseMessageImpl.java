/*
 * Extends GenericResponseBuilder so the same object can be handed to the server as its response;
 * the status cannot change after construction.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.protocols.http.fluent.HttpResponseMessage;
import com.ca.codesv.sdk.GenericResponseBuilder;

/**
 * Status, headers and body of a virtual response.
 */
public class HttpResponseMessageImpl extends GenericResponseBuilder implements HttpResponseMessage {
    private final int status;

    public HttpResponseMessageImpl(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
