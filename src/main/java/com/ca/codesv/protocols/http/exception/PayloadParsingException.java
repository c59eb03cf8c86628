/*
 * Checked failure to parse a body, carrying only a message and no cause.
 */
package com.ca.codesv.protocols.http.exception;

public class PayloadParsingException extends Exception {
    public PayloadParsingException(String message) {
        super(message);
    }
}
