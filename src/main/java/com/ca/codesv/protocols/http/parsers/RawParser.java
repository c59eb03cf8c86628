/*
 * Catch-all body reader: it accepts every data type, ignores the charset and never fails.
 */
package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.TextHttpPayload;

import java.nio.charset.StandardCharsets;

/**
 * Takes any body; its text is the bytes read as ISO-8859-1.
 */
public class RawParser implements PayloadParser {

    @Override
    public boolean canHandleData(String dataType) {
        return true;
    }

    @Override
    public HttpPayload getPayload(byte[] data, String charset) {
        byte[] bytes = data == null ? new byte[0] : data;
        // ISO-8859-1 maps each byte to one character, so any byte array decodes and the text
        // length equals the byte count.
        return new TextHttpPayload(bytes, new String(bytes, StandardCharsets.ISO_8859_1));
    }
}
