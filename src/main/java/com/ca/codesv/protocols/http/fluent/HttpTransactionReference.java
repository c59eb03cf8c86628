package com.ca.codesv.protocols.http.fluent;

/**
 * Reference to a defined transaction, for verification.
 */
public interface HttpTransactionReference {
}
