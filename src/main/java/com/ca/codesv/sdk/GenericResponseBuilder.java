package com.ca.codesv.sdk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

/**
 * Holds the metadata and body of a response and builds a new Response from them for each answer.
 */
public class GenericResponseBuilder {
    private ListMultimap<String, String> meta = ArrayListMultimap.create();
    private byte[] body;

    public void addMeta(String name, String value) {
        meta.put(name, value);
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public Response build() {
        Response response = new Response();
        response.setMeta(ArrayListMultimap.create(meta));
        response.setBody(body);
        return response;
    }
}
