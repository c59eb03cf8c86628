package com.ca.codesv.protocols.http.fluent.impl.payload;

import com.ca.codesv.protocols.http.fluent.HttpPayload;

/**
 * A body with its text, decoded by the parser that read it.
 */
public class TextHttpPayload implements HttpPayload {
    private final byte[] payload;
    private final String text;

    public TextHttpPayload(byte[] payload, String text) {
        this.payload = payload;
        this.text = text;
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }

    public String getText() {
        return text;
    }
}
