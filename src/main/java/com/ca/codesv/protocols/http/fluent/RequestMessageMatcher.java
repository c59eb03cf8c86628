package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

import org.hamcrest.Matcher;

/**
 * Matcher of a whole request, with the parser that prepares the request before matching.
 */
public interface RequestMessageMatcher extends Matcher<Request> {
    Consumer<Request> getRequestParser();
}
