/*
 * Declares the request criteria shared by the transaction builder and the message builder it
 * forwards to. Each criterion returns T, the concrete builder type, so calls chain, and
 * buildMatcherInternal turns the collected criteria into one request matcher.
 */
package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

import org.hamcrest.Matcher;

/**
 * Request criteria of the fluent API; each returns T to chain the next.
 */
public abstract class AbstractHttpRequestMessageBuilder<T> {

    protected AbstractHttpRequestMessageBuilder(ApiWrapper apiWrapper) {
    }

    public abstract T absentHeader(String name);

    public abstract T absentQuery(String name);

    public abstract T absentCookie(String name);

    /**
     * The parser prepares each request before the criteria are checked against it.
     */
    public abstract T usingRequestParser(Consumer<Request> parser);

    public abstract T matchesMessage(Matcher<Request> requestMessage);

    public abstract T matchesHeader(String name, Matcher<String> matcher);

    /**
     * The file path comes first, then the name of the header to compare.
     */
    public abstract T matchesHeaderFromFile(String filePath, String headerName);

    public abstract T matchesHeaderField(Matcher<String> matcher);

    public abstract T matchesQuery(String queryParameterName, Matcher<String> queryParameterMatcher);

    public abstract T matchesBodyPayload(Matcher<HttpPayload> bodyMatcher);

    public abstract T matchesBody(Matcher<String> bodyMatcher);

    public abstract T absentBodyPayload();

    public abstract T matchesBodyFromFile(String filePath);

    public abstract T matchesCookie(String cookieName, Matcher<String> cookieValue);

    public abstract T matchesBasicAuthorization(Matcher<String> usernameMatcher, Matcher<String> passwordMatcher);

    public abstract T matchesPathParameter(String parameterName, Matcher<String> parameterMatcher);

    /**
     * AbstractHttpTransactionBuilder.doReturn calls this when it registers a transaction, so every
     * criterion must be added before that call.
     */
    protected abstract RequestMessageMatcher buildMatcherInternal();
}
