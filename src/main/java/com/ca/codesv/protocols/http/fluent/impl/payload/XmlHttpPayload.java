/*
 * Text body recognised as XML, which also keeps its parsed DOM document.
 */
package com.ca.codesv.protocols.http.fluent.impl.payload;

import org.w3c.dom.Document;

public class XmlHttpPayload extends TextHttpPayload {
    private final Document document;

    public XmlHttpPayload(byte[] payload, String text, Document document) {
        super(payload, text);
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
