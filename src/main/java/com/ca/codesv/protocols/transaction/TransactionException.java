/*
 * Unchecked failure of transaction lookup, invocation or upload; its cause may be null.
 */
package com.ca.codesv.protocols.transaction;

public class TransactionException extends RuntimeException {
    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
