package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.sdk.Request;

import org.hamcrest.Matcher;

/**
 * Counts the received requests that match and checks the count.
 */
public abstract class AbstractHttpRequestVerificationBuilder {
    public abstract AbstractHttpRequestVerificationBuilder matchesMessage(Matcher<Request> requestMessage);

    /**
     * @throws AssertionError when the number of matching requests does not match the count
     */
    public abstract void verify(Matcher<Integer> count);
}
