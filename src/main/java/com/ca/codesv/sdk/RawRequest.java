package com.ca.codesv.sdk;

/**
 * Bytes of one request as received.
 */
public class RawRequest {
    private final byte[] data;

    public RawRequest(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
