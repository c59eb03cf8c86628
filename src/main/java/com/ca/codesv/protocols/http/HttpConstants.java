package com.ca.codesv.protocols.http;

public final class HttpConstants {
    /**
     * Charset of a body whose Content-Type names none.
     */
    public static final String DEFAULT_CHARSET = "UTF-8";

    private HttpConstants() {
    }
}
