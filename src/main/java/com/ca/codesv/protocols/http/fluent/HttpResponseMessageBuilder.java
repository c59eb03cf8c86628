/*
 * Chained builder of a response's headers and body; build yields the response that is registered.
 */
package com.ca.codesv.protocols.http.fluent;

public interface HttpResponseMessageBuilder {
    HttpResponseMessageBuilder withHeader(String name, String value);

    HttpResponseMessageBuilder withBody(String body);

    HttpResponseMessage build();
}
