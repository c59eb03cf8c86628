/*
 * Builds one virtual HTTP transaction in two stages. Each request criterion is forwarded to a
 * separate message builder and returns this builder for chaining. doReturn then asks that message
 * builder for the combined request matcher and passes it, with the built response, to
 * buildTransaction. Subclasses supply buildTransaction, which registers the pair and returns the
 * reference used for later verification. The message builder holds all the state, so criteria must
 * come before doReturn.
 */
package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

import org.hamcrest.Matcher;

/**
 * Passes each request criterion on to its message builder; doReturn then registers the transaction.
 */
public abstract class AbstractHttpTransactionBuilder extends AbstractHttpRequestMessageBuilder<AbstractHttpTransactionBuilder>
        implements HttpTransactionBuilder {

    /**
     * Holds every criterion; this class keeps none of its own, so all matching state lives here.
     */
    private final AbstractHttpRequestMessageBuilder<?> messageBuilder;

    /**
     * apiWrapper only goes to the superclass constructor. messageBuilder must be non-null, since
     * every criterion call dereferences it.
     */
    protected AbstractHttpTransactionBuilder(ApiWrapper apiWrapper, AbstractHttpRequestMessageBuilder<?> messageBuilder) {
        super(apiWrapper);
        this.messageBuilder = messageBuilder;
    }

    /**
     * Two-argument form, used by doReturn for transactions defined in code.
     */
    protected abstract HttpTransactionVerificationBuilder buildTransaction(RequestMessageMatcher requestMatcher, HttpResponseMessage responseMessage);

    /**
     * Form with a fromCloud flag; doReturnFromRepository passes true.
     */
    protected abstract HttpTransactionVerificationBuilder buildTransaction(RequestMessageMatcher requestMatcher, HttpResponseMessage responseMessage, boolean fromCloud);

    @Override
    public HttpTransactionVerificationBuilder doReturn(HttpResponseMessageBuilder response) {
        // The matcher is built at this moment from the criteria collected so far, and
        // response.build() fixes the response that is registered.
        return buildTransaction(buildMatcherInternal(), response.build());
    }

    /**
     * Registers a transaction read from a repository DSL; it is neither exported nor uploaded.
     */
    public HttpTransactionVerificationBuilder doReturnFromRepository(RequestMessageMatcher requestMatcher, HttpResponseMessage response) {
        // Skips the message builder because the matcher arrives ready-made, so criteria chained on
        // this builder do not take part on this path.
        return buildTransaction(requestMatcher, response, true);
    }

    @Override
    protected RequestMessageMatcher buildMatcherInternal() {
        // Exposes the private message builder's matcher so that doReturn can use it.
        return messageBuilder.buildMatcherInternal();
    }

    @Override
    public AbstractHttpTransactionBuilder absentHeader(String name) {
        // Like every criterion below, this discards the message builder's own return value and
        // returns this builder, so a chain stays on the transaction builder, where doReturn is
        // available.
        messageBuilder.absentHeader(name);
        return this;
    }

    @Override
    public AbstractHttpTransactionBuilder absentQuery(String name) {
        messageBuilder.absentQuery(name);
        return this;
    }

    @Override
    public AbstractHttpTransactionBuilder absentCookie(String name) {
        messageBuilder.absentCookie(name);
        return this;
    }

    @Override
    public AbstractHttpTransactionBuilder usingRequestParser(Consumer<Request> parser) {
        messageBuilder.usingRequestParser(parser);
        return this;
    }

    @Override
    public AbstractHttpTransactionBuilder matchesMessage(Matcher<Request> requestMessage) {
        messageBuilder.matchesMessage(requestMessage);
        return this;
    }

    @Override
    public AbstractHttpTransactionBuilder matchesHeader(String name, Matcher<String> matcher) {
        messageBuilder.matchesHeader(name, matcher);
        return this;
    }

    @Override
    public AbstractHttpTransactionBuilder matchesHeaderFromFile(String filePath, String headerName) {
        messageBuilder.matchesHeaderFromFile(filePath, headerName);
        return this;
    }

    @Override
    public AbstractHttpTransactionBuilder matchesHeaderField(Matcher<String> matcher) {
        messageBuilder.matchesHeaderField(matcher);
        return this;
    }

    @Override
    public AbstractHttpTransactionBuilder matchesQuery(String queryParameterName, Matcher<String> queryParameterMatcher) {
        messageBuilder.matchesQuery(queryParameterName, queryParameterMatcher);
        return this;
    }

    @Override
    public AbstractHttpTransactionBuilder matchesBodyPayload(Matcher<HttpPayload> bodyMatcher) {
        messageBuilder.matchesBodyPayload(bodyMatcher);
        return this;
    }

    @Override
    public AbstractHttpTransactionBuilder matchesBody(Matcher<String> bodyMatcher) {
        messageBuilder.matchesBody(bodyMatcher);
        return this;
    }

    @Override
    public AbstractHttpTransactionBuilder absentBodyPayload() {
        messageBuilder.absentBodyPayload();
        return this;
    }

    @Override
    public AbstractHttpTransactionBuilder matchesBodyFromFile(String filePath) {
        messageBuilder.matchesBodyFromFile(filePath);
        return this;
    }

    @Override
    public AbstractHttpTransactionBuilder matchesCookie(String cookieName, Matcher<String> cookieValue) {
        messageBuilder.matchesCookie(cookieName, cookieValue);
        return this;
    }

    @Override
    public AbstractHttpTransactionBuilder matchesBasicAuthorization(Matcher<String> usernameMatcher, Matcher<String> passwordMatcher) {
        messageBuilder.matchesBasicAuthorization(usernameMatcher, passwordMatcher);
        return this;
    }

    @Override
    public AbstractHttpTransactionBuilder matchesPathParameter(String parameterName, Matcher<String> parameterMatcher) {
        messageBuilder.matchesPathParameter(parameterName, parameterMatcher);
        return this;
    }
}
