package com.ca.codesv.protocols.http.fluent;

/**
 * A parsed request body.
 */
public interface HttpPayload {
    byte[] getPayload();
}
