/*
 * Checked failure to parse a message, keeping its cause; FileLoadingMatcher turns it into a
 * mismatch.
 */
package com.ca.codesv.protocols.http.exception;

public class MessageParsingException extends Exception {
    public MessageParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
