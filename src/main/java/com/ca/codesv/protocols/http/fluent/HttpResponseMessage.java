package com.ca.codesv.protocols.http.fluent;

/**
 * A response given by a virtual transaction.
 */
public interface HttpResponseMessage {
}
