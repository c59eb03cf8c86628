/*
 * Fills one response object in place; headers and body go onto HttpResponseMessageImpl as the
 * calls arrive.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.protocols.http.fluent.HttpResponseMessageBuilder;

import java.nio.charset.StandardCharsets;

public class HttpResponseMessageBuilderImpl implements HttpResponseMessageBuilder {
    private final HttpResponseMessageImpl response;

    public HttpResponseMessageBuilderImpl(ApiWrapperImpl apiWrapper, int statusCode) {
        // The status is fixed here and no later builder call changes it.
        this.response = new HttpResponseMessageImpl(statusCode);
    }

    @Override
    public HttpResponseMessageBuilder withHeader(String name, String value) {
        response.addMeta(name, value);
        return this;
    }

    /**
     * The body is sent in UTF-8.
     */
    @Override
    public HttpResponseMessageBuilder withBody(String body) {
        response.setBody(body.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    @Override
    public HttpResponseMessageImpl build() {
        // Returns the same instance on every call, so changes made through this builder after
        // build still reach the built response.
        return response;
    }
}
