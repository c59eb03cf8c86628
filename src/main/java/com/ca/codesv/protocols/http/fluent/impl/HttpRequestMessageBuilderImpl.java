/*
 * Collects the request conditions of one virtualized HTTP transaction and turns them into an
 * HttpRequestMessageMatcher. Conditions on the whole request (method, path, headers, query,
 * cookies, authorization and file-based checks) go into matchers. Conditions on the parsed body go
 * into payloadMatchers, which the built matcher runs only after every request-level matcher
 * passes. Each fluent method appends a condition and returns this builder, so conditions
 * accumulate in call order; an optional request parser is passed through to the built matcher.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.protocols.http.fluent.AbstractHttpRequestMessageBuilder;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.HttpFluentInterface;
import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.protocols.http.matchers.BasicAuthMatcher;
import com.ca.codesv.protocols.http.matchers.BodyAbsenceMatcher;
import com.ca.codesv.protocols.http.matchers.CookieMatcher;
import com.ca.codesv.protocols.http.matchers.FileLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.HttpMatchers;
import com.ca.codesv.protocols.http.matchers.PlainTextLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.UrlParameterLoadingMatcher;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;

public class HttpRequestMessageBuilderImpl extends AbstractHttpRequestMessageBuilder<AbstractHttpRequestMessageBuilder> {

    /**
     * Each "*" in a path is replaced by this regex, which matches one or more characters other
     * than "/", that is, exactly one path segment.
     */
    public static final  String ANY_PATH_VARIABLE = "[^/]+";
    
    private final List<Matcher> matchers = new ArrayList<>();
    private final List<Matcher<HttpPayload>> payloadMatchers = new ArrayList<>();
    /**
     * Stays null unless usingRequestParser is called; a later call replaces the earlier parser.
     */
    private Consumer<Request> parser = null;

    protected HttpRequestMessageBuilderImpl(ApiWrapper apiWrapper, String method, String path) {
        super(apiWrapper);
        // The method is compared with equalTo, so "get" does not match "GET".
        matchers.add(HttpMatchers.method(Matchers.equalTo(method)));
        if (path != null && path.contains("*")) {
            path = path.replaceAll("\\*", ANY_PATH_VARIABLE);
            matchers.add(HttpMatchers.path(HttpFluentInterface.matchesRegex(path)));
        } else if (Pattern.matches(".*\\{([a-zA-Z0-9_\\-]*)\\}.*", path)) {
            matchers.add(new UrlParameterLoadingMatcher(path));
        } else {
            matchers.add(HttpMatchers.path(Matchers.equalTo(path)));
        }
    }

    @Override
    public AbstractHttpRequestMessageBuilder absentHeader(String name) {
        matchers.add(GenericMatchers.absentHeader(name));
        return this;
    }

    @Override
    public AbstractHttpRequestMessageBuilder absentQuery(String name) {
        matchers.add(GenericMatchers.absentArgumentEntry(name));
        return this;
    }

    @Override
    public AbstractHttpRequestMessageBuilder absentCookie(String name) {
        matchers.add(GenericMatchers.absentCookie(name));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl usingRequestParser(Consumer<Request> parser) {
        this.parser = parser;
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesMessage(Matcher<Request> requestMessage) {
        this.matchers.add(requestMessage);
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesHeader(String name, Matcher<String> matcher) {
        // Headers are meta entries of the Request, so the matcher is applied to the value stored
        // under that header name.
        this.matchers.add(GenericMatchers.hasMetaEntry(name, matcher));
        return this;
    }

    @Override
    public AbstractHttpRequestMessageBuilder matchesHeaderFromFile(String filePath, String headerName) {
        matchers.add(new FileLoadingMatcher(filePath, headerName));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesHeaderField(Matcher<String> matcher) {
        this.matchers.add(GenericMatchers.hasMeta(matcher));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesQuery(String queryParameterName, Matcher<String> queryParameterMatcher) {
        this.matchers.add(GenericMatchers.hasArgumentEntry(queryParameterName, queryParameterMatcher));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesBodyPayload(Matcher<HttpPayload> bodyMatcher) {
        // Payload matchers are kept in a separate list because they need the parsed body, which
        // the built matcher produces only when all request-level matchers pass.
        this.payloadMatchers.add(bodyMatcher);
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesBody(Matcher<String> bodyMatcher) {
        // The string matcher is wrapped so that it is applied to the body as plain text taken from
        // the parsed payload.
        payloadMatchers.add(new PlainTextLoadingMatcher(bodyMatcher));
        return this;
    }

    @Override
    public AbstractHttpRequestMessageBuilder absentBodyPayload() {
        payloadMatchers.add(new BodyAbsenceMatcher());
        return this;
    }

    @Override
    public AbstractHttpRequestMessageBuilder matchesBodyFromFile(String filePath) {
        // Unlike matchesBody, this file-based matcher goes into the request-level list with a null
        // header name, so it runs against the Request itself on every match and before any body
        // parsing.
        matchers.add(new FileLoadingMatcher(filePath, null));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesCookie(String cookieName, Matcher<String> cookieValue) {
        // The cookie is checked inside the value of the "Cookie" header by CookieMatcher.
        matchers.add(GenericMatchers.hasMetaEntry("Cookie", new CookieMatcher(cookieName, cookieValue)));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesBasicAuthorization(Matcher<String> usernameMatcher, Matcher<String> passwordMatcher) {
        // Username and password are checked inside the "Authorization" header value by
        // BasicAuthMatcher.
        matchers.add(GenericMatchers.hasMetaEntry("Authorization", new BasicAuthMatcher(usernameMatcher, passwordMatcher)));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesPathParameter(String parameterName, Matcher<String> parameterMatcher) {
        // Path parameter matching is not supported here
        return null;
    }

    @Override
    protected RequestMessageMatcher buildMatcherInternal() {
        // The matcher copies both lists with addAll, so conditions added to this builder
        // afterwards do not change a matcher that has already been built.
        return new HttpRequestMessageMatcher(matchers, payloadMatchers, parser);
    }
}
