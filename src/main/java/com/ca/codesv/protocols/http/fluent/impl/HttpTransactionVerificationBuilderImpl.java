/*
 * Immutable holder returned once a transaction is registered. It keeps the server the transaction
 * lives on, the method and path it answers, and its request matcher. A verification can reuse that
 * matcher, together with its parser, to count the received requests that match.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.VirtualTransactionBuilder;
import com.ca.codesv.protocols.http.fluent.HttpTransactionVerificationBuilder;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.sdk.GenericResponseBuilder;

/**
 * Reference to a registered transaction: its server, method, path and request matcher.
 */
public class HttpTransactionVerificationBuilderImpl implements HttpTransactionVerificationBuilder {
    private final ConnectedServer<GenericResponseBuilder> server;
    private final String method;
    private final String path;
    private final RequestMessageMatcher requestMessageMatcher;

    /**
     * Stores references only; nothing is copied or checked, so null arguments come back from the
     * getters unchanged.
     */
    public HttpTransactionVerificationBuilderImpl(ConnectedServer<GenericResponseBuilder> server, String method, String path,
                                                  RequestMessageMatcher requestMessageMatcher,
                                                  VirtualTransactionBuilder<GenericResponseBuilder> transaction) {
        this.server = server;
        this.method = method;
        this.path = path;
        this.requestMessageMatcher = requestMessageMatcher;
    }

    public ConnectedServer<GenericResponseBuilder> getServer() {
        return server;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public RequestMessageMatcher getRequestMessageMatcher() {
        return requestMessageMatcher;
    }
}
