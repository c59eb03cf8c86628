package com.ca.codesv.protocols.http.fluent;

/**
 * Sets the default response of a host: the answer to every request that no transaction matches.
 */
public interface HttpResponseBuilder {
    void doReturn(HttpResponseMessageBuilder response);
}
