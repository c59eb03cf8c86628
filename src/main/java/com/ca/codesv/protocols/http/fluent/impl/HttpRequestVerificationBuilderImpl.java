/*
 * A private message builder collects the method, path and message criteria. verify builds their
 * matcher once and runs it over every request the server has received. It compares the number of
 * hits with the count matcher and throws AssertionError, with both descriptions, when the count
 * does not fit.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.protocols.http.fluent.AbstractHttpRequestVerificationBuilder;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.sdk.GenericResponseBuilder;
import com.ca.codesv.sdk.Request;

import org.hamcrest.Matcher;
import org.hamcrest.StringDescription;

/**
 * Counts the server's received requests that match method, path and the given messages, on copies
 * prepared by the request parser of a given transaction's matcher.
 */
public class HttpRequestVerificationBuilderImpl extends AbstractHttpRequestVerificationBuilder {
    private final ConnectedServer<GenericResponseBuilder> server;
    private final HttpRequestMessageBuilderImpl messageBuilder;

    public HttpRequestVerificationBuilderImpl(ApiWrapperImpl apiWrapper, ConnectedServer<GenericResponseBuilder> server, String method, String path) {
        this.server = server;
        this.messageBuilder = new HttpRequestMessageBuilderImpl(apiWrapper, method, path);
    }

    @Override
    public AbstractHttpRequestVerificationBuilder matchesMessage(Matcher<Request> requestMessage) {
        messageBuilder.matchesMessage(requestMessage);
        // A transaction's own matcher carries the parser it needs, and adopting that parser
        // prepares received copies the way that matcher expects.
        if (requestMessage instanceof RequestMessageMatcher) {
            messageBuilder.usingRequestParser(((RequestMessageMatcher) requestMessage).getRequestParser());
        }
        return this;
    }

    @Override
    public void verify(Matcher<Integer> count) {
        RequestMessageMatcher matcher = messageBuilder.buildMatcherInternal();
        int matched = 0;
        for (Request received : server.getReceivedRequests()) {
            // The parser runs on createCopy's result rather than on the stored request, so
            // repeated verify calls start from the same received data.
            Request copy = received.createCopy();
            if (matcher.getRequestParser() != null) {
                matcher.getRequestParser().accept(copy);
            }
            // Example: of three received requests, two match, so matched is 2; exactly(2) then
            // passes and moreThan(2) throws.
            matched += matcher.matches(copy) ? 1 : 0;
        }
        if (!count.matches(matched)) {
            throw new AssertionError("Expected the number of requests matching " + StringDescription.toString(matcher)
                    + "\nto be " + StringDescription.toString(count) + " but it was " + matched);
        }
    }
}
