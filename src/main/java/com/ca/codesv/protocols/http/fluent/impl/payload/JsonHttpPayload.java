/*
 * Text body recognised as JSON; the JSON matchers accept only this type.
 */
package com.ca.codesv.protocols.http.fluent.impl.payload;

public class JsonHttpPayload extends TextHttpPayload {
    public JsonHttpPayload(byte[] payload, String text) {
        super(payload, text);
    }
}
