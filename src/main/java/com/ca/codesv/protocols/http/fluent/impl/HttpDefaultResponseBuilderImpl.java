/*
 * Installs the built response as the server's fallback for unmatched requests.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.protocols.http.fluent.HttpResponseBuilder;
import com.ca.codesv.protocols.http.fluent.HttpResponseMessageBuilder;
import com.ca.codesv.sdk.GenericResponseBuilder;

public class HttpDefaultResponseBuilderImpl implements HttpResponseBuilder {
    private final ConnectedServer<GenericResponseBuilder> server;

    public HttpDefaultResponseBuilderImpl(ConnectedServer<GenericResponseBuilder> server) {
        this.server = server;
    }

    @Override
    public void doReturn(HttpResponseMessageBuilder response) {
        // The cast works for HttpResponseMessageImpl, which extends GenericResponseBuilder; a
        // builder whose build returns any other type fails here with ClassCastException.
        server.withDefaultResponse((GenericResponseBuilder) response.build());
    }
}
