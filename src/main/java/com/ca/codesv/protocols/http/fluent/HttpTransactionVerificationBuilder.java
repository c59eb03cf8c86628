package com.ca.codesv.protocols.http.fluent;

/**
 * What defining a transaction returns: the reference to verify it by.
 */
public interface HttpTransactionVerificationBuilder extends HttpTransactionReference {
}
