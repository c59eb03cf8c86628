package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.protocols.http.exception.PayloadParsingException;
import com.ca.codesv.protocols.http.fluent.HttpPayload;

/**
 * Reads a body of one kind; throws when the body is not of its kind.
 */
public interface PayloadParser {
    boolean canHandleData(String dataType);

    HttpPayload getPayload(byte[] data, String charset) throws PayloadParsingException;
}
