/*
 * Accepts bodies whose data type begins with text/, matched case-sensitively, and turns their
 * bytes into text in the given charset. The JSON and XML parsers share decode.
 */
package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.protocols.http.exception.PayloadParsingException;
import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.TextHttpPayload;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * A body that is valid text in its charset; a missing body is empty text.
 */
public class PlainTextParser implements PayloadParser {

    @Override
    public boolean canHandleData(String dataType) {
        return dataType != null && dataType.startsWith("text/");
    }

    @Override
    public HttpPayload getPayload(byte[] data, String charset) throws PayloadParsingException {
        return new TextHttpPayload(data, decode(data, charset));
    }

    static String decode(byte[] data, String charset) throws PayloadParsingException {
        try {
            // A fresh decoder reports malformed or unmappable bytes instead of replacing them, so
            // invalid input throws CharacterCodingException. A null, illegal or unsupported
            // charset name makes Charset.forName throw IllegalArgumentException.
            return Charset.forName(charset).newDecoder().decode(ByteBuffer.wrap(data == null ? new byte[0] : data)).toString();
        } catch (CharacterCodingException | IllegalArgumentException e) {
            throw new PayloadParsingException("Body is not text in charset " + charset + ": " + e);
        }
    }
}
