/*
 * Implements the fluent HTTP API entry point. The constructor binds one HTTP protocol server from
 * the supplied virtual service builder and registers this wrapper with the invoker factory
 * singleton. Every transaction, default-response and verification builder created here receives
 * either that shared server or a connection derived from it. The remaining methods only build
 * Hamcrest matchers: string comparisons, JSON path and XPath checks wrapped so they apply to a
 * parsed HttpPayload, whole-document JSON and XML equality, and integer bounds for counts.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.ProtocolServer;
import com.ca.codesv.api.VirtualServiceBuilder;
import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.agent.HttpAgentProtocol;
import com.ca.codesv.protocols.http.fluent.AbstractHttpRequestVerificationBuilder;
import com.ca.codesv.protocols.http.fluent.AbstractHttpTransactionBuilder;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.HttpResponseBuilder;
import com.ca.codesv.protocols.http.fluent.HttpResponseMessageBuilder;
import com.ca.codesv.protocols.http.fluent.HttpTransactionReference;
import com.ca.codesv.protocols.http.matchers.JsonEqualsMatcher;
import com.ca.codesv.protocols.http.matchers.JsonLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.XmlEqualsMatcher;
import com.ca.codesv.protocols.http.matchers.XmlLoadingMatcher;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.GenericResponseBuilder;
import com.jayway.jsonpath.matchers.JsonPathMatchers;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.hamcrest.xml.HasXPath;

public class ApiWrapperImpl implements ApiWrapper {
    /**
     * Shared by every builder this wrapper creates; URL-based methods derive a per-host
     * ConnectedServer from it through withConnection.
     */
    private final ProtocolServer<HttpConnection, GenericResponseBuilder> protocolServer;

    public ApiWrapperImpl(VirtualServiceBuilder virtualServerBuilder) {
        this.protocolServer = virtualServerBuilder.forProtocol(new HttpAgentProtocol());
        // Runs after the protocol server field is assigned, so the invoker factory receives a
        // wrapper whose server is already set.
        InvokerFactory.getInstance().setApiWrapper(this);
    }

    @Override
    public AbstractHttpTransactionBuilder createRequestBuilder(String method, String url) {
        // The transaction builder also receives this wrapper, so the request message builder it
        // creates can produce matchers through it.
        return new HttpTransactionBuilderImpl(this, protocolServer, method, url);
    }

    @Override
    public AbstractHttpTransactionBuilder createRequestBuilder(String method, String url, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
        // Same as the two-argument overload, but the HTTPS configuration is stored on the
        // transaction builder and applied when the transaction is built.
        return new HttpTransactionBuilderImpl(this, protocolServer, method, url, httpsConfig);
    }

    @Override
    public HttpResponseBuilder createDefaultResponseBuilder(String url) {
        // Only the host and port of url go into the connection; its path, query and fragment are
        // discarded here.
        HttpConnection connection = HttpFluentUtils.createConnection(url);
        ConnectedServer<GenericResponseBuilder> server = protocolServer.withConnection(connection);
        return new HttpDefaultResponseBuilderImpl(server);
    }

    @Override
    public HttpResponseMessageBuilder createResponseBuilder(int statusCode) {
        return new HttpResponseMessageBuilderImpl(this, statusCode);
    }

    @Override
    public AbstractHttpRequestVerificationBuilder createVerificationBuilder(HttpTransactionReference transactionReference) {
        // Only HttpTransactionVerificationBuilderImpl instances are accepted, because the server,
        // method, path and request matcher are read from that concrete type.
        if (transactionReference == null) {
            throw new IllegalArgumentException("transactionReference cannot be null");
        } else if (!(transactionReference instanceof HttpTransactionVerificationBuilderImpl)) {
            throw new IllegalArgumentException("Unsupported HttpTransactionReference instance passed in: " + transactionReference.getClass().getName());
        }
        HttpTransactionVerificationBuilderImpl reference = (HttpTransactionVerificationBuilderImpl) transactionReference;
        HttpRequestVerificationBuilderImpl verificationBuilder =
                new HttpRequestVerificationBuilderImpl(this, reference.getServer(), reference.getMethod(), reference.getPath());
        // Adds the transaction's own request matcher, so verification checks the same conditions
        // that the virtualized transaction used, on top of method and path.
        verificationBuilder.matchesMessage(reference.getRequestMessageMatcher());
        return verificationBuilder;
    }

    @Override
    public AbstractHttpRequestVerificationBuilder createVerificationBuilder(String method, String url) {
        HttpConnection connection = HttpFluentUtils.createConnection(url);
        ConnectedServer<GenericResponseBuilder> server = protocolServer.withConnection(connection);
        // A URL without a path yields "/" here.
        String path = HttpFluentUtils.createPath(url);
        return new HttpRequestVerificationBuilderImpl(this, server, method, path);
    }

    @Override
    public Matcher<String> isEqualTo(String value) {
        // Matchers.is on a plain value delegates to equality, so this is exact, case-sensitive
        // string comparison.
        return Matchers.is(value);
    }

    @Override
    public Matcher<String> isEqualIgnoringCaseTo(String value) {
        return Matchers.equalToIgnoringCase(value);
    }

    @Override
    public Matcher<String> contains(String value) {
        return Matchers.containsString(value);
    }

    @Override
    public Matcher<String> matchesRegex(String regex) {
        return GenericMatchers.matchesPattern(regex);
    }

    @Override
    public Matcher<HttpPayload> matchesJsonPath(String path) {
        // The JSON path matcher is wrapped in JsonLoadingMatcher so that it is applied to an
        // HttpPayload rather than to a raw string.
        return new JsonLoadingMatcher(JsonPathMatchers.hasJsonPath(path));
    }

    @Override
    public Matcher<HttpPayload> matchesJsonPath(String path, Matcher matcher) {
        return new JsonLoadingMatcher(JsonPathMatchers.hasJsonPath(path, matcher));
    }

    @Override
    public Matcher<HttpPayload> matchesXPath(String path) {
        // Same wrapping as for JSON path, but with XmlLoadingMatcher around the Hamcrest XPath
        // matcher.
        return new XmlLoadingMatcher(HasXPath.hasXPath(path));
    }

    @Override
    public Matcher<HttpPayload> matchesXPath(String path, Matcher<String> matcher) {
        return new XmlLoadingMatcher(HasXPath.hasXPath(path, matcher));
    }

    @Override
    public Matcher<HttpPayload> equalsToXML(String expected) {
        return new XmlEqualsMatcher(expected);
    }

    @Override
    public Matcher<HttpPayload> equalsToJson(String expected) {
        return new JsonEqualsMatcher(expected);
    }

    @Override
    public Matcher<Integer> exactly(int count) {
        // Count matchers: exactly(2) accepts only 2.
        return Matchers.is(count);
    }

    @Override
    public Matcher<Integer> moreThan(int count) {
        // Strict bound: moreThan(2) rejects 2, while moreThanOrEqualTo(2) accepts it.
        return Matchers.greaterThan(count);
    }

    @Override
    public Matcher<Integer> moreThanOrEqualTo(int count) {
        return Matchers.greaterThanOrEqualTo(count);
    }

    @Override
    public Matcher<Integer> lessThan(int count) {
        return Matchers.lessThan(count);
    }

    @Override
    public Matcher<Integer> lessThanOrEqualTo(int count) {
        return Matchers.lessThanOrEqualTo(count);
    }
}
